/*
 * A device event whose device is the EnclosableDevice entering or leaving the given slot. The same
 * class serves both the filled and the cleared callbacks of EnclosureSlotListener.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.DeviceManager;
import com.pelravex.vda.EnclosableDevice;
import com.pelravex.vda.EnclosureDevice;

/**
 * Names the slot that was filled or cleared and the device that entered or left it.
 */
public class EnclosureSlotEvent extends DeviceEvent
{
	private final EnclosureDevice.Slot slot;

	public EnclosureSlotEvent(DeviceManager source, EnclosureDevice.Slot slot, EnclosableDevice device)
	{
		super(source, device);
		this.slot = slot;
	}

	public EnclosureDevice.Slot getSlot()
	{
		return slot;
	}
}
