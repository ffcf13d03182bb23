/*
 * Entity that can be mapped to a LUN.
 */
package com.pelravex.vda;

/**
 * Something that can be mapped to a LUN. getLun returns null while it is unmapped.
 */
public interface Mappable
{
  Lun getLun();
}
