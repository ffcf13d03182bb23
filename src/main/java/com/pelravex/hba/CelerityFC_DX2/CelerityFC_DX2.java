/*
 * Adapter class for one device ID of a family of Fibre Channel host bus adapters, selected by PCI
 * subsystem ID. Loading the class registers it with the controller factory and gives DualFlash a
 * channel linker for the two dual-chip SSIDs. For those SSIDs each chip is its own PCI function:
 * the chip at device number 6 shifts its channel numbers by two, chips on the same bus count as
 * siblings, and flash access goes through a shared DualFlash delegate. That delegate is built in
 * createFlash and cleared whenever flash becomes inaccessible.
 */
package com.pelravex.hba.CelerityFC_DX2;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoSerialBusController;
import com.pelravex.hba.ChannelLinker;
import com.pelravex.hba.flash.DefaultFlash;
import com.pelravex.hba.flash.DualFlash;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.event.FlashEvent;

import java.util.Arrays;
import java.util.List;

public class CelerityFC_DX2 extends AttoSerialBusController
{
	public static final int	VENDOR_ID			= 0x15BC;
	public static final int	DEVICE_ID			= 0x0101;
	public static final int	DEVICE_ID2			= 0x0100;

	public static final int	FC22XH_SUBSYSTEM_ID	= 0x001D; //FC-22XH SSID
	public static final int FC22XS_SUBSYSTEM_ID = 0x0020;
	public static final int	FC24XS_SUBSYSTEM_ID	= 0x001E; //FC-24XS SSID
	public static final int FC24XL_SUBSYSTEM_ID	= 0x0021; //FC-24XL SSID
		
	private static final List<String> CLASS_IDENTIFIERS = Arrays.asList(
			"ATTO,CelerityFC_DX2",
			"pci117c," + Integer.toHexString(FC22XH_SUBSYSTEM_ID),
			"pci117c," + Integer.toHexString(FC22XS_SUBSYSTEM_ID),
			"pci117c," + Integer.toHexString(FC24XS_SUBSYSTEM_ID),
			"pci117c," + Integer.toHexString(FC24XL_SUBSYSTEM_ID)
			);


	/**
	 * Runs once, when the class loads; until then the factory cannot map these IDs to this class
	 * and DualFlash has no linker for the dual-chip SSIDs.
	 */
	static
	{
		final int[] ssids = {FC22XH_SUBSYSTEM_ID, FC22XS_SUBSYSTEM_ID, FC24XS_SUBSYSTEM_ID, FC24XL_SUBSYSTEM_ID};
		AttoSerialBusController.DefaultFactory.register(VENDOR_ID, DEVICE_ID, ssids, CelerityFC_DX2.class);
		// The linker only forwards to the private static helpers below, so DualFlash can pair the
		// two chips of one card.
		final ChannelLinker chLinker = new ChannelLinker()
		{
			@Override
			public int getDeviceOrdinal(final PciDevice dev){return CelerityFC_DX2.getDeviceOrdinal(dev);}

			@Override
			public Object getSharedToken(final PciDevice dev){return CelerityFC_DX2.getSharedToken(dev);}

		};
		DualFlash.registerLinker(VENDOR_ID, DEVICE_ID, FC24XS_SUBSYSTEM_ID, chLinker);
		DualFlash.registerLinker(VENDOR_ID, DEVICE_ID, FC24XL_SUBSYSTEM_ID, chLinker);
	}

	/**
	 * Fixed at construction; getChannelNumber returns it in place of the base value.
	 */
	private final int channel;
	
	protected CelerityFC_DX2(final Device parent, final SystemObject.Handle handle, final PciDevice.Properties properties)
	{
		super(parent, handle, getAdapterName(properties), properties, CLASS_IDENTIFIERS);
		final int ssid = properties.getSubSystemID();
		// The second chip of a dual-chip card numbers its channels after the first chip's
		if ((ssid == FC24XS_SUBSYSTEM_ID || ssid == FC24XL_SUBSYSTEM_ID) && properties.getDeviceNumber() == 6)
		{
			// For example, a base channel of 1 on device number 6 becomes 3.
			this.channel = super.getChannelNumber() + 2;
		}
		else
		{
			this.channel = super.getChannelNumber();
		}
	}

	@Override
	public int getChannelNumber()
	{
		return channel;
	}

	@Override
	public AttoHBAFamily getAdapterFamily() {return AttoHBAFamily.CELERITY_FC;}

	@Override
	public boolean isSibling(final PciDevice device) // Handles FC24XL/FC-24XS case
	{
		final int ssid = properties.getSubSystemID();
		// Both chips of a dual-chip card share a PCI bus, so the bus number alone decides; the
		// base rule applies to all other SSIDs.
		if (ssid == FC24XS_SUBSYSTEM_ID || ssid == FC24XL_SUBSYSTEM_ID)
		{
			return properties.getBusNumber() == device.properties.getBusNumber();
		}
		return super.isSibling(device);
	}

	@Override
	protected NvRam createNvRam(final AttoHBADriver driver) throws NvRamException {return new DX2_NvRam(driver);}

	@Override
	protected Flash createFlash(final AttoHBADriver driver) throws FlashException
	{
		final Flash flash = super.createFlash(driver, createCompatibleIDs(), -1);
		if (hasDualChips())
		{
			// The cast assumes the base createFlash returns a DefaultFlash; each chip's flash is
			// passed to the shared delegate.
			return DualFlash.initDelegate(this, (DefaultFlash)flash);
		}
		return flash;
	}

	@Override
	protected void fireFlashInaccessible(final FlashEvent fe)
	{
		if (hasDualChips())
		{
			try
			{
				// Passing null clears the shared delegate; a failure is only printed, so the base
				// event is still fired.
				DualFlash.initDelegate(this, null);
			}
			catch (FlashException e)
			{
				e.printStackTrace();
			}
		}
		super.fireFlashInaccessible(fe);
	}

	private boolean hasDualChips()
	{
		final int ssid = properties.getSubSystemID();
		return (ssid == FC24XS_SUBSYSTEM_ID || ssid == FC24XL_SUBSYSTEM_ID);
	}
	
	private static int getDeviceOrdinal(final PciDevice dev)
	{
		// Maps the chip at device number 4 to ordinal 0 and the one at 6 to ordinal 1; any other
		// device number gives -1.
		switch (dev.properties.getDeviceNumber())
		{
		case 0x0004:
			return 0;
		case 0x0006:
			return 1;
		}
		return -1;
	}

	private static Long getSharedToken(final PciDevice channel)
	{
		final int	bus	= channel.properties.getBusNumber();
		final int	fnc	= channel.properties.getFunctionNumber();

		// Bus in the high bits, function in the low 16; bus 3, function 1 gives 0x30001. Both
		// chips of a card share the bus, so same-function channels get equal tokens.
		return (long)((bus << 16) | fnc);
	}

	private static final String getAdapterName(final PciDevice.Properties properties)
	{
		switch (properties.getSubSystemID())
		{
		case FC22XH_SUBSYSTEM_ID:
			return "Celerity FC-22XH";
		case FC22XS_SUBSYSTEM_ID:
			return "Celerity FC-22XS";
		case FC24XS_SUBSYSTEM_ID:
			return "Celerity FC-24XS";
		case FC24XL_SUBSYSTEM_ID:
			return "Celerity FC-24XL";
		}
		// An SSID outside the four listed gives a null adapter name.
		return null;
	}
}
