/*
 * Describes the adapter with subsystem ID FC21PS_SUBSYSTEM_ID and, when the class is initialized,
 * registers this class for one vendor and device ID paired with that single subsystem ID. The
 * constructor passes the derived name, the PCI properties and three class identifiers to the
 * inherited controller: two name strings and one PCI subsystem string. NVRAM comes from XL2_NvRam,
 * which keeps the CommonNvRam behavior, and flash creation passes createCompatibleIDs() and -1 to
 * the inherited setup.
 */
package com.pelravex.hba.CelerityFC_XL2;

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

/**
 * 
 * Supports ATTO Celerity XL2 adapters.
 *
 */
public class CelerityFC_XL2 extends AttoSerialBusController
{
    public static final int VENDOR_ID = 0x103C;

    public static final int DEVICE_ID = 0x1029; // Celerity XL DID.
    
    public static final int FC21PS_SUBSYSTEM_ID = 0x1c;
    
    /**
     * Class identifiers applied to this object.
     */
    private static final List<String> CLASS_IDENTIFIERS = Arrays.asList(
            "ATTO,CelerityFC_XL2",
            "ATTO,CelerityFC_LX2",
            "pci117c," + Integer.toHexString(FC21PS_SUBSYSTEM_ID));
            
    /**
     * Registers a factory that will instantiate an <code>CelerityFC_XL2/LX2</code>
     * instance for the given properties.
     */
    static
    {           
        // This is a one-entry list; the trailing comma adds no element.
        final int[] ssids = 
        {
            FC21PS_SUBSYSTEM_ID, 
        };
        
        DefaultFactory.register(
                VENDOR_ID,
                DEVICE_ID,
                ssids,
                CelerityFC_XL2.class);
    }
    
    protected CelerityFC_XL2(final Device parent, final SystemObject.Handle handle, final PciDevice.Properties properties)
    {
        // Integer.toHexString turns 0x1c into "pci117c,1c" in CLASS_IDENTIFIERS.
        super(parent,
              handle,
              getAdapterName(properties),
              properties,
              CLASS_IDENTIFIERS);
    }

    @Override
    public AttoHBAFamily getAdapterFamily()
    {
        return AttoHBAFamily.CELERITY_FC;
    }
    
    @Override
    protected NvRam createNvRam(AttoHBADriver driver) throws NvRamException
    {
        return new XL2_NvRam(driver);
    }
    
    @Override
    protected Flash createFlash(AttoHBADriver driver) throws FlashException
    {
        return super.createFlash(driver, createCompatibleIDs(), -1);
    }
    
    /**
     * The method must be static because it is used inside super(...). Every subsystem ID other
     * than FC21PS_SUBSYSTEM_ID yields a null name.
     */
    private static final String getAdapterName(final PciDevice.Properties properties)
    {
        switch(properties.getSubSystemID())
        {
            case FC21PS_SUBSYSTEM_ID:
                return "Celerity FC-21PS";
    
            default:
                return null;    
        }
    }
}
