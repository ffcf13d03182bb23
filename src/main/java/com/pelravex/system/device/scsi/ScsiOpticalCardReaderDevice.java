package com.pelravex.system.device.scsi;

import com.pelravex.system.device.Device;

/**
 * An optical card reader/writer device.
 */
public class ScsiOpticalCardReaderDevice extends ScsiStorage {
  /**
   * The peripheral device type.
   */
  public static final int DEVICE_TYPE = 0x0F;

  /**
   * Constructs an optical card reader/writer device.
   *
   * @param parent the parent object
   * @param handle a native handle
   * @param properties the OS-independent properties of this device
   */
  protected ScsiOpticalCardReaderDevice(final Device parent, final Handle handle, final Properties properties) {
    // Extends ScsiStorage, so it inherits storageMedia tracking through that class's listener
    // callbacks.
    super(parent, handle, properties);
  }

  /**
   * Returns this device's type.
   *
   * @return the type of this device
   */
  @Override
  public String getDeviceType() {
    return "Optical card reader/writer device";
  }

  /**
   * Returns this device's peripheral device type.
   *
   * @return the peripheral device type of this device
   */
  final int getPeripheralDeviceType() {
    // Same value the built-in probe switches on. Devices reporting this type are built as this
    // class unless a registered factory scores higher.
    return DEVICE_TYPE;
  }
}
