/*
 * Holds one reading of a device's sector-scan counters: the length, the sectors scanned, the error
 * and recovered counts for the current scan and for all scans, and the number of scans. It also
 * holds the RaidOperation running at the time, which may be null. The second constructor copies
 * every counter from another instance and changes only the operation, so a new operation can be
 * recorded without the counters being read again. The getters widen int fields into Number by
 * autoboxing.
 */
package com.pelravex.vda;

/**
 * Sector scan counters of a block device, with the scan operation running on it, if any.
 * Instances are immutable.
 */
public final class SectorScanData
{
  private final int length;
  private final long scanned;
  private final int currErrs;
  private final int currRecovered;
  private final int totalErrs;
  private final int totalRecovered;
  private final int scanCount;
  private final RaidOperation op;
  
  public SectorScanData(int length, long scanned, int currErrs, int currRecovered,
                        int totalErrs, int totalRecovered, int scanCount, RaidOperation op)
  {
    this.length = length;
    this.scanned = scanned;
    this.currErrs = currErrs;
    this.currRecovered = currRecovered;
    this.totalErrs = totalErrs;
    this.totalRecovered = totalRecovered;
    this.scanCount = scanCount;
    this.op = op;
  }
  
  /**
   * The same counters paired with another operation.
   */
  public SectorScanData(SectorScanData ssd, RaidOperation op)
  {
    // Takes each counter from ssd, so ssd must not be null.
    this(ssd.length, ssd.scanned, ssd.currErrs, ssd.currRecovered, ssd.totalErrs,
         ssd.totalRecovered, ssd.scanCount, op);
  }
  
  public RaidOperation getOperation() { return op; }
  
  public Number getCurrentErrorCount() { return currErrs; }
  
  public Number getCurrentRecoveredCount() { return currRecovered; }
  
  public Number getTotalErrorCount() { return totalErrs; }
  
  public Number getTotalRecoveredCount() { return totalRecovered; }
  
  public Number getScanCount() { return scanCount; }
  
  /**
   * Device attributes are compared by value to decide whether a change event fires, so equal
   * counters and operations must compare equal.
   */
  @Override
  public boolean equals(Object o)
  {
    if (o instanceof SectorScanData)
    {
      SectorScanData s = (SectorScanData) o;
      
      // op may be null on either side. Two instances with no operation compare equal, and an
      // instance with an operation never equals one without.
      return length == s.length && scanned == s.scanned && currErrs == s.currErrs &&
             currRecovered == s.currRecovered && totalErrs == s.totalErrs &&
             totalRecovered == s.totalRecovered && scanCount == s.scanCount &&
             (op != null ? op.equals(s.op) : s.op == null);
    }
    else return false;
  }
  
  @Override
  public int hashCode()
  {
    // Mixes only three fields, all of which equals also compares, so equal instances hash alike.
    // The cast keeps the low 32 bits of scanned. For example, scanned 5, totalErrs 2 and scanCount
    // 1 give 5 + 62 + 1 = 68.
    return (int) scanned + 31 * totalErrs + scanCount;
  }
}
