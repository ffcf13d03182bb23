/*
 * Immutable pair of a SCSI drive's informational exception count and medium defect count, both
 * fixed at construction and returned unchanged.
 */
package com.pelravex.hba.vda;

/**
 * Health counts of a SCSI drive; -1 means not available.
 */
public class ScsiHealthData {

  private final long infoExceptions;
  private final long mediumDefects;

  public ScsiHealthData(long infoExceptions, long mediumDefects) {
    this.infoExceptions = infoExceptions;
    this.mediumDefects = mediumDefects;
  }

  public long getInfoExceptions() {
    return infoExceptions;
  }

  public long getMediumDefects() {
    return mediumDefects;
  }
}
