/*
 * Runs a subclass's doInBackground on a SwingWorker while showing a small dialog with a message,
 * an indeterminate progress bar and a Cancel button. execute starts the inner Worker and shows the
 * dialog. When the work ends, the dialog is hidden and disposed, and exactly one of cancelled,
 * failed or completed is called with the outcome. The Worker stores the result or the thrown
 * exception in fields, which get reads afterwards. publish and process pass interim chunks from
 * the background thread to the UI.
 */
package com.pelravex.hbaconfig;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.UIManager;

import org.jdesktop.swingworker.SwingWorker;

public abstract class ProgressDialog<T, V> extends JDialog
{
    /**
     * Created in each constructor before init, so the cancel action, which reads it only when
     * clicked, always finds a worker.
     */
    private final ProgressDialog<T, V>.Worker worker;
    /**
     * Starts true; when false and execute is called on the event thread, the work starts at once
     * and done handling is not deferred again.
     */
    private boolean asynchronous;
    private JLabel messageLabel;
    private String message;

    public ProgressDialog(String title, String message)
    {
        this(JOptionPane.getRootFrame(), title, message);
    }

    public ProgressDialog(Frame owner, String title, String message)
    {
        super(owner, title);
        this.asynchronous = true;
        this.worker = new Worker();
        this.messageLabel = new JLabel();
        this.message = message;
        init();
    }
    
    public ProgressDialog(Dialog owner, String title, String message)
    {
        super(owner, title);
        this.asynchronous = true;
        this.worker = new Worker();
        this.messageLabel = new JLabel();
        this.message = message;
        init();
    }

    /**
     * cancelAction is a field initializer, so it already exists here because initializers run
     * before the constructor body. The same Insets object is shared by all three cells and is
     * changed between adds: the message gets 12 above and 8 below, the bar 8 and 8, and the button
     * 8 and 12.
     */
    private void init()
    {
        JProgressBar progress = new JProgressBar();
        progress.setIndeterminate(true);

        Insets insets = new Insets(12, 20, 8, 20);
        GridBagConstraints gbc = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0, 0,
            GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, insets, 0, 0);
        getContentPane().setLayout(new GridBagLayout());
        getContentPane().add(messageLabel, gbc);
        messageLabel.setText("<html>" + message + "</html>");

        insets.top = 8;
        gbc.anchor = GridBagConstraints.CENTER;
        getContentPane().add(progress, gbc);

        insets.bottom = 12;
        getContentPane().add(new JButton(cancelAction), gbc);

        setResizable(false);
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        pack();

        setLocationRelativeTo(super.getOwner());
    }

    public void setMessage(String message)
    {
        messageLabel.setText(message);
    }

    public void setAsynchronous(boolean asynchronous)
    {
        this.asynchronous = asynchronous;
    }

    /**
     * Off the event thread, or when asynchronous, the start is posted to the event queue so that
     * Swing is touched only there; a synchronous call already on the event thread starts
     * immediately.
     */
    public void execute()
    {
        if (asynchronous || !EventQueue.isDispatchThread())
        {
            EventQueue.invokeLater(new Runnable()
            {
                public void run()
                {
                    executeImpl();
                }
            });
        }
        else executeImpl();
    }

    private void executeImpl()
    {
        worker.execute();
        setVisible(true);
    }

    public boolean isCancelled()
    {
        return worker.isCancelled();
    }

    /**
     * Valid only after the work has finished; otherwise IllegalStateException. Cancellation is
     * checked before a stored exception, matching the order in doneImpl.
     */
    public T get() throws ExecutionException
    {
        if (!worker.isDone()) throw new IllegalStateException();
        if (worker.isCancelled()) throw new CancellationException();
        if (worker.thrown != null) throw new ExecutionException(worker.thrown);
        return worker.result;
    }

    protected final void publish(V... chunks)
    {
        worker.publishChunks(chunks);
    }

    protected abstract T doInBackground() throws Exception;

    protected void process(java.util.List<V> chunks)
    {
    }

    protected void completed(T result)
    {
    }

    protected void failed(Throwable thrown)
    {
    }

    protected void cancelled()
    {
    }

    /**
     * Disables itself so that only the first click requests cancellation; cancel(true) interrupts
     * the background thread, and done then leads to cancelled().
     */
    private final AbstractAction cancelAction = new AbstractAction(UIManager.getString("OptionPane.cancelButtonText"))
    {
        public void actionPerformed(ActionEvent e)
        {
            setEnabled(false);
            worker.cancel(true);
        }
    };

    private final class Worker extends SwingWorker<T, V>
    {
        volatile T result;
        volatile Throwable thrown;

        Worker()
        {
            result = null;
            thrown = null;
        }

        /**
         * Records the outcome in volatile fields as well as returning or rethrowing it, so get and
         * doneImpl can read it without SwingWorker.get.
         */
        protected T doInBackground() throws Exception
        {
            try
            {
                T result = ProgressDialog.this.doInBackground();
                return this.result = result;
            }
            catch (Exception e)
            {
                thrown = e;
                throw e;
            }
            catch (Error e)
            {
                thrown = e;
                throw e;
            }
        }

        protected void process(java.util.List<V> chunks)
        {
            ProgressDialog.this.process(chunks);
        }

        /**
         * done already runs on the event thread, so in asynchronous mode doneImpl is queued once
         * more, behind any events that are already pending.
         */
        protected void done()
        {
            if (asynchronous)
            {
                EventQueue.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        doneImpl();
                    }
                });
            }
            else
            {
                doneImpl();
            }
        }

        /**
         * Cancellation wins over a recorded exception, and completed is reached only when neither
         * applies, so each run gets exactly one callback.
         */
        private void doneImpl()
        {
            setVisible(false);
            dispose();
            if (isCancelled())
            {
                cancelled();
                return;
            }

            final Throwable thrown = this.thrown;
            if (thrown != null)
            {
                failed(thrown);
                return;
            }

            completed(result);
        }

        /**
         * Exposes SwingWorker's protected publish, which the outer class cannot call itself
         * because it is not a SwingWorker subclass.
         */
        protected void publishChunks(V... chunks)
        {
            super.publish(chunks);
        }
    }
}
