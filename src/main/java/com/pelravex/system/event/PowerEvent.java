/*
 * Event whose only payload is its source, the device whose power-up or power-down completed or
 * failed.
 */
package com.pelravex.system.event;

import com.pelravex.system.device.Device;

/**
 * An event concerning the power state of a {@link Device}.
 * @see PowerListener
 */
public class PowerEvent extends SystemEvent {
	/**
	 * Constructs a power event.
	 * @param device the device affected
	 */
	public PowerEvent(Device device) {
		super(device);
	}
}
