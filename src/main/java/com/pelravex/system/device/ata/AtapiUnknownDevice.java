/*
 * Represents an ATAPI device with peripheral device type 0x1f, adding a fixed "Unknown SCSI
 * device" label and its type code to what AtapiDevice provides.
 */
package com.pelravex.system.device.ata;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class AtapiUnknownDevice extends AtapiDevice {

	public static final int DEVICE_TYPE = 0x1f;

	protected AtapiUnknownDevice(Device parent, SystemObject.Handle handle, Properties properties) {
		super(parent, handle, properties);
	}

	@Override public String getDeviceType() {
		return "Unknown SCSI device";
	}

	final int getPeripheralDeviceType() {
		return DEVICE_TYPE;
	}

}
