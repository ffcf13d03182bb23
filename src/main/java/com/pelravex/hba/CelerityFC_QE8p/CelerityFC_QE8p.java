/*
 * Describes one PCI Express adapter model and, when the class is initialized, registers this class
 * for one vendor and device ID paired with three subsystem IDs. The constructor turns the
 * subsystem ID into a display name and passes it, the PCI properties and the class identifiers to
 * the inherited controller. The overrides report a fixed CELERITY_FC8 family and supply a
 * QE8p_NvRam for the driver. They also pass createCompatibleIDs() and -1 to the inherited flash
 * setup.
 */
package com.pelravex.hba.CelerityFC_QE8p;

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

/**
 * 
 * Supports ATTO Celerity FC adapters.
 *
 */
public class CelerityFC_QE8p extends AttoSerialBusController implements PciePropertySupport
{
    public static final int VENDOR_ID = 0x11F8;

    public static final int DEVICE_ID = 0x8031;
    
    public static final int FC81EP_SUBSYSTEM_ID = 0x3d;
    
    public static final int FC82EP_SUBSYSTEM_ID = 0x3e;
    
    public static final int FC84EP_SUBSYSTEM_ID = 0x3f;

    /**
     * Class identifiers applied to this object.
     */
    private static final List<String> CLASS_IDENTIFIERS = Arrays.asList(
        "ATTO,CelerityFC_QE8p",
        "pci117c," + Integer.toHexString(FC81EP_SUBSYSTEM_ID),
        "pci117c," + Integer.toHexString(FC82EP_SUBSYSTEM_ID),
        "pci117c," + Integer.toHexString(FC84EP_SUBSYSTEM_ID));

    
    /**
     * Registers a factory that will instantiate an <code>CelerityFC_QE8p</code> instance for
     * the given properties.
     */
    static
    {           
        // Only these three subsystem IDs are registered for this class. The trailing comma is
        // legal in a Java array initializer and adds no element.
        final int[] ssids = 
        {
            FC81EP_SUBSYSTEM_ID,
            FC82EP_SUBSYSTEM_ID,
            FC84EP_SUBSYSTEM_ID,
        };
        
        DefaultFactory.register(
                VENDOR_ID,
                DEVICE_ID,
                ssids,
                CelerityFC_QE8p.class);
    }
    
    protected CelerityFC_QE8p(final Device parent, final SystemObject.Handle handle, final PciDevice.Properties properties)
    {
        // CLASS_IDENTIFIERS uses Integer.toHexString, which writes lowercase digits without
        // leading zeros, so 0x3d becomes "pci117c,3d".
        super(parent,
              handle,
              getAdapterName(properties),
              properties,
              CLASS_IDENTIFIERS);
    }

    /**
     * Adds to the inherited properties, support of the {@link PcieProperties} interface.
     * 
     * @throws IOException
     */
    @Override
    public PcieProperties getPcieProperties() throws IOException
    {
        return super.getPcieProperties();
    }

    @Override
    public AttoHBAFamily getAdapterFamily()
    {
        // All three models get the same family, and no subsystem-based check is made here.
        return AttoHBAFamily.CELERITY_FC8;
    }

    @Override
    protected NvRam createNvRam(AttoHBADriver driver) throws NvRamException
    {
        return new QE8p_NvRam(driver);
    }
  
    @Override
    protected Flash createFlash(AttoHBADriver driver) throws FlashException
    {
        return super.createFlash(driver, createCompatibleIDs(), -1);
    }
    
    /**
     * The method must be static because it runs inside super(...) before the instance exists. Any
     * subsystem ID other than the three listed yields a null name.
     */
    private static final String getAdapterName(final PciDevice.Properties properties)
    {
        switch(properties.getSubSystemID())
        {
            case FC81EP_SUBSYSTEM_ID:
                return "Celerity FC-81EP";

            case FC82EP_SUBSYSTEM_ID:
                return "Celerity FC-82EP";
    
            case FC84EP_SUBSYSTEM_ID:
                return "Celerity FC-84EP";
                
            default:
                return null;    
        }
    }
}
