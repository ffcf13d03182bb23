package com.pelravex.system.device.scsi;

import com.pelravex.system.device.Device;
import com.pelravex.system.device.storage.StorageDevice;
import com.pelravex.system.device.storage.StorageMedia;
import com.pelravex.system.event.StorageMediaEvent;
import com.pelravex.system.event.StorageMediaListener;

/**
 * A catchall device that represents all block and sequential storage devices.
 */
abstract class ScsiStorage extends ScsiDevice implements StorageDevice {
  /**
   * Null until mediaAvailable is called, and reset to null by mediaUnavailable.
   */
  private StorageMedia storageMedia = null;

  /**
   * Nothing in this class registers the listener, so storageMedia changes only when something else
   * calls these callbacks.
   */
  final transient StorageMediaListener listener = new StorageMediaListener() {
    /**
     * The mediaAvailable callback for a listener attached to a specific storage device.
     *
     * @param e a StorageMediaEvent containing information on the storage device.
     */
    @Override
    public void mediaAvailable(final StorageMediaEvent e) {
      storageMedia = e.getMedia();
    }

    /**
     * The mediaUnavailable callback for a listener attached to a specific storage device.
     *
     * @param e a StorageMediaEvent containing information on the storage device.
     */
    @Override
    public void mediaUnavailable(final StorageMediaEvent e) {
      storageMedia = null;
    }
  };

  ScsiStorage(final Device parent, final Handle handle, final Properties properties) {
    super(parent, handle, properties);
  }

  /**
   * Gets the storage media for this device.
   *
   * @return the storage media for this device
   */
  public StorageMedia getStorageMedia() {
    return storageMedia;
  }

  /**
   * Gets the class of objects returned by getStorageMedia.
   *
   * @return the class of storage media for this drive
   */
  public Class getStorageMediaClass() {
    // Always returns StorageMedia itself, never the runtime class of the current media.
    return StorageMedia.class;
  }
}
