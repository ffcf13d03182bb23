/*
 * Narrows DeviceEvent to block devices. The constructor accepts only a BlockDevice, which is the
 * type getDevice casts back to.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.DeviceManager;

/**
 * A device event about a block device.
 */
public class BlockDeviceEvent extends DeviceEvent
{
	public BlockDeviceEvent(DeviceManager source, BlockDevice device)
	{
		super(source, device);
	}

	@Override
	public BlockDevice getDevice()
	{
		return (BlockDevice) super.getDevice();
	}
}
