package com.pelravex.hbaconfig.scheduling.panels.interfaces;

import com.pelravex.vda.ScheduledTask;

/**
 * A simple callback for returning the result of a scheduled task edit operation.
 */
public interface EditorCallback {
    /**
     * A callback method which indicates the user's choice to preserve or revert a task edit.
     * 
     * @param preserve true if the edit is to be preserved, false otherwise.
     * @param oldTask the old task object.
     * @param newTask the task with edit change applied.
     */
    void editorComplete(boolean preserve, ScheduledTask oldTask, ScheduledTask newTask);
}
