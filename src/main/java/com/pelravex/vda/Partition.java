package com.pelravex.vda;

/**
 * A Mappable partition that narrows getLun to RaidLun. Its other getters are meaningful only while
 * isValid holds.
 */
public interface Partition extends Mappable
{
    /**
     * Returns true if the partition is valid.  Holding references to partitions
     * that may have been removed since instantiation can result in an invalid
     * partition being returned.  Only valid partitions should be used.
     */
    boolean isValid();

    /**
     * Returns the index of the partition in the LUN
     */
    int getIndex();

    /**
     * Returns the block size of the partition, in bytes.
     */
    Number getBlockSize();

    /**
     * Returns the capacity of the partition, in bytes.
     */
    Number getCapacity();

    /**
     * Returns the offset of the first block of the partition, in bytes.
     */
    Number getStartOffset();

    /**
     * Returns the LUN containing the partition.
     */
    @Override
    RaidLun getLun();

    /**
     * Returns the group containing the partition.
     */
    RaidGroup getGroup();

    /**
     * Returns the partition's serial number.
     */
    String getSerialNumber();

    /**
     * Returns true if the partition has its write cache enabled.
     */
    boolean getWriteCache();
}
