/*
 * Event whose only payload is its source, the Flashable whose flash changed, which getSource
 * returns as an Object.
 */
package com.pelravex.system.event;

import com.pelravex.system.device.Flashable;

import java.util.EventObject;

/**
 * An event concerning the flash of a {@link Flashable} device.
 * @see FlashListener
 */
public class FlashEvent extends EventObject {
	/**
	 * Constructs a flash event.
	 * @param source the flashable device
	 */
	public FlashEvent(Flashable source) {
		super(source);
	}
}
