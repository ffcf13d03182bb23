/*
 * Contract for a device manager: register and remove listeners for four event kinds, take a
 * snapshot of the device set, and run device operations such as identify, passthru and start or
 * cancel an operation, each of which may throw IOException.
 */
package com.pelravex.vda;

import com.pelravex.vda.event.BlockDeviceListener;
import com.pelravex.vda.event.DeviceListener;
import com.pelravex.vda.event.EnclosureSlotListener;
import com.pelravex.vda.event.MapListener;

import java.io.IOException;
import java.util.Set;

public interface DeviceManager
{ 
  // event handling
  void addBlockDeviceListener(BlockDeviceListener l);
  void addDeviceListener(DeviceListener l);
  void addEnclosureSlotListener(EnclosureSlotListener l);
  void addMapListener(MapListener l);
  
  Set<Device> getDevices();

  // operations
  void identify(Device dev, boolean enable) throws IOException;
  void passthru(BlockDevice dev, boolean enable) throws IOException;
  void startOp(Device dev, Operation op) throws IOException;
  void cancelOp(Device dev, Operation op) throws IOException;
  
  void removeBlockDeviceListener(BlockDeviceListener l);
  void removeDeviceListener(DeviceListener l);
  void removeEnclosureSlotListener(EnclosureSlotListener l);
  void removeMapListener(MapListener l);
  
  enum Operation
  {
    /**
     * The only operation takes its label from RaidOperation's sector scan short string, so both
     * print the same text.
     */
    SECTOR_SCAN(RaidOperation.Type.SECTOR_SCAN.toShortString());
    
    private final String tostring;
    
    Operation(String tostring) { this.tostring = tostring; }
    
    @Override
    public String toString() { return tostring; }
  }
}
