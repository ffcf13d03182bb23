/*
 * Represents an ATAPI device with peripheral device type 0x04; it extends AtapiStorage, so it also
 * tracks its current storage medium, and adds a fixed label and type code.
 */
package com.pelravex.system.device.ata;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class AtapiWormDevice extends AtapiStorage {

	public static final int DEVICE_TYPE = 0x04;

	protected AtapiWormDevice(Device parent, SystemObject.Handle handle, Properties properties) {
		super(parent, handle, properties);
	}

	@Override public String getDeviceType() {
		return "Write-once device";
	}

	final int getPeripheralDeviceType() {
		return DEVICE_TYPE;
	}

}
