package com.pelravex.vda;

/**
 * The usage of a block device that belongs to no group and is neither a spare nor passthru.
 */
public interface Unallocated extends BlockDevice.Usage
{
}
