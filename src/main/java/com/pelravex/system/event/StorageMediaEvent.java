/*
 * Event reporting that storage media became available or is about to become unavailable, with the
 * media as source.
 */
package com.pelravex.system.event;

import com.pelravex.system.device.storage.StorageMedia;

/**
 * An event concerning the availability of {@link StorageMedia}.
 * @see StorageMediaListener
 */
public class StorageMediaEvent extends SystemEvent {
	/**
	 * Constructs a storage media event.
	 * @param media the storage media affected
	 */
	public StorageMediaEvent(StorageMedia media) {
		super(media);
	}

	/**
	 * Returns the storage media affected.
	 * @return the storage media
	 */
	public StorageMedia getMedia() {
		// The constructor accepts only StorageMedia as the source, so this cast matches what was
		// passed in.
		return (StorageMedia) getSource();
	}
}
