/*
 * Declares a device's task schedule. refreshSchedule reads the schedule from the device and may
 * throw IOException, while getScheduledTasks declares no exception. A task is scheduled with a
 * Task, later edited or cancelled through its handle, and listeners hear of each of these changes.
 */
package com.pelravex.vda;

import com.pelravex.vda.event.ScheduledTaskListener;

import java.io.IOException;
import java.util.List;

/**
 * Schedules tasks on a device. Tasks are named by the handle of their ScheduledTask.
 */
public interface TaskScheduler
{
  /**
   * Rereads the schedule from the device and returns it.
   */
  List<ScheduledTask> refreshSchedule() throws IOException;
  
  List<ScheduledTask> getScheduledTasks();
  
  /**
   * The Task classes this scheduler accepts.
   */
  List<Class<?>> getSupportedTasks();
  
  ScheduledTask scheduleTask(ScheduledTime time, Task task) throws IOException;
  
  ScheduledTask editTask(ScheduledTime time, Object handle) throws IOException;
  
  void cancelTask(Object handle) throws IOException;
  
  void addScheduledTaskListener(ScheduledTaskListener l);
  
  void removeScheduledTaskListener(ScheduledTaskListener l);
}
