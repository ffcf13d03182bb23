/*
 * Callbacks for block-device changes, each taking the block-specific event. Unlike DeviceListener,
 * it also has a callback for usage changes.
 */
package com.pelravex.vda.event;

import java.util.EventListener;

/**
 * Hears about block devices only; DeviceListener hears about every device.
 */
public interface BlockDeviceListener extends EventListener
{
	void deviceAdded(BlockDeviceEvent bde);

	void deviceRemoved(BlockDeviceEvent bde);

	void deviceUsageChanged(BlockDeviceUsageChangeEvent bduce);

	void deviceStatusChanged(BlockDeviceStatusChangeEvent bdsce);

	void devicePropertiesChanged(BlockDevicePropertyEvent bdpe);
}
