/*
 * Models a PCI controller with vendor ID 0x1077 and device ID 0x2300, and hands its name, family,
 * NVRAM and flash objects to the serial-bus controller base. Its nested Factory follows the same
 * path as the 2200 probe: match the IDs, score, then construct. It differs in the base class
 * accepted (0x0C), the subsystem IDs and the value passed for flash. A board from a different
 * subsystem vendor must carry the raw "name" equal to the first class identifier.
 */
package com.pelravex.hba.ExpressPCIFC2300;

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
public class ExpressPCIFC2300	extends AttoSerialBusController{
	
    public static final int VENDOR_ID        = 0x1077;
    public static final int DEVICE_ID        = 0x2300;
    
    public static final int FC3300_SUBSYSTEM_ID  = 0x0011;
    public static final int FC3305_SUBSYSTEM_ID = 0x0012;

    /**
     * toHexString gives unpadded lowercase hex, so subsystem 0x0012 becomes "pci117c,12".
     */
    private static final List<String> CLASS_IDENTIFIERS = Arrays.asList("ATTO,ExpressPCIFC2300",
                                                                        "pci117c," + Integer.toHexString(FC3300_SUBSYSTEM_ID),
                                                                        "pci117c," + Integer.toHexString(FC3305_SUBSYSTEM_ID)
                                                                        );
    

	protected ExpressPCIFC2300(Device parent, SystemObject.Handle handle, PciDevice.Properties properties) {
		// The static getAdapterName may return null, and that null is passed to super as the name.
		super(parent, handle, getAdapterName(properties), properties, CLASS_IDENTIFIERS);
	}	// ExpressPCIFC2300
    
    
    @Override
    public AttoHBAFamily getAdapterFamily() {
        return AttoHBAFamily.EXPRESS_FC;
    }
    
    @Override
    protected NvRam createNvRam(AttoHBADriver driver) throws NvRamException {
        return new FC2300_NvRam(driver);
    } // createNvRam(...)

    @Override
    protected Flash createFlash(AttoHBADriver driver) throws FlashException {
        // This is twice the 0x40000 used by the 2200 controller.
        return super.createFlash(driver, createCompatibleIDs(), 0x80000);
    } // createFlash(...)
	
	
	private static final String getAdapterName(PciDevice.Properties properties){
		switch (properties.getSubSystemID()){
		case FC3300_SUBSYSTEM_ID:
			return "ExpressPCI FC 3300";
		case FC3305_SUBSYSTEM_ID:
			return "ExpressPCI FC 3305";
		}
		// Covers every subsystem ID other than 0x0011 and 0x0012, even when the probe has accepted
		// the board.
		return null;
	}	// getAdapterName
	
	
    private static final class Factory extends AttoSerialBusController.Factory {

        @Override
        protected final Probe probe(Device parent, SystemObject.Handle handle, PciDevice.Properties pciProps) {

            // Only PCI base class 0x0C, the top byte of the class code, continues to the vendor
            // and device checks.
            if (pciProps.getClassCode() >> 16 == 0x0C)
                if (pciProps.getVendorID() == ExpressPCIFC2300.VENDOR_ID)
                    if (pciProps.getDeviceID() == ExpressPCIFC2300.DEVICE_ID) {
                        
                        // For example, subsystem vendor 0x117C with subsystem ID 0x0011 totals
                        // 17700, while a name-matched board from another subsystem vendor keeps
                        // 10700.
                        int score = 10700;
                        
                        // ATTO subsystem vendor ID
                        if (pciProps.getSubSystemVendorID() == 0x117C) {
                            score += 5000;

                            switch (pciProps.getSubSystemID()) {
                            case ExpressPCIFC2300.FC3300_SUBSYSTEM_ID:
                            case ExpressPCIFC2300.FC3305_SUBSYSTEM_ID:
                                score += 2000;
                            }
                            
                        } else {
                            Object name = pciProps.getRawProperties().get("name");
                            String of_name = "";
                            
                            if (name instanceof byte[]) {
                                // trim also removes NUL padding from a byte-array property before
                                // the comparison below.
                                of_name = new String((byte[])name).trim();
                            } else if (name instanceof String) {
                                of_name = (String)name;
                            }
                            
                            if (!of_name.equals(ExpressPCIFC2300.CLASS_IDENTIFIERS.get(0)))
                                return null;
                        }
                        
                        PciDevice p = new ExpressPCIFC2300(parent, handle, pciProps);         
                        return new Probe(p, score);
                    }

            return null;
        }

        static {
            // The second argument matches the 0x0C base class that probe checks.
            register( new Factory(), 0x0C );
        }

    }

	
}
