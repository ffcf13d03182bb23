/*
 * Represents an ATAPI device with peripheral device type 0x03, adding a fixed "Processor device"
 * label and its type code to what AtapiDevice provides.
 */
package com.pelravex.system.device.ata;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class AtapiProcessorDevice extends AtapiDevice {

	public static final int DEVICE_TYPE = 0x03;

	protected AtapiProcessorDevice(Device parent, SystemObject.Handle handle, Properties properties) {
		super(parent, handle, properties);
	}

	@Override public String getDeviceType() {
		return "Processor device";
	}

	final int getPeripheralDeviceType() {
		return DEVICE_TYPE;
	}

}
