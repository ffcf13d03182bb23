/*
 * Represents a SCSI device of peripheral type 5. It builds on ScsiStorage rather than directly on
 * ScsiDevice, and only adds a fixed type name and code.
 */
package com.pelravex.system.device.scsi;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class ScsiCdRomDevice extends ScsiStorage
{
    public static final int DEVICE_TYPE = 5;

    protected ScsiCdRomDevice(final Device parent, final SystemObject.Handle handle, final Properties properties)
    {
        super(parent, handle, properties);
    }

    @Override
    public String getDeviceType()
    {
        return "CDROM device";
    }

    /**
     * Is final and package-private, so every instance reports 5 regardless of subclassing.
     */
    final int getPeripheralDeviceType()
    {
        return DEVICE_TYPE;
    }
}
