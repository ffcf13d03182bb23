/*
 * Represents a SCSI device of peripheral type 16. It passes construction to ScsiDevice and
 * supplies a fixed type name.
 */
package com.pelravex.system.device.scsi;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class ScsiBridgeDevice extends ScsiDevice
{
    public static final int DEVICE_TYPE = 16;

    protected ScsiBridgeDevice(Device parent, SystemObject.Handle handle, final Properties properties)
    {
        super(parent, handle, properties);
    }

    @Override
    public String getDeviceType()
    {
        return "Bridge device";
    }

    /**
     * Is package-private and final, so it always reports DEVICE_TYPE and subclasses cannot change
     * it.
     */
    final int getPeripheralDeviceType()
    {
        return DEVICE_TYPE;
    }
}
