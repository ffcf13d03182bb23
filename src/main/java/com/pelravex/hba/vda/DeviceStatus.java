/*
 * Names the states a drive can report, each carrying the label toString returns. PT_MAINT and
 * PASSTHRU share the same label, so compare constants or use name(), not toString, to tell them
 * apart.
 */
package com.pelravex.hba.vda;

public enum DeviceStatus
  {
    UNKNOWN("Unknown"), 
    INVALID("** Corrupted **"),
    ASSIGNED("RAID Member"),
    SPARE("Hot Spare"), 
    UNAVAILABLE("Unavailable"),
    AVAILABLE("Unallocated"), 
    PT_MAINT("Pass-through"), 
    LOCAL_HS("Local Hot Spare"),
    REPLACED("** Replaced **"), 
    FAILED("** Failed **"), 
    PASSTHRU("Pass-through");

    private final String tostring;

    private DeviceStatus(String tostring)
      {
        this.tostring = tostring;
      }

    public String toString()
      {
        return tostring;
      }
  }
