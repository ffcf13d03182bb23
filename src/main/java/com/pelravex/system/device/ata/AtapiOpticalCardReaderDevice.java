/*
 * ATAPI storage device for peripheral type 0x0F, reporting itself as an optical card
 * reader/writer. AtapiDevice's generic probe builds it when the reported device type equals
 * DEVICE_TYPE.
 */
package com.pelravex.system.device.ata;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class AtapiOpticalCardReaderDevice
        extends AtapiStorage {

    /**
     * A constant defining the value of an ATAPI Optical Card Reader device.
     */
    public static final int DEVICE_TYPE = 0x0F;


    protected AtapiOpticalCardReaderDevice(Device parent, SystemObject.Handle handle,
            Properties properties) {

        super(parent, handle, properties);
    }

    @Override
    public String getDeviceType() {
        return "Optical card reader/writer device";
    }

    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    }
}
