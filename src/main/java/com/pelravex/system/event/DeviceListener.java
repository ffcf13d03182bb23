package com.pelravex.system.event;

import java.util.EventListener;

/**
 * Defines an interface for an object that listens to devices being
 * attached and detached.
 * @see DeviceAdapter
 */
public interface DeviceListener extends EventListener {
	/**
	 * Invoked after an attached device has been detected.
	 * @param e a {@link DeviceEvent}
	 */
	void deviceConnected(DeviceEvent e);

	/**
	 * Invoked immediately before an attached device is about to be detached.
	 * @param e a {@link DeviceEvent}
	 */
	void deviceDisconnected(DeviceEvent e);
}
