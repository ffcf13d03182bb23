/*
 * Base event for schedule changes; it keeps the ScheduledTask. It is passed as it stands for a
 * creation, and a subclass adds the earlier handle and time for updates and deletions.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.ScheduledTask;
import com.pelravex.vda.TaskScheduler;

import java.util.EventObject;

/**
 * Names the task affected; the source is the TaskScheduler that raised the event.
 */
public class ScheduledTaskEvent extends EventObject
{
	private final ScheduledTask task;

	public ScheduledTaskEvent(TaskScheduler source, ScheduledTask task)
	{
		super(source);
		this.task = task;
	}

	public ScheduledTask getTask()
	{
		return task;
	}
}
