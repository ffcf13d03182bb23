/*
 * Base record of a task held by a scheduler: the task, its next scheduled time and the scheduler's
 * handle for it.
 */
package com.pelravex.vda;

/**
 * A task known to a TaskScheduler, with its next run time and the scheduler's handle for it.
 * Invalidation clears both once the task has left the schedule.
 */
public abstract class ScheduledTask
{
  private final Task task;
  /**
   * Volatile, because a subclass may change time and handle after construction while other threads
   * read them.
   */
  private volatile ScheduledTime time;
  private volatile Object handle;
  
  protected ScheduledTask(ScheduledTime time, Task task, Object handle)
  {
    this.time = time;
    this.task = task;
    this.handle = handle;
  }
  
  public Task getTask() { return task; }
  
  public ScheduledTime getTime() { return time; }
  
  /**
   * Passed to TaskScheduler.editTask and cancelTask to name this task.
   */
  public Object getHandle() { return handle; }
  
  protected void setTime(ScheduledTime time) { this.time = time; }
  
  protected void setHandle(Object handle) { this.handle = handle; }
  
  /**
   * After this, getTime and getHandle return null, while getTask still returns the task.
   */
  protected void invalidate()
  {
    time = null;
    handle = null;
  }
}
