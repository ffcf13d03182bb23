/*
 * A block device usage subtype that adds nothing beyond redeclaring toString.
 */
package com.pelravex.vda;

public interface UnknownUsage extends BlockDevice.Usage
{
  @Override
  String toString( );
}
