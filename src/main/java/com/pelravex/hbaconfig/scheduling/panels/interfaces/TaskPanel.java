package com.pelravex.hbaconfig.scheduling.panels.interfaces;

import com.pelravex.vda.ScheduledTask;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * A task panel maintains a list of scheduled tasks and provides selection support.
 */
public interface TaskPanel {
    /**
     * Returns the selected tasks in the underlying display.
     */
    List<ScheduledTask> getSelectedTasks();
    
    /**
     * Refreshes the panel.
     */
    void refresh();
    
    /**
     * Adds a task to this panel.
     * 
     * @param task the task to add.
     */
    void addTask(ScheduledTask task);

    /**
     * Adds a task to this panel at the specified position.
     * 
     * @param task the task to add.
     * @param position the position at which to add the task.
     */
    void addTask(ScheduledTask task, int position);

    /**
     * Adds a collection of tasks.
     * 
     * @param tasks a collection of tasks to add.
     */
    void addTasks(Collection<ScheduledTask> tasks);
    
    /**
     * Removes a task from this panel.
     * 
     * @param task the task to remove.
     * 
     * @return the row index of the removed task, or -1 if the task wasn't removed.
     */
    int removeTask(ScheduledTask task);
    
    /**
     * Removes a collection of tasks.
     * 
     * @param tasks a collection of tasks.
     * 
     * @return the row indexes of the removed tasks.
     */
    int[] removeTasks(List<ScheduledTask> tasks);
    
    /**
     * Returns an executor service handling asynchronous task operations.
     */
    ExecutorService getExecutorService();
    
    /**
     * Restores default table selected state.
     */
    void resetToDefaultSelection();
    
    /**
     * Restores prior table selection state.
     */
    void resetToPriorSelection();
    
    /**
     * Sets the selected row in the underlying table
     * 
     * @param task the task to select.
     */
    void setSelected(ScheduledTask task);
}
