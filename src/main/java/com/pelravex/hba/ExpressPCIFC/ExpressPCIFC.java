/*
 * Recognizes ExpressPCI FC adapters through a scoring probe. A nested factory registers itself
 * when its class is initialized. Its probe accepts only mass storage devices with the expected
 * vendor and device ID. It then scores those by subsystem vendor and subsystem ID, or, for any
 * other subsystem vendor, requires an exact raw "name" property. Accepted devices are built at
 * once and returned with their score; the adapter has no class identifiers and always reports
 * EXPRESS_FC.
 */
package com.pelravex.hba.ExpressPCIFC;

import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoMassStorageController;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.pci.PciDevice;

import java.util.Collections;

/**
 * 
 * Supports an ATTO ExpressPCI FC adapters.
 *
 */
public class ExpressPCIFC extends AttoMassStorageController
{
    public static final int VENDOR_ID = 0x1077;

    public static final int DEVICE_ID = 0x2100; // ExpressPCI FC Device Id.
    
    public static final int FC64_SUBSYSTEM_ID = 0x05;
    
    public static final int FC66_SUBSYSTEM_ID = 0x08;
    
    /**
     * Registers an ATTO Technology, Inc., driver to probe for
     * ATTO ExpressPCI FC adapters present in the system.
     */
    private static final class Factory extends AttoMassStorageController.Factory
    {
        static
        {
            register(new ExpressPCIFC.Factory(), 1);
        }
        
        @Override
        protected final PciDevice.Factory.Probe probe(final Device parent,
                                                      final SystemObject.Handle handle,
                                                      final PciDevice.Properties pciProps)
        {
            // The shift keeps the base class byte of the 24-bit PCI class code, where 0x01 is mass
            // storage: 0x010000 >> 16 == 0x01. A mismatch on any of the three checks returns null.
            if((pciProps.getClassCode() >> 16 == 0x01) &&
               (pciProps.getVendorID() == VENDOR_ID) &&
               (pciProps.getDeviceID() == DEVICE_ID))
            {
                // Priority for known ATTO vendor and subsystem IDs...
                int score = 10700;

                // The base score is 10700. Subsystem vendor 0x117c adds 5000 for 15700, and an
                // FC64 or FC66 subsystem ID adds 2000 more for 17700. Boards matched by name keep
                // 10700.
                if(pciProps.getSubSystemVendorID() == 0x117c)
                {
                    score += 5000;

                    switch(pciProps.getSubSystemID())
                    {
                        case FC64_SUBSYSTEM_ID:
                        case FC66_SUBSYSTEM_ID:
                            score += 2000;
                            break;
            
                        default:
                            break;    
                    }
                }
                else
                {
                    // Further inspect known "ATTO,AdapterName"?
                    final Object name = pciProps
                        .getRawProperties()
                        .get("name");

                    String of_name = "";

                    // A byte[] value is decoded with the platform default charset. trim() then
                    // strips leading and trailing characters up to U+0020, a NUL terminator
                    // included. A value of any other type leaves the empty string, which fails the
                    // match.
                    if(name instanceof byte[])
                    {
                        of_name = new String((byte[])name).trim();
                    }
                    else if(name instanceof String)
                    {
                        of_name = (String)name;
                    }

                    if(!of_name.equals("ATTO,ExpressPCIFC"))
                    {
                        return null;
                    }
                }

                // The adapter is built during probing. For a name-matched board with an unknown
                // subsystem ID, its name is null.
                final PciDevice adapter = new ExpressPCIFC(parent, handle, pciProps);

                return new PciDevice.Factory.Probe(adapter, score);
            }
            
            return null;
        }        
    }
    
    protected ExpressPCIFC(final Device parent, final SystemObject.Handle handle, final PciDevice.Properties properties)
    {
        super(parent,
              handle,
              getAdapterName(properties),
              properties,
              Collections.emptyList());
    }
    
    /**
     * Always a {@link AttoHBAFamily#EXPRESS_FC}.
     *
     */
    @Override
    public AttoHBAFamily getAdapterFamily()
    {
        return AttoHBAFamily.EXPRESS_FC;
    }

    private static final String getAdapterName(final PciDevice.Properties properties)
    {
        switch(properties.getSubSystemID())
        {
            case FC64_SUBSYSTEM_ID:
                return "ExpressPCI FC64";
    
            case FC66_SUBSYSTEM_ID:
                return "ExpressPCI FC66";
    
            default:
                return null;    
        }
    }    
}
