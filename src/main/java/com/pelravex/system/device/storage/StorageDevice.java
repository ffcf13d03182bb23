package com.pelravex.system.device.storage;

/**
 * Device capable of handling a {@link StorageMedia}.
 * Device {@link com.pelravex.system.device.DeviceDriver drivers} that are
 * capable of creating {@link StorageMedia} instances
 * must ensure that their device class implements this interface.<p>
 * Effected storage media must be stored onto a {@link com.pelravex.system.storage.Volume}.
 * @see StorageMedia
 */
public interface StorageDevice {

}
