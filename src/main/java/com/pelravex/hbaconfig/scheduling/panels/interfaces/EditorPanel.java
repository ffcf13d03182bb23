package com.pelravex.hbaconfig.scheduling.panels.interfaces;

/**
 * Interface for the panel which appears in a dialog to allow editing scheduled tasks.
 */
public interface EditorPanel {
    /**
     * Called when the user chooses to commit an edit to the task, prior to the dialog closing.
     */
    void commit();
    
    /**
     * Called when the user chooses to cancel the edit to the task, prior to the dialog closing.
     */
    void cancel();
}
