/*
 * A schedulable scan task for one named group. Its Type chooses between a plain media scan and
 * parity scans that verify or fix, and scheduling is handed to the CLI together with the task
 * itself.
 */
package com.pelravex.hba.vda;

import com.pelravex.vda.ScheduledTime;
import com.pelravex.vda.Task;

import java.io.IOException;

public class MediaScanTask extends AbstractTask implements Task {

  private final String groupName;
  private final Type type;

  public enum Type {
    NO_PARITY("Media Scan"), PARITY_SCAN("Parity Scan", "Media Scan with Verify"),
    PARITY_FIX("Parity Fix", "Media Scan with Verify Fix");

    private final String description;
    private final String short_description;

    /**
     * Single-text constants such as NO_PARITY use the same string as both short and long
     * description.
     */
    private Type(String desc) {
      this(desc, desc);
    }

    private Type(String short_desc, String desc) {
      this.short_description = short_desc;
      this.description = desc;
    }

    @Override
    public String toString() {
      return short_description;
    }

    public String getDescription() {
      return description;
    }
  }

  /**
   * Cached long description; transient keeps it out of serialized state, and getDescription
   * rebuilds it from type whenever it is null.
   */
  private transient String description = null;

  public MediaScanTask(String groupName, MediaScanTask.Type type) {
    this.groupName = groupName;
    this.type = type;
  }

  @Override
  protected VdaScheduleInfo schedule(BinaryCLIImpl cli, ScheduledTime time) throws IOException,
      ExternalModificationException {

    return cli.schedule(time, this);
  }

  public String getGroupName() {
    return groupName;
  }

  public Type getScanType() {
    return type;
  }

  @Override
  public String getDescription() {
    if (description == null) {
      description = type.getDescription();
    }
    return description;
  }
}
