/*
 * Represents an ATAPI device with peripheral device type 0x02, adding a fixed "Printer device"
 * label and its type code to what AtapiDevice provides.
 */
package com.pelravex.system.device.ata;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class AtapiPrinterDevice extends AtapiDevice {

	public static final int DEVICE_TYPE = 0x02;

	protected AtapiPrinterDevice(Device parent, SystemObject.Handle handle, Properties properties) {
		super(parent, handle, properties);
	}

	@Override public String getDeviceType() {
		return "Printer device";
	}

	final int getPeripheralDeviceType() {
		return DEVICE_TYPE;
	}

}
