package com.pelravex.system.event;

/**
 * An abstract adapter class for receiving device events.
 * @see DeviceListener
 */
public abstract class DeviceAdapter implements DeviceListener {
	/**
	 * Invoked after an attached device has been detected.
	 * @param e a {@link DeviceEvent}
	 */
	@Override
	public void deviceConnected(DeviceEvent e) {}

	/**
	 * Invoked immediately before an attached device is about to be detached.
	 * @param e a {@link DeviceEvent}
	 */
	@Override
	public void deviceDisconnected(DeviceEvent e) {}
}
