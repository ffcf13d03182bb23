/*
 * Models a PCI controller with vendor ID 0x1000, registered with the serial-bus DefaultFactory for
 * subsystems 0x0018 and 0x001A. It reports the EXPRESS_FC2 family, and its NVRAM comes from the
 * ExpressFC2 common base rather than ExpressFC. The display name is derived from the subsystem ID.
 */
package com.pelravex.hba.ExpressPCIFC929;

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

@SuppressWarnings("nls")
public class ExpressPCIFC929 extends AttoSerialBusController
{
	public static final int VENDOR_ID = 0x1000;
	public static final int DEVICE_ID = 0x0622;
	public static final int DEVICE_ID2 = 0x0623;

	public static final int FC3321_SUBSYSTEM_ID = 0x0018;
	public static final int FC3341_SUBSYSTEM_ID = 0x001A;
	
    private static final List<String> CLASS_IDENTIFIERS = Arrays.asList("ATTO,ExpressPCIFC929",
                                                                        "pci117c," + Integer.toHexString(FC3321_SUBSYSTEM_ID),
                                                                        "pci117c," + Integer.toHexString(FC3341_SUBSYSTEM_ID)
                                                                        );

	static {
		int[] ssids = new int [] {
			FC3321_SUBSYSTEM_ID,
			FC3341_SUBSYSTEM_ID
			};
		// Each listed subsystem ID is registered together with the vendor and device IDs and this
		// class, so matching and construction happen in DefaultFactory.
		AttoSerialBusController.DefaultFactory.register( VENDOR_ID, DEVICE_ID, ssids, ExpressPCIFC929.class );
	}
	
	protected ExpressPCIFC929(Device parent, SystemObject.Handle handle, PciDevice.Properties properties) {
		super(parent, handle, getAdapterName(properties), properties, CLASS_IDENTIFIERS);
	}	// ExpressPCIFC929
    
	@Override
	public AttoHBAFamily getAdapterFamily() {
		return AttoHBAFamily.EXPRESS_FC2;
	}
	
	@Override
	protected NvRam createNvRam(AttoHBADriver driver) throws NvRamException {
		return new FC929_NvRam(driver);
	} // createNvRam(...)
	
	@Override
	protected Flash createFlash(AttoHBADriver driver) throws FlashException {
		// Passes -1 as the last argument, where the other controllers pass a fixed value.
		return super.createFlash(driver, createCompatibleIDs(), -1);
	}
	
    private static final String getAdapterName(PciDevice.Properties properties) {
        switch (properties.getSubSystemID()){
        case FC3321_SUBSYSTEM_ID:
            return "ExpressPCI FC 3321";
        case FC3341_SUBSYSTEM_ID:
        	return "ExpressPCI FC 3341";
        }
        // Any subsystem ID other than the two constants gives a null name.
        return null;
    }
}
