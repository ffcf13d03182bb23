package com.pelravex.vda;

/**
 * Represents the LUN of a passthru device.
 */
public interface PassthruLun extends Lun
{
    /**
     * Narrows the mapped entity to PassthruDevice, mirroring PassthruDevice.getLun.
     */
    @Override
    PassthruDevice getMappedEntity();
}
