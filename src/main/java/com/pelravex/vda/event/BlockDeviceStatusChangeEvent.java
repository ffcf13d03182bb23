/*
 * A DeviceStatusChangeEvent for a block device; the caller passes the status the device held
 * before the change.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.Device;
import com.pelravex.vda.DeviceManager;

public class BlockDeviceStatusChangeEvent extends DeviceStatusChangeEvent
{
	public BlockDeviceStatusChangeEvent(DeviceManager source, BlockDevice device, Device.Status old)
	{
		super(source, device, old);
	}
}
