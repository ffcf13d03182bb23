/*
 * Adapter class for two bridge models that share vendor ID 0x117C but use different device IDs,
 * each paired with one subsystem ID. The static block registers both pairs with DefaultFactory
 * under this class. The subsystem ID also selects the adapter name passed to the base constructor.
 * NVRAM comes from the ExpressSAS_PM8001 NvRamBuilder with a fixed phy muxing choice, and flash
 * uses the base overload that takes compatible IDs.
 */
package com.pelravex.hba.ExpressSAS_81348;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoMassStorageController;
import com.pelravex.hba.ExpressSAS_PM8001.NvRamBuilder;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.SasNvRam;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PcieProperties;
import com.pelravex.system.device.pci.PciePropertySupport;

import java.io.IOException;
import java.util.Collections;

public class ThunderlinkSHxxx extends AttoMassStorageController implements PciePropertySupport
{
    public static final int VENDOR_ID = 0x117C;
    public static final int DEVICE_ID = 0x0068;
    public static final int DEVICE_ID_2068 = 0x007F;

    private static final int SH1068_SUBSYSTEM_ID = 0x4068;
    private static final int SH2068_SUBSYSTEM_ID = 0x407F;

    static
    {
        final Class<ThunderlinkSHxxx> klass = ThunderlinkSHxxx.class;

        int[] ssids = {
            SH1068_SUBSYSTEM_ID
        };
        DefaultFactory.register(VENDOR_ID, DEVICE_ID, ssids, klass);
        
        // ssids is reused for the second model, so each device ID is registered only with its own
        // subsystem ID; for example, DEVICE_ID_2068 goes with 0x407F and not with 0x4068.
        ssids = new int[] {
            SH2068_SUBSYSTEM_ID
        };
        DefaultFactory.register(VENDOR_ID, DEVICE_ID_2068, ssids, klass);        
    }

    protected ThunderlinkSHxxx(Device parent, SystemObject.Handle handle, PciDevice.Properties properties)
    {
        // An empty list is passed where ExpressSAS_IOC340 supplies class identifier strings.
        super(parent, handle, getAdapterName(properties), properties, Collections.<String>emptyList());
    }

    public PcieProperties getPcieProperties() throws IOException
    {
        return super.getPcieProperties();
    }

    public AttoHBAFamily getAdapterFamily()
    {
        return AttoHBAFamily.THUNDERLINK_HBA;
    }

    protected NvRam createNvRam(AttoHBADriver driver) throws NvRamException
    {
        NvRamBuilder b = new NvRamBuilder(driver);
        // The builder is given the DISABLED and _3_0GB phy muxing options before create() builds
        // the NvRam.
        b.enableMuxing(SasNvRam.PhyMuxing.DISABLED, SasNvRam.PhyMuxing._3_0GB);
        return b.create();
    }

    protected Flash createFlash(AttoHBADriver driver) throws FlashException
    {
        return super.createFlash(driver, createCompatibleIDs(), -1);
    }
    
    private static final String getAdapterName(PciDevice.Properties properties)
    {
        switch(properties.getSubSystemID())
        {
            case SH1068_SUBSYSTEM_ID:
                return "ThunderLink SH 1068";
            case SH2068_SUBSYSTEM_ID:
                return "ThunderLink SH 2068";
            default:
                // Any other subsystem ID gives a null adapter name.
                return null;
        }
    }
}
