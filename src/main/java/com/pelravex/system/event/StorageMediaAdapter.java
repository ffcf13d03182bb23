package com.pelravex.system.event;

/**
 * An abstract adapter class for receiving storage media events.
 * @see StorageMediaListener
 */
public abstract class StorageMediaAdapter implements StorageMediaListener {
	/**
	 * Invoked after storage media has been made available.
	 * @param e a {@link StorageMediaEvent}
	 */
	@Override
	public void mediaAvailable(StorageMediaEvent e) {}

	/**
	 * Invoked before storage media is made unavailable.
	 * @param e a {@link StorageMediaEvent}
	 */
	@Override
	public void mediaUnavailable(StorageMediaEvent e) {}
}
