package com.pelravex.system.device.scsi;

import com.pelravex.system.device.Device;

/**
 * An unknown device.
 */
public class ScsiUnknownDevice extends ScsiDevice {
  /**
   * The peripheral device type.
   */
  public static final int DEVICE_TYPE = 0x1F;

  /**
   * Constructs an unknown device.
   *
   * @param parent the parent object
   * @param handle a native handle
   * @param properties the OS-independent properties of this device
   */
  protected ScsiUnknownDevice(final Device parent, final Handle handle, final Properties properties) {
    super(parent, handle, properties);
  }

  /**
   * Returns this device's type.
   *
   * @return the type of this device
   */
  @Override
  public String getDeviceType() {
    // The raw type number is not included, unlike the base ScsiDevice text.
    return "Unknown SCSI device";
  }

  /**
   * Returns this device's peripheral device type.
   *
   * @return the peripheral device type of this device
   */
  final int getPeripheralDeviceType() {
    // Same value the built-in probe switches on. Other unmatched type numbers become a plain
    // ScsiDevice instead of this class.
    return DEVICE_TYPE;
  }
}
