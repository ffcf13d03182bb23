/*
 * Models a controller line registered under three vendor/device pairs, each with one subsystem ID,
 * all served by this one class. The PCI properties decide the display name, the capability set and
 * the RaidNvRam flags: the 4808D device ID gets SasRaid2e2Capabilities and the others get
 * SasRaid2eCapabilities. Buzzer access is forwarded to the loaded driver, so it works only once a
 * driver implementing BuzzerSupport is present. The second constructor lets a caller supply its
 * own name in place of the built-in lookup.
 */
package com.pelravex.hba.ExpressSAS_81348;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoMassStorageController;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.SasNvRam;
import com.pelravex.hba.vda.Capabilities;
import com.pelravex.hba.vda.RaidSupport;
import com.pelravex.hba.vda.VdaProvider;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PcieProperties;
import com.pelravex.system.device.pci.PciePropertySupport;
import com.pelravex.vda.sensor.Buzzer;
import com.pelravex.vda.sensor.BuzzerSupport;
import com.pelravex.vda.sensor.SensorUnavailableException;

import java.io.IOException;
import java.util.Collections;

public class ExpressSas3808 extends AttoMassStorageController
    implements BuzzerSupport, PciePropertySupport, RaidSupport {

    public static final int VENDOR_ID = 0x117c;  //4476
    public static final int DEVICE_ID = 0x66;    //102

    private static final int DEVICE_ID_3808E = 0x67; //103

    private static final int DEVICE_ID_4808D = 0x89; //137

    private static final int SC3808_SUBSYSTEM_ID  = 0x4066;
    private static final int SC3808E_SUBSYSTEM_ID = 0x4067;

    private static final int SC4808D_SUBSYSTEM_ID = 0x4089;

    // Register with the factory
    static {
        // Three registrations map three distinct device IDs to this same class, and each lists
        // only the subsystem ID paired with that device.
        DefaultFactory.register(VENDOR_ID, DEVICE_ID,      new int[] { SC3808_SUBSYSTEM_ID  }, ExpressSas3808.class);
        DefaultFactory.register(VENDOR_ID, DEVICE_ID_3808E, new int[] { SC3808E_SUBSYSTEM_ID }, ExpressSas3808.class);
        DefaultFactory.register(VENDOR_ID, DEVICE_ID_4808D, new int[] { SC4808D_SUBSYSTEM_ID }, ExpressSas3808.class);
    }

    protected ExpressSas3808(Device parent, SystemObject.Handle handle, PciDevice.Properties properties) {
        // Passes an empty identifier list, unlike ExpressSAS_81348 and ExpressSasR6xx, which
        // supply their CLASS_IDENTIFIERS.
        super(parent, handle, getAdapterName(properties), properties, Collections.emptyList());
    }

    /**
     * Takes the name as given and skips getAdapterName, so the subsystem-vendor check there does
     * not apply to this path.
     */
    protected ExpressSas3808(Device parent, SystemObject.Handle handle, String oemName, PciDevice.Properties properties) {
        super(parent, handle, oemName, properties, Collections.emptyList());
    }

    @Override
    public PcieProperties getPcieProperties() throws IOException {
        return super.getPcieProperties();
    }

    @Override
    public AttoHBAFamily getAdapterFamily() {
        return AttoHBAFamily.THUNDERSTREAM;
    }


    @Override
    public boolean isThunderlink() {
        return true;
    }

    /**
     * Both failure cases throw SensorUnavailableException, and the message tells a missing driver
     * apart from a loaded driver that lacks BuzzerSupport.
     */
    @Override
    public Buzzer getBuzzer() throws SensorUnavailableException {
        // We need the driver so we can get access the buzzer
        Object driver = super.getDriver();
        if (driver instanceof BuzzerSupport) {
            return ((BuzzerSupport) driver).getBuzzer();
        } else {
            if (driver != null) {
                throw new SensorUnavailableException(
                    "The controller driver loaded does not support the hardware buzzer");
            } else {
                throw new SensorUnavailableException(
                    "The controller driver must be loaded to access the hardware buzzer");
            }
        }
    }

    @Override
    public Capabilities newCapabilities(VdaProvider vda) {
        // Chooses by device ID, not subsystem ID, so only cards registered under DEVICE_ID_4808D
        // get the 2e2 capability rules.
        if( properties.getDeviceID() == DEVICE_ID_4808D ) {
            return new SasRaid2e2Capabilities(vda);
        } else {
            return new SasRaid2eCapabilities(vda);
        }
    }

    @Override
    protected NvRam createNvRam(AttoHBADriver driver) throws NvRamException {
        // Both branches below offer these same two muxing options and differ only in the
        // LED-control flag.
        SasNvRam.PhyMuxing[] muxing = new SasNvRam.PhyMuxing[] {
            SasNvRam.PhyMuxing.DISABLED, SasNvRam.PhyMuxing._3_0GB
        };

        // Example: an SC3808D card with vendor VENDOR_ID and subsystem SC3808_SUBSYSTEM_ID takes
        // the first branch, giving spinup delay on and LED control off. An SC3808E card, or any
        // card whose vendor ID differs, gets both on. The switch has only a default, so every
        // subsystem reaching it gets the same result.
        if( properties.getVendorID() == VENDOR_ID &&
            properties.getSubSystemID() != SC3808E_SUBSYSTEM_ID ) {
            switch (properties.getSubSystemID()) {

                default:
                    return new RaidNvRam(driver, muxing, false);
            }
        } else {
            return new RaidNvRam(driver, muxing, true, true);
        }
    }

    @Override
    protected Flash createFlash(AttoHBADriver driver) throws FlashException {
        return super.createFlash(driver, createCompatibleIDs(), -1);
    }

    private static final String getAdapterName(PciDevice.Properties properties) {
        // Tests the subsystem vendor ID, not the vendor ID, so a card with a matching device but
        // another subsystem vendor gets a null name.
        if( properties.getSubSystemVendorID() != VENDOR_ID ) {
            return null;
        }

        switch (properties.getSubSystemID()) {
            case SC3808_SUBSYSTEM_ID:
                return "ThunderStream SC 3808D";

            case SC3808E_SUBSYSTEM_ID:
                return "ThunderStream SC 3808E";

            case SC4808D_SUBSYSTEM_ID:
                return "ThunderStream SC 4808D";

            default:
                return null;
        }
    }

}
