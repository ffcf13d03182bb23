/*
 * Immutable snapshot of an operation running on a group or device: its type, state, percent
 * complete and the actions currently allowed. A changed action set is expressed by building a new
 * instance from an old one. Equality covers all four fields.
 */
package com.pelravex.vda;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * An operation running on a group or device. Instances are immutable; the action set names what
 * may be done to the operation in its current state.
 */
public final class RaidOperation
{
  /**
   * toString gives the long name and toShortString the short one; a single label serves as both.
   */
  public enum Type
  {
    REBUILD("Rebuild"),
    ERASE("Erase"),
    WRITE_PATTERN("Write Pattern"),
    CONVERT("Conversion"),
    INIT_ADVANCED("Advanced Init", "Advanced Initialization"),
    INIT_EXPRESS("Express Init", "Express Initialization"),
    SECTOR_SCAN("Media Scan"),
    PARITY_SCAN("Parity Scan", "Media Scan with Verify"),
    PARITY_FIX("Parity Fix", "Media Scan with Verify Fix"),
    RECOVERY_REBUILD("Recovery Rebuild"),
    RECOVERY_BASIC("Basic Recovery"),
    RECOVERY_EXTREME("Extreme Recovery"),
    UNKNOWN("Unknown");
    
    private final String shortString;
    private final String tostring;
    
    /**
     * One label serves as both names; for example REBUILD gives "Rebuild" from toString and from
     * toShortString.
     */
    Type(String tostring) { this(tostring, tostring); }
    
    /**
     * The short name comes first; for example INIT_ADVANCED shortens to "Advanced Init" and prints
     * in full as "Advanced Initialization".
     */
    Type(String shortString, String tostring)
    {
      this.shortString = shortString;
      this.tostring = tostring;
    }
    
    public String toShortString() { return shortString; }
    
    @Override
    public String toString() { return tostring; }
  }
  
  public enum State
  {
    OK, FAULTED, HALTED, INTERRUPTED, UNKNOWN
  }
  
  public enum Action
  {
    RESTART, RESUME, HALT, CANCEL
  }
  
  private final Type type;
  private final State state;
  private final int progress;
  private final Set<Action> actions;
  
  /**
   * Progress is not range-checked, and actions must not be null, because cloning it would throw
   * NullPointerException.
   */
  public RaidOperation(Type type, State state, int progress, EnumSet<Action> actions)
  {
    this.type = type;
    this.state = state;
    this.progress = progress;
    // Copied, so later changes to the caller's set do not reach this operation.
    this.actions = Collections.unmodifiableSet(actions.clone());
  }
  
  /**
   * The same operation with another action set.
   */
  public RaidOperation(RaidOperation op, EnumSet<Action> actions)
  {
    // Type, state and progress are taken from op; the new actions set is copied as in the main
    // constructor.
    this(op.type, op.state, op.progress, actions);
  }
  
  public Type getType() { return type; }
  
  public State getState() { return state; }
  
  /**
   * Percent complete.
   */
  public int getProgress() { return progress; }
  
  /**
   * Read-only; attempts to change it throw UnsupportedOperationException.
   */
  public Set<Action> getActions() { return actions; }
  
  /**
   * For example "Rebuild 40%".
   */
  public String toShortString()
  {
    return type.toShortString() + " " + progress + "%";
  }
  
  @Override
  public boolean equals(Object o)
  {
    if (o instanceof RaidOperation)
    {
      RaidOperation op = (RaidOperation) o;
      
      // Two snapshots of the same operation differ if only the allowed actions differ.
      return type == op.type && state == op.state && progress == op.progress &&
             actions.equals(op.actions);
    }
    else return false;
  }
  
  @Override
  public int hashCode()
  {
    // Uses only type and progress, a subset of the fields equals compares, so equal objects always
    // hash alike. The enum hash is an identity hash and can differ between runs.
    return type.hashCode() + 31 * progress;
  }
}
