/*
 * Represents one PCI Fibre Channel adapter family whose vendor and device ID pair is registered
 * with the factory for four subsystem IDs when the class loads. The subsystem ID in the PCI
 * properties then drives each per-instance choice: the display name, which class identifier list
 * is handed to the superclass, and whether the first compatible ID is dropped before the flash
 * object is built. NVRAM handling is delegated to DE4_NvRam, and the adapter family is fixed.
 */
package com.pelravex.hba.CelerityFC_DE4;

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
import com.pelravex.system.device.pci.PcieProperties;
import com.pelravex.system.device.pci.PciePropertySupport;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class CelerityFC_DE4 extends AttoSerialBusController implements PciePropertySupport {
	/** Device Identifiers */
	public static final int VENDOR_ID = 0x15bc;
	public static final int DEVICE_ID = 0x1203;
	
	/** Subsystem IDs */
	public static final int FC42EN_SUBSYSTEM_ID = 0x28;
	public static final int FC41EN_SUBSYSTEM_ID = 0x29;  // standard driver
	public static final int EXTRA_SUBSYSTEM_ID = 0x24;
	public static final int FC41EL_SUBSYSTEM_ID = 0x31;
	public static final int FC42ENM_SUBSYSTEM_ID = 0x38;  // multipathing driver
	
	/** Class Identifiers */
	private static final List<String> CLASS_IDENTIFIERS = Arrays.asList(new String[] {
			"ATTO,CelerityFC_DE4",
			"pci117c," + Integer.toHexString(FC42EN_SUBSYSTEM_ID),
			"pci117c," + Integer.toHexString(FC41EN_SUBSYSTEM_ID),
			"pci117c," + Integer.toHexString(FC41EL_SUBSYSTEM_ID),
	});

	/** Class Identifiers applicable to the Multipathing driver */
	private static final List<String> CLASS_IDENTIFIERS_MP = Arrays.asList(new String[] {
			"pci117c," + Integer.toHexString(FC42ENM_SUBSYSTEM_ID)
	});

	
    /** Register Factories */
    static {
    	int[] ssids = { FC41EN_SUBSYSTEM_ID, FC42EN_SUBSYSTEM_ID, FC41EL_SUBSYSTEM_ID, FC42ENM_SUBSYSTEM_ID };
    	// Runs once at class load; the factory routes only devices with these subsystem IDs here,
    	// so a new model needs its ID added both here and in getAdapterName, or it gets a null
    	// name.
    	CelerityFC_DE4.DefaultFactory.register(VENDOR_ID, DEVICE_ID, ssids, CelerityFC_DE4.class);
    }
    
	/** Internal Constructor (via factory) */
	protected CelerityFC_DE4(Device parent, SystemObject.Handle handle, PciDevice.Properties properties) {
		// Name and identifier list come from static helpers because instance methods cannot run
		// before the superclass constructor; for subsystem 0x38 this yields "Celerity FC-42ENM"
		// and the one-entry multipathing list.
		super(parent, handle, getAdapterName(properties), properties, getIdentifierList(properties));
	}

	public PcieProperties getPcieProperties() throws IOException {
		return super.getPcieProperties();
	}

	@Override
	public AttoHBAFamily getAdapterFamily() {
		return AttoHBAFamily.CELERITY_FC;
	}
	
	/** 
	 * {@inheritDoc}
	 * <br>Overridden to support the custom DE4 NVRAM data layout.
	 */
	@Override
	protected NvRam createNvRam(AttoHBADriver driver) throws NvRamException {
		return new DE4_NvRam(driver);
	}
	
	@Override
	protected Flash createFlash(AttoHBADriver driver) throws FlashException {
		return super.createFlash(driver, createCompatibleIDs(), -1);
	}
	
	/** 
	 * {@inheritDoc}
	 * <p>Overridden to remove the first ID from the list when the
	 * multipathing driver is associated with this device.
	 */
	@Override
	protected List<String> createCompatibleIDs() {
		// For the multipathing subsystem the superclass list loses its first entry, and
		// createFlash passes this shortened list on; remove(0) expects the list to be non-empty.
		final List<String> ids = super.createCompatibleIDs();
		if (isMultipathing(properties)) {
			ids.remove(0);
		}
		return ids;
	}
	
    private static final String getAdapterName(PciDevice.Properties properties) {
        switch (properties.getSubSystemID()) {
        case FC42EN_SUBSYSTEM_ID: return "Celerity FC-42EN";
        case FC41EN_SUBSYSTEM_ID: return "Celerity FC-41EN";
        case FC41EL_SUBSYSTEM_ID: return "Celerity FC-41EL";
        case FC42ENM_SUBSYSTEM_ID: return "Celerity FC-42ENM";
        // Any subsystem ID without a case yields a null name, which goes straight to the
        // superclass constructor.
        default: return null;
        }
    }

    /** @return appropriate list based on product ID */
    private static List<String> getIdentifierList(PciDevice.Properties properties) {
		// The multipathing device gets a separate list rather than an extended one, so it never
		// carries the base identifiers.
		return isMultipathing(properties) ? CLASS_IDENTIFIERS_MP : CLASS_IDENTIFIERS;
	}

	/** @return {@code true} if the multi-pathing driver is associated with this device */
	private static boolean isMultipathing(PciDevice.Properties properties) {
		// Only FC42ENM counts as multipathing; every other subsystem, including FC42EN, takes the
		// standard path.
		switch (properties.getSubSystemID()) {
		case FC42ENM_SUBSYSTEM_ID:
			return true;
		default:
			return false;
		}
	}
}
