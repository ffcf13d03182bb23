/*
 * Models a PCI controller with vendor ID 0x1077 and device ID 0x2200, and supplies its name,
 * family, NVRAM and flash objects to the shared controller base. The nested Factory registers
 * itself when it is initialized. Its probe checks the PCI IDs, scores the match and builds the
 * controller, whose constructor derives the display name from the subsystem ID. A board without
 * subsystem vendor 0x117C is accepted only when its raw "name" property equals the first class
 * identifier.
 */
package com.pelravex.hba.ExpressPCIFC2200;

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

@SuppressWarnings("nls")
public class ExpressPCIFC2200 extends AttoMassStorageController {
	
    public static final int VENDOR_ID        = 0x1077;
    public static final int DEVICE_ID        = 0x2200;
    
    public static final int FCSW_SUBSYSTEM_ID  = 0x000A;
    public static final int FCCPCI_SUBSYSTEM_ID = 0x000B;
    public static final int FC2600_SUBSYSTEM_ID  = 0x000F;

    /**
     * The first entry is the exact name the probe compares against. The others use lowercase,
     * unpadded hex, so subsystem 0x000A yields "pci117c,a".
     */
    private static final List<String> CLASS_IDENTIFIERS = Arrays.asList("ATTO,ExpressPCIFC2200",
    																	"pci117c," + Integer.toHexString(FCSW_SUBSYSTEM_ID),
    																	"pci117c," + Integer.toHexString(FCCPCI_SUBSYSTEM_ID),
    																	"pci117c," + Integer.toHexString(FC2600_SUBSYSTEM_ID)
                                                                        );
    
    
	protected ExpressPCIFC2200(Device parent, SystemObject.Handle handle, PciDevice.Properties properties) {
		        // getAdapterName is static, so it can run before super.
		        super(parent, handle, getAdapterName(properties), properties,  CLASS_IDENTIFIERS);

	}
    

    @Override
    public AttoHBAFamily getAdapterFamily() {
        return AttoHBAFamily.EXPRESS_FC;
    }
    

    @Override
    protected NvRam createNvRam(AttoHBADriver driver) throws NvRamException {
        return new FC2200_NvRam(driver);
    }


    @Override
    protected Flash createFlash(AttoHBADriver driver) throws FlashException {
        // The 2300 controller passes twice this value to the same helper.
        return super.createFlash(driver, createCompatibleIDs(), 0x40000); // 256K
    }

    
    private static final String getAdapterName(PciDevice.Properties properties){
		switch (properties.getSubSystemID()){
		case FCSW_SUBSYSTEM_ID:
			return "ExpressPCI FCSW";
		case FCCPCI_SUBSYSTEM_ID:
			return "ExpressPCI FC CPCI";
		case FC2600_SUBSYSTEM_ID:
			return "ExpressPCI FC 2600";
		}
		// Reached for any unlisted subsystem ID, for example a board with subsystem vendor 0x117C
		// but an unknown subsystem ID, so the controller then gets a null name.
		return null;
	}
	
    private static final class Factory extends AttoMassStorageController.Factory {

        @Override
        protected final Probe probe(Device parent, SystemObject.Handle handle, PciDevice.Properties pciProps) {

            // The shift keeps the top byte of the 24-bit class code, which is the PCI base class,
            // so only base class 0x01 gets past this check.
            if (pciProps.getClassCode() >> 16 == 0x1)
                if (pciProps.getVendorID() == ExpressPCIFC2200.VENDOR_ID)
                    if (pciProps.getDeviceID() == ExpressPCIFC2200.DEVICE_ID) {
                        
                        // A 0x117C board with a listed subsystem ID scores 10700 + 5000 + 2000 =
                        // 17700, and one with an unlisted ID scores 15700. A board matched by name
                        // stays at 10700.
                        int score = 10700;
                        
                        // ATTO subsystem vendor ID
                        if (pciProps.getSubSystemVendorID() == 0x117C) {
                            score += 5000;

                            switch (pciProps.getSubSystemID()) {
                            case ExpressPCIFC2200.FCSW_SUBSYSTEM_ID:
                            case ExpressPCIFC2200.FCCPCI_SUBSYSTEM_ID:
                            case ExpressPCIFC2200.FC2600_SUBSYSTEM_ID:
                                score += 2000;
                            }
                            
                        } else {
                            Object name = pciProps.getRawProperties().get("name");
                            String of_name = "";
                            
                            if (name instanceof byte[]) {
                                // trim strips every leading and trailing character at or below
                                // U+0020, including NUL padding.
                                of_name = new String((byte[])name).trim();
                            } else if (name instanceof String) {
                                of_name = (String)name;
                            }
                            
                            // A missing name, or one that is neither a String nor a byte array,
                            // leaves of_name empty, so the board is rejected.
                            if (!of_name.equals(ExpressPCIFC2200.CLASS_IDENTIFIERS.get(0)))
                                return null;
                        }
                        
                        PciDevice p = new ExpressPCIFC2200(parent, handle, pciProps);         
                        return new Probe(p, score);
                    }

            return null;
        }

        static {
            // The second argument, 1, equals the base class that probe accepts.
            register( new Factory(), 1 );
        }

    }


}
