/*
 * Device that holds other devices in numbered slots; a Slot links back to its enclosure and gives
 * its number.
 */
package com.pelravex.vda;

import java.util.Set;

/**
 * A device that holds other devices in numbered slots.
 */
public interface EnclosureDevice extends Device
{
  /**
   * Ordered by slot value.
   */
  Set<EnclosableDevice> getEnclosedDevices();
  
  public interface Slot
  {
    EnclosureDevice getEnclosure();
    
    int getValue();
  }
}
