package com.pelravex.system.device.scsi;

import com.pelravex.system.device.Device;

/**
 * An optical memory device.
 */
public class ScsiOpticalMemoryDevice extends ScsiStorage {
  /**
   * The peripheral device type.
   */
  public static final int DEVICE_TYPE = 0x07;

  /**
   * Constructs an optical memory device.
   *
   * @param parent the parent object
   * @param handle a native handle
   * @param properties the OS-independent properties of this device
   */
  protected ScsiOpticalMemoryDevice(final Device parent, final Handle handle, final Properties properties) {
    // Extends ScsiStorage, so storageMedia starts out null until mediaAvailable is called.
    super(parent, handle, properties);
  }

  /**
   * Returns this device's type.
   *
   * @return the type of this device
   */
  @Override
  public String getDeviceType() {
    return "Optical memory device";
  }

  /**
   * Returns this device's peripheral device type.
   *
   * @return the peripheral device type of this device
   */
  final int getPeripheralDeviceType() {
    // Same value the built-in probe switches on. Devices reporting this type become this class
    // unless a registered factory outscores it.
    return DEVICE_TYPE;
  }
}
