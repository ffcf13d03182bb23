/*
 * Serves as a base for ATAPI devices that hold removable storage media, keeping the current medium
 * in one field that its listener sets when a media event reports a medium available and clears
 * when one becomes unavailable.
 */
package com.pelravex.system.device.ata;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.storage.StorageDevice;
import com.pelravex.system.device.storage.StorageMedia;
import com.pelravex.system.event.StorageMediaEvent;
import com.pelravex.system.event.StorageMediaListener;

abstract class AtapiStorage extends AtapiDevice implements StorageDevice {

	AtapiStorage(Device parent, SystemObject.Handle handle, Properties properties) {
		super(parent, handle, properties);
	}

	private StorageMedia storageMedia = null;
	/**
	 * getStorageMedia returns null until this listener has received a mediaAvailable event; being
	 * transient, the listener is skipped by serialization.
	 */
	final transient StorageMediaListener listener = new StorageMediaListener() {

		@Override public void mediaAvailable(StorageMediaEvent e) {
			storageMedia = e.getMedia();
		}

		@Override public void mediaUnavailable(StorageMediaEvent e) {
			storageMedia = null;
		}

	};

	public StorageMedia getStorageMedia() {
		return storageMedia;
	}

	public Class getStorageMediaClass() {
		return StorageMedia.class;
	}

}
