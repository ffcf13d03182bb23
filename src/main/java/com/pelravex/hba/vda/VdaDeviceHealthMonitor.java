/*
 * Contract to read a device's health snapshot, cached or fresh, and to get or set whether
 * monitoring is on.
 */
package com.pelravex.hba.vda;

import com.pelravex.vda.Device;

import java.io.IOException;

/**
 * Drive health monitoring by the adapter.
 */
public interface VdaDeviceHealthMonitor {

  public Object getHealthData(Device device, boolean cached) throws IOException;

  public boolean getHealthEnabled() throws IOException;

  public void setHealthEnabled(boolean enabled) throws IOException;
}
