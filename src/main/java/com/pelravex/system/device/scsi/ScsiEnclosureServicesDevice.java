package com.pelravex.system.device.scsi;

import com.pelravex.system.device.Device;

/**
 * An enclosure services device.
 */
public class ScsiEnclosureServicesDevice extends ScsiDevice {
  /**
   * The peripheral device type.
   */
  public static final int DEVICE_TYPE = 0x0D;

  /**
   * Constructs an enclosure services device.
   *
   * @param parent the parent object
   * @param handle a native handle
   * @param properties the OS-independent properties of this device
   */
  protected ScsiEnclosureServicesDevice(final Device parent, final Handle handle, final Properties properties) {
    super(parent, handle, properties);
  }

  /**
   * Returns this device's type.
   *
   * @return the type of this device
   */
  @Override
  public String getDeviceType() {
    // Fixed text replaces the base version, so the raw type number is not shown.
    return "Enclosure services device";
  }

  /**
   * Returns this device's peripheral device type.
   *
   * @return the peripheral device type of this device
   */
  final int getPeripheralDeviceType() {
    // Same value the built-in probe switches on. Unlike the storage classes, this one extends
    // ScsiDevice directly and carries no media tracking.
    return DEVICE_TYPE;
  }
}
