/*
 * Builds the capability table for one RAID adapter type and hands it, with the provider, to the
 * Capabilities base constructor. Every listed capability maps to the same encoded minimum version,
 * so none is gated on a newer CLI. The device-info version defers to the base class, while the
 * group-info version is fixed at 0.
 */
package com.pelravex.hba.ExpressSAS_81348;

import com.pelravex.hba.vda.Capabilities;
import com.pelravex.hba.vda.Capability;
import com.pelravex.hba.vda.VdaProvider;

import java.util.HashMap;
import java.util.Map;

class SasRaid2eCapabilities extends Capabilities
{
    SasRaid2eCapabilities(VdaProvider spi)
    {
        // createCapabilities is static because it has to run before the super constructor returns,
        // and each instance gets its own new HashMap.
        super(spi, createCapabilities());
    }

    public int getLatestDevInfoVersion()
    {
        // Unlike SasRaidCapabilities, no CLI version check is made here.
        return super.getLatestDevInfoVersion();
    }

    public int getLatestGrpInfoVersion()
    {
        return 0;
    }

    private static Map<Capability, Integer> createCapabilities()
    {
        Map<Capability, Integer> caps = new HashMap<Capability, Integer>();

        // versions are ASCII-encoded, 825110576 is "1.00"
        caps.put(Capability.IDENT_DEVICE, 825110576);
        caps.put(Capability.IDENT_GROUP, 825110576);
        caps.put(Capability.INITIALIZATION, 825110576);
        caps.put(Capability.ENCLOSURES, 825110576);
        caps.put(Capability.VDA_DEV_PT_INFO, 825110576);
        caps.put(Capability.REBUILD_PRIORITY, 825110576);
        caps.put(Capability.DEVICE_HEALTH, 825110576);
        caps.put(Capability.METRICS, 825110576);
        caps.put(Capability.OEM_CONFIG, 825110576);
        caps.put(Capability.RAID6, 825110576);
        caps.put(Capability.OP_CTRL, 825110576);
        caps.put(Capability.SECTOR_SCAN, 825110576);
        caps.put(Capability.TASK_SCHEDULING, 825110576);
        caps.put(Capability.LOCAL_HOTSPARE, 825110576);
        caps.put(Capability.IDENT_ADAPTER, 825110576);
        caps.put(Capability.ADAPTER_INFO, 825110576);
        caps.put(Capability.AUTO_REBUILD, 825110576);

        return caps;
    }
}
