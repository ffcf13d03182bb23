/*
 * Base event for device changes. It keeps the affected Device, and subclasses narrow the device
 * type or add the state from before the change.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.Device;
import com.pelravex.vda.DeviceManager;

import java.util.EventObject;

/**
 * Names the device affected; the source is the DeviceManager that raised the event.
 */
public class DeviceEvent extends EventObject
{
	private final Device device;

	public DeviceEvent(DeviceManager source, Device device)
	{
		super(source);
		this.device = device;
	}

	public Device getDevice()
	{
		return device;
	}
}
