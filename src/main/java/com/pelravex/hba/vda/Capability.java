/*
 * Lists the firmware features a caller can ask Capabilities about; each constant is a key into its
 * minimum-version map, and a constant without an entry counts as unsupported.
 */
package com.pelravex.hba.vda;

public enum Capability
  {
    IDENT_DEVICE,
    IDENT_GROUP,
    INITIALIZATION,
    ENCLOSURES,
    VDA_DEV_PT_INFO,
    REBUILD_PRIORITY,
    DEVICE_HEALTH,
    METRICS,
    OEM_CONFIG,
    RAID6,
    OP_CTRL,
    SECTOR_SCAN,
    TASK_SCHEDULING,
    LOCAL_HOTSPARE,
    IDENT_ADAPTER,
    ADAPTER_INFO,
    SSD,
    RAID50,
    RAID60,
    VDA_GRP_INFO2,
    PASSTHRU_MODE,
    AUTO_REBUILD,
    JBOD_ONLY;
  }
