package com.pelravex.system.event;

import java.util.EventListener;

/**
 * Defines an interface for an object that listens to device drivers
 * being loaded and unloaded.
 * @see DeviceDriverAdapter
 */
public interface DeviceDriverListener extends EventListener {
	/**
	 * Invoked after a device driver has been loaded.
	 * @param e a {@link DeviceDriverEvent}
	 */
	void driverLoaded(DeviceDriverEvent e);

	/**
	 * Invoked after a device driver has been unloaded.
	 * @param e a {@link DeviceDriverEvent}
	 */
	void driverUnloaded(DeviceDriverEvent e);
}
