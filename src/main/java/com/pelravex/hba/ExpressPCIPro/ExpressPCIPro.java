/*
 * Describes PSC and DC adapters as mass storage controllers, and decides through a nested factory
 * whether a PCI function belongs to them. The factory's probe checks class, vendor and device IDs,
 * scores the match and builds the controller, whose constructor names it from the subsystem ID.
 * NVRAM access uses the PSC/DC layout, and flash setup depends on the operating system.
 */
package com.pelravex.hba.ExpressPCIPro;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoMassStorageController;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;

import java.util.Arrays;
import java.util.List;

public class ExpressPCIPro extends AttoMassStorageController
{
	public static final int VENDOR_ID = 0x1000;
	public static final int DEVICE_ID = 0x000F;
	
	public static final int PSC_SUBSYSTEM_ID = 0x0001;
	public static final int PSC_SUBSYSTEM_ID2 = 0x8001;
	public static final int DC_SUBSYSTEM_ID = 0x0002;
	public static final int DC_SUBSYSTEM_ID2 = 0x8002;
	
	private static final List<String> CLASS_IDENTIFIERS = Arrays.asList("ATTO,ExpressPCIPro", "pci117c," + Integer.toHexString(PSC_SUBSYSTEM_ID), "pci117c," + Integer.toHexString(PSC_SUBSYSTEM_ID2), "pci117c," + Integer.toHexString(DC_SUBSYSTEM_ID), "pci117c," + Integer.toHexString(DC_SUBSYSTEM_ID2));
	
	protected ExpressPCIPro(Device parent, SystemObject.Handle handle, PciDevice.Properties properties)
	{
		super(parent, handle, getAdapterName(properties), properties, CLASS_IDENTIFIERS);
	}

	@Override
	public AttoHBAFamily getAdapterFamily()
	{
		return AttoHBAFamily.EXPRESS;
	}
	
	@Override
	protected NvRam createNvRam(AttoHBADriver driver) throws NvRamException
	{
		return new PscDc_NvRam(driver);
	}
	

	@Override
	protected Flash createFlash(AttoHBADriver driver) throws FlashException
	{
		// On Mac OS X, flash is built from the compatible IDs with 0x40000 as the last argument;
		// other systems use the base default.
		if (getOperatingSystem().isMacOSX())
			return super.createFlash(driver, createCompatibleIDs(), 0x40000);
		else
			return super.createFlash(driver);
	}

	/* System launcher interface */
	
	// Return name for attached adapter 
	private static final String getAdapterName(PciDevice.Properties properties)
	{
		switch (properties.getSubSystemID())
		{
		// A subsystem ID of -1 gets the PSC name as well.
		case -1:
		case PSC_SUBSYSTEM_ID:
		case PSC_SUBSYSTEM_ID2:
			
			return "ExpressPCI PSC";
			
		case DC_SUBSYSTEM_ID:
		case DC_SUBSYSTEM_ID2:
			
			return "ExpressPCI DC";
		}
		
		return null;
	}
	
	private final static class Factory extends AttoMassStorageController.Factory
	{
		static
		{
			// Registers one instance, with 1 as the second argument, when this nested class is
			// initialized.
			register(new Factory(), 1);
		}
		
		@Override
		protected final PciDevice.Factory.Probe probe(Device parent, SystemObject.Handle handle, PciDevice.Properties pciProps)
		{
			// The class code is shifted right 16 bits so only its top byte is compared; PCI base
			// class 1 is mass storage.
			if ((pciProps.getClassCode() >> 16) == 1 && (pciProps.getVendorID() == VENDOR_ID) && (pciProps.getDeviceID() == DEVICE_ID))
			{
				int score = 10700;	// Base score
				
				// Example: this vendor with a PSC ID scores 10700 + 5000 + 2000 = 17700. The same
				// vendor with an unknown ID still scores 15700 and gets a null name.
				if (pciProps.getSubSystemVendorID() == 0x117C)	// ATTO subsystem vendor
				{
					score += 5000;
					
					switch(pciProps.getSubSystemID())
					{
					case PSC_SUBSYSTEM_ID:
					case PSC_SUBSYSTEM_ID2:
					case DC_SUBSYSTEM_ID:
					case DC_SUBSYSTEM_ID2:
						
						score += 2000;
					}
				}
				else
				{
					// A missing name property, or one that is neither bytes nor String, leaves
					// this empty, so the check below fails. Byte arrays are decoded with the
					// default charset and trimmed, which also strips trailing NUL characters.
					String of_name = "";
					
					Object name = pciProps.getRawProperties().get("name");
					
					if (name instanceof byte[])
						of_name = new String((byte[]) name).trim();
					else if (name instanceof String)
						of_name = ((String) name);
					
					if (of_name.equals("ATTO,ExpressPCIPro") || of_name.equals("ATTO,ExpressPCI Pro") || of_name.equals("ATTO,ExpressPCIProSE") || of_name.equals("ATTO,ExpressPCI ProSE"))
						;
					else
						return null;
				}
				
				// A name match alone keeps the base score of 10700.
				PciDevice p = new ExpressPCIPro(parent, handle, pciProps);
				return new PciDevice.Factory.Probe(p, score);
			}
			else
				return null;
		}
	}
}
