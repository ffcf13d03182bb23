package com.pelravex.system.device.scsi;

import com.pelravex.system.device.Device;

/**
 * A write-once device.
 */
public class ScsiWormDevice extends ScsiStorage {
  /**
   * The peripheral device type.
   */
  public static final int DEVICE_TYPE = 0x04;

  /**
   * Constructs a WORM device.
   *
   * @param parent the parent object
   * @param handle a native handle
   * @param properties the OS-independent properties of this device
   */
  protected ScsiWormDevice(final Device parent, final Handle handle, final Properties properties) {
    // Extends ScsiStorage, so it inherits storageMedia tracking.
    super(parent, handle, properties);
  }

  /**
   * Returns this device's type.
   *
   * @return the type of this device
   */
  @Override
  public String getDeviceType() {
    return "Write-once device";
  }

  /**
   * Returns this device's peripheral device type.
   *
   * @return the peripheral device type of this device
   */
  final int getPeripheralDeviceType() {
    // Same value the built-in probe switches on. Changing DEVICE_TYPE changes which devices are
    // built as this class.
    return DEVICE_TYPE;
  }
}
