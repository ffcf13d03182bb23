/*
 * Callbacks for a task being created, updated or deleted; updates and deletions also carry the
 * earlier handle and time.
 */
package com.pelravex.vda.event;

import java.util.EventListener;

public interface ScheduledTaskListener extends EventListener
{
	void scheduledTaskCreated(ScheduledTaskEvent ste);

	void scheduledTaskUpdated(ScheduledTaskChangedEvent stce);

	void scheduledTaskDeleted(ScheduledTaskChangedEvent stce);
}
