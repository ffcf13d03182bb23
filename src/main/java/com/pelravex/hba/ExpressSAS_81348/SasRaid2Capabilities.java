/*
 * Decides which VDA features a controller supports, based on the firmware version the CLI reports
 * and the installed driver's version. The constructor builds a table pairing each capability with
 * a firmware version constant, leaving out RAID50, RAID60 and GroupInfo2 when the driver is judged
 * too old. The overrides add rules the table cannot express: auto rebuild only below VERSION_4_00
 * and without passthrough, plus caps on the device and group info structure versions for older
 * firmware.
 */
package com.pelravex.hba.ExpressSAS_81348;

import com.pelravex.hba.vda.Capabilities;
import com.pelravex.hba.vda.Capability;
import com.pelravex.hba.vda.VdaException;
import com.pelravex.hba.vda.VdaProvider;
import com.pelravex.system.Driver;
import com.pelravex.system.OperatingSystem;

import java.util.HashMap;
import java.util.Map;

class SasRaid2Capabilities extends Capabilities {

    /**
     * These constants are compared as plain ints with getCliVersion, and they rise in release
     * order, which the < and >= checks below rely on.
     */
    private static final int VERSION_1_00 = 0x312e3030;
    private static final int VERSION_2_65 = 0x322e3635;     //    Added local hotspare
    private static final int VERSION_2_70 = 0x322e3730;
    private static final int VERSION_3_00 = 0x332e3030;
    private static final int VERSION_3_50 = 0x332e3530;     //    Added RAID50 and
        // RAID60 support
    private static final int VERSION_4_00 = 0x342e3030;     //    Removed Auto Rebuild
    private static final int VERSION_4_10 = 0x342e3130;     //    Added JBOD only mode

    SasRaid2Capabilities(VdaProvider spi, ExpressSasR6xx adapter) {
        // The driver check runs once, while building the table for the superclass, so a driver
        // change after construction is not seen by this instance.
        super(spi, createCapabilities(driverSupportsGrpInfo2(adapter)));
    }

    @Override
    public boolean isSupported(Capability cap) {
        // Example: firmware below VERSION_4_00 with passthrough unsupported reports auto rebuild.
        // Firmware at VERSION_4_00 or later, or any firmware reporting passthrough, does not,
        // despite the table entry at VERSION_1_00.
        if( cap == Capability.AUTO_REBUILD ) {
            return (getCliVersion().intValue() < VERSION_4_00 &&
                    !super.isSupported(Capability.PASSTHRU_MODE));
        } else {
            return super.isSupported(cap);
        }
    }

    @Override
    public void checkSupported(Capability cap) throws VdaException {
        // The firmware test comes before the GroupInfo2 test, so old firmware gets the firmware
        // message even when the driver is also too old.
        if( cap == Capability.RAID50 ) {
            if( getCliVersion().intValue() < VERSION_3_50 ) {
                throw new VdaException("RAID50 support requires firmware version 3.50 or later");
            }

            // For RAID50 we need the GroupInfo2 structure
            if( !this.isSupported(Capability.VDA_GRP_INFO2) ) {
                throw new VdaException("RAID50 support requires a newer driver");
            }
        } else if ( cap == Capability.RAID60 ) {
            if( getCliVersion().intValue() < VERSION_3_50 ) {
                throw new VdaException("RAID60 support requires firmware version 3.50 or later");
            }

            // For RAID60 we need the GroupInfo2 structure
            if( !this.isSupported(Capability.VDA_GRP_INFO2) ) {
                throw new VdaException("RAID60 support requires a newer driver");
            }
        } else if( cap == Capability.LOCAL_HOTSPARE ) {
            if( getCliVersion().intValue() < VERSION_2_65 ) {
                throw new VdaException("Local hotspare support requires firmware version 2.65 or later");
            }
        } else if ( cap == Capability.AUTO_REBUILD ){
            // Uses the same conditions as isSupported, so the check fails exactly when the query
            // returns false.
            if(getCliVersion().intValue() >= VERSION_4_00 ||
                isSupported(Capability.PASSTHRU_MODE) ) {
                throw new VdaException("Auto Rebuild requires firmware prior to 4.00");
            }
        } else {
            super.checkSupported(cap);
        }
    }

    @Override
    public int getLatestDevInfoVersion() {
        // Example: a version from VERSION_2_65 up to but not including VERSION_2_70 returns 2,
        // anything lower returns 1, and from VERSION_2_70 on the superclass decides.
        int version = getCliVersion();

        if( version < VERSION_2_65 ) {
            return 1;
        } else if(version < VERSION_2_70 ) {
            return 2;
        } else {
            return super.getLatestDevInfoVersion();
        }
    }

    @Override
    public int getLatestGrpInfoVersion() {
        int version = getCliVersion();
        // Returns 0 when the firmware predates VERSION_3_50 or GroupInfo2 is unsupported, for
        // instance because the table left it out for an old driver.
        if( version < VERSION_3_50 || !isSupported(Capability.VDA_GRP_INFO2) ) {
            return 0;
        } else {
            return super.getLatestGrpInfoVersion();
        }
    }

    /**
     * Judges support by the prefix of the driver's version string, with different cut-offs on Mac
     * OS X. Example: on Mac OS X "3.2" gives false and "3.3" gives true; elsewhere "2.4" gives
     * false and "2.5" gives true.
     */
    private static boolean driverSupportsGrpInfo2(ExpressSasR6xx adapter) {
        String version = "";
        OperatingSystem os  = adapter.getOperatingSystem();
        Driver driver = adapter.getDriver();

        if( driver != null ) {
            version = driver.getVersion();
        }

        if( os.isMacOSX() ) {
            return !(version.startsWith("1.") || version.startsWith("2.") ||
                     version.startsWith("3.0") || version.startsWith("3.1") ||
                     version.startsWith("3.2") );
        } else {
            return !(version.startsWith("1.")    || version.startsWith("2.0") ||
                     version.startsWith("2.1")   || version.startsWith("2.2") ||
                     version.startsWith("2.3")   || version.startsWith("2.4") );
        }

    }

    /**
     * Builds a new capability-to-version map for the superclass on each call; the grpInfo2 flag
     * only adds or omits the three GroupInfo2-dependent entries.
     */
    private static Map<Capability, Integer> createCapabilities(boolean grpInfo2) {
        Map<Capability, Integer> caps = new HashMap<Capability, Integer>();
        caps.put(Capability.IDENT_DEVICE,     VERSION_1_00);
        caps.put(Capability.IDENT_GROUP,      VERSION_1_00);
        caps.put(Capability.INITIALIZATION,   VERSION_1_00);
        caps.put(Capability.ENCLOSURES,       VERSION_1_00);

        caps.put(Capability.VDA_DEV_PT_INFO,  VERSION_1_00);
        caps.put(Capability.REBUILD_PRIORITY, VERSION_1_00);
        caps.put(Capability.DEVICE_HEALTH,    VERSION_1_00);
        caps.put(Capability.METRICS,          VERSION_1_00);
        caps.put(Capability.OEM_CONFIG,       VERSION_1_00);
        caps.put(Capability.RAID6,            VERSION_1_00);
        caps.put(Capability.OP_CTRL,          VERSION_1_00);
        caps.put(Capability.SECTOR_SCAN,      VERSION_1_00);
        caps.put(Capability.TASK_SCHEDULING,  VERSION_1_00);
        caps.put(Capability.LOCAL_HOTSPARE,   VERSION_2_65);

        caps.put(Capability.SSD, VERSION_3_00);

        // 3.50 -- RAID50/60 are supported by GroupInfo2
        if( grpInfo2 ) {
            caps.put(Capability.RAID50   , VERSION_3_50);
            caps.put(Capability.RAID60   , VERSION_3_50);
            caps.put(Capability.VDA_GRP_INFO2, VERSION_3_50);
        }

        // Auto rebuild is limited to firmware prior to 4.00 in isSupported()
        caps.put(Capability.AUTO_REBUILD, VERSION_1_00);
        caps.put(Capability.ADAPTER_INFO,    VERSION_4_00    );
        caps.put(Capability.PASSTHRU_MODE,   VERSION_4_00    );

        caps.put(Capability.JBOD_ONLY,       VERSION_4_10);
        return caps;
    }


}
