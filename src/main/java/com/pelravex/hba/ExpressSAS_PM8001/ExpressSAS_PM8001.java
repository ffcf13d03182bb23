/*
 * Maps PCI adapters with one vendor ID and two device IDs to an adapter name, family, channel
 * number, NVRAM layout and flash object, chosen mainly by the subsystem ID in the device
 * properties. The static block registers the class with DefaultFactory for each supported
 * subsystem ID. It also gives DualFlash a ChannelLinker for the three dual-chip subsystem IDs. On
 * those boards the parent PCI bridge supplies each chip's ordinal (from the bridge's device
 * number) and a shared token (from its bus number), which drive channel numbering, sibling
 * matching and the shared flash delegate.
 */
package com.pelravex.hba.ExpressSAS_PM8001;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoMassStorageController;
import com.pelravex.hba.ChannelLinker;
import com.pelravex.hba.flash.DefaultFlash;
import com.pelravex.hba.flash.DualFlash;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.SasNvRam;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PcieProperties;
import com.pelravex.system.device.pci.PciePropertySupport;
import com.pelravex.system.event.FlashEvent;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ExpressSAS_PM8001 extends AttoMassStorageController implements PciePropertySupport
{
	public static final int VENDOR_ID = 0x117C;
	public static final int DEVICE_ID = 0x42;
	public static final int DEVICE_ID_VANIR = 0x56;
	
	private static final int H680_SUBSYSTEM_ID  = 0x42;
	private static final int H608_SUBSYSTEM_ID  = 0x43;
	private static final int H60F_SUBSYSTEM_ID  = 0x44;
	private static final int H6F0_SUBSYSTEM_ID  = 0x45;
	private static final int H644_SUBSYSTEM_ID  = 0x46;
	private static final int M608_SUBSYSTEM_ID  = 0x4F;
	private static final int M680_SUBSYSTEM_ID  = 0x57;
	private static final int M644_SUBSYSTEM_ID  = 0x58;
	private static final int W608_SUBSYSTEM_ID  = 0x59;
	private static final int W680_SUBSYSTEM_ID  = 0x5A;
	private static final int W644_SUBSYSTEM_ID  = 0x5B;
	private static final int H6F0GT_SUBSYSTEM_ID = 0x56;
	
	/**
	 * Passed to the superclass constructor as this class's identifiers; each PCI entry joins the
	 * vendor ID and another ID in lowercase hex, e.g. 0x117C and 0x42 give "pci117c,42".
	 */
	private static final List<String> CLASS_IDENTIFIERS = Arrays.asList(
		"ATTO,ExpressSAS_PM8001",
		"pci" + Integer.toHexString(VENDOR_ID) + "," + Integer.toHexString(DEVICE_ID)
		, "pci" + Integer.toHexString(VENDOR_ID) + "," + Integer.toHexString(H608_SUBSYSTEM_ID)
		, "pci" + Integer.toHexString(VENDOR_ID) + "," + Integer.toHexString(H60F_SUBSYSTEM_ID)
		, "pci" + Integer.toHexString(VENDOR_ID) + "," + Integer.toHexString(H6F0_SUBSYSTEM_ID)
		, "pci" + Integer.toHexString(VENDOR_ID) + "," + Integer.toHexString(H644_SUBSYSTEM_ID)
		, "pci" + Integer.toHexString(VENDOR_ID) + "," + Integer.toHexString(M608_SUBSYSTEM_ID)
	);
	
	static {
		// Subsystem IDs accepted with DEVICE_ID; H6F0GT is absent because it is registered
		// separately with DEVICE_ID_VANIR below.
		int[] ssids = new int[] {
			H680_SUBSYSTEM_ID
			, H608_SUBSYSTEM_ID
			, H60F_SUBSYSTEM_ID
			, H6F0_SUBSYSTEM_ID
			, H644_SUBSYSTEM_ID
			, M608_SUBSYSTEM_ID
			, M680_SUBSYSTEM_ID
			, M644_SUBSYSTEM_ID
			, W608_SUBSYSTEM_ID
			, W680_SUBSYSTEM_ID
			, W644_SUBSYSTEM_ID
			};
		DefaultFactory.register(VENDOR_ID, DEVICE_ID, ssids, ExpressSAS_PM8001.class);
		
		// One linker instance serves every dual-chip registration and only forwards to the private
		// static helpers, letting DualFlash pair the two chips of a board.
		ChannelLinker linker = new ChannelLinker() {
			@Override public int getDeviceOrdinal(PciDevice dev)
			{
				return ExpressSAS_PM8001.getDeviceOrdinal(dev);
			}
			@Override public Object getSharedToken(PciDevice dev)
			{
				return ExpressSAS_PM8001.getSharedToken(dev);
			}
		};
        DualFlash.registerLinker(VENDOR_ID, DEVICE_ID, H60F_SUBSYSTEM_ID, linker);
        DualFlash.registerLinker(VENDOR_ID, DEVICE_ID, H6F0_SUBSYSTEM_ID, linker);
        
        ssids = new int[] { H6F0GT_SUBSYSTEM_ID };
        DefaultFactory.register(VENDOR_ID, DEVICE_ID_VANIR, ssids, ExpressSAS_PM8001.class);
        DualFlash.registerLinker(VENDOR_ID, DEVICE_ID_VANIR, H6F0GT_SUBSYSTEM_ID, linker);
	}
	
	protected ExpressSAS_PM8001(Device parent, SystemObject.Handle handle, PciDevice.Properties properties)
	{
		super(parent, handle, getAdapterName(properties), properties, CLASS_IDENTIFIERS);
	}

	@Override public PcieProperties getPcieProperties() throws IOException
	{
		return super.getPcieProperties();
	}

	@Override
	public AttoHBAFamily getAdapterFamily()
	{
		int did = properties.getDeviceID();
		if (did == DEVICE_ID_VANIR)
			return AttoHBAFamily.ESASHBA3;
		return AttoHBAFamily.ESASHBA2;
	}
	
	@Override
	public int getChannelNumber()
	{
		switch (properties.getSubSystemID()) {
		case H60F_SUBSYSTEM_ID:
		case H6F0_SUBSYSTEM_ID:
		case H6F0GT_SUBSYSTEM_ID:
			// The two chips of a dual-chip board share a base channel: ordinal 0 keeps it, ordinal
			// 1 takes the next one, and an unresolved ordinal gives -1. A base channel of 2 yields
			// channels 2 and 3.
			switch (getDeviceOrdinal(this)) {
			case 0: return super.getChannelNumber();
			case 1: return super.getChannelNumber() + 1;
			default: return -1;
			}
		default:
			return super.getChannelNumber();
		}
	}
	
	@Override public boolean isSibling(PciDevice device)
	{
		// Dual-chip devices are siblings only with the same subsystem ID, the same concrete class
		// and equal non-null tokens, that is, parent bridges on the same bus number; other boards
		// use the inherited rule.
		if (hasDualChips()) {
			if (device.properties.getSubSystemID() != properties.getSubSystemID() 
					|| !device.getClass().equals(getClass())) {
				return false;
			}
			
			Object token = getSharedToken(this), otherToken = getSharedToken(device);
			return token != null && token.equals(otherToken);
		}
		return super.isSibling(device);
	}
	
	@Override
	protected NvRam createNvRam(AttoHBADriver driver) throws NvRamException
	{
		// H608 and H60F turn LED control on, H6F0GT takes the builder's default speeds plus two
		// phy muxing options, and any other subsystem ID gets the plain layout with LED control
		// off.
		switch (properties.getSubSystemID()) {
		case H608_SUBSYSTEM_ID:
		case H60F_SUBSYSTEM_ID:
			return new SashaNvRam(driver, true);
		case H6F0GT_SUBSYSTEM_ID:
			NvRamBuilder builder = new NvRamBuilder(driver);
			builder.enableMuxing(SasNvRam.PhyMuxing.DISABLED, SasNvRam.PhyMuxing._3_0GB);
			return builder.create();
		default:
			return new SashaNvRam(driver);
		}
	}

	@Override
	protected Flash createFlash(AttoHBADriver driver) throws FlashException
	{
		Flash flash = super.createFlash(driver, createCompatibleIDs(), -1);
		// On dual-chip boards the flash built for this chip is cast to DefaultFlash and handed to
		// DualFlash, whose returned delegate is used instead.
		return hasDualChips() ? DualFlash.initDelegate(this, (DefaultFlash) flash) : flash;
	}

	@Override protected void fireFlashInaccessible(FlashEvent event)
	{
		// Dual-chip boards clear the DualFlash delegate with null first; a FlashException there is
		// only printed, so the superclass notification still runs.
		if (hasDualChips())
			try {
				DualFlash.initDelegate(this, null);
			} catch (FlashException e) {
				e.printStackTrace();
			}
		super.fireFlashInaccessible(event);
	}
	
	private boolean hasDualChips()
	{
		int ssid = properties.getSubSystemID();
		return ssid == H60F_SUBSYSTEM_ID || ssid == H6F0_SUBSYSTEM_ID 
				|| ssid == H6F0GT_SUBSYSTEM_ID;
	}
	
	/**
	 * DEVICE_ID_VANIR maps bridge device 0 to ordinal 0 and 1 to 1, while DEVICE_ID maps 2 to 0
	 * and 4 to 1; any other pairing, or a parent that is not a PciDevice, gives -1.
	 */
	private static int getDeviceOrdinal(PciDevice dev)
	{
		PciDevice bridge = getParentBridge(dev);
		if (bridge == null) 
			return -1;
		
		int did = dev.properties.getDeviceID();
		switch (bridge.properties.getDeviceNumber()) {
		case 0: return did == DEVICE_ID_VANIR ? 0 : -1;
		case 1: return did == DEVICE_ID_VANIR ? 1 : -1;
		case 2: return did == DEVICE_ID ? 0 : -1;
		case 4: return did == DEVICE_ID ? 1 : -1;
		default: return -1;
		}
	}
	
	/**
	 * Boxes the parent bridge's bus number so both chips under one bridge compare equal; with no
	 * PCI parent it warns on standard error and returns null, which makes isSibling false.
	 */
	private static Long getSharedToken(PciDevice channel)
	{
		PciDevice bridge = getParentBridge(channel);
		if (bridge == null) {
			System.err.printf("WARNING: %s parent is NOT a PCI device!", channel.getClass().getSimpleName());
			return null;
		}
		int bus = bridge.properties.getBusNumber();
		return (long) bus;
	}
	
	private static PciDevice getParentBridge(PciDevice channel)
	{
		Object parent = channel.getPhysicalParent();
		if (!(parent instanceof PciDevice)) 
			return null;
		return (PciDevice) parent;
	}
	
	/**
	 * Returns null for any subsystem ID not listed, and that null is passed on as the adapter
	 * name.
	 */
	private static String getAdapterName(PciDevice.Properties properties)
	{
		String result = null;
		switch (properties.getSubSystemID()) {
		case H680_SUBSYSTEM_ID:  result = "ExpressSAS H680";   break;
		case H608_SUBSYSTEM_ID:  result = "ExpressSAS H608";   break;
		case H60F_SUBSYSTEM_ID:  result = "ExpressSAS H60F";   break;
		case H6F0_SUBSYSTEM_ID:  result = "ExpressSAS H6F0";   break;
		case H6F0GT_SUBSYSTEM_ID:result = "ExpressSAS H6F0GT";   break;
		case H644_SUBSYSTEM_ID:  result = "ExpressSAS H644";   break;
		case M608_SUBSYSTEM_ID:  result = "ExpressSAS M608";   break;
		case M680_SUBSYSTEM_ID:  result = "ExpressSAS M680";   break;
		case M644_SUBSYSTEM_ID:  result = "ExpressSAS M644";   break;
		case W608_SUBSYSTEM_ID:  result = "ExpressSAS W608";   break;
		case W680_SUBSYSTEM_ID:  result = "ExpressSAS W680";   break;
		case W644_SUBSYSTEM_ID:  result = "ExpressSAS W644";   break;
		}
		return result;
	}
}
