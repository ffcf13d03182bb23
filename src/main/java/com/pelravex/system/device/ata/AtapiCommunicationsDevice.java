/*
 * ATAPI device for peripheral type 0x09, built by AtapiDevice's generic probe when the reported
 * type equals DEVICE_TYPE. Unlike the storage types it extends AtapiDevice directly, and it
 * reports itself as a communications device.
 */
package com.pelravex.system.device.ata;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class AtapiCommunicationsDevice
        extends AtapiDevice {

    /**
     * A constant defining the value of an ATAPI Communications device.
     */
    public static final int DEVICE_TYPE = 0x09;

    protected AtapiCommunicationsDevice(Device parent, SystemObject.Handle handle,
            Properties properties) {

        super(parent, handle, properties);
    }

    @Override
    public String getDeviceType() {
        return "Communications device";
    }

    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    }
}
