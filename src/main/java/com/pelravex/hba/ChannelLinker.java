package com.pelravex.hba;

import com.pelravex.system.device.pci.PciDevice;

/**
 * Pairs the chips (channels) of a multi-chip adapter, so they can share one flash.
 */
public interface ChannelLinker
{
	/** The position of the chip on its adapter, starting at 0. */
	int getDeviceOrdinal(PciDevice dev);

	/** A token equal for all chips of the same adapter, or null when none can be formed. */
	Object getSharedToken(PciDevice dev);
}
