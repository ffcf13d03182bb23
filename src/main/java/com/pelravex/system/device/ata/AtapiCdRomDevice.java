/*
 * ATAPI storage device for peripheral type 0x05, reporting itself as a CDROM device. AtapiDevice's
 * generic probe builds it when the reported device type equals DEVICE_TYPE.
 */
package com.pelravex.system.device.ata;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class AtapiCdRomDevice
        extends AtapiStorage {

    /**
     * A constant defining the value of an ATAPI CDROM device.
     */
    public static final int DEVICE_TYPE = 0x05;


    protected AtapiCdRomDevice(Device parent, SystemObject.Handle handle,
            Properties properties) {

        super(parent, handle, properties);
    }

    @Override
    public String getDeviceType() {
        return "CDROM device";
    }

    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    }
}
