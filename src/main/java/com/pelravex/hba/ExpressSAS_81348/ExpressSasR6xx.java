/*
 * Describes a controller family under one vendor and device ID with six subsystem IDs, registered
 * with the factory when the class is initialised. The subsystem ID picks the display name and the
 * RaidNvRam flags. The capability object receives a reference to this adapter so it can look at
 * the loaded driver and the operating system. Buzzer and CacheAssure readings are both forwarded
 * to the driver, so each works only once a driver implementing the matching interface is loaded.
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
import com.pelravex.vda.sensor.CacheAssure;
import com.pelravex.vda.sensor.CacheAssureSupport;
import com.pelravex.vda.sensor.SensorUnavailableException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("unused") // Since they are registered with the factory
public class ExpressSasR6xx extends AttoMassStorageController
    implements BuzzerSupport, CacheAssureSupport, PciePropertySupport, RaidSupport {

    public static final int VENDOR_ID = 0x117c;  // 4476
    public static final int DEVICE_ID = 0x49;

    /**
     * R680 has the same value as DEVICE_ID, so the device-ID entry in CLASS_IDENTIFIERS stands for
     * it.
     */
    private static final int R680_SUBSYSTEM_ID = 0x49;
    private static final int R608_SUBSYSTEM_ID = 0x4a;
    private static final int R60F_SUBSYSTEM_ID = 0x4b;

    private static final int R6F0_SUBSYSTEM_ID = 0x4c;
    private static final int R644_SUBSYSTEM_ID = 0x4d;
    private static final int R648_SUBSYSTEM_ID = 0x4e;

    private static final List<String> CLASS_IDENTIFIERS =
            Arrays.asList(
                    "ATTO,ExpressSasR6xx",
                    "pci117c," + Integer.toHexString(DEVICE_ID),
                    "pci117c," + Integer.toHexString(R608_SUBSYSTEM_ID),
                    "pci117c," + Integer.toHexString(R60F_SUBSYSTEM_ID),
                    "pci117c," + Integer.toHexString(R6F0_SUBSYSTEM_ID),
                    "pci117c," + Integer.toHexString(R644_SUBSYSTEM_ID),
                    "pci117c," + Integer.toHexString(R648_SUBSYSTEM_ID)
            );

    // Register with the factory
    static {
        // A subsystem constant added above also needs an entry here, in CLASS_IDENTIFIERS and in
        // getAdapterName, or it will be missing from one of them.
        int[] ssids = new int[] {
            R680_SUBSYSTEM_ID, R608_SUBSYSTEM_ID, R60F_SUBSYSTEM_ID, R6F0_SUBSYSTEM_ID,
            R644_SUBSYSTEM_ID, R648_SUBSYSTEM_ID,
        };
        DefaultFactory.register(VENDOR_ID, DEVICE_ID, ssids, ExpressSasR6xx.class);
    }

    protected ExpressSasR6xx(Device parent, SystemObject.Handle handle, PciDevice.Properties properties) {
        super(parent, handle, getAdapterName(properties), properties, CLASS_IDENTIFIERS);
    }

    @Override
    public PcieProperties getPcieProperties() throws IOException {
        return super.getPcieProperties();
    }

    @Override
    public AttoHBAFamily getAdapterFamily() {
        return AttoHBAFamily.ESASRAID2;
    }

    /**
     * Throws in both negative cases, and the message tells whether no driver is loaded or the
     * loaded driver lacks BuzzerSupport.
     */
    @Override
    public Buzzer getBuzzer() throws SensorUnavailableException {
        // We need the driver so we can get access the buzzer
        Object driver = super.getDriver();
        if(driver instanceof BuzzerSupport) {
            return ((BuzzerSupport) driver).getBuzzer();
        } else {
            if(driver != null) {
                throw new SensorUnavailableException(
                        "The controller driver loaded does not support the hardware buzzer");
            } else {
                throw new SensorUnavailableException(
                        "The controller driver must be loaded to access the hardware buzzer");
            }
        }
    }

    /**
     * Follows the same pattern as getBuzzer but checks the driver for CacheAssureSupport instead.
     */
    @Override
    public CacheAssure getCacheAssureSensor() throws SensorUnavailableException {
        // We need the driver so we can get access the sensor.
        Object driver = super.getDriver();
        if(driver instanceof CacheAssureSupport) {
            return ((CacheAssureSupport) driver).getCacheAssureSensor();
        } else {
            if(driver != null) {
                throw new SensorUnavailableException(
                        "The controller driver loaded does not support CacheAssure");
            } else {
                throw new SensorUnavailableException(
                        "The controller driver must be loaded to access CacheAssure data");
            }
        }
    }

    @Override
    public Capabilities newCapabilities(VdaProvider vda) {
        // Passes this adapter so that SasRaid2Capabilities can read the driver version and the OS
        // while building its capability table in its constructor.
        return new SasRaid2Capabilities(vda, this);
    }

    @Override
    protected NvRam createNvRam(AttoHBADriver driver) throws NvRamException {
        // Every subsystem is offered these same muxing options; only the spinup and LED flags vary
        // below.
        SasNvRam.PhyMuxing[] muxing = new SasNvRam.PhyMuxing[] {
            SasNvRam.PhyMuxing.DISABLED, SasNvRam.PhyMuxing._3_0GB
        };

        // Worked cases: R608 gives spinup delay on and LED control on; R60F gives spinup delay off
        // and LED control on. Any other ID, such as R680, goes through the three-argument
        // constructor, giving spinup delay on and LED control off.
        switch( properties.getSubSystemID() ) {
            case R608_SUBSYSTEM_ID:
                return new RaidNvRam(driver, muxing, true, true);

            case R60F_SUBSYSTEM_ID:
                return new RaidNvRam(driver, muxing, false, true);

            default:
                return new RaidNvRam(driver, muxing, false);
        }
    }

    @Override
    protected Flash createFlash(AttoHBADriver driver) throws FlashException {
        return super.createFlash(driver, createCompatibleIDs(), -1);
    }

    /**
     * Must be static because it is called in the super(...) argument list before the instance
     * exists; IDs not listed give null.
     */
    private static final String getAdapterName(PciDevice.Properties properties) {
        switch (properties.getSubSystemID()) {
            case R680_SUBSYSTEM_ID:
                return "ExpressSAS R680";

            case R608_SUBSYSTEM_ID:
                return "ExpressSAS R608";

            case R60F_SUBSYSTEM_ID:
                return "ExpressSAS R60F";

            case R6F0_SUBSYSTEM_ID:
                return "ExpressSAS R6F0";

            case R644_SUBSYSTEM_ID:
                return "ExpressSAS R644";

            case R648_SUBSYSTEM_ID:
                return "ExpressSAS R648";

            default:
                return null;
        }
    }

}
