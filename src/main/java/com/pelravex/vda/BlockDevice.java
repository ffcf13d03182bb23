/*
 * Extends Device with a block id, capacity, block size, SSD flag and current usage, plus
 * attributes that add sector scan data.
 */
package com.pelravex.vda;

public interface BlockDevice extends Device
{ 
  int getBlockDevID();

  BlockDevice.Usage getUsage();
  Number getCapacity();
  int getBlockSize();
  @Override
  BlockDevice.Attributes getAttributes();
  boolean isSsd();
  
  /**
   * A usage always points back to the block device it describes.
   */
  public interface Usage
  {
    BlockDevice getDevice();
  }
  
  public interface Attributes extends Device.Attributes
  {
    Number getCapacity();
    int getBlockSize();
    SectorScanData getSectorScanData();
  }
}
