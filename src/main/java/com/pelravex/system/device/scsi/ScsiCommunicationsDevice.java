/*
 * Represents a SCSI device of peripheral type 9. It delegates construction to ScsiDevice and only
 * adds a fixed type name and type code.
 */
package com.pelravex.system.device.scsi;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class ScsiCommunicationsDevice extends ScsiDevice
{
    public static final int DEVICE_TYPE = 9;

    protected ScsiCommunicationsDevice(Device parent, SystemObject.Handle handle, final Properties properties)
    {
        super(parent, handle, properties);
    }

    @Override
    public String getDeviceType()
    {
        return "Communications device";
    }

    /**
     * Is final with package access, so this class always reports DEVICE_TYPE 9 and subclasses
     * cannot override it.
     */
    final int getPeripheralDeviceType()
    {
        return DEVICE_TYPE;
    }
}
