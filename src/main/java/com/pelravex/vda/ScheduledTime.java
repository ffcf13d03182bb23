/*
 * Pairs the Calendar of a task's next run with a Frequency whose constants each carry the label
 * that toString returns. Both values are fixed at construction, and equals and hashCode compare
 * them by value, so two instances with equal times and the same frequency can stand in for each
 * other, for example as map keys.
 */
package com.pelravex.vda;

import java.util.Calendar;

/**
 * When a scheduled task runs next, and how often it repeats.
 */
public final class ScheduledTime
{
  /**
   * toString gives the display label.
   */
  public enum Frequency
  {
    ONCE("One Time"),
    DAILY("Daily"),
    WEEKLY("Weekly");
    
    private final String tostring;
    
    Frequency(String tostring) { this.tostring = tostring; }
    
    @Override
    public String toString() { return tostring; }
  }
  
  private final Calendar time;
  private final Frequency frequency;
  
  public ScheduledTime(Calendar time, Frequency frequency)
  {
    this.time = time;
    this.frequency = frequency;
  }
  
  public Calendar getTime() { return time; }
  
  public Frequency getFrequency() { return frequency; }
  
  /**
   * No count can be given, so a recurring task repeats without end, which the count 0 stands
   * for.
   */
  public int getRecurrences() { return 0; }
  
  @Override
  public boolean equals(Object o)
  {
    if (o instanceof ScheduledTime)
    {
      ScheduledTime t = (ScheduledTime) o;
      
      // Frequency is an enum, so == on it is exact. The recurrence count is left out because
      // getRecurrences always returns 0.
      return time.equals(t.time) && frequency == t.frequency;
    }
    else return false;
  }
  
  @Override
  public int hashCode()
  {
    return time.hashCode() + frequency.hashCode();
  }
}
