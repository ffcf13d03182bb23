package com.pelravex.hbaconfig.scheduling.panels;

import com.pelravex.hba.vda.MediaScanTask;
import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.raid.EventQueueTrampoline;
import com.pelravex.hbaconfig.raid.JTable;
import com.pelravex.hbaconfig.scheduling.panels.interfaces.EditorCallback;
import com.pelravex.hbaconfig.scheduling.panels.interfaces.TaskDetailPanel;
import com.pelravex.hbaconfig.scheduling.panels.interfaces.TaskPanel;
import com.pelravex.hbaconfig.scheduling.table.ColumnModelFactory;
import com.pelravex.hbaconfig.scheduling.table.ScheduledTaskTableModel;
import com.pelravex.lib.swing.concurrent.IndeterminateProgressPopupTaskWrapper;
import com.pelravex.lib.swing.concurrent.PopupTaskWrapper;
import com.pelravex.system.OperatingSystem;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.ScheduledTask;
import com.pelravex.vda.Task;
import com.pelravex.vda.TaskScheduler;
import com.pelravex.vda.event.ScheduledTaskChangedEvent;
import com.pelravex.vda.event.ScheduledTaskEvent;
import com.pelravex.vda.event.ScheduledTaskListener;

import java.awt.Component;
import java.awt.Event;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A comprehensive swing component for a list of scheduled tasks. This list provides the table of scheduled tasks, as well
 * as relevant property details associated with each task. The caller has the ability to select a single task for more detailed
 * information, as well as a couple options to manage the tasks.
 *
 */
@SuppressWarnings("serial")
public class ScheduledTaskPanel extends JPanel implements TaskPanel
{
    /** The status logger to write user information to. */
    private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");
    
    /** An OS-independent integer for accelerator mask creation. */
    private static final int ACCELERATOR_MODIFIERS;
    
    static
    {
        // Command is the usual shortcut key on Mac OS X and Ctrl elsewhere. All three task actions
        // build their accelerators from this mask.
        ACCELERATOR_MODIFIERS = (OperatingSystem.getLocalInstance().isMacOSX()) ? Event.META_MASK : Event.CTRL_MASK;
    }
    
    /** The text for the border. */
    private static final String BORDER_TITLE = "Tasks";
    
    /** The instance of the scheduler to use. */
    private final TaskScheduler scheduler;
    
    /** The table, which will display the tasks. */
    private final JTable taskTable;
    
    /** The table model supporting the table above. */
    private final ScheduledTaskTableModel tableModel;
    
    /** The column model factory used to generate the columns in the task table. */
    private final ColumnModelFactory columnFactory;
    
    /** The parent split pane of this component, whose bottom pane shows the task details or editor. */
    private final JSplitPane parent;
    
    /** The thread to use for all writes. */
    private static final ExecutorService THREAD;
    
    /** The instance of the raid manager. */
    private final RaidManager manager;
    
    /* Initializes the thread. */
    static
    {
        // One static single-thread executor serves every panel instance. Refreshes, deletions and
        // editor commits therefore run one at a time, in the order they were submitted.
        THREAD = Executors.newSingleThreadExecutor();
    }
    
    /** The action to edit/reschedule a task. */
    private final RescheduleAction editAction;
    
    /** The action to delete a task, or several tasks. */
    private final DeleteAction deleteAction;
    
    /** The action to refresh the inventory of tasks. */
    private final RefreshAction refreshAction;
    
    /**
     * Creates a new task table compoennt.
     * 
     * @param scheduler the task scheduler instance. Cannot be null.
     * @param parent the parent split pane of this component. Cannot be null.
     * @param manager the raid manager instance.
     */
    public ScheduledTaskPanel(final TaskScheduler scheduler, final JSplitPane parent, final RaidManager manager)
    {
        super();
        
        this.setLayout(new GridBagLayout());
        this.setBorder(BorderFactory.createTitledBorder(ScheduledTaskPanel.BORDER_TITLE));
        
        this.scheduler = scheduler;
        this.columnFactory = ColumnModelFactory.getInstance();
        this.parent = parent;
        this.manager = manager;
        this.tableModel = new ScheduledTaskTableModel();
        // The row indices in this panel are passed to tableModel as they are, so every table row
        // must map to the model entry with the same index.
        this.taskTable = new JTable(this.tableModel, this.columnFactory.newScheduledTaskModel(), true);
        
        this.editAction = new RescheduleAction();
        this.deleteAction = new DeleteAction();
        this.refreshAction = new RefreshAction();
        
        // The edit and delete actions start disabled. They only change state when this listener
        // sees the selection change.
        final ListSelectionListener lsl = new TableActionSelectionManager(this.editAction, this.deleteAction, this.refreshAction);
        this.taskTable.getSelectionModel().addListSelectionListener(lsl);
        
        // The listener changes the table model and the selection. It is registered through the
        // trampoline proxy for ScheduledTaskListener, not directly.
        scheduler.addScheduledTaskListener(EventQueueTrampoline.newInstance(new SchedulerListener(), ScheduledTaskListener.class));
        
        // Horizontal scrolling is off, so the columns are sized to fit the panel width.
        final JScrollPane tableScroller = new JScrollPane(this.taskTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        
        // The weights of 1.0 and BOTH fill let the scroller take all spare space inside the
        // 10-pixel insets.
        this.add(tableScroller, new GridBagConstraints(0, 0, GridBagConstraints.REMAINDER, GridBagConstraints.RELATIVE, 
                1.0, 1.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
        
        final JMenu menu = new JMenu("Task Management");
        menu.add(new JMenuItem(this.editAction));
        menu.add(new JMenuItem(this.deleteAction));
        menu.addSeparator();
        menu.add(new JMenuItem(this.refreshAction));
        // The menu is stored on the split pane under the key JMenu[].class and is not added to a
        // menu bar here. The menu and the popup share the same action instances, so enabling an
        // action updates both.
        this.parent.putClientProperty(JMenu[].class, new JMenu[]{menu});
        
        final JPopupMenu tableMenu = new JPopupMenu();
        tableMenu.add(new JMenuItem(this.editAction));
        tableMenu.add(new JMenuItem(this.deleteAction));
        tableMenu.addSeparator();
        tableMenu.add(new JMenuItem(this.refreshAction));
        
        this.taskTable.setComponentPopupMenu(tableMenu);
    }
    
    /**
     * Returns the list of currently selected tasks.
     * 
     * @return the list of selected tasks. The selected tasks may possibly have become desyncronized with the table
     * contents. The returned list is not guaranteed to return the ordered selected items in the list
     */
    @Override
    public List<ScheduledTask> getSelectedTasks()
    {
        final int[] selectedRows = this.taskTable.getSelectedRows();
        final List<ScheduledTask> theTasks = new ArrayList<ScheduledTask>(selectedRows.length);
        
        // Each selected view row is mapped to its row in the model. The result is empty when
        // nothing is selected, so callers must check its size before taking element 0.
        for (final Integer rowIndex : selectedRows)
        {
            theTasks.add(this.tableModel.get(this.taskTable.convertRowIndexToModel(rowIndex.intValue())));
        }
        
        return theTasks;
    }
    
    /**
     * Submits a job to the task thread which instructs the scheduler to refresh the contents of the list. This method
     * should only be called from the Swing EDT. This method will return as soon as the refresh job has been submitted.
     */
    @Override
    public void refresh()
    {
        // The job is a new RefreshAction whose call() asks the scheduler to refresh. This method
        // returns once the job is queued and does not wait for it to finish.
        ScheduledTaskPanel.THREAD.submit(new IndeterminateProgressPopupTaskWrapper(new RefreshAction(), JOptionPane.getRootFrame(), 
                "Refreshing", "Updating the scheduled task inventory", PopupTaskWrapper.Option.MODAL));
    }
    
    /**
     * Adds the input task to the list. There is no guarantee to which row this task will be inserted into. There is also
     * no integrity checking to ensure this task does not already exist in the list. It is up to the caller to guarantee
     * those characteristics - or expected outcomes if they do not.
     * 
     * @param newTask the task to add to the table. Cannot be null.
     * @throws IllegalArgumentException if the input task is {@code null}.
     */
    @Override
    public void addTask(final ScheduledTask newTask)
    {
        if (newTask == null)
        {
            throw new IllegalArgumentException("The input task cannot be null.");
        }
        
        this.tableModel.add(newTask);
    }
    
    /**
     * Adds the input task into the list at the specified index. If the index is greater than or equal to the number of 
     * rows, this task will be added at the end of the table. There is also no integrity checking to ensure this task does
     * not already exist in the list. It is up to the caller to guarantee those characteristics - or expected outcomes if
     * they do not.
     * 
     * @param newTask the task to add to the table. Cannot be null.
     * @param index the row in which to insert this task into. Must be &gt;= 0. If the index is less than the number of
     * 		  rows, the elements at the inserted index, or greater, will be shifted one index higher.
     * @throws IllegalArgumentException if the input task is {@code null}.
     * @throws IndexOutOfBoundsException if {@code index < 0}.
     */
    @Override
    public void addTask(final ScheduledTask newTask, final int index)
    {
        if (newTask == null)
        {
            throw new IllegalArgumentException("The input task cannot be null.");
        }
        
        if (index < 0)
        {
            throw new IndexOutOfBoundsException("The index cannot be < 0.");
        }
        
        // Any index at or past the row count appends. With 3 rows, both 3 and 5 add the task as
        // the fourth row.
        final int bounds = this.taskTable.getRowCount();
        if (index >= bounds)
        {
            this.addTask(newTask);                      /* This should be considered an invalid index - appending value. */
        }
        else
        {
            // The model inserts by position only through addAll, so the task is wrapped in a
            // one-element list.
            final List<ScheduledTask> tasks = new ArrayList<ScheduledTask>(1);
            tasks.add(newTask);
            this.tableModel.addAll(index, tasks);
        }
    }
    
    /**
     * The list of tasks to add into the table. There is no guarantee to which order each task will be inserted into. There
     * is also no integrity checking to ensure this entire set of tasks do not already exist in the list as a whole or in
     * part. It is up to the caller to guarantee those characteristics - or expected outcomes if they do not.
     * 
     * @param newTasks the set of tasks to add to the table. Cannot be null or empty.
     * @throws IllegalArgumentException if the input collection is {@code null} or empty.
     */
    @Override
    public void addTasks(final Collection<ScheduledTask> newTasks)
    {
        if (newTasks == null)
        {
            throw new IllegalArgumentException("The input collection of tasks cannot be null.");
        }
        
        if (newTasks.isEmpty())
        {
            throw new IllegalArgumentException("The input collection of tasks cannot be empty.");
        }
        
        /* Add the tasks individually. */
        for (final ScheduledTask t : newTasks)
        {
            // Tasks are appended one by one, in the collection's iteration order.
            this.tableModel.add(t);
        }
    }
    
    /**
     * Removes a task from the table.
     * 
     * @param task the task to remove from the table. Cannot be null.
     * @return the row index from which the task was removed.
     * @throws IllegalArgumentException if the input task was null.
     */
    @Override
    public int removeTask(final ScheduledTask task) throws IndexOutOfBoundsException
    {
        if (task == null)
        {
            throw new IllegalArgumentException("The input task to remove cannot be null.");
        }
        
        // The index is read before removal because the task can no longer be found once it is
        // removed.
        final int retVal = this.tableModel.indexOf(task);
        this.tableModel.remove(task);
        return retVal;
    }
    
    /**
     * Each task will be individually removed from the list.
     * 
     * @param tasks the list of tasks to remove. Cannot be null or empty.
     * @return the respective row index from which each task was removed from. Cannot be null.
     * @throws IllegalArgumentException if the input list is null or empty.
     */
    @Override
    public int[] removeTasks(final List<ScheduledTask> tasks)
    {
        if (tasks == null)
        {
            throw new IllegalArgumentException("The list of tasks cannot be null.");
        }
        
        if (tasks.isEmpty())
        {
            throw new IllegalArgumentException("At least 1 task is required to remove.");
        }
        
        final int[] retVal = new int[tasks.size()];
        final Iterator<ScheduledTask> iterator = tasks.iterator();
        
        // Each index reflects the table after the earlier removals. For rows [A, B, C], removing A
        // then B returns [0, 0], because B moves to row 0 once A is gone.
        for (int i = 0; i < retVal.length && iterator.hasNext(); ++i)
        {
            retVal[i] = this.removeTask(iterator.next());
        }
        
        return retVal;
    }
    
    /**
     * Returns the thread that management tasks should be submitted to for execution. Callers should be careful to submit 
     * tasks to the executor service that do not themselves acquire the Swing EDT.
     * 
     * @return the thread executing task management requests. Cannot be null.
     */
    @Override
    public ExecutorService getExecutorService()
    {
        // This is the same static executor for every panel, so work submitted here queues behind
        // refreshes and deletions from all instances.
        return ScheduledTaskPanel.THREAD;
    }
    
    /**
     * If there is 1 or more rows in the inventory, the first task will be selected.
     */
    @Override
    public void resetToDefaultSelection()
    {
        final int numRows = this.tableModel.getRowCount();
        if (numRows > 0)
        {
            // Only the first row is selected, which triggers the detail panel for that task.
            this.taskTable.getSelectionModel().setSelectionInterval(0, 0);
        }
    }
    
    /**
     * Clears the selection and reselects the rows that are currently selected in the table. If the table is empty, this
     * call has no effect.
     */
    @Override
    public void resetToPriorSelection()
    {
        final int numRows = this.tableModel.getRowCount();
        // Clearing and reselecting makes the selection model fire events even though the same rows
        // end up selected. That makes TableActionSelectionManager re-evaluate the actions and the
        // bottom pane.
        if (numRows == 1)
        {
            final int selectedRow = this.taskTable.getSelectedRow();
            this.taskTable.clearSelection();
            this.taskTable.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
        }
        else if (numRows > 1)
        {
            final int[] selectedRows = this.taskTable.getSelectedRows();
            this.taskTable.clearSelection();
            // Each row is added as its own interval so a non-contiguous selection survives. A
            // single setSelectionInterval would fill the gaps.
            for (final Integer row : selectedRows)
            {
                this.taskTable.getSelectionModel().addSelectionInterval(row, row);
            }
        }
    }
    
    /**
     * Sets the currently selected task within the table to the input task. This method will clear any prior selections of 
     * tasks. This method can be especially useful when, for example, the caller edits a task which changes its precendence 
     * within the list, and the caller wishes to set that newly created task as the sole item selected.
     * 
     * @param task the task which should be made to be the sole selected item in the table. Cannot be null.
     * @throws IllegalArgumentException if the input is {@code null} or does not exist within the table.
     */
    @Override
    @SuppressWarnings("javadoc")
    public void setSelected(final ScheduledTask task)
    {
        if (task == null)
        {
            throw new IllegalArgumentException("The input task cannot be null.");
        }
        
        // A task missing from the table is rejected here, before its index is used to select a
        // row.
        if (! this.tableModel.contains(task))
        {
            throw new IllegalArgumentException("The task does not exist within the table.");
        }
        
        final int row = this.tableModel.indexOf(task);
        
        // Clearing first ensures the task ends up as the only selected row and that a selection
        // event is fired.
        this.taskTable.clearSelection();
        this.taskTable.getSelectionModel().setSelectionInterval(row, row);
    }
    
    /**
     * Displays a task details panel for the specific task type in the bottom pane. If there is no details panel for the
     * task type, the bottom pane is cleared.
     * 
     * @param task the current task whose information should be shown in the panel. Cannot be null.
     */
    private void displayDetailPanel(final ScheduledTask task)
    {
        TaskDetailPanel newPanel = null;
        final Task theTask = task.getTask();
        
        // Only MediaScanTask has a detail panel. Any other task type leaves newPanel null, and
        // setting it below empties the bottom pane.
        if (theTask instanceof MediaScanTask)
        {
            newPanel = new MediaScanDetailPanel();
        }
        
        // The panel is placed in the split pane before its labels are filled and shown.
        this.parent.setBottomComponent((JComponent) newPanel);
        if (newPanel != null)
        {
            newPanel.updateLabels(task);
            newPanel.showLabels();
        }
    }
    
    /**
     * Hides the labels of the task detail panel shown in the bottom pane, if any.
     */
    private void hideDetailPanel()
    {
        final Component c = this.parent.getBottomComponent();
        // Only a detail panel has its labels hidden, and it stays in place. Any other component in
        // the bottom pane is left as it is.
        if (c instanceof TaskDetailPanel)
        {
            ((TaskDetailPanel) c).hideLabels();
        }
    }
    
    /**
     * Switches the bottom pane to a task editor panel.
     * 
     * @param task the task to edit.
     */
    private void displayEditorPanel(final ScheduledTask task)
    {
        // The table stays disabled while the editor is open. EditorCallbackImpl re-enables it when
        // the edit is committed or cancelled.
        this.enableTable(false);
        
        final EditorCallback callback = new EditorCallbackImpl();
        final TaskEditorPanel editor = new TaskEditorPanel(task, callback, this, this.scheduler);
        this.parent.setBottomComponent(editor);
    }
    
    /**
     * Updates the contents of all cells within a row(s) in the table manually.
     * 
     * @param firstRow the first row to update.
     * @param lastRow the last row to update.
     */
    private void refreshRows(final int firstRow, final int lastRow)
    {
        // This only tells listeners the rows changed, so the cells re-read the task objects
        // already in the model.
        this.tableModel.fireTableRowsUpdated(firstRow, lastRow);
    }
    
    /**
     * Enables or disables the task table.
     * 
     * @param state {@code true} to enable the table, {@code false} to disable it.
     */
    public void enableTable(final boolean state)
    {
        this.taskTable.setEnabled(state);
    }
    
    /**
     * An action implementation to edit/reschedule a particular task. This action will display an editor panel in the 
     * bottom pane, enabling a user to edit a task schedule.
     */
    private final class RescheduleAction extends AbstractAction
    {
        /** The display text of this action. */
        private static final String DISPLAY_TEXT = "Reschedule";
        
        /** The tool tip for this action. */
        private static final String TOOL_TIP = "Reschedules a task";
        
        /** The icon to use. */
        private final ImageIcon icon;
        
        /** Creates a new instance of this action. */
        @SuppressWarnings("javadoc")
        public RescheduleAction()
        {
            super(DISPLAY_TEXT);
            
            // This stays disabled until TableActionSelectionManager sees exactly one selected row.
            this.setEnabled(false);
            // Ctrl/Command+Shift+R, which keeps it apart from the refresh shortcut,
            // Ctrl/Command+R.
            final KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_R, ScheduledTaskPanel.ACCELERATOR_MODIFIERS | InputEvent.SHIFT_DOWN_MASK);
            this.putValue(Action.ACCELERATOR_KEY, stroke);
            this.putValue(Action.SHORT_DESCRIPTION, RescheduleAction.TOOL_TIP);
            
            this.icon = ImageCache.getWandGreenPlusIcon();
            this.putValue(Action.SMALL_ICON, this.icon);
        }
        
        /** {@inheritDoc} */
        @Override
        public void actionPerformed(final ActionEvent e)
        {
            // This uses the first selected row. The action is only enabled when exactly one row is
            // selected.
            ScheduledTaskPanel.this.displayEditorPanel(ScheduledTaskPanel.this.tableModel.get(ScheduledTaskPanel.this.taskTable.convertRowIndexToModel(ScheduledTaskPanel.this.taskTable.getSelectedRow())));
        }
    }
    
    /**
     * An action to delete a task, or several tasks. This action displays a dialog confirmation window. If a user confirms
     * the action, a new instance of this action is submitted to the thread of the enclosing scheduled task pane, and its
     * {@link #call()} method will call the task scheduler to delete the selected tasks.
     */
    private final class DeleteAction extends AbstractAction implements Callable
    {
        /** The text to display for this action. */
        private static final String DISPLAY_TEXT = "Delete";
        
        /** The tool tip for this action. */
        private static final String TOOL_TIP = "Deletes the selected task(s)";
        
        /** The icon to show on this action. */
        private ImageIcon icon;
        
        /** The tasks to delete. */
        private List<ScheduledTask> theTasks;
        
        /** The header to use when an indeterminate operation is created. */
        private static final String HEADER = "Deleting task(s)";
        
        /** The message to use when an indeterminate operation is created. */
        private static final String MESSAGE = "Deleting the selected task(s)";
        
        /**
         * Creates a new scheduled task deletion action.
         * 
         * @param tasks the tasks to delete.
         */
        @SuppressWarnings("unused")
        public DeleteAction(final List<ScheduledTask> tasks)
        {
            // This constructor is used only for the background deletion job, so it sets no name,
            // icon or accelerator. The list from getSelectedTasks is new for each call, so the job
            // deletes the tasks selected when the user confirmed.
            this.theTasks = Collections.unmodifiableList(tasks);
        }
        
        /**
         * Creates a new deletion action.
         */
        @SuppressWarnings("javadoc")
        public DeleteAction()
        {
            super(DISPLAY_TEXT);
            
            this.setEnabled(false);
            // Ctrl/Command+Backspace.
            final KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, ScheduledTaskPanel.ACCELERATOR_MODIFIERS);
            this.putValue(Action.ACCELERATOR_KEY, stroke);
            this.putValue(Action.SHORT_DESCRIPTION, TOOL_TIP);
            this.icon = ImageCache.getRedXIcon();
            this.putValue(Action.SMALL_ICON, this.icon);
        }
        
        /**
         * Asks the user to confirm deletion of the selected task(s), and if confirmed, submits the deletion job. If no 
         * task is selected, this method has no effect.
         */
        @Override
        public void actionPerformed(final ActionEvent e)
        {
            final List<ScheduledTask> selectedTasks = ScheduledTaskPanel.this.getSelectedTasks();
            final int numTasks = selectedTasks.size();
            // With nothing selected, neither a dialog nor a job is created.
            if (numTasks == 0)
            {
                return;
            }
            
            final String confirmMessage;
            if (numTasks == 1)
            {
                confirmMessage = "Are you certain you would like to delete the selected task?";
            }
            else
            {
                confirmMessage = "Are you certain you would like to delete the selected tasks?";
            }
            
            final Object[] options = {"Yes", "No"};
            
            // showOptionDialog returns the index of the chosen option, so "Yes" must stay at index
            // 0 to equal YES_OPTION. "No" is the default, and closing the dialog returns
            // CLOSED_OPTION, which is treated as a refusal.
            final int choice = JOptionPane.showOptionDialog(JOptionPane.getRootFrame(), confirmMessage, "Confirm Action",
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
            
            /* Unless the user presses YES, cancel this operation. */
            if (choice != JOptionPane.YES_OPTION)
            {
                return;
            }
            
            /* Otherwise, the user selected yes. */
            ScheduledTaskPanel.THREAD.submit(new IndeterminateProgressPopupTaskWrapper(new DeleteAction(selectedTasks), JOptionPane.getRootFrame(), 
                    HEADER, MESSAGE, PopupTaskWrapper.Option.MODAL));
        }

        /**
         * Attempt to delete each selected task from the inventory. Any error is logged using the status logger.
         * 
         * @return always {@code null}.
         */
        @Override
        public Object call() throws Exception
        {
            STATUS.info("Deleting the selected task(s).");
            
            // The first failure ends the loop. Tasks already cancelled stay cancelled and the rest
            // are not attempted, and no exception leaves call().
            try
            {
                /* Delete each task individually. */
                for (final ScheduledTask t : this.theTasks)
                {
                    scheduler.cancelTask(t.getHandle());
                }
            }
            catch (final Throwable t)
            {
                STATUS.log(Level.SEVERE, "An error occurred deleting the task(s): " + t.getMessage(), t);
                return null;
            }
            
            STATUS.info("Task(s) deleted.");
            return null;
        }
    }
    
    /**
     * An action used to refresh the underlying inventory of tasks in the table. 
     */
    private final class RefreshAction extends AbstractAction implements Callable
    {
        /** The display text of this action. */
        private static final String DISPLAY_TEXT = "Refresh";
        
        /** The tool tip for this action. */
        private static final String TOOL_TIP = "Updates the list of scheduled tasks";
        
        /** The icon to use on the menu item for this action. */
        private final ImageIcon icon;
        
        /** The header to use for the indeterminate progress popup. */
        private static final String HEADER = "Refreshing";
        
        /** The message to use for the indeterminate progress popup. */
        private static final String MESSAGE = "Updating the scheduled task inventory";
        
        /** Creates a new instance of this action. */
        @SuppressWarnings("javadoc")
        public RefreshAction()
        {
            super(DISPLAY_TEXT);
            
            // Refresh is always available, whatever the selection.
            this.setEnabled(true);
            this.icon = ImageCache.getRefreshIcon();
            this.putValue(Action.SMALL_ICON, this.icon);
            // Ctrl/Command+R.
            final KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_R, ScheduledTaskPanel.ACCELERATOR_MODIFIERS);
            this.putValue(Action.ACCELERATOR_KEY, stroke);
            this.putValue(Action.SHORT_DESCRIPTION, TOOL_TIP);
        }
        
        /** {@inheritDoc} */
        @Override
        public void actionPerformed(final ActionEvent e)
        {
            ScheduledTaskPanel.this.refresh();
        }

        /** 
         * {@inheritDoc}
         * 
         * Attempts to refresh the schedule of tasks. If an exception occurs, it is logged using the static status logger. 
         */
        @Override
        public Object call() throws Exception
        {
            try
            {
                // Only an IOException is caught and logged. Any other exception propagates out of
                // call().
                scheduler.refreshSchedule();
            }
            catch (final IOException ioe)
            {
                STATUS.log(Level.SEVERE, "An error occurred refreshing the list of tasks: " + ioe.getMessage(), ioe);
            }
            
            return null;
        }
    }
    
    /**
     * A simple callback to enable the table following a commit of a reschedule operation.
     */
    private final class EditorCallbackImpl implements EditorCallback
    {
        /**
         * Enables the table again and selects the rescheduled task, or the original task if the operation did not succeed.
         * 
         * @param success whether the commit operation was successful ({@code true}) or not ({@code false}).
         * @param oldTask the task that was edited.
         * @param newTask the valid newly created task pointer returned from the scheduler service. This parameter is only 
         * valid for successful operations.
         */
        @Override
        public void editorComplete(final boolean success, final ScheduledTask oldTask, final ScheduledTask newTask)
        {
            // The table is re-enabled before the selection is restored. setSelected throws if the
            // task it gets is null or not yet in the model, so a successful edit needs newTask
            // already present.
            ScheduledTaskPanel.this.enableTable(true);
            if (success)
            {
                ScheduledTaskPanel.this.setSelected(newTask);
                STATUS.info("Task rescheduled.");
            }
            else
            {
                ScheduledTaskPanel.this.setSelected(oldTask);
                STATUS.info("Reschedule operation canceled.");
            }
        }
    }
    
    /**
     * This class's intent is to simply control the enablement of the table action items. Depending on the selected items of 
     * the table, this listener will set the actions to enabled/disabled, which also affects the menu and popup menu items
     * using them.
     *
     */
    private final class TableActionSelectionManager implements ListSelectionListener
    {
        /** The reschedule task action on which to toggle enablement. */
        private final Action rescheduleAction;
        
        /** The task deletion action on which to toggle enablement. */
        private final Action deleteAction;
        
        /** The refresh task action on which to toggle enablement. */
        private final Action refreshAction;
        
        /**
         * Creates a new table selection manager listener which manages all relevant actions. A reference to each action must 
         * be specified, as this listener will toggle menu item enablement based on the selection status of the table.
         * 
         * @param reschedule the reschedule action. Cannot be null.
         * @param delete the delete action. Cannot be null.
         * @param refresh the refresh action. Cannot be null.
         */
        public TableActionSelectionManager(final Action reschedule, final Action delete, final Action refresh)
        {
            if (reschedule == null || delete == null || refresh == null)
            {
                throw new IllegalArgumentException("All actions are required for initialization.");
            }
            
            this.rescheduleAction = reschedule;
            this.deleteAction = delete;
            this.refreshAction = refresh;
        }
        
        /**
         * Toggles the enablement status of each table action item based on the number of rows presently selected. If 0 rows 
         * are presently selected, the reschedule and delete items are disabled, and the refresh item is enabled. If only 
         * one row is selected, all 3 items are enabled. If more than 1 row is selected, only the delete and refresh item 
         * are enabled.
         * 
         * @param e the list selection event created by the table.
         */
        @Override
        public void valueChanged(final ListSelectionEvent e)
        {
            // Events from other selection models are ignored, as are intermediate events while a
            // drag is still adjusting. Each finished selection is handled once.
            if (e.getSource() != ScheduledTaskPanel.this.taskTable.getSelectionModel()
                    || e.getValueIsAdjusting())
            {
                return;
            }
            
            final int selectedRows = ScheduledTaskPanel.this.taskTable.getSelectedRowCount();
            if (selectedRows == 0)
            {
                this.rescheduleAction.setEnabled(false);
                this.deleteAction.setEnabled(false);
                this.refreshAction.setEnabled(true);
                ScheduledTaskPanel.this.hideDetailPanel();
                return;
            }
            
            if (selectedRows == 1)
            {
                this.rescheduleAction.setEnabled(true);
                this.deleteAction.setEnabled(true);
                this.refreshAction.setEnabled(true);
                // Exactly one row is selected here, so element 0 of getSelectedTasks is that row's
                // task.
                ScheduledTaskPanel.this.displayDetailPanel(ScheduledTaskPanel.this.getSelectedTasks().get(0));
                return;
            }
            
            if (selectedRows > 1)
            {
                this.rescheduleAction.setEnabled(false);
                this.deleteAction.setEnabled(true);
                this.refreshAction.setEnabled(true);
                ScheduledTaskPanel.this.hideDetailPanel();
                return;
            }
        }
    }
    
    /**
     * A listener that will add, update or remove tasks in the inventory in response to scheduler events.
     * 
     */
    private class SchedulerListener implements ScheduledTaskListener
    {
        /**
         * Adds a task to the list of tasks. Callers should be aware the list of tasks will not be sorted to reflect
         * the precedence of this task to the scheduler.
         * 
         * @param stce the event that was generated.
         */
        @Override
        public void scheduledTaskCreated(final ScheduledTaskEvent stce)
        {
            // The new task is appended to the end of the table, not placed by its scheduling
            // precedence.
            ScheduledTaskPanel.this.addTask(stce.getTask());
        }
        
        /**
         * Updates the row with the contents of the task; however, no sorting is performed to alter the precedence in the event
         * this new task changes.
         * 
         * @param stce the event that was generated.
         */
        @Override
        public void scheduledTaskUpdated(final ScheduledTaskChangedEvent stce)
        {
            // The task keeps its current row; only that row's cells are redrawn.
            final int row = ScheduledTaskPanel.this.tableModel.indexOf(stce.getTask());   
            ScheduledTaskPanel.this.refreshRows(row, row);
        }
        
        /**
         * Removes the task from the table.
         * 
         * @param stce the event that was generated.
         */
        @Override
        public void scheduledTaskDeleted(final ScheduledTaskChangedEvent stce)
        {
            // The returned row index is not used here.
            ScheduledTaskPanel.this.removeTask(stce.getTask());
        }
    }
}
