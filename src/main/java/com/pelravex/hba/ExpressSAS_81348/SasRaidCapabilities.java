/*
 * Describes the capabilities of the 3Gb RAID adapters. Each capability maps to the lowest encoded
 * CLI version that enables it, local hot spares are refused with a dedicated message, and the
 * device-info version is chosen from the running CLI version. Versions are ints packed from four
 * ASCII characters, so when they share the digit-dot-digit-digit layout, plain int comparison
 * follows version order.
 */
package com.pelravex.hba.ExpressSAS_81348;

import com.pelravex.hba.vda.Capabilities;
import com.pelravex.hba.vda.Capability;
import com.pelravex.hba.vda.VdaException;
import com.pelravex.hba.vda.VdaProvider;

import java.util.HashMap;
import java.util.Map;

class SasRaidCapabilities extends Capabilities
{
    // versions are ASCII-encoded, e.g. "2.10"
    private static final int VERSION_2_10 = 841888048;
    private static final int VERSION_3_20 = 858665520;
    private static final int VERSION_3_85 = 858667061;

    SasRaidCapabilities(VdaProvider spi)
    {
        super(spi, createCapabilities());
    }

    public void checkSupported(Capability cap) throws VdaException
    {
        // LOCAL_HOTSPARE has no entry in the map, but this test runs first, so callers get this
        // message before the base check runs.
        if(cap == Capability.LOCAL_HOTSPARE)
            throw new VdaException("Local hotspares are not supported with 3Gb RAID adapters");
        super.checkSupported(cap);
    }

    public int getLatestDevInfoVersion()
    {
        final int version = getCliVersion();
        // Below VERSION_3_20 gives 0, VERSION_3_20 through VERSION_3_85 inclusive gives 1, and
        // anything higher falls back to the base class value.
        if(version < VERSION_3_20)
            return 0;
        else if(version <= VERSION_3_85)
            return 1;
        else // Ruh-Roh.  We've never seen anything this new before.
            return super.getLatestDevInfoVersion();
    }

    public int getLatestGrpInfoVersion()
    {
        return 0;
    }

    protected int getDefaultCliVersion()
    {
        // "2.00"
        return 841887792;
    }
    
    private static Map<Capability, Integer> createCapabilities()
    {
        Map<Capability, Integer> caps = new HashMap<Capability, Integer>();

        // Capabilities with no entry here, such as IDENT_ADAPTER, ADAPTER_INFO and LOCAL_HOTSPARE,
        // are left out of the map entirely.
        caps.put(Capability.IDENT_DEVICE, VERSION_2_10);
        caps.put(Capability.IDENT_GROUP, VERSION_2_10);
        caps.put(Capability.INITIALIZATION, VERSION_2_10);
        caps.put(Capability.ENCLOSURES, VERSION_2_10);
        caps.put(Capability.VDA_DEV_PT_INFO, VERSION_2_10);
        caps.put(Capability.REBUILD_PRIORITY, VERSION_2_10);
        caps.put(Capability.DEVICE_HEALTH, 858665008);
        caps.put(Capability.METRICS, 858665008);
        caps.put(Capability.OEM_CONFIG, 858665008);
        caps.put(Capability.RAID6, 858665008);
        caps.put(Capability.OP_CTRL, VERSION_3_20);
        caps.put(Capability.SECTOR_SCAN, VERSION_3_20);
        caps.put(Capability.TASK_SCHEDULING, VERSION_3_20);
        caps.put(Capability.AUTO_REBUILD, 825110576);

        return caps;
    }
}
