package com.pelravex.system.device.scsi;

import com.pelravex.system.device.Device;

/**
 * A simplified direct-access device.
 */
public class ScsiSimplifiedDirectAccessDevice extends ScsiStorage {
  /**
   * The peripheral device type.
   */
  public static final int DEVICE_TYPE = 0x0E;

  /**
   * Constructs a simplified direct-access device.
   *
   * @param parent the parent object
   * @param handle a native handle
   * @param properties the OS-independent properties of this device
   */
  protected ScsiSimplifiedDirectAccessDevice(final Device parent, final Handle handle, final Properties properties) {
    // Extends ScsiStorage, so it inherits storageMedia tracking, which is null until
    // mediaAvailable is called.
    super(parent, handle, properties);
  }

  /**
   * Returns this device's type.
   *
   * @return the type of this device
   */
  @Override
  public String getDeviceType() {
    return "Simplified direct-access device";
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
