package com.pelravex.system.event;

import java.util.EventListener;

/**
 * Defines an interface for an object that listens to changes of a
 * device's flash.
 * @see FlashEventSupport
 */
public interface FlashListener extends EventListener {
	/**
	 * Invoked after the flash has become accessible.
	 * @param fe a {@link FlashEvent}
	 */
	void flashAccessible(FlashEvent fe);

	/**
	 * Invoked after the flash has become inaccessible.
	 * @param fe a {@link FlashEvent}
	 */
	void flashInaccessible(FlashEvent fe);

	/**
	 * Invoked after the flash has been updated.
	 * @param fe a {@link FlashEvent}
	 */
	void flashUpdated(FlashEvent fe);
}
