/*
 * Extends the scheduling context's key/value store with a RAID group and a media scan type. The
 * constructor registers the defaults: NO_PARITY for the scan type and null for the group. Both
 * setters reject null, so reset is the route back to a null group.
 */
package com.pelravex.hbaconfig.scheduling.wizard.media;

import com.pelravex.hba.vda.MediaScanTask;
import com.pelravex.hbaconfig.scheduling.wizard.SchedulingContext;
import com.pelravex.vda.RaidGroup;

public class MediaScanContext extends SchedulingContext {

  /**
   * Adds the two keys beside the parent's keys. The getters cast whatever value is stored under
   * them.
   */
  public final static class Keys extends SchedulingContext.Keys {

    public static final String RAID_GROUP = "RAIDGROUP";
    public static final String SCAN_TYPE = "SCANTYPE";
  }

  private final static class Defaults extends SchedulingContext.Defaults {

    public static final MediaScanTask.Type SCAN_TYPE = MediaScanTask.Type.NO_PARITY;
    // There are no reasonable default values for RAID_GROUP.
  }

  public MediaScanContext() {
    // Register the default scan type.
    setDefaultValue(Keys.SCAN_TYPE, Defaults.SCAN_TYPE);
    // RaidGroup has no reasonable default, so just add a null value.
    setDefaultValue(Keys.RAID_GROUP, null);
  }

  public final MediaScanTask.Type getScanType() {
    return (MediaScanTask.Type) getValue(Keys.SCAN_TYPE);
  }

  public final RaidGroup getRaidGroup() {
    return (RaidGroup) getValue(Keys.RAID_GROUP);
  }

  public final void setRaidGroup(RaidGroup rg) {
    if (rg == null) {
      throw new IllegalArgumentException("The input RAID group cannot be null.");
    }
    setValue(Keys.RAID_GROUP, rg);
  }

  public final void setScanType(MediaScanTask.Type type) {
    if (type == null) {
      throw new IllegalArgumentException("The input scan type cannot be null.");
    }
    setValue(Keys.SCAN_TYPE, type);
  }

  /**
   * Restores the registered default for any key. That gives null for RAID_GROUP and NO_PARITY for
   * SCAN_TYPE.
   */
  public final void reset(String key) {
    setValueToDefault(key);
  }
}
