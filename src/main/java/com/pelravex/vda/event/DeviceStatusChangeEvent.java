/*
 * Adds the status from before a change to a DeviceEvent. Listeners read the new status from the
 * device itself, because the event keeps no copy of it.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.Device;
import com.pelravex.vda.DeviceManager;

/**
 * Carries the status before the change; the device already holds the new one.
 */
public class DeviceStatusChangeEvent extends DeviceEvent
{
	private final Device.Status old;

	public DeviceStatusChangeEvent(DeviceManager source, Device device, Device.Status old)
	{
		super(source, device);
		this.old = old;
	}

	public Device.Status getOldStatus()
	{
		return old;
	}
}
