/*
 * BlockDevice.Usage subtype that redeclares toString and adds nothing else.
 */
package com.pelravex.vda;

public interface PassthruUsage extends BlockDevice.Usage
{
    @Override
    String toString();
}
