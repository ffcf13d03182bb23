/*
 * A block device usage meaning the device serves as a hot spare.
 */
package com.pelravex.vda;

public interface HotSpare extends BlockDevice.Usage
{
  @Override
  BlockDevice getDevice();
}
