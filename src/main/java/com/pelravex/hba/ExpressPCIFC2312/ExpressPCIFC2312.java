/*
 * Models a PCI controller with vendor ID 0x1077, device ID 0x2312 and subsystem ID 0x0017. Instead
 * of a hand-written probe, it registers its IDs and class with the serial-bus DefaultFactory in a
 * static initializer. The NVRAM and flash objects are each available only under one condition;
 * otherwise an unsupported-feature exception is thrown.
 */
package com.pelravex.hba.ExpressPCIFC2312;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoSerialBusController;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.NvRamNotSupportedException;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.FlashNotSupportedException;
import com.pelravex.system.device.pci.PciDevice;

import java.util.Arrays;
import java.util.List;

@SuppressWarnings("nls")
public class ExpressPCIFC2312 extends AttoSerialBusController{
	
	public static final int VENDOR_ID = 0x1077;
	public static final int DEVICE_ID = 0x2312;
	
	public static final int FC2312_SUBSYSTEM_ID = 0x0017;
	
    private static final List<String> CLASS_IDENTIFIERS = Arrays.asList("ATTO,ExpressPCIFC2312",
                                                                        "pci117c," + Integer.toHexString(FC2312_SUBSYSTEM_ID)
                                                                        );
    
	static {
		int[] ssids = new int [] {
			FC2312_SUBSYSTEM_ID
			};
		// This runs once, when the class is initialized, so the controller can be matched only
		// after the class has been loaded.
		AttoSerialBusController.DefaultFactory.register( VENDOR_ID, DEVICE_ID, ssids, ExpressPCIFC2312.class );
	}
	
	protected ExpressPCIFC2312(Device parent, SystemObject.Handle handle, PciDevice.Properties properties) {
		super(parent, handle, getAdapterName(properties), properties, CLASS_IDENTIFIERS);
	}	// ExpressPCIFC2312
    
	
    private static final String getAdapterName(PciDevice.Properties properties) {
        switch (properties.getSubSystemID()){
        case FC2312_SUBSYSTEM_ID:
            // The single known subsystem ID maps to this display name; any other ID yields null.
            return "ExpressPCI FC 3320";
        }
        return null;
    }

   @Override
   public AttoHBAFamily getAdapterFamily() {
       return AttoHBAFamily.EXPRESS_FC;
   }
   	
   	@Override
   	protected NvRam createNvRam(AttoHBADriver driver) throws NvRamException {
   	    // On Windows the 2312 NVRAM object is returned.
   	    if (getOperatingSystem().isWindows())
   	        return new FC2312_NvRam(driver);
   	    
   	    // On any other operating system an exception naming it is thrown instead of returning an
   	    // object.
   	    throw new NvRamNotSupportedException("NVRAM access is not supported on " + getOperatingSystem().getName());
   	} // createNvRam(...)
   	
   	@Override
   	protected Flash createFlash(AttoHBADriver driver) throws FlashException {
   	    // only the first PCI function can reach the flash
   	    if (properties.getFunctionNumber() == 0) 
   	        return super.createFlash(driver, createCompatibleIDs(), 0x80000);
   	    
   	    // Any non-zero function number ends here, so callers on other functions must handle this
   	    // exception.
   	    throw new FlashNotSupportedException("The flash cannot be accessed through this channel");
   	}
	
}
