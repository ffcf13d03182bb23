/*
 * Adapter class for a SAS controller family. The static block registers three writable subsystem
 * IDs under DEVICE_ID and a read-only array controller under DEVICE_ID_RO, then forces
 * SashaEnclosure to initialize so that its enclosure factory is registered too. NVRAM and flash
 * creation branch on the subsystem ID: the read-only model uses the base implementations, while
 * the others get a SashaNvRam and the compatible-ID flash path.
 */
package com.pelravex.hba.ExpressSAS_IOC340;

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
import com.pelravex.system.device.pci.PcieProperties;
import com.pelravex.system.device.pci.PciePropertySupport;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

final class ExpressSAS_IOC340 extends AttoMassStorageController implements PciePropertySupport
{
    public static final int VENDOR_ID = 0x117C;
    public static final int DEVICE_ID = 0x0033;
    public static final int DEVICE_ID_RO = 0x0039;

    private static final int H308_SUBSYSTEM_ID = 0x0034;
    private static final int H380_SUBSYSTEM_ID = 0x0033;
    private static final int H30F_SUBSYSTEM_ID = 0x0040;
    private static final int H3RO_SUBSYSTEM_ID = 0x0039;
    
    /**
     * Integer.toHexString gives lowercase digits with no leading zeros, so 0x0034 yields
     * "pci117c,34". The read-only H3RO ID has no entry here.
     */
    private static final List<String> CLASS_IDENTIFIERS = Arrays.asList(
        "ATTO,ExpressSAS_IOC340",
        "pci117c," + Integer.toHexString(H308_SUBSYSTEM_ID),
        "pci117c," + Integer.toHexString(H380_SUBSYSTEM_ID),
        "pci117c," + Integer.toHexString(H30F_SUBSYSTEM_ID)
    );

    static
    {
        int[] ssids = {
            H308_SUBSYSTEM_ID,
            H380_SUBSYSTEM_ID,
            H30F_SUBSYSTEM_ID,
        };
        
        int[] roids = new int[] {H3RO_SUBSYSTEM_ID};
        
        DefaultFactory.register(VENDOR_ID, DEVICE_ID, ssids, ExpressSAS_IOC340.class);
        // The read-only ID is registered under its own device ID, so it matches only devices that
        // report DEVICE_ID_RO.
        DefaultFactory.register(VENDOR_ID, DEVICE_ID_RO, roids, ExpressSAS_IOC340.class);
        
        try
        {
            // Passing true to Class.forName runs SashaEnclosure's static initializer, which
            // registers its factory with ScsiDevice.Factory. Without this, that registration would
            // wait until the class is first used somewhere else.
            Class.forName(SashaEnclosure.class.getName(), true, ExpressSAS_IOC340.class.getClassLoader());
        }
        catch(ClassNotFoundException cnfe)
        {
            // A failure is only printed, and the adapter registrations above stay in place.
            cnfe.printStackTrace();
        }
    }

    protected ExpressSAS_IOC340(Device parent, SystemObject.Handle handle, PciDevice.Properties properties)
    {
        super(parent, handle, getAdapterName(properties), properties, CLASS_IDENTIFIERS);
    }

    public PcieProperties getPcieProperties() throws IOException
    {
        return super.getPcieProperties();
    }

    public AttoHBAFamily getAdapterFamily()
    {
        return AttoHBAFamily.ESASHBA;
    }

    protected NvRam createNvRam(AttoHBADriver driver) throws NvRamException
    {
        final int ssid = properties.getSubSystemID();

        // Special case for readonly array controllers, they use the superclass implementation
        if(ssid == H3RO_SUBSYSTEM_ID)
            return super.createNvRam(driver);

        // H308 and H380 get true and H30F gets false, so among the models reaching this line only
        // H30F reports no spin-up delay support.
        final boolean showSpinupDelay = ssid != H30F_SUBSYSTEM_ID;
        return new SashaNvRam(driver, showSpinupDelay);
    }

    protected Flash createFlash(AttoHBADriver driver) throws FlashException
    {
    	final int ssid = properties.getSubSystemID();

    	// Special case for readonly array controllers, they use the superclass implementation
    	if(ssid == H3RO_SUBSYSTEM_ID)
    		return super.createFlash(driver);

        return super.createFlash(driver, createCompatibleIDs(), -1);
    }

    private static final String getAdapterName(PciDevice.Properties properties)
    {
        switch(properties.getSubSystemID())
        {
            case H308_SUBSYSTEM_ID:
                return "ExpressSAS H308";
            case H380_SUBSYSTEM_ID:
                return "ExpressSAS H380";
            case H3RO_SUBSYSTEM_ID:
                return "ExpressSAS H3RO";
            case H30F_SUBSYSTEM_ID:
                return "ExpressSAS H30F";
            default:
                // Unlisted subsystem IDs give a null adapter name.
                return null;
        }
    }
}
