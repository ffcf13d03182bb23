package com.pelravex.hbaconfig.scheduling.panels.interfaces;

import com.pelravex.vda.ScheduledTask;

/**
 * A panel for showing scheduled task details, can be empty, show an arbitrary 
 * message, or show task details, but only one thing at a time.
 */
public interface TaskDetailPanel {
    /**
     * Updates the label to show details about the given scheduled task.
     * 
     * @param task the task to use.
     */
    void updateLabels(ScheduledTask task);

    /**
     * Hides the center label.
     */
    void hideLabels();
    
    /**
     * Shows the center label.
     */
    void showLabels();
}
