/*
 * Holds descriptive state for a storage medium: the controlling Device, a fundamental unit size, a
 * total byte size and writable and ejectable flags, each exposed through a getter. The name comes
 * from the SystemObject superclass and is also what toString returns.
 */
package com.pelravex.system.device.storage;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

/**
 * Abstract base class for various types of volatile and non-volatile storage.
 */
public class StorageMedia extends SystemObject {

	/**
	 * The physical device that controls this storage media.
	 */
	protected Device storageDevice;

	/**
	 * The fundamental unit size.
	 */
	protected long fundamentalUnitSize;

	/**
	 * The total size in bytes of the storage media.
	 */
	protected long size;

	/**
	 * Whether this storage media is writeable.
	 */
	private boolean bWritable;

	/**
	 * Whether this storage media can be ejected.
	 */
	private boolean bEjectable;

	/**
	 * Always throws InternalError after the superclass call, so no instance can be created through
	 * this constructor. The superclass receives null for all four arguments.
	 */
	private StorageMedia() {
		super(null, null, null, null);
		throw new InternalError();
	}

	/**
	 * Returns the device that controls this storage media.
	 * @return a {@link Device}
	 */
	public final Device getStorageDevice() {
		return storageDevice;
	}

	/**
	 * Returns the fundamental unit size of the storage media.
	 * @return the fundamental unit size
	 */
	public final long getFundamentalUnitSize() {
		return fundamentalUnitSize;
	}

	/**
	 * Returns the size in bytes of the storage media.
	 * @return size in bytes
	 */
	public final long getSize() {
		return size;
	}

	/**
	 * Returns the internal system name of the storage media.
	 * @return system-derived name
	 */
	public String getSystemName() {
		return super.getName();
	}

	/**
	 * Returns whether the media can be ejected.
	 * @return true if ejectable
	 */
	public boolean isEjectable() {
		return bEjectable;
	}

	public boolean isWritable() {
		return bWritable;
	}

	/**
	 * Returns the internal system name for the storage media.
	 * @return the name
	 */
	@Override
	public String toString() {
		// toString delegates to getSystemName, which reads the superclass name, so overriding
		// getSystemName changes toString as well.
		return getSystemName();
	}
}
