package com.pelravex.vda;

/**
 * Representation of a LUN that is mapped to a Partition of a RAID Group.
 *
 * @see RaidManager#map(Partition, int, int)
 * @see RaidManager#unmap(RaidLun)
 */

public interface RaidLun extends Lun
{
  /**
   * Get the name of the parent RAID Group whose Partition backs this LUN.
   *
   * @return the name of the parent RAID Group
   */

  String getRaidGroupName();

  /**
   * The partition of the parent group that backs this LUN.
   */
  Partition getPartition();

  /**
   * Redeclared from Lun to document it for RAID LUNs.
   */
  @Override
  public boolean isValid();
}
