/*
 * Static helpers shared by the ATTO HBA device classes. They derive names, channel numbers and PCI
 * IDs from PCI properties, and they reach resources held by the driver (flash, domain addresses,
 * PCIe link data) by checking that the device's driver is an AttoHBADriver before delegating to
 * it. A missing driver and a driver of another type raise different exception messages.
 */
package com.pelravex.hba;

import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PcieProperties;

import java.io.IOException;

final class AttoCommonHBA
{
	private AttoCommonHBA() { super(); }

	static int getChannelNumber(PciDevice.Properties properties)
	{
		// PCI function numbers start at 0 and channels start at 1, so function 0 maps to channel
		// 1.
		return properties.getFunctionNumber()+1;
	}

	static String getDefaultName(Class<? extends AttoHBA> c)
	{
		String name = c.getName();
		// Strips the package, so "com.pelravex.hba.Foo" becomes "Foo"; a class name with no dot is
		// returned whole.
		int index = name.lastIndexOf('.');
		if (index != -1) name = name.substring(index+1);
		return name;
	}

	static String getHwAdapterName(DeviceDriver driver)
	{
		if (driver instanceof AttoHBADriver) {
			String name = ((AttoHBADriver) driver).adapterName;
			// An empty adapter name is treated like a missing one, and null is returned.
			if ((name != null) && (name.length() != 0)) return name;
		}
		return null;
	}

	static boolean areSiblings(PciDevice device1, PciDevice device2)
	{
		PciDevice.Properties p1 = device1.properties;
		PciDevice.Properties p2 = device2.properties;

		// The function number is ignored, so two functions of one PCI device count as siblings.
		return ((p1.getBusNumber() == p2.getBusNumber())
				&& (p1.getDeviceNumber()  == p2.getDeviceNumber()));
	}

	public static final int EXTRA_SUBSYSTEM_ID = 0x0024;

	/** Constructs a PCI compatible ID String representing the HBA from its
	 * subsystem vendor ID and subsystem ID. */
	static String getCompatibleID(PciDevice.Properties properties)
	{
		// The vendor ID is padded to four hex digits and the subsystem ID is not, e.g. 0x117c and
		// 0x24 give "pci117c,24".
		return String.format("pci%04x,%x",
			properties.getSubSystemVendorID(),
			properties.getSubSystemID());
	}

	static Flash getFlash(AttoHBA hba)
		throws FlashException
	{
		DeviceDriver driver = hba.getDriver();
		if (driver == null) {
			throw new FlashException("The controller driver must be loaded to access the firmware");
		}

		if (driver instanceof AttoHBADriver) {
			return ((AttoHBADriver) driver).getFlash();
		} else {
			throw new FlashException(
				"The controller driver loaded does not support accessing the firmware"
			);
		}
	}

	static AddressList getDomainAddresses(AttoHBA hba)
		throws IOException
	{
		DeviceDriver driver = hba.getDriver();
		if (driver == null) {
			throw new IOException("The controller driver must be loaded to access the addresses");
		}

		if (driver instanceof AttoHBADriver) {
			return ((AttoHBADriver) driver).getDomainAddresses();
		} else {
			throw new IOException(
				"The controller driver loaded does not support accessing the addresses"
			);
		}
	}

	static PcieProperties getPcieProperties(AttoHBA hba)
		throws IOException
	{
		DeviceDriver driver = hba.getDriver();
		// The driver's cached values win; the link-properties fallback works even with no driver,
		// so the null-driver check comes after it.
		if (driver instanceof AttoHBADriver) {
			return ((AttoHBADriver) driver).getPcieProperties();
		}
		PciDevice pci = ((PciDevice) hba);
		if (pci.properties instanceof PciDevice.LinkProperties)  {
			PciDevice.LinkProperties lp = (PciDevice.LinkProperties) pci.properties;
			return new PcieProperties(
				lp.getLinkWidthCur(), lp.getLinkWidthMax(),
				lp.getLinkSpeedCur(), lp.getLinkSpeedMax());
		}

		if (driver == null) {
			throw new IOException(
				"The controller driver must be loaded to read the PCIe attributes"
			);
		} else {
			throw new IOException(
				"The controller driver loaded does not support accessing the PCIe attributes"
			);
		}
	}

	static boolean isThunderlink(PciDevice hba)
	{
		PciDevice.Properties p = hba.properties;
		// Both must hold: with vendor 0x117c, subsystem ID 0x4024 passes the mask test and 0x0024
		// fails it.
		return ((p.getSubSystemVendorID() == 0x117c)
				&& ((p.getSubSystemID() & AttoHBA.THUNDERLINK_SUBSYSTEM_ID_MASK) != 0));
	}
}
