/*
 * Records the usage a block device had before and after a change. The caller supplies both values,
 * so the event reads nothing from the device and it does not matter when the event is built.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.DeviceManager;

/**
 * Carries the usage before and after the change.
 */
public class BlockDeviceUsageChangeEvent extends BlockDeviceEvent
{
	private final BlockDevice.Usage old;
	private final BlockDevice.Usage current;

	public BlockDeviceUsageChangeEvent(DeviceManager source, BlockDevice device,
			BlockDevice.Usage old, BlockDevice.Usage current)
	{
		super(source, device);
		this.old = old;
		this.current = current;
	}

	public BlockDevice.Usage getOldUsage()
	{
		return old;
	}

	public BlockDevice.Usage getNewUsage()
	{
		return current;
	}
}
