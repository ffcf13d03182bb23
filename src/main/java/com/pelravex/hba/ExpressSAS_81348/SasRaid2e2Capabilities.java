/*
 * Gives the VDA capability rules that ExpressSas3808 uses for cards with DEVICE_ID_4808D, on a
 * firmware scale starting at VERSION_1_00. Most capabilities, including GroupInfo2 with no driver
 * check, are tabled from VERSION_1_00, with SSD and passthrough from VERSION_1_50. Auto rebuild is
 * further limited by isSupported and checkSupported to firmware below VERSION_1_50 without
 * passthrough.
 */
package com.pelravex.hba.ExpressSAS_81348;

import com.pelravex.hba.vda.Capabilities;
import com.pelravex.hba.vda.Capability;
import com.pelravex.hba.vda.VdaException;
import com.pelravex.hba.vda.VdaProvider;

import java.util.HashMap;
import java.util.Map;

class SasRaid2e2Capabilities extends Capabilities {

    private static final int VERSION_1_00 = 0x312e3030;
    private static final int VERSION_1_50 = 0x312e3530;

    SasRaid2e2Capabilities(VdaProvider spi) {
        super(spi, createCapabilities());
    }

    @Override
    public boolean isSupported(Capability cap) {
        // Example: firmware at VERSION_1_00 without passthrough reports auto rebuild, while any
        // version at or above VERSION_1_50 is refused by the version test alone.
        if( cap == Capability.AUTO_REBUILD ) {
            return (getCliVersion().intValue() < VERSION_1_50 &&
                    !super.isSupported(Capability.PASSTHRU_MODE));
        } else {
            return super.isSupported(cap);
        }
    }

    @Override
    public void checkSupported(Capability cap ) throws VdaException {
        // Uses the same two conditions as isSupported, so a refused check and a false query always
        // coincide.
        if( cap == Capability.AUTO_REBUILD ) {
            if(getCliVersion().intValue() >= VERSION_1_50 ||
                    isSupported(Capability.PASSTHRU_MODE) ) {
                throw new VdaException("Auto Rebuild requires firmware prior to 1.50");
            }
        } else {
            super.checkSupported(cap);
        }
    }

    /**
     * Both overrides only delegate, so these structure versions come straight from the superclass,
     * without the firmware caps that SasRaid2Capabilities applies.
     */
    @Override
    public int getLatestDevInfoVersion() {
        return super.getLatestDevInfoVersion();
    }

    @Override
    public int getLatestGrpInfoVersion() {
        return super.getLatestGrpInfoVersion();
    }

    private static Map<Capability, Integer> createCapabilities() {
        Map<Capability, Integer> caps = new HashMap<Capability, Integer>();
        caps.put(Capability.IDENT_DEVICE, VERSION_1_00);
        caps.put(Capability.IDENT_GROUP, VERSION_1_00);
        caps.put(Capability.INITIALIZATION, VERSION_1_00);
        caps.put(Capability.ENCLOSURES, VERSION_1_00);

        caps.put(Capability.VDA_DEV_PT_INFO, VERSION_1_00);
        caps.put(Capability.REBUILD_PRIORITY, VERSION_1_00);
        caps.put(Capability.DEVICE_HEALTH, VERSION_1_00);
        caps.put(Capability.METRICS, VERSION_1_00);
        caps.put(Capability.OEM_CONFIG, VERSION_1_00);
        caps.put(Capability.RAID6, VERSION_1_00);
        caps.put(Capability.OP_CTRL, VERSION_1_00);
        caps.put(Capability.SECTOR_SCAN, VERSION_1_00);
        caps.put(Capability.TASK_SCHEDULING, VERSION_1_00);
        caps.put(Capability.LOCAL_HOTSPARE, VERSION_1_00);

        caps.put(Capability.IDENT_ADAPTER,   VERSION_1_00    );

        caps.put(Capability.ADAPTER_INFO,    VERSION_1_00    );
        caps.put(Capability.VDA_GRP_INFO2,   VERSION_1_00    );
        caps.put(Capability.AUTO_REBUILD,    VERSION_1_00    );

        caps.put(Capability.SSD, VERSION_1_50);
        caps.put(Capability.PASSTHRU_MODE, VERSION_1_50);
        return caps;
    }

}
