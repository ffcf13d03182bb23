package com.pelravex.hba;

import com.pelravex.system.device.AttoDevice;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.Flashable;
import com.pelravex.system.device.pci.PciDevice;

import java.io.IOException;
import java.util.List;

/** This defines the programmer view of the ATTO family of
 * adapters.  Any class controlled by an {@link AttoHBADriver} must implement
 * this interface. */
public interface AttoHBA extends AttoDevice, Flashable
{
	/**
	 * A subsystem ID with this bit set, such as 0x4024, marks a ThunderLink device only when the
	 * subsystem vendor ID is also 0x117c. See AttoCommonHBA.isThunderlink.
	 */
	final int THUNDERLINK_SUBSYSTEM_ID_MASK = 0x4000;

	/** Gets the display name of the hba (same as device). This is not null. */
	String getName();

	/** Return the channel number (major struct, 1 based) */
	int getChannelNumber();

	/** Test if this HBA is on the same device (same bus and device number)
	 * as passed in 'hba'. */
	boolean isSibling(PciDevice hba);

	/** Gets the PCI compatible IDs that match the class type of this HBA
	 * device.  This is the type of HBA (SAS, FC, NIC) without reference to
	 * the specific adapter.  This does not fail if the adapter lacks hardware
	 * or a driver, and is derived entirely from the system properties. */
	List<String> getClassCompatibleIDs();

	/** Gets the PCI compatible ID that exactly matches the vendorID and
	 * deviceID of this HBA device.  This is a property of the hardware, not
	 * the controlling driver.  This does not fail if the adapter lacks
	 * hardware or a driver. */
	String getCompatibleID();

	/** Gets the HBA driver managing the HBA, or null if no driver holds it. */
	DeviceDriver getDriver();

	/** Gets the addresses that support the HBA, or null if no driver holds it. */
	AddressList getDomainAddresses()
		throws IOException;

	/** Gets the enumerated AttoHBAFamily from the controller. */
	AttoHBAFamily getAdapterFamily();

	/** Returns true if this HBA was detected to be a ThunderLink device. */
	boolean isThunderlink();
}
