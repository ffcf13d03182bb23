package com.pelravex.system.device.scsi;

import com.pelravex.system.device.Device;

/**
 * A direct access device.
 */
public class ScsiDirectAccessDevice extends ScsiStorage {
  /**
   * The peripheral device type.
   */
  public static final int DEVICE_TYPE = 0x00;

  /**
   * Constructs a direct access device.
   *
   * @param parent the parent object
   * @param handle a native handle
   * @param properties the OS-independent properties of this device
   */
  protected ScsiDirectAccessDevice(final Device parent, final Handle handle, final Properties properties) {
    // Inherits media tracking from ScsiStorage, which in turn passes the properties up to
    // ScsiDevice.
    super(parent, handle, properties);
  }

  /**
   * Returns this device's type.
   *
   * @return the type of this device
   */
  @Override
  public String getDeviceType() {
    return "Direct access device";
  }

  /**
   * Returns this device's peripheral device type.
   *
   * @return the peripheral device type of this device
   */
  final int getPeripheralDeviceType() {
    // Matches the switch label in ScsiDevice.Factory's built-in probe. Changing DEVICE_TYPE
    // changes which devices become this class, and it must stay distinct from the other labels
    // there.
    return DEVICE_TYPE;
  }
}
