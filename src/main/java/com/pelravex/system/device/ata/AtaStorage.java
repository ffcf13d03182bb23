/*
 * Presents an ATA device as a storage device whose current media is tracked through a listener. A
 * media-available event stores the event's media and a media-unavailable event clears it.
 * getStorageMedia returns whatever was last stored, which is null until an available event
 * arrives.
 */
package com.pelravex.system.device.ata;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.storage.StorageDevice;
import com.pelravex.system.device.storage.StorageMedia;
import com.pelravex.system.event.StorageMediaEvent;
import com.pelravex.system.event.StorageMediaListener;

class AtaStorage
        extends AtaDevice
        implements StorageDevice {

    private StorageMedia storageMedia = null;
    final transient StorageMediaListener listener =
            new StorageMediaListener() {

        @Override
        public void mediaAvailable(StorageMediaEvent e) {
            AtaStorage.this.storageMedia = e.getMedia();
        }

        @Override
        public void mediaUnavailable(StorageMediaEvent e) {
            AtaStorage.this.storageMedia = null;
        }
    };

    AtaStorage(Device parent, SystemObject.Handle handle, Properties properties) {
        super(parent, handle, properties);
    }

    public StorageMedia getStorageMedia() {
        return storageMedia;
    }

    public Class getStorageMediaClass() {
        return StorageMedia.class;
    }
}
