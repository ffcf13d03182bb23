package com.pelravex.hbaconfig.scheduling.panels;

import com.pelravex.hbaconfig.scheduling.panels.interfaces.EditorCallback;
import com.pelravex.hbaconfig.scheduling.panels.interfaces.EditorPanel;
import com.pelravex.hbaconfig.scheduling.panels.interfaces.TaskPanel;
import com.pelravex.lib.swing.concurrent.IndeterminateProgressPopupTaskWrapper;
import com.pelravex.vda.ScheduledTask;
import com.pelravex.vda.ScheduledTime;
import com.pelravex.vda.TaskScheduler;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A task editor panel that displays properties about a single selected task in the table.
 * The editor will present the user with a user interface to change the time and frequency of the task. It is not meant to 
 * alter the type of task this panel is used for.
 *
 */
@SuppressWarnings("serial")
public class TaskEditorPanel extends JPanel implements EditorPanel
{
    /** The status logger. */
    private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");
    
    /** The text to display on the border around the panel. */
    private static final String BORDER_TEXT = "Edit Scheduled Task";
    
    /** The button to press to commit the change. */
    private final JButton commitButton;
    
    /** The button to cancel this task. */
    private final JButton cancelButton;
    
    /** The callback to notify upon commit or cancellation. */
    private final EditorCallback callback;
    
    /** The editor panel which will display time and frequency information. */
    private final FrequencySelectorPanel selectorPanel;
    
    /** The instance of the scheduler to use when wishing to commit a change. */
    private final TaskScheduler scheduler;
    
    /** The parent component which called this editor panel. */
    private final TaskPanel parent;
    
    /** The button panel which will display the commit and cancel buttons. */
    private final JPanel buttonPanel;
    
    /** The task you are editing. This object will never change. */
    private final ScheduledTask theTask;
    
    /**
     * Creates a new task editor panel.
     * 
     * @param task the task which will be edited. Cannot be null.
     * @param callback a callback that will be notified upon commit or cancellation. Cannot be null.
     * @param parent the task panel from which this panel was spawned from. Cannot be null.
     * @param scheduler the instance of the scheduler that should be used in the event a commit operation is requested.
     * @throws IllegalArgumentException if task, callback, parent, or scheduler are null.
     */
    protected TaskEditorPanel(final ScheduledTask task, final EditorCallback callback, final TaskPanel parent, final TaskScheduler scheduler)
    {
        // All arguments are checked before any state is set or component is built.
        if (task == null)
        {
            throw new IllegalArgumentException("The input task cannot be null.");
        }
        
        if (callback == null)
        {
            throw new IllegalArgumentException("The callback cannot be null.");
        }
        
        if (parent == null)
        {
            throw new IllegalArgumentException("The parent component cannot be null.");
        }
        
        if (scheduler == null)
        {
            throw new IllegalArgumentException("The scheduler instance cannot be null.");
        }
        
        this.setLayout(new GridBagLayout());
        this.setBorder(BorderFactory.createTitledBorder(BORDER_TEXT));
        
        this.theTask = task;
        this.callback = callback;
        this.parent = parent;
        this.buttonPanel = new JPanel(new GridBagLayout());
        
        
        this.selectorPanel = new FrequencySelectorPanel();
        // The selector starts with the task's current time and frequency, so committing without
        // changes resubmits the same schedule.
        this.selectorPanel.setTime(this.theTask.getTime().getTime());
        this.selectorPanel.setFrequency(this.theTask.getTime().getFrequency());
        this.scheduler = scheduler;
        
        this.commitButton = new JButton(new CommitAction());
        this.cancelButton = new JButton(new CancelAction());
        
        this.add(this.selectorPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, 
                GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(5, 0, 5, 0), 0, 0));
        
        this.buttonPanel.add(this.commitButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, 
                GridBagConstraints.NONE, new Insets(0, 0, 5, 10), 0, 0));
        
        this.buttonPanel.add(this.cancelButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, 
                GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        
        this.add(this.buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 5, 0), 0, 0));
    }
    
    /** 
     * {@inheritDoc}
     * 
     * If the frequency cannot be determined, the edit operation will be considered a failure, and the caller of 
     * this method will be notified of cancel.
     */
    @Override
    public void commit() 
    {
        // The parent's executor is used so that the edit is serialized with that panel's refresh
        // and delete jobs.
        final ExecutorService thread = this.parent.getExecutorService();
        
        final ScheduledTime.Frequency freq = this.selectorPanel.getFrequency();
        final Calendar time = this.selectorPanel.getTime();
        
        // A missing frequency is reported as a failed edit without contacting the scheduler. The
        // callback receives null for the new task.
        if (freq == null)
        {
            STATUS.severe("Invalid frequency selection.");
            this.callback.editorComplete(false, this.theTask, null);
            return;
        }
        
        // The new schedule is built here, before the job is queued, so the job uses the values
        // shown when Commit was pressed.
        final ScheduledTime newTime = new ScheduledTime(time, freq);
        
        final Runnable submit = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // editTask returns a new ScheduledTask for the rescheduled work. The callback
                    // receives both the original and that replacement.
                    final ScheduledTask retVal = TaskEditorPanel.this.scheduler.editTask(newTime, TaskEditorPanel.this.theTask.getHandle());
                    TaskEditorPanel.this.callback.editorComplete(true, TaskEditorPanel.this.theTask, retVal);
                }
                catch (final IOException ioe)
                {
                    // Only an IOException is reported. The user sees an error dialog and the
                    // callback is told the edit failed.
                    final String msg = "An error occurred submitting the edited task: " + ioe.getMessage();
                    STATUS.severe(msg);
                    JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), msg, "Error", JOptionPane.ERROR_MESSAGE);
                    TaskEditorPanel.this.callback.editorComplete(false, TaskEditorPanel.this.theTask, null);
                }
            }
        };
        
        final IndeterminateProgressPopupTaskWrapper ipptw = new IndeterminateProgressPopupTaskWrapper
                (submit, JOptionPane.getRootFrame(), "Submitting Changes", "Submitting task to the scheduler...");
        thread.submit(ipptw);
    }

    /** 
     * {@inheritDoc} 
     * 
     * Simply notifies the callback this operation was cancelled.
     */
    @Override
    public void cancel()
    {
        // Cancelling makes no scheduler call. It only reports failure with the unchanged task.
        this.callback.editorComplete(false, this.theTask, null);
    }
    
    /**
     * The action to commit changes. 
     */
    private final class CommitAction extends AbstractAction
    {
        /** The id used in object serialization. */
        private static final long serialVersionUID = 1L;

        /** The text to display on the button itself. */
        private static final String COMMIT_BUTTON_TEXT = "Commit";
        
        /** Creates a new commit action. */
        public CommitAction()
        {
            super(COMMIT_BUTTON_TEXT);
        }
        
        /** 
         * {@inheritDoc}
         * 
         * Commits the change to the task scheduler through submission of a request to the underlying thread associated
         * with the parent panel of this editor. If the task was not committed successfully, the editor will present an 
         * error dialog to the caller stating this condition.
         */
        @Override
        public void actionPerformed(final ActionEvent e)
        {
            TaskEditorPanel.this.commit();
        }
    }
    
    /**
     * An action for cancelling this operation. The specific details of the task are not altered upon cancellation.
     *
     */
    private final class CancelAction extends AbstractAction
    {
        /** The id used object serialization. */
        private static final long serialVersionUID = 1L;

        /** The cancel button's text. */
        private static final String CANCEL_BUTTON_TEXT = "Cancel";
        
        /** Creates a new cancellation action. */
        public CancelAction()
        {
            super(CANCEL_BUTTON_TEXT);
        }
        
        /**
         * {@inheritDoc}
         * 
         * This method triggers the cancellation of the edit operation by notifying the callback. The task is not altered.
         */
        @Override
        public void actionPerformed(final ActionEvent e)
        {
            TaskEditorPanel.this.cancel();
        }
    }
}
