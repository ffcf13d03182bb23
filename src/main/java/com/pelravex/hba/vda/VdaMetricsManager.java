/*
 * Contract for collecting metrics and running drive tests on a chosen set of devices: start, stop,
 * reset and refresh. Every operation may fail with IOException.
 */
package com.pelravex.hba.vda;

import java.io.IOException;
import java.util.Set;

/**
 * Drive metrics and drive tests of a set of devices.
 */
public interface VdaMetricsManager {

  public void startMetrics(Set<MetricsDevice> devices) throws IOException;

  public void startDriveTest(Set<MetricsDevice> devices, TestMode mode) throws IOException;

  public void stopMetrics(Set<MetricsDevice> devices) throws IOException;

  public void stopDriveTest(Set<MetricsDevice> devices) throws IOException;

  public void resetMetrics(Set<MetricsDevice> devices) throws IOException;

  public void updateMetrics(Set<MetricsDevice> devices) throws IOException;
}
