package com.pelravex.vda;

/**
 * A device that can sit in an enclosure slot.
 */
public interface EnclosableDevice extends Device
{
  /**
   * Null while the device is in no enclosure.
   */
  EnclosureDevice.Slot getEnclosureSlot();
}
