package com.pelravex.hba.vda;

import com.pelravex.vda.BlockDevice;

/**
 * A block device that collects drive metrics.
 */
public interface MetricsDevice extends BlockDevice {

  /**
   * null until metrics have been read.
   */
  public VdaMetrics getCurrentMetrics();
}
