/*
 * Adapter class for a second device ID of the same adapter family, covering more subsystem IDs
 * that differ in three ways. The FC42RO SSID keeps the base NvRam and flash handling. The two
 * dual-chip SSIDs split channels across two PCI functions behind one parent bridge and share flash
 * through a DualFlash delegate. The multipathing SSIDs and FC41XS get their own identifier lists
 * and drop the first compatible ID. Loading the class registers it with the factory and gives
 * DualFlash a channel linker for the dual-chip SSIDs.
 */
package com.pelravex.hba.CelerityFC_DX4;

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
import java.util.Collections;
import java.util.List;

public class CelerityFC_DX4 extends AttoSerialBusController
{
	public static final int	VENDOR_ID			= 0x15BC;
	public static final int	DEVICE_ID			= 0x0105;

	public static final int	FC42XS_SUBSYSTEM_ID	= 0x0022;  // FC-42XS SSID
	public static final int	FC41XS_SUBSYSTEM_ID	= 0x0023;  // FC-41XS
	public static final int	EXTRA_SUBSYSTEM_ID	= 0x0024;
	public static final int	FC44ES_SUBSYSTEM_ID	= 0x0025;  // FC-44ES
	public static final int	FC42ES_SUBSYSTEM_ID	= 0x0026;  // FC-42ES
	public static final int	FC41ES_SUBSYSTEM_ID	= 0x002A;  // FC-41ES
	public static final int	FC41XL_SUBSYSTEM_ID	= 0x002B;  // FC-41XL
	public static final int	FC42RO_SUBSYSTEM_ID	= 0x002E;  // FC-42RO SSID
	public static final int	FC41XA_SUBSYSTEM_ID	= 0x0030;  // FC-41XA SSID
	public static final int	FC42XSM_SUBSYSTEM_ID= 0x0035;  // FC-42XSM
	public static final int	FC44ESM_SUBSYSTEM_ID= 0x0036;  // FC-44ESM
	public static final int	FC42ESM_SUBSYSTEM_ID= 0x0037;  // FC-42ESM

	/**
	 * Identifier list for every SSID that is neither multipathing nor FC41XS; getIdentifierList
	 * picks among the three lists.
	 */
	private static final List<String> CLASS_IDENTIFIERS = Arrays.asList(
			"ATTO,CelerityFC_DX4",
			"pci117c," + Integer.toHexString(FC42XS_SUBSYSTEM_ID),
			"pci117c," + Integer.toHexString(FC42ES_SUBSYSTEM_ID),
			"pci117c," + Integer.toHexString(FC44ES_SUBSYSTEM_ID),
			"pci117c," + Integer.toHexString(FC41ES_SUBSYSTEM_ID),
			"pci117c," + Integer.toHexString(FC41XL_SUBSYSTEM_ID),
			"pci117c," + Integer.toHexString(FC41XA_SUBSYSTEM_ID)
			);

	private static final List<String> CLASS_41_IDENTIFIERS = Collections.unmodifiableList(Arrays.asList(
			"pci117c," + Integer.toHexString(FC41XS_SUBSYSTEM_ID)
			));

	private static final List<String> CLASS_IDENTIFIERS_MP = Arrays.asList(
			"pci117c," + Integer.toHexString(FC42XSM_SUBSYSTEM_ID),
			"pci117c," + Integer.toHexString(FC44ESM_SUBSYSTEM_ID),
			"pci117c," + Integer.toHexString(FC42ESM_SUBSYSTEM_ID)
			);

	/**
	 * Registers eleven SSIDs under one device ID; the linker goes only to the two dual-chip SSIDs.
	 */
	static
	{
		final int[] ssids = {FC41XS_SUBSYSTEM_ID, FC42XS_SUBSYSTEM_ID, FC41ES_SUBSYSTEM_ID, FC42ES_SUBSYSTEM_ID, FC44ES_SUBSYSTEM_ID, FC41XL_SUBSYSTEM_ID, FC42RO_SUBSYSTEM_ID, FC41XA_SUBSYSTEM_ID, FC42XSM_SUBSYSTEM_ID, FC44ESM_SUBSYSTEM_ID, FC42ESM_SUBSYSTEM_ID};
		AttoSerialBusController.DefaultFactory.register(VENDOR_ID, DEVICE_ID, ssids, CelerityFC_DX4.class);
		final ChannelLinker chLinker = new ChannelLinker()
		{
			@Override
			public int getDeviceOrdinal(final PciDevice dev){return CelerityFC_DX4.getDeviceOrdinal(dev);}

			@Override
			public Object getSharedToken(final PciDevice dev){return CelerityFC_DX4.getSharedToken(dev);}

		};
		DualFlash.registerLinker(VENDOR_ID, DEVICE_ID, FC44ES_SUBSYSTEM_ID, chLinker);
		DualFlash.registerLinker(VENDOR_ID, DEVICE_ID, FC44ESM_SUBSYSTEM_ID, chLinker);
	}

	/**
	 * Fixed at construction; for the second chip of a dual-chip card it is offset by two.
	 */
	private final int channel;

	protected CelerityFC_DX4(final Device parent, final SystemObject.Handle handle, final PciDevice.Properties properties)
	{
		// getIdentifierList runs before the superclass constructor because it needs only the
		// properties.
		super(parent, handle, getAdapterName(properties), properties, getIdentifierList(properties));
		final int ssid = properties.getSubSystemID();
		// The second chip of a dual-chip card numbers its channels after the first chip's
		if ( (ssid == FC44ES_SUBSYSTEM_ID || ssid == FC44ESM_SUBSYSTEM_ID) && properties.getDeviceNumber() == 6)
		{
			// For example, base channel 0 on device number 6 becomes channel 2.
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
	public boolean isSibling(final PciDevice device) // Handles FC44ES/FC44ESM case
	{
		final int ssid = properties.getSubSystemID();
		if (ssid == FC44ES_SUBSYSTEM_ID || ssid == FC44ESM_SUBSYSTEM_ID)
		{
			// A candidate must have the same SSID and the same runtime class before its bus is
			// checked.
			if (device.properties.getSubSystemID() == properties.getSubSystemID() && device.getClass().equals(this.getClass()))
			{
				PciDevice p1 = null, p2 = null;

				// Unlike the two-chip sibling check in the other family, this compares the buses
				// of the two devices' physical parents, not their own buses.
				Object d = this.getPhysicalParent();
				if (d instanceof PciDevice)
				{
					p1 = (PciDevice)d;
				}
				d = device.getPhysicalParent();
				if (d instanceof PciDevice)
				{
					p2 = (PciDevice)d;
				}
				if (p1 != null && p2 != null)
				{
					return p1.properties.getBusNumber() == p2.properties.getBusNumber();
				}
				// With a non-PCI parent on either side the warning is printed and the check falls
				// through to false.
				System.err.println("WARNING: 44ES parent is NOT a PCI device!");
			}
			return false;
		}
		return super.isSibling(device);
	}

	@Override
	protected NvRam createNvRam(final AttoHBADriver driver) throws NvRamException {return (properties.getSubSystemID() == FC42RO_SUBSYSTEM_ID) ? super.createNvRam(driver) : new DX4_NvRam(driver);}

	@Override
	protected Flash createFlash(final AttoHBADriver driver) throws FlashException
	{
		if (properties.getSubSystemID() == FC42RO_SUBSYSTEM_ID)
		{
			// FC42RO takes the base flash path with no compatible-ID list and no dual-chip
			// delegate.
			return super.createFlash(driver);
		}
		// createCompatibleIDs is the override below, so FC41XS and multipathing boards already
		// have their first ID dropped here.
		final Flash flash = super.createFlash(driver, createCompatibleIDs(), -1);
		if (hasDualChips())
		{
			return DualFlash.initDelegate(this, (DefaultFlash)flash);
		}
		return flash;
	}

	private static int getDeviceOrdinal(final PciDevice dev)
	{
		// Device number 4 is ordinal 0 and 6 is ordinal 1; any other gives -1.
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
		// The token comes from the parent bridge's bus, since each chip sits on its own bus
		// beneath it.
		final PciDevice bridge = getParentBridge(channel);
		if (bridge == null)
		{
			System.err.printf("WARNING: %s parent is NOT a PCI device!", channel.getClass().getSimpleName());
			// A null token is returned when the channel has no PCI parent.
			return null;
		}
		final int	bus	= bridge.properties.getBusNumber();
		final int	fnc	= channel.properties.getFunctionNumber();

		// Bridge bus 2 and function 1 give 0x20001, so channels with equal functions behind one
		// bridge share a token.
		return (long)((bus << 16) | fnc);
	}

	private static PciDevice getParentBridge(final PciDevice channel)
	{
		final Object parent = channel.getPhysicalParent();
		if (parent instanceof PciDevice)
		{
			return (PciDevice)parent;
		}
		return null;
	}

	@Override
	protected void fireFlashInaccessible(final FlashEvent fe)
	{
		if (hasDualChips())
		{
			try
			{
				// Passing null clears the shared delegate; a failure is only printed, so the base
				// event still fires.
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
		return (ssid == FC44ES_SUBSYSTEM_ID || ssid == FC44ESM_SUBSYSTEM_ID);
	}

	@Override
	protected List<String> createCompatibleIDs()
	{
		final int ssid = properties.getSubSystemID();
		final List<String> ids = super.createCompatibleIDs();
		// For FC41XS and the multipathing SSIDs the first ID from the base list is removed before
		// returning.
		if (ssid == FC41XS_SUBSYSTEM_ID || isMultipathing(properties))
		{
			ids.remove(0);
		}
		return ids;
	}

	private static final String getAdapterName(final PciDevice.Properties properties)
	{
		switch (properties.getSubSystemID())
		{
		case FC42XS_SUBSYSTEM_ID:
			return "Celerity FC-42XS";
		case FC41XS_SUBSYSTEM_ID:
			return "Celerity FC-41XS";
		case FC42ES_SUBSYSTEM_ID:
			return "Celerity FC-42ES";
		case FC44ES_SUBSYSTEM_ID:
			return "Celerity FC-44ES";
		case FC41ES_SUBSYSTEM_ID:
			return "Celerity FC-41ES";
		case FC41XL_SUBSYSTEM_ID:
			return "Celerity FC-41XL";
		case FC42RO_SUBSYSTEM_ID:
			return "Celerity FC-42RO";
		case FC41XA_SUBSYSTEM_ID:
			return "Celerity FC-41XA";
		case FC42XSM_SUBSYSTEM_ID:
			return "Celerity FC-42XSM";
		case FC44ESM_SUBSYSTEM_ID:
			return "Celerity FC-44ESM";
		case FC42ESM_SUBSYSTEM_ID:
			return "Celerity FC-42ESM";
		}
		// An unlisted SSID gives a null adapter name.
		return null;
	}

	private static List<String> getIdentifierList(final PciDevice.Properties properties)
	{
		// Multipathing is checked first; FC41XS is the only other SSID with its own list.
		if (isMultipathing(properties))
		{
			return CelerityFC_DX4.CLASS_IDENTIFIERS_MP;
		}
		else if (properties.getSubSystemID() == FC41XS_SUBSYSTEM_ID)
		{
			return CelerityFC_DX4.CLASS_41_IDENTIFIERS;
		}
		return CelerityFC_DX4.CLASS_IDENTIFIERS;
	}

	private static boolean isMultipathing(final PciDevice.Properties properties)
	{
		// Only these three SSIDs count as multipathing.
		switch (properties.getSubSystemID())
		{
		case FC42XSM_SUBSYSTEM_ID:
		case FC44ESM_SUBSYSTEM_ID:
		case FC42ESM_SUBSYSTEM_ID:
			return true;
		}
		return false;
	}
}
