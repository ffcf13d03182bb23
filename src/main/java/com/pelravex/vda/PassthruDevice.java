/*
 * Mappable device whose getLun is narrowed to return a PassthruLun.
 */
package com.pelravex.vda;

public interface PassthruDevice extends Device, Mappable
{
    @Override
    PassthruLun getLun();
}
