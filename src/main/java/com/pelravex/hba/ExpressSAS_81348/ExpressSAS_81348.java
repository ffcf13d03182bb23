/*
 * Describes one family of RAID controllers, registered with the factory under a single vendor and
 * device ID and three subsystem IDs. The subsystem ID read from the PCI properties decides two
 * things: the display name handed to the superclass constructor, and which RaidNvRam setup
 * createNvRam builds. Capabilities always come from SasRaidCapabilities, and flash comes from the
 * superclass helper.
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

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ExpressSAS_81348 extends AttoMassStorageController
    implements PciePropertySupport, RaidSupport {

    public static final int VENDOR_ID = 0x117c;  //4476
    public static final int DEVICE_ID = 0x2c;

    /**
     * R380 has the same value as DEVICE_ID, so the device-ID entry in CLASS_IDENTIFIERS also
     * covers it, while the other two subsystem IDs get their own entries.
     */
    private static final int R380_SUBSYSTEM_ID = 0x2c;
    private static final int R348_SUBSYSTEM_ID = 0x2d;
    private static final int R30F_SUBSYSTEM_ID = 0x41;

    private static final List<String> CLASS_IDENTIFIERS =
        Arrays.asList(
            "ATTO,ExpressSAS_81348",
            "pci117c," + Integer.toHexString(DEVICE_ID),
            "pci117c," + Integer.toHexString(R348_SUBSYSTEM_ID),
            "pci117c," + Integer.toHexString(R30F_SUBSYSTEM_ID)
        );

    // Register with the factory
    static {
        // The static block runs once when the class is initialised, so this registration happens
        // only after something has loaded the class.
        int[] ssids = new int[] { R380_SUBSYSTEM_ID, R348_SUBSYSTEM_ID, R30F_SUBSYSTEM_ID };
        DefaultFactory.register(VENDOR_ID, DEVICE_ID, ssids, ExpressSAS_81348.class);
    }

    protected ExpressSAS_81348(Device parent, SystemObject.Handle handle, PciDevice.Properties properties) {
        super(parent, handle, getAdapterName(properties), properties, CLASS_IDENTIFIERS);
    }

    @Override
    public PcieProperties getPcieProperties() throws IOException {
        return super.getPcieProperties();
    }

    @Override
    public AttoHBAFamily getAdapterFamily() {
        return AttoHBAFamily.ESASRAID;
    }

    @Override
    public Capabilities newCapabilities(VdaProvider vda) {
        return new SasRaidCapabilities(vda);
    }

    @Override
    protected NvRam createNvRam(AttoHBADriver driver) throws NvRamException {
        // Worked cases: R348 offers two port layouts and keeps spinup delay on; R30F offers no
        // port options and turns spinup delay off; R380 or any other ID gets no port options with
        // spinup delay on, through the two-argument constructor.
        switch( properties.getSubSystemID() ) {
            case R348_SUBSYSTEM_ID: {
                SasNvRam.Ports[] ports = new SasNvRam.Ports[] {
                    SasNvRam.Ports._4_INTERN_4_EXTERN,
                    SasNvRam.Ports._8_INTERNAL
                };
                return new RaidNvRam(driver, ports);
            }

            case R30F_SUBSYSTEM_ID:
                // The cast is needed because a bare null would match both three-argument
                // constructors, the Ports[] one and the PhyMuxing[] one.
                return new RaidNvRam(driver, (SasNvRam.Ports[]) null, false);

            default:
                return new RaidNvRam(driver, (SasNvRam.Ports[]) null);
        }
    }

    @Override
    protected Flash createFlash(AttoHBADriver driver) throws FlashException {
        return super.createFlash(driver, createCompatibleIDs(), -1);
    }

    /**
     * Must be static because it is called inside the constructor's super(...) argument list,
     * before the instance exists; any subsystem ID not listed gives a null name.
     */
    private static final String getAdapterName(PciDevice.Properties properties) {
        switch (properties.getSubSystemID()) {
            case R380_SUBSYSTEM_ID:
                return "ExpressSAS R380";

            case R348_SUBSYSTEM_ID:
                return "ExpressSAS R348";

            case R30F_SUBSYSTEM_ID:
                return "ExpressSAS R30F";

            default:
                return null;
        }
    }

}
