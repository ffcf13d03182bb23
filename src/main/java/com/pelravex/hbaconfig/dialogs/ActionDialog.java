/*
 * Shows a modal progress dialog whose Cancel button stays disabled until setFuture supplies a
 * non-null Future. Clicking Cancel cancels that Future once, interrupting its thread only if
 * cancelViaInterrupt was set. setMessage replaces the HTML-wrapped text and repacks the dialog to
 * fit it.
 */
package com.pelravex.hbaconfig.dialogs;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.concurrent.Future;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

/**
 *  This class shows a modal progress dialog with a message and a button
 * for cancelling the associated task
 */
public class ActionDialog extends JDialog
{

    /**
     * The modal flag is true. messageLabel and cancelAction are field initializers declared below,
     * but they run before this body, so both exist here.
     */
    public ActionDialog(String title, String message, boolean cancelViaInterrupt)
    {
        super(JOptionPane.getRootFrame(), title, true);
        this.message = message;
        this.cancelViaInterrupt = cancelViaInterrupt;
        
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
        // Kept disabled until setFuture provides something to cancel.
        cancelAction.setEnabled(false);

        setResizable(false);
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    } // End Constructor
    
    public void setMessage(String message)
    {
        this.message = message;
        messageLabel.setText("<html>" + message + "</html>");
        pack();
    }

    /**
     * A null future disables Cancel again, so the action never calls cancel on null.
     */
    public void setFuture(Future<?> future)
    {
        this.future = future;
        cancelAction.setEnabled(future != null);
    } // End setFuture() method
    
    private final AbstractAction cancelAction = new AbstractAction("Cancel")
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            setEnabled(false);
            // cancelViaInterrupt is passed as mayInterruptIfRunning: true interrupts a running
            // task, while false only marks the Future as cancelled.
            future.cancel(cancelViaInterrupt);
        }
    };
    private String message;
    private JLabel messageLabel = new JLabel();
    private boolean cancelViaInterrupt = false;
    private Future<?> future;
}
