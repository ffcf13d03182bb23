/*
 * Used by both scheduledTaskUpdated and scheduledTaskDeleted. It keeps the handle and
 * ScheduledTime from before the change, so a listener can find the entry it filed under the old
 * handle even when the task no longer carries that handle.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.ScheduledTask;
import com.pelravex.vda.ScheduledTime;
import com.pelravex.vda.TaskScheduler;

/**
 * Carries the handle and time the task had before it was changed or deleted; a deleted task no
 * longer holds them.
 */
public class ScheduledTaskChangedEvent extends ScheduledTaskEvent
{
	private final Object oldHandle;
	private final ScheduledTime oldTime;

	public ScheduledTaskChangedEvent(TaskScheduler source, Object oldHandle, ScheduledTime oldTime,
			ScheduledTask task)
	{
		super(source, task);
		this.oldHandle = oldHandle;
		this.oldTime = oldTime;
	}

	public Object getOldHandle()
	{
		return oldHandle;
	}

	public ScheduledTime getOldTime()
	{
		return oldTime;
	}
}
