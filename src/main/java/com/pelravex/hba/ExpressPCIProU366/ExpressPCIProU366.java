/*
 * Describes UL3S-66 and UL3D-66 adapters as mass storage controllers, and lets a nested factory
 * claim matching PCI functions with a score. The constructor names the adapter from its subsystem
 * ID and hands over fixed class identifiers. NVRAM access uses the U366 layout, and flash setup
 * depends on the operating system.
 */
package com.pelravex.hba.ExpressPCIProU366;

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

public final class ExpressPCIProU366 extends AttoMassStorageController
{
	public static final int VENDOR_ID = 0x1000;
	public static final int DEVICE_ID = 0x0021;
	
	public static final int UL3S_SUBSYSTEM_ID = 0x0010;
	public static final int UL3S_SUBSYSTEM_ID2 = 0x8010;
	public static final int UL3D_SUBSYSTEM_ID = 0x000C;
	public static final int UL3D_SUBSYSTEM_ID2 = 0x800C;
	
	/**
	 * One fixed name plus one entry per subsystem ID, in lower-case hex without padding, so 0x800C
	 * becomes "800c".
	 */
	private static final List<String> CLASS_IDENTIFIERS = Arrays.asList("ATTO,ExpressPCIProU366", "pci117c," + Integer.toHexString(UL3S_SUBSYSTEM_ID), "pci117c," + Integer.toHexString(UL3S_SUBSYSTEM_ID2), "pci117c," + Integer.toHexString(UL3D_SUBSYSTEM_ID), "pci117c," + Integer.toHexString(UL3D_SUBSYSTEM_ID2));
	
	protected ExpressPCIProU366(Device parent, SystemObject.Handle handle, PciDevice.Properties properties)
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
		return new U366_NvRam(driver);
	}

	@Override
	protected Flash createFlash(AttoHBADriver driver) throws FlashException
	{
		// On Mac OS X, the flash is created from the compatible IDs with 0x80000 as the last
		// argument; other systems use the base default.
		if (getOperatingSystem().isMacOSX())
			return super.createFlash(driver, createCompatibleIDs(), 0x80000);
		else
			return super.createFlash(driver);
	}

	/* System launcher interface */
	
	// Return name for attached adapter 
	private static final String getAdapterName(PciDevice.Properties properties)
	{
		// Each model has two subsystem IDs that differ only in bit 15; any other ID yields null.
		switch (properties.getSubSystemID())
		{

		case UL3D_SUBSYSTEM_ID:
		case UL3D_SUBSYSTEM_ID2:
			
			return "ExpressPCI UL3D-66";
			
		case UL3S_SUBSYSTEM_ID:
		case UL3S_SUBSYSTEM_ID2:
			
			return "ExpressPCI UL3S-66";
		}
		
		return null;
	}
	
	private final static class Factory extends AttoMassStorageController.Factory
	{
		static
		{
			// Registration happens when this nested class is initialized, with 1 as the second
			// argument.
			register(new Factory(), 1);
		}
		
		@Override
		protected final PciDevice.Factory.Probe probe(Device parent, SystemObject.Handle handle, PciDevice.Properties pciProps)
		{
			if ((pciProps.getClassCode() >> 16) == 1 && (pciProps.getVendorID() == VENDOR_ID) && (pciProps.getDeviceID() == DEVICE_ID))
			{
				// Scoring trace: subsystem vendor 0x117C with UL3D ID 0x000C gives 10700 + 5000 +
				// 2000 = 17700. That vendor with another ID gives 15700, and a matching name
				// property alone gives 10700.
				int score = 10700;	// Base score
				
				if (pciProps.getSubSystemVendorID() == 0x117C)	// ATTO subsystem vendor
				{
					score += 5000;
					
					switch(pciProps.getSubSystemID())
					{
					case UL3D_SUBSYSTEM_ID:
					case UL3D_SUBSYSTEM_ID2:
					case UL3S_SUBSYSTEM_ID:
					case UL3S_SUBSYSTEM_ID2:
						
						score += 2000;
					}
				}
				else
				{
					// Stays empty when the name property is missing or is neither bytes nor
					// String, so the comparison below fails and probe returns null.
					String of_name = "";
					
					Object name = pciProps.getRawProperties().get("name");
					
					if (name instanceof byte[])
						of_name = new String((byte[]) name).trim();
					else if (name instanceof String)
						of_name = ((String) name);
					
					if (of_name.equals("ATTO,ExpressPCIProU366") || of_name.equals("ATTO,ExpressPCI ProU366") || of_name.equals("ATTO,ExpressPCIProU366SE") || of_name.equals("ATTO,ExpressPCI ProU366SE"))
						;
					else
						return null;
				}
				
				PciDevice p = new ExpressPCIProU366(parent, handle, pciProps);
				return new PciDevice.Factory.Probe(p, score);
			}
			else
				return null;
		}
	}
}
