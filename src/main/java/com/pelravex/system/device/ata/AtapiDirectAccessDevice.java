/*
 * ATAPI storage device for peripheral type 0x00, reporting itself as a direct access device.
 * AtapiDevice's generic probe builds it when the reported device type equals DEVICE_TYPE.
 */
package com.pelravex.system.device.ata;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class AtapiDirectAccessDevice
        extends AtapiStorage {

    /**
     * A constant defining the value of an ATAPI direct access device.
     */
    public static final int DEVICE_TYPE = 0x00;


    protected AtapiDirectAccessDevice(Device parent, SystemObject.Handle handle,
            Properties properties) {

        super(parent, handle, properties);
    }

    @Override
    public String getDeviceType() {
        return "Direct access device";
    }

    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    }
}
