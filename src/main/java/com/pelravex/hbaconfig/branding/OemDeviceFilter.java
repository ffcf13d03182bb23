/*
 * A narrower filter than the default one: only ATTO adapters and real SCSI devices pass. PCI
 * devices, SCSI targets, virtual buses and every other device are rejected.
 */
package com.pelravex.hbaconfig.branding;

import com.pelravex.hba.AttoHBA;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.scsi.ScsiDevice;
import com.pelravex.system.device.scsi.ScsiUnknownDevice;

/**
 * A DeviceFilter that works with all ATTO Adapters
 */
public class OemDeviceFilter implements DeviceFilter
{
    @Override
    public boolean include(Device device)
    {
        if (device instanceof AttoHBA)
        {
            return true;
        }
        else if (device instanceof ScsiDevice)
        {
            // Excludes the device named PHANTOM_DEVICE and any ScsiUnknownDevice.
            return !device.getName().equals("PHANTOM_DEVICE")
                    && !(device instanceof ScsiUnknownDevice);
        }
        return false;
    }
    
} // End OemDeviceFilter Class
