package com.pelravex.system.event;

/**
 * An abstract adapter class for receiving device driver events.
 * @see DeviceDriverListener
 */
public abstract class DeviceDriverAdapter implements DeviceDriverListener {
	/**
	 * Invoked after a device driver has been loaded.
	 * @param e a {@link DeviceDriverEvent}
	 */
	@Override
	public void driverLoaded(DeviceDriverEvent e) {}

	/**
	 * Invoked after a device driver has been unloaded.
	 * @param e a {@link DeviceDriverEvent}
	 */
	@Override
	public void driverUnloaded(DeviceDriverEvent e) {}
}
