package com.pelravex.system.event;

import java.util.EventListener;

/**
 * Defines an interface for an object that listens to storage media
 * becoming available and unavailable.
 * @see StorageMediaAdapter
 */
public interface StorageMediaListener extends EventListener {
	/**
	 * Invoked after storage media has been made available.
	 * @param e a {@link StorageMediaEvent}
	 */
	void mediaAvailable(StorageMediaEvent e);

	/**
	 * Invoked before storage media is made unavailable.
	 * @param e a {@link StorageMediaEvent}
	 */
	void mediaUnavailable(StorageMediaEvent e);
}
