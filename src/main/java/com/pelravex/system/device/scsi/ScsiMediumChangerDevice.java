package com.pelravex.system.device.scsi;

import com.pelravex.system.device.Device;

/**
 * A medium changer device.
 */
public class ScsiMediumChangerDevice extends ScsiStorage {
  /**
   * The peripheral device type.
   */
  public static final int DEVICE_TYPE = 0x08;

  /**
   * Constructs a medium changer device.
   *
   * @param parent the parent object
   * @param handle a native handle
   * @param properties the OS-independent properties of this device
   */
  protected ScsiMediumChangerDevice(final Device parent, final Handle handle, final Properties properties) {
    // Extends ScsiStorage, so storageMedia and its listener come with every instance.
    super(parent, handle, properties);
  }

  /**
   * Returns this device's type.
   *
   * @return the type of this device
   */
  @Override
  public String getDeviceType() {
    return "Medium changer device";
  }

  /**
   * Returns this device's peripheral device type.
   *
   * @return the peripheral device type of this device
   */
  final int getPeripheralDeviceType() {
    // Same value the built-in probe switches on. Keep DEVICE_TYPE distinct from the other switch
    // labels, or the class will no longer compile.
    return DEVICE_TYPE;
  }
}
