/*
 * Callbacks for any device being added or removed, or changing status or attributes; each gets the
 * matching event.
 */
package com.pelravex.vda.event;

import java.util.EventListener;

public interface DeviceListener extends EventListener
{
	void deviceAdded(DeviceEvent de);

	void deviceRemoved(DeviceEvent de);

	void deviceStatusChanged(DeviceStatusChangeEvent dsce);

	void devicePropertiesChanged(DevicePropertyEvent dpe);
}
