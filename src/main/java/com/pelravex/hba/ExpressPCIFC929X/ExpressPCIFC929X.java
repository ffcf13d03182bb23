/*
 * Describes one Fibre Channel port of the FC 3322 and FC 3342 adapters as a serial bus controller.
 * A static initializer registers the class with the default factory for vendor 0x1000, device
 * 0x0626 and both subsystem IDs. The constructor then names the adapter from its subsystem ID and
 * fixes the port's channel number once. NVRAM and flash access are built on request from a driver,
 * and the FC 3342 widens sibling matching to the whole PCI bus.
 */
package com.pelravex.hba.ExpressPCIFC929X;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoSerialBusController;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;

import java.util.Arrays;
import java.util.List;

public class ExpressPCIFC929X extends AttoSerialBusController {
	
	public static final int VENDOR_ID = 0x1000;
	public static final int DEVICE_ID = 0x0626;
	public static final int DEVICE_ID2 = 0x0627;
	
	public static final int FC3322_SUBSYSTEM_ID = 0x0019;
	public static final int FC3342_SUBSYSTEM_ID = 0x001B;
	
	/**
	 * Identifiers passed to the base class: one fixed name plus one entry per subsystem ID.
	 * Integer.toHexString gives lower case without padding, so 0x001B becomes "1b".
	 */
	private static final List<String> CLASS_IDENTIFIERS = Arrays.asList("ATTO,ExpressPCIFC929X", "pci117c," + Integer.toHexString(FC3322_SUBSYSTEM_ID), "pci117c," + Integer.toHexString(FC3342_SUBSYSTEM_ID));
	
	/* Family-specific properties (non-volatile) */

	private final int channel;  // Our channel (port) number
	
	protected ExpressPCIFC929X(Device parent, SystemObject.Handle handle, PciDevice.Properties properties)
	{
		super(parent, handle, getAdapterName(properties), properties, CLASS_IDENTIFIERS);
		
		// On the FC3342, device number 6 carries the second pair of channels,
		// so its channel number is offset by 2.
		int ssid = properties.getSubSystemID();
		if (ssid == FC3342_SUBSYSTEM_ID && properties.getDeviceNumber() == 6)
			channel = super.getChannelNumber() + 2;
		else
			channel = super.getChannelNumber();
	}
	
	@Override
	public int getChannelNumber()
	{
		return channel;
	}
	
	@Override
	public AttoHBAFamily getAdapterFamily()
	{
		return AttoHBAFamily.EXPRESS_FC2;
	}

	@Override
	public boolean isSibling(PciDevice device)
	{
		// On an FC 3342, every function with the same bus number counts as a sibling, whatever its
		// device number; other models defer to the base rule.
		if (properties.getSubSystemID() == FC3342_SUBSYSTEM_ID)
			return properties.getBusNumber() == device.properties.getBusNumber();
		else
			return super.isSibling(device);
		
	}
	
	/* Family-specific properties (system access) */
	
	@Override
	protected NvRam createNvRam(AttoHBADriver driver) throws NvRamException
	{
		return new FC929X_NvRam(driver);
	}

	@Override
	protected Flash createFlash(AttoHBADriver driver) throws FlashException
	{
		// Flash is built from the compatible IDs with -1 as the last argument, on every operating
		// system.
		return super.createFlash(driver, createCompatibleIDs(), -1);
	}


	/* System launcher interface */
	
	static	// Register matching subsystem IDs
	{
		int[] ssids = {FC3322_SUBSYSTEM_ID, FC3342_SUBSYSTEM_ID};
		
		// Runs once, when the class is initialized, so the factory can only match this class after
		// that point.
		AttoSerialBusController.DefaultFactory.register(VENDOR_ID, DEVICE_ID, ssids, ExpressPCIFC929X.class);
	}
		
	// Return name for attached adapter 
	private static final String getAdapterName(PciDevice.Properties properties)
	{
		// Unknown subsystem IDs yield null, and that null is passed on to the base constructor as
		// the adapter name.
		switch (properties.getSubSystemID())
		{
		case FC3322_SUBSYSTEM_ID:
			return "ExpressPCI FC 3322";
		case FC3342_SUBSYSTEM_ID:
			return "ExpressPCI FC 3342";
		}
		
		return null;
	}
}
