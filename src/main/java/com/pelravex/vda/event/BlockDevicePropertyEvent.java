/*
 * A DevicePropertyEvent for a block device, whose previous snapshot is the block device's earlier
 * Attributes.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.DeviceManager;

public class BlockDevicePropertyEvent extends DevicePropertyEvent
{
	public BlockDevicePropertyEvent(DeviceManager source, BlockDevice device,
			BlockDevice.Attributes previous)
	{
		super(source, device, previous);
	}
}
