/*
 * Describes UL2S adapters as mass storage controllers, chosen by a nested factory that probes PCI
 * functions and scores each match. The controller has no class identifiers, and its NVRAM and
 * flash handling come unchanged from the base class.
 */
package com.pelravex.hba.ExpressPCIProLVD;

import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoMassStorageController;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.pci.PciDevice;

import java.util.Collections;

public class ExpressPCIProLVD extends AttoMassStorageController
{
	public static final int VENDOR_ID = 0x1000;
	public static final int DEVICE_ID = 0x000C;
	
	public static final int UL2S_SUBSYSTEM_ID = 0x0003;
	public static final int UL2S_SUBSYSTEM_ID2 = 0x8003;
	
	protected ExpressPCIProLVD(Device parent, SystemObject.Handle handle, PciDevice.Properties properties)
	{
		// An immutable empty list is passed in place of class identifiers.
		super(parent, handle, getAdapterName(properties), properties, Collections.emptyList());
	}

	@Override
	public AttoHBAFamily getAdapterFamily()
	{
		return AttoHBAFamily.EXPRESS;
	}

	/* System launcher interface */
	
	// Return name for attached adapter 
	private static final String getAdapterName(PciDevice.Properties properties)
	{
		// Only the two UL2S subsystem IDs have a name. Anything else gives null, including an
		// unknown ID from the ATTO subsystem vendor that still passes the probe.
		switch (properties.getSubSystemID())
		{
		case UL2S_SUBSYSTEM_ID:
		case UL2S_SUBSYSTEM_ID2:
			
			return "ExpressPCI UL2S";
		}
		
		return null;
	}
	
	private final static class Factory extends AttoMassStorageController.Factory
	{
		static
		{
			register(new Factory(), 1);
		}
		
		@Override
		protected final PciDevice.Factory.Probe probe(Device parent, SystemObject.Handle handle, PciDevice.Properties pciProps)
		{
			// Only functions whose class code has a top byte of 1 and whose vendor and device IDs
			// match are considered; all others return null.
			if ((pciProps.getClassCode() >> 16) == 1 && (pciProps.getVendorID() == VENDOR_ID) && (pciProps.getDeviceID() == DEVICE_ID))
			{
				int score = 10700;	// Base score
				
				if (pciProps.getSubSystemVendorID() == 0x117C)	// ATTO subsystem vendor
				{
					// From this vendor, a UL2S ID scores 10700 + 5000 + 2000 = 17700, and any
					// other ID scores 15700.
					score += 5000;
					
					switch(pciProps.getSubSystemID())
					{
					case UL2S_SUBSYSTEM_ID:
					case UL2S_SUBSYSTEM_ID2:
						
						score += 2000;
					}
				}
				else
				{
					String of_name = "";
					
					Object name = pciProps.getRawProperties().get("name");
					
					// Byte array names are decoded with the default charset and trimmed, which
					// removes NUL padding; String names are compared untrimmed.
					if (name instanceof byte[])
						of_name = new String((byte[]) name).trim();
					else if (name instanceof String)
						of_name = ((String) name);
					
					if (of_name.equals("ATTO,ExpressPCIProLVD") || of_name.equals("ATTO,ExpressPCI ProLVD") || of_name.equals("ATTO,ExpressPCIProLVDSE") || of_name.equals("ATTO,ExpressPCI ProLVDSE"))
						;
					else
						return null;
				}
				
				PciDevice p = new ExpressPCIProLVD(parent, handle, pciProps);
				return new PciDevice.Factory.Probe(p, score);
			}
			else
				return null;
		}
	}
}
