package com.pelravex.system.device.scsi;

import com.pelravex.system.device.Device;

/**
 * An array controller device.
 */
public class ScsiStorageArrayController extends ScsiDevice {
  /**
   * The peripheral device type.
   */
  public static final int DEVICE_TYPE = 0xC;

  /**
   * Constructs an array controller device.
   *
   * @param parent the parent object
   * @param handle a native handle
   * @param properties the OS-independent properties of this device
   */
  protected ScsiStorageArrayController(final Device parent, final Handle handle, final Properties properties) {
    super(parent, handle, properties);
  }

  /**
   * Returns this device's type.
   *
   * @return the type of this device
   */
  @Override
  public String getDeviceType() {
    // Fixed text replaces the base version, which would show the raw type number.
    return "Storage array controller";
  }

  /**
   * Returns this device's peripheral device type.
   *
   * @return the peripheral device type of this device
   */
  final int getPeripheralDeviceType() {
    // Same value the built-in probe switches on. This class extends ScsiDevice directly and
    // carries no storage media tracking.
    return DEVICE_TYPE;
  }
}
