/*
 * Runs a task through TaskWrapper and shows a dialog only if the task takes longer than 500 ms.
 * The before-task schedules the show on a shared single-thread executor. The show step moves
 * itself onto the Swing event thread and does nothing if the task has already finished. The
 * after-task sets the done flag, cancels the pending show and queues disposal of the dialog on the
 * event thread. Options given to the constructor can add OK and Cancel buttons, allow closing the
 * window and make the dialog modal. Pressing Cancel cancels the task.
 */
package com.pelravex.lib.swing.concurrent;

import com.pelravex.lib.util.concurrent.NamedThreadFactory;
import com.pelravex.lib.util.concurrent.TaskWrapper;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * An implementation of {@link TaskWrapper} that shows a pop-up dialog while a task runs.
 */
public class PopupTaskWrapper<V> extends TaskWrapper<V> {
    public enum Option {
        CANCELABLE,
        DISMISSIBLE,
        MODAL
    }

    /**
     * Disposal goes through invokeLater, so it runs after any show already queued on the event
     * thread, and a dialog that did appear is still removed.
     */
    private final class AfterTask implements Runnable {

        public void run() {
            m_taskDone = true;
            m_showPopupFuture.cancel(false);
            
            SwingUtilities.invokeLater(new PopupDisposerTask());
        }
    }

    private final class OptionPaneValueHandler implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent evt) {
            if ("value".equals(evt.getPropertyName())) {
                // Works because the Cancel button was added with this same string, so its value
                // matches; the OK button's value is ignored.
                if (CANCEL_TEXT.equals(evt.getNewValue())) {
                    // Calls the inherited cancel with true when the user presses Cancel.
                    cancel(true);
                }
            }
        }
    }

    private final class PopupDisposerTask implements Runnable {

        public void run() {
            if (null != m_popup) {
                m_popup.setVisible(false);
                m_popup.dispose();
                m_popup = null;
            }
        }
    }

    private final class ShowPopupTask implements Callable<Object>, Runnable {
        private final long m_delayInMilliseconds;

        public ShowPopupTask(long delayInMilliseconds) {
            m_delayInMilliseconds = delayInMilliseconds;
        }

        public Object call() throws Exception {
            // Runs as the before-task and only schedules the real show; the stored future lets
            // AfterTask call it off.
            m_showPopupFuture = EXECUTOR_SERVICE.schedule((Runnable) this, m_delayInMilliseconds, TimeUnit.MILLISECONDS);
            
            return null;
        }

        public void run() {
            // Checked again after the hop to the event thread, so a task that finished in the
            // meantime never opens a dialog.
            if (m_taskDone) {
                return;
            }
            
            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(this);
                return;
            }
            
            m_popup = m_optionPane.createDialog(m_parentComponent, m_title);
            
            // Without the DISMISSIBLE option, the window's close control does nothing, and the
            // dialog goes away only through the after-task or a button.
            m_popup.setDefaultCloseOperation(m_dismissible ? JDialog.HIDE_ON_CLOSE : JDialog.DO_NOTHING_ON_CLOSE);
            m_popup.setModal(m_modal);
            
            m_popup.setVisible(true);  // Note: This call is synchronous when modal
        }
    }

    /**
     * One shared worker schedules the show for every instance.
     */
    private static final ScheduledExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(PopupTaskWrapper.class.getSimpleName() + "-Worker"));

    private static final String CANCEL_TEXT;
    static {
        // Uses the look-and-feel's own Cancel label so the button matches the platform, falling
        // back to "Cancel" when it is unset.
        String text = UIManager.getString("OptionPane.cancelButtonText");
        text = null != text ? text : "Cancel";
        CANCEL_TEXT = text;
    }

    private static final String OK_TEXT;
    static {
        String text = UIManager.getString("OptionPane.okButtonText");
        text = null != text ? text : "OK";
        OK_TEXT = text;
    }

    private static final long POPUP_DELAY_MILLISECONDS = 500L;

    private boolean m_dismissible;
    private boolean m_modal;
    private final JOptionPane m_optionPane;
    private final Component m_parentComponent;
    /**
     * Written only on the event thread, by the show and disposer tasks.
     */
    private volatile JDialog m_popup;
    private volatile ScheduledFuture<?> m_showPopupFuture;
    private volatile boolean m_taskDone;
    private final String m_title;

    public PopupTaskWrapper(Callable<V> callable, Component parentComponent, String title, Object message, Object... options) {
        super((Callable<Object>) null, callable, (Runnable) null);
        
        m_beforeTask = new ShowPopupTask(POPUP_DELAY_MILLISECONDS);  // Shows the pop-up dialog after a default delay if the task is not yet done
        m_afterTask = new AfterTask();  // Hides the pop-up dialog if it is visible and cancels the pending show task
        m_dismissible = false;
        m_parentComponent = parentComponent;
        m_taskDone = false;
        m_title = title;
        
        int optionPaneOptionType = JOptionPane.DEFAULT_OPTION;
        // Held in a HashSet, so duplicate buttons collapse into one, and the order of the buttons
        // is not the order they were given in.
        Set<Object> optionPaneOptions = new HashSet<Object>();
        
        // Null options are skipped. Option values set flags or add the standard buttons, and any
        // other object becomes an extra button.
        for (Object option : options) {
            if (null != option) {
                if (option instanceof Option) {
                    switch ((Option) option) {
                        case CANCELABLE:
                            optionPaneOptions.add(CANCEL_TEXT);
                            break;
                        
                        case DISMISSIBLE:
                            m_dismissible = true;
                            optionPaneOptions.add(OK_TEXT);
                            break;
                        
                        case MODAL:
                            m_modal = true;
                            break;
                    }
                } else {
                    optionPaneOptions.add(option);
                }
            }
        }
        m_optionPane = new JOptionPane(message, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, optionPaneOptions.toArray(), null);
        // The listener reacts only to button presses that set the option pane's value.
        m_optionPane.addPropertyChangeListener("value", new OptionPaneValueHandler());
    }

    public PopupTaskWrapper(Runnable runnable, Component parentComponent, String title, Object message, Object... options) {
        this(runnable, null, parentComponent, title, message, options);
    }

    public PopupTaskWrapper(Runnable runnable, V result, Component parentComponent, String title, Object message, Object... options) {
        // The runnable is wrapped with the given result into a Callable, so every constructor ends
        // in the Callable form.
        this(wrapRunnable(runnable, result), parentComponent, title, message, options);
    }
}
