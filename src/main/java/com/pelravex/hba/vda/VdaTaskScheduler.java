/*
 * Keeps the controller's task schedule as an unmodifiable map from firmware task ID to
 * ScheduledVdaTask, and replaces the whole map on every change instead of editing it.
 * refreshSchedule reads the firmware list through the CLI, reuses existing task objects by ID, and
 * fires created, updated and deleted events. scheduleTask, editTask and cancelTask change the
 * firmware first, then swap in the new map, then save the controller configuration. When the CLI
 * reports an ExternalModificationException, the device inventory is refreshed and the operation is
 * retried. Instances come from newInstance, which wraps them in a TaskScheduler proxy; events name
 * that proxy as their source.
 */
package com.pelravex.hba.vda;

import com.pelravex.vda.ScheduledTask;
import com.pelravex.vda.ScheduledTime;
import com.pelravex.vda.Task;
import com.pelravex.vda.TaskScheduler;
import com.pelravex.vda.UnknownTask;
import com.pelravex.vda.event.ScheduledTaskChangedEvent;
import com.pelravex.vda.event.ScheduledTaskEvent;
import com.pelravex.vda.event.ScheduledTaskListener;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

/**
 * VDA Task scheduler implementation.
 * 
 */
class VdaTaskScheduler implements TaskScheduler {

	/** Event logger */
	protected final Logger logger = Logger.global;

	/** Event listeners */
	private transient EventListenerList listeners = new EventListenerList();

	/**
	 * Fixed at construction to MediaScanTask only, and read-only, so callers cannot add task
	 * types.
	 */
	private final List<Class<?>> supported;

	/**
	 * Keys are the handles, which equal the firmware IDs from VdaScheduleInfo.getID(). Writers
	 * build a copy and assign a new unmodifiable map, so a reader holding the old map keeps a
	 * consistent snapshot.
	 */
	private Map<Object, ScheduledVdaTask> scheduled = Collections.emptyMap();

	private final VdaDeviceManager devManager;

	private final BinaryCLIImpl cli;

	/**
	 * Stays null until newInstance assigns it, so events fired before that would carry a null
	 * source.
	 */
	private TaskScheduler proxy;

	/**
	 * Creates a new VdaTaskScheduler that will be used to control scheduling
	 * operations for the specified device.
	 * 
	 * @param cli
	 *            command line interface that controls the specified device
	 * @return a new VdaTaskScheduler instance
	 */
	static VdaTaskScheduler newInstance(VdaDeviceManager devManager,
			BinaryCLIImpl cli, VdaTaskExecutor executor) {

		VdaTaskScheduler instance = new VdaTaskScheduler(devManager, cli);

		SynchronizedDelegateHandler h = new SynchronizedDelegateHandler(instance, executor);

		Class<?>[] implemented = new Class<?>[] { TaskScheduler.class };
		// The proxy implements only TaskScheduler, and calls go through
		// SynchronizedDelegateHandler with the given executor.
		Object proxy = Proxy.newProxyInstance(h.getClass().getClassLoader(), implemented, h);

		instance.proxy = (TaskScheduler) proxy;
		return instance;
		
	}

	private VdaTaskScheduler(VdaDeviceManager devManager, BinaryCLIImpl cli) {
		this.cli = cli;
		this.devManager = devManager;

		List<Class<?>> supported = Arrays.asList(new Class<?>[] { MediaScanTask.class });
		this.supported = Collections.unmodifiableList(supported);
	}

	@Override
	public List<ScheduledTask> refreshSchedule() throws IOException {
		// Fetched once, so every task time built in this refresh is measured from the same
		// firmware instant.
		Calendar vdaTime = getFirmwareTime();

		try {
			VdaScheduleInfo[] schedule = cli.getScheduledTasks();
			Map<Object, ScheduledVdaTask> scheduled = new LinkedHashMap<Object, ScheduledVdaTask>(schedule.length);
			Set<ScheduledVdaTask> added = new LinkedHashSet<ScheduledVdaTask>();

			for (VdaScheduleInfo si : schedule) {
				// Matching by ID keeps the same object for a task that already exists, so
				// listeners holding it see the update instead of a new task.
				ScheduledVdaTask st = this.scheduled.get(si.getID());

				if (st == null) {
					st = createTask(vdaTime, si);
					added.add(st);

				} else {
					update(st, createTime(vdaTime, si), st.getHandle());
				}

				scheduled.put(st.getHandle(), st);
			}

			// The old values are captured before the swap; any of them whose handle is missing
			// from the new map is invalidated and reported as deleted.
			Collection<ScheduledVdaTask> previous = this.scheduled.values();
			this.scheduled = Collections.unmodifiableMap(scheduled);

			for (ScheduledVdaTask st : previous) {
				if (!this.scheduled.containsKey(st.getHandle())) {
					invalidate(st);
				}
			}

			// Created events fire only after the new map is installed, so a listener that calls
			// getScheduledTasks already sees the new tasks.
			for (ScheduledTask st : added) {
				fireScheduledTaskCreated(st);
			}

			return getScheduledTasks();

		} catch (ExternalModificationException eme) {
			logger.log(Level.WARNING, "An external modification was detected while refreshing the schedule", eme);
			devManager.refreshDeviceInventory();
			// Repeats the whole refresh, including the firmware read, after the inventory has been
			// refreshed.
			return refreshSchedule();
		}
	}

	@Override
	public List<ScheduledTask> getScheduledTasks() {
		// Create a list out of the existing scheduled tasks.
		List<ScheduledTask> tasks = new ArrayList<ScheduledTask>(scheduled.values());

		return Collections.unmodifiableList(tasks);
	}

	@Override
	public void addScheduledTaskListener(ScheduledTaskListener l) {
		if (null != l) {
			listeners.add(ScheduledTaskListener.class, l);
		}
	}

	@Override
	public void removeScheduledTaskListener(ScheduledTaskListener l) {
		if (null != l) {
			listeners.remove(ScheduledTaskListener.class, l);
		}
	}

	@Override
	public List<Class<?>> getSupportedTasks() {
		return supported;
	}

	@Override
	public ScheduledTask scheduleTask(ScheduledTime time, Task task) throws IOException {
		// Only AbstractTask knows how to schedule itself through the CLI, so any other Task is
		// rejected before the firmware is touched.
		if (!(task instanceof AbstractTask)) {
			throw new VdaException("The task is unrecognized and cannot be scheduled");
		}

		Calendar vdaTime = getFirmwareTime();
		// The date is checked before anything changes, so a rejected time leaves both the firmware
		// and the map unchanged.
		cli.verifyScheduleDate(time);

		VdaScheduleInfo si = schedule(time, (AbstractTask) task);
		ScheduledVdaTask schedTask = createTask(vdaTime, si);

		Map<Object, ScheduledVdaTask> scheduled = createMutableSchedule();
		scheduled.put(schedTask.getHandle(), schedTask);
		this.scheduled = Collections.unmodifiableMap(scheduled);

		fireScheduledTaskCreated(schedTask);
		// Saved after the map and listeners are updated, so the stored configuration holds the new
		// entry.
		cli.saveConfiguration();

		return schedTask;
	}

	@Override
	public ScheduledTask editTask(ScheduledTime time, Object handle) throws IOException {
		if (!(handle instanceof Number)) {
			throw new IllegalArgumentException("The handle value is invalid");
		}

		ScheduledVdaTask scheduledTask = scheduled.get(handle);
		if (scheduledTask == null) {
			throw new VdaException("The task no longer exists");
		}

		Task task = scheduledTask.getTask();
		if (!(task instanceof AbstractTask)) {
			throw new VdaException("The task is unrecognized and cannot be modified");
		}

		Calendar vdaTime = getFirmwareTime();
		cli.verifyScheduleDate(time);

		// The firmware entry is cancelled first, and rescheduling then gives the task a new ID, so
		// the handle can change.
		cancel(((Number) handle).intValue());

		Map<Object, ScheduledVdaTask> scheduled = createMutableSchedule();
		// If scheduling below throws, the finally block still installs a map without the old
		// handle, which matches the firmware, where the entry is already cancelled.
		scheduled.remove(handle);
		Number newHandle = null;

		try {
			VdaScheduleInfo si = schedule(time, (AbstractTask) task);
			// The time is rebuilt from what the firmware stored, not from the caller's value.
			time = createTime(vdaTime, si);

			newHandle = si.getID();
			scheduled.put(newHandle, scheduledTask);
			
		} finally {
			// If the task cancel succeeded then adjust the live schedule set.
			this.scheduled = Collections.unmodifiableMap(scheduled);
		}

		// Moves the same task object to its new handle and time, and fires an update event only if
		// either one changed.
		update(scheduledTask, time, newHandle);

		cli.saveConfiguration();

		return scheduledTask;
	}

	@Override
	public void cancelTask(Object handle) throws IOException {
		if (!(handle instanceof Number)) {
			throw new IllegalArgumentException("The handle value is invalid");
		}

		// The firmware cancel comes first; if it throws, the local map is left as it was.
		cancel(((Number) handle).intValue());

		Map<Object, ScheduledVdaTask> scheduled = createMutableSchedule();
		ScheduledVdaTask task = scheduled.remove(handle);
		this.scheduled = Collections.unmodifiableMap(scheduled);

		// The handle may be unknown locally, for example after a stale refresh; the firmware
		// cancel has still been sent.
		if (task != null) {
			invalidate(task);
		}

		cli.saveConfiguration();
	}

	public void executeNow(Task task) throws IOException {
		throw new IOException("Immediate execution is not supported");
	}

	/**
	 * The event is built only when at least one listener exists, and the same instance goes to
	 * every listener.
	 */
	private void fireScheduledTaskCreated(ScheduledTask task) {
		Class<ScheduledTaskListener> key = ScheduledTaskListener.class;

		ScheduledTaskEvent e = null;

		for (ScheduledTaskListener l : listeners.getListeners(key)) {
			if (e == null) {
				e = new ScheduledTaskEvent(getEventSource(), task);
			}

			l.scheduledTaskCreated(e);
		}
	}

	private void fireScheduledTaskUpdated(Object oldHandle, ScheduledTime oldTime, ScheduledTask newTask) {
		Class<ScheduledTaskListener> key = ScheduledTaskListener.class;

		ScheduledTaskChangedEvent e = null;

		for (ScheduledTaskListener l : listeners.getListeners(key)) {
			if (e == null) {
				e = new ScheduledTaskChangedEvent(getEventSource(), oldHandle, oldTime, newTask);
			}

			l.scheduledTaskUpdated(e);
		}
	}

	private void fireScheduledTaskDeleted(ScheduledTask task, Object oldHandle, ScheduledTime oldTime) {
		Class<ScheduledTaskListener> key = ScheduledTaskListener.class;

		ScheduledTaskChangedEvent e = null;

		for (ScheduledTaskListener l : listeners.getListeners(key)) {
			if (e == null) {
				e = new ScheduledTaskChangedEvent(getEventSource(), oldHandle, oldTime, task);
			}

			l.scheduledTaskDeleted(e);
		}
	}

	/**
	 * Returns the proxy used to wrap this task scheduler.
	 */
	TaskScheduler getProxy() {
		return proxy;
	}

	private TaskScheduler getEventSource() {
		return proxy;
	}

	private Map<Object, ScheduledVdaTask> createMutableSchedule() {
		return new LinkedHashMap<Object, ScheduledVdaTask>(scheduled);
	}

	/**
	 * Each ExternalModificationException triggers an inventory refresh and then a recursive retry
	 * of the same request.
	 */
	private VdaScheduleInfo schedule(ScheduledTime time, AbstractTask task) throws IOException {
		try {
			return task.schedule(cli, time);
			
		} catch (ExternalModificationException eme) {
			logger.log(Level.WARNING, "An external modification was detected while scheduling " + task.getDescription(), eme);
			devManager.refreshDeviceInventory();
			return schedule(time, task);
		}
	}

	private void cancel(int handle) throws IOException {
		try {
			cli.cancelScheduledTask(handle);

		} catch (ExternalModificationException eme) {
			logger.log(Level.WARNING, "An external modification was detected while cancelling a task", eme);
			devManager.refreshDeviceInventory();
			cancel(handle);
		}
	}

	private void invalidate(ScheduledVdaTask task) {
		Object oldHandle = task.getHandle();
		ScheduledTime oldTime = task.getTime();

		// Invalidated before the event, so listeners already see the task as no longer valid.
		task.invalidate();

		fireScheduledTaskDeleted(task, oldHandle, oldTime);
	}

	private void update(ScheduledVdaTask task, ScheduledTime time, Number handle) {
		Object oldHandle = task.getHandle();
		ScheduledTime oldTime = task.getTime();

		// update reports true only when the time or handle differs, so an unchanged task fires
		// nothing.
		if (task.update(time, handle)) {
			fireScheduledTaskUpdated(oldHandle, oldTime, task);
		}
	}

	private static ScheduledVdaTask createTask(Calendar vdaTime, VdaScheduleInfo si) {
		Task task = new UnknownTask();

		Enum<?> op = getTaskType(si.getEventType());
		// Event types with no mapping keep UnknownTask, so the entry is still listed.
		if ((op != null) && (op instanceof MediaScanTask.Type)) {
			task = new MediaScanTask(si.getGroupName(), (MediaScanTask.Type) op);
		}

		ScheduledTime time = createTime(vdaTime, si);
		return new ScheduledVdaTask(time, task, si.getID());
	}

	/**
	 * Builds the next run from the firmware clock. Example: firmware time Wednesday 10:30, entry
	 * at 09:00 with day 0 gives today at 09:00, which is earlier than now, so it moves to Thursday
	 * 09:00. A nonzero day is used as a Calendar.DAY_OF_WEEK value and moves one week ahead if it
	 * is already past. A time equal to now is not moved, because the test is strict.
	 */
	private static ScheduledTime createTime(Calendar vdaTime, VdaScheduleInfo si) {
		Calendar scheduled = (Calendar) vdaTime.clone();
		long now = vdaTime.getTimeInMillis();
		scheduled.set(Calendar.MINUTE, si.getMinute());
		scheduled.set(Calendar.HOUR_OF_DAY, si.getHour());

		if (si.getDay() != 0) {
			// Weekly schedule
			scheduled.set(Calendar.DAY_OF_WEEK, si.getDay());
			
			if (now > scheduled.getTimeInMillis()) {
				scheduled.add(Calendar.WEEK_OF_YEAR, 1);
			}
			
		} else if (now > scheduled.getTimeInMillis()) {
			// Daily schedule
			scheduled.add(Calendar.DATE, 1);
		}

		return new ScheduledTime(scheduled, si.getScheduleType());
	}

	private Calendar getFirmwareTime() throws IOException {
		Calendar time = cli.getCurrentTime();

		// Remove seconds and milliseconds
		time.set(Calendar.MILLISECOND, 0);
		// Dropping seconds and milliseconds means times built from the same firmware minute match
		// exactly, so an unchanged schedule does not look changed on the next refresh.
		time.set(Calendar.SECOND, 0);
		return time;
	}

	private static Enum<?> getTaskType(byte evtType) {
		// Maps the firmware event type byte to a media scan mode; any other value returns null.
		switch (evtType) {
		case 1:
			return MediaScanTask.Type.NO_PARITY;
			
		case 2:
			return MediaScanTask.Type.PARITY_SCAN;
			
		case 3:
			return MediaScanTask.Type.PARITY_FIX;
			
		default:
			return null;
		}
	}

	private static class ScheduledVdaTask extends ScheduledTask {
		ScheduledVdaTask(ScheduledTime time, Task task, Number handle) {
			super(time, task, handle);
		}

		public Number getHandle() {
			return (Number) super.getHandle();
		}

		boolean update(ScheduledTime time, Number handle) {
			// Handles are compared by intValue, so two Number objects of different classes with
			// the same value do not count as a change.
			if (!getTime().equals(time) || (handle.intValue() != getHandle().intValue())) {
				super.setTime(time);
				super.setHandle(handle);
				return true;
			}

			return false;
		}

		protected void invalidate() {
			super.invalidate();
		}
	}
}
