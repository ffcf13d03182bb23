/*
 * Pairs the attribute snapshot taken before a change with the one the constructor reads from the
 * device. getPreviousState and getNewState therefore differ only if the change was applied before
 * the event was built.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.Device;
import com.pelravex.vda.DeviceManager;

/**
 * The new attributes are read from the device here, so build the event after the change is
 * applied; the caller supplies the earlier snapshot.
 */
public class DevicePropertyEvent extends DeviceEvent
{
	private final Device.Attributes previous;
	private final Device.Attributes current;

	public DevicePropertyEvent(DeviceManager source, Device device, Device.Attributes previous)
	{
		super(source, device);
		this.previous = previous;
		this.current = device.getAttributes();
	}

	public Device.Attributes getPreviousState()
	{
		return previous;
	}

	public Device.Attributes getNewState()
	{
		return current;
	}
}
