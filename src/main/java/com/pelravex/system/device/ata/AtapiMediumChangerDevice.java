/*
 * ATAPI storage device for peripheral type 0x08, reporting itself as a medium changer.
 * AtapiDevice's generic probe builds it when the reported device type equals DEVICE_TYPE.
 */
package com.pelravex.system.device.ata;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class AtapiMediumChangerDevice
        extends AtapiStorage {

    /**
     * A constant defining the value of an ATAPI MediumChanger device.
     */
    public static final int DEVICE_TYPE = 0x08;


    protected AtapiMediumChangerDevice(Device parent, SystemObject.Handle handle,
            Properties properties) {

        super(parent, handle, properties);
    }

    @Override
    public String getDeviceType() {
        return "Medium changer device";
    }

    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    }
}
