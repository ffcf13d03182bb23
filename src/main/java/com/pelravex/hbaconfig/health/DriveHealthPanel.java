/*
 * Shows one drive health record at a time for a HealthProfileProxy, with a view of the SMART data,
 * a date stamp, back and forward buttons that step by sequence number, a Refresh button and a
 * label for the monitoring state. The constructor reads record 0, accepts only SmartData, builds
 * the layout and subscribes to the profile so that record-added events, moved onto the event
 * thread, raise latestSN. The HealthMonitorState listener is attached only while the panel is
 * displayable, through addNotify and removeNotify. When refresh finds monitoring disabled, it
 * offers to enable it and sets a flag so that the next settled state change runs the refresh.
 * Failures are logged to the status logger and shown in an error dialog.
 */
package com.pelravex.hbaconfig.health;

import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.service.health.HealthRecord;
import com.pelravex.service.health.MonitoringDisabledException;
import com.pelravex.service.health.SmartChanges;
import com.pelravex.system.device.ata.SmartData;
import com.pelravex.system.remote.CfgdException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.rmi.AccessException;
import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public class DriveHealthPanel extends JPanel
{
    /**
     * showError logs every reported failure here at SEVERE, together with the exception, before
     * showing the dialog.
     */
    private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");
    
    private static final String ERROR_TITLE = "Drive Health Error";
    private static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance();
    private static final Icon BACK_ICON = ImageCache.getBlueBackArrowIcon();
    private static final Icon FORWARD_ICON = ImageCache.getBlueForwardArrowIcon();
    /**
     * Steps to the record before the one shown; it is disabled while sequence number 1 is
     * displayed.
     */
    private final AbstractAction backAction = new AbstractAction(null, BACK_ICON)
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            DriveHealthPanel.this.displayRecord(record.getSequenceNumber() - 1);
        }
    };
    /**
     * Steps to the next record; displayRecord and setLatestSN disable it while the shown record is
     * the latest known.
     */
    private final AbstractAction forwardAction = new AbstractAction(null, FORWARD_ICON)
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            DriveHealthPanel.this.displayRecord(record.getSequenceNumber() + 1);
        }
    };
    private final AbstractAction refreshAction = new AbstractAction("Refresh")
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            DriveHealthPanel.this.refresh();
        }
    };
    /**
     * Forwards monitor state events; the monitor holds it only between addNotify and removeNotify.
     */
    private final ChangeListener changeListener = new ChangeListener()
    {
        @Override
        public void stateChanged(ChangeEvent e)
        {
            DriveHealthPanel.this.monitorStateChanged();
        }
    };
    
    private final HealthProfileProxy profile;
    /**
     * The record on screen; its sequence number is the base for back, forward and the sequence
     * label.
     */
    private HealthRecord record;
    /**
     * Highest sequence number known, taken from the first record, then raised by profile events or
     * by refresh.
     */
    private int latestSN;
    private final JPanel healthPanel;
    private final JLabel seqNumLabel = new JLabel();
    private final JLabel dateLabel = new JLabel();
    private final JLabel monitorStateLabel = new JLabel();
    private final HealthMonitorState monitor;
    /**
     * Set when the user agrees to enable monitoring from refresh, and cleared by the next
     * monitorStateChanged call that sees the monitor settled.
     */
    private boolean refreshOnStateChange = false;
    
    public DriveHealthPanel(final HealthProfileProxy profile, HealthMonitorState monitor)
            throws IOException, MonitoringDisabledException, CfgdException
    {
        super(new GridBagLayout());
        this.profile = profile;
        this.monitor = monitor;
        
        // Get the current data from the profile.
        final HealthRecord record = profile.getRecord(0);
        // Only SMART data has a view; any other data type ends construction with
        // IllegalArgumentException before a listener is added.
        if (record.getData() instanceof SmartData)
        {
            healthPanel = new SmartDataView();
            // Listen for updates. The listener may be called off the EDT, so
            // our code is executed on the EDT.
            profile.addHealthProfileListener(new HealthProfileListener()
            {
                @Override
                public void recordAdded(final HealthProfileEvent e)
                {
                    EventQueue.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            int sn = e.getSequenceNumber();
                            // latestSN only grows: with latestSN 5, an event for 4 or 5 is ignored
                            // and an event for 7 sets it to 7.
                            if (sn > DriveHealthPanel.this.latestSN) DriveHealthPanel.this.setLatestSN(sn);
                        }
                    });
                }
            });
            // gridy RELATIVE stacks each add in column 0 below the previous one: the health view,
            // which takes all spare space, then the monitor panel, then the navigator.
            GridBagConstraints gbc = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1,
                    1, 1d, 1d, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(15, 20, 15, 20), 0, 0);
            add(healthPanel, gbc);
            // The rows below the health view get zero weight and fill NONE, so they keep their
            // preferred size.
            gbc.insets = new Insets(6, 9, 7, 9);
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0d;
            gbc.weighty = 0d;
            JPanel navigator = new JPanel(new GridBagLayout());
            JPanel monitorPanel = new JPanel(new GridBagLayout());
            // The monitor panel is stretched across the width so its etched separator spans the
            // panel.
            gbc.fill = GridBagConstraints.HORIZONTAL;
            add(monitorPanel, gbc);
            gbc.fill = GridBagConstraints.NONE;
            add(navigator, gbc);
            
            // Fill in the monitor panel with the monitoring state labels and
            // an etched separator below them.
            Insets insets = gbc.insets;
            // The shared constraints object is reused for the inner panels; the outer insets saved
            // just above are restored before the navigator is filled.
            gbc.insets = new Insets(0, 5, 7, 5);
            gbc.anchor = GridBagConstraints.EAST;
            gbc.gridx = 0;
            monitorPanel.add(new JLabel("Monitoring:"), gbc);
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridx = 1;
            monitorPanel.add(monitorStateLabel, gbc);
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.gridx = 0;
            // The separator goes on row 1 and spans all columns under the label pair on row 0.
            gbc.gridy = 1;
            JLabel etch = new JLabel();
            etch.setBorder(BorderFactory.createEtchedBorder());
            // A preferred height of 4 gives a thin strip; the width of 10 only matters if the
            // panel is narrower, since horizontal fill widens it.
            etch.setPreferredSize(new Dimension(10, 4));
            gbc.fill = GridBagConstraints.HORIZONTAL;
            monitorPanel.add(etch, gbc);
            
            // Fill in the navigator panel with the date stamp label on top,
            // then the back and forward buttons around the seq. number label,
            // then the refresh button.
            gbc.insets = insets;
            gbc.gridx = 0;
            gbc.gridy = GridBagConstraints.RELATIVE;
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            navigator.add(dateLabel, gbc);
            // Row 2 has back in column 0, forward in column 3 and the sequence label across
            // columns 1 and 2 between them.
            gbc.gridy = 2;
            gbc.gridwidth = 1;
            navigator.add(newButton(backAction), gbc);
            gbc.gridx = 3;
            navigator.add(newButton(forwardAction), gbc);
            gbc.gridx = 1;
            gbc.gridwidth = 2;
            navigator.add(seqNumLabel, gbc);
            // Refresh keeps gridx 1 and width 2, so on row 3 it sits under the sequence label.
            gbc.gridy = 3;
            navigator.add(new JButton(refreshAction), gbc);
            
            // latestSN must be set before displayRecord, which uses it to enable forward and to
            // write "n of latest".
            latestSN = record.getSequenceNumber();
            displayRecord(record);
            updateMonitorStateLabel();
        } else
        {
            throw new IllegalArgumentException("Unknown health data");
        }
    }
    
    @Override
    public void addNotify()
    {
        // Pairs with removeNotify, so the monitor references this panel only while it is
        // displayable.
        monitor.addChangeListener(changeListener);
        super.addNotify();
    }
    
    @Override
    public void removeNotify()
    {
        super.removeNotify();
        monitor.removeChangeListener(changeListener);
    }
    
    /**
     * Fetches a record by sequence number; on failure a dialog is shown and this.record keeps the
     * previously shown record.
     */
    private void displayRecord(int sn)
    {
        try
        {
            displayRecord(profile.getRecord(sn));
        } catch (IOException ioe)
        {
            showError("Unable to display health data", ioe);
        } catch (CfgdException e)
        {
            showError("Unable to display health data", e);
        } catch (MonitoringDisabledException mde)
        {
            showError("Drive health monitoring is currently disabled", mde);
        }
    }
    
    private void displayRecord(HealthRecord record)
    {
        int sn = record.getSequenceNumber();
        if (healthPanel instanceof SmartDataView)
        {
            SmartDataView view = (SmartDataView) healthPanel;
            view.setSmartData((SmartData) record.getData(), (SmartChanges) record.getChanges());
            dateLabel.setText(DATE_FORMAT.format(record.getTime()));
            // enable / disable navigation buttons
            backAction.setEnabled(sn != 1);
            // Example: showing 3 with latestSN 5 enables both buttons and sets the label to "3 of
            // 5"; showing 5 disables forward.
            forwardAction.setEnabled(sn != latestSN);
            updateSequenceLabel(sn);
            // Kept so that later navigation and setLatestSN work from the shown sequence number.
            this.record = record;
        } else
        {
            throw new IllegalArgumentException("unknown health record type");
        }
    }
    
    /**
     * Changes the known latest but not the shown record: showing "5 of 5", a new 6 enables forward
     * and sets the label to "5 of 6".
     */
    private void setLatestSN(int latestSN)
    {
        this.latestSN = latestSN;
        int current = record.getSequenceNumber();
        forwardAction.setEnabled(current != this.latestSN);
        updateSequenceLabel(current);
    }
    
    private void updateSequenceLabel(int current)
    {
        seqNumLabel.setText(current + " of " + latestSN);
    }
    
    private void monitorStateChanged()
    {
        // While the monitor is changing, Refresh is disabled. Once it settles, a pending refresh
        // runs only if monitoring ended up enabled, and the flag is cleared either way, so a
        // failed enable never refreshes later.
        if (!monitor.isChanging())
        {
            boolean refresh = refreshOnStateChange;
            refreshOnStateChange = false;
            if (refresh && monitor.getMonitoringEnabled()) refresh();
            refreshAction.setEnabled(true);
        } else
        {
            refreshAction.setEnabled(false);
        }
        updateMonitorStateLabel();
    }
    
    private void updateMonitorStateLabel()
    {
        // Called from the constructor and on every monitor event, so the label follows the
        // monitor's current state.
        boolean b = monitor.getMonitoringEnabled();
        if (b)
        {
            monitorStateLabel.setText("Enabled");
            monitorStateLabel.setForeground(Color.BLACK);
        } else
        {
            monitorStateLabel.setText("<html><b>Disabled</b></html>");
            monitorStateLabel.setForeground(Color.RED);
        }
    }
    
    private void refresh()
    {
        try
        {
            // update returns the newest sequence number. If it equals latestSN, nothing is redrawn
            // and the shown record stays; otherwise the view jumps to the newest record.
            int latestSN = profile.update();
            if (latestSN != this.latestSN)
            {
                setLatestSN(latestSN);
                // setLatestSN runs first so that displayRecord computes the forward state against
                // the new latest.
                displayRecord(latestSN);
            }
        } catch (IOException ioe)
        {
            showError("Unable to update health data", ioe);
        } catch (CfgdException e)
        {
            showError("Unable to update health data", e);
        } catch (MonitoringDisabledException mde)
        {
            // Enabling goes through the monitor and finishes through its change events, so the
            // refresh is deferred to monitorStateChanged through refreshOnStateChange.
            Object[] msg = new Object[] {
                    "The current health data cannot be read while the health monitoring service is disabled.",
                    Box.createVerticalStrut(8), "Would you like to enable health monitoring now?",
                    Box.createVerticalStrut(5) };
            int opt = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), msg,
                    "Drive Health Service", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (opt == JOptionPane.YES_OPTION)
            {
                refreshOnStateChange = true;
                monitor.setMonitoringEnabled(true);
            }
        }
    }
    
    /**
     * For a RemoteException, getErrorMsg may supply a friendlier body; otherwise the exception
     * message is used, and if that is null too only the intro is logged and shown.
     */
    private static void showError(String intro, Exception ioe)
    {
        String message, msgBody = null;
        if (ioe instanceof RemoteException) msgBody = getErrorMsg((RemoteException) ioe);
        if (msgBody == null) msgBody = ioe.getMessage();
        Object[] msg;
        if (msgBody != null)
        {
            message = intro + ": " + msgBody;
            msg = new Object[] { intro, Box.createVerticalStrut(8), msgBody,
                    Box.createVerticalStrut(5) };
        } else
        {
            message = intro;
            msg = new Object[] { intro, Box.createVerticalStrut(5) };
        }
        STATUS.log(Level.SEVERE, message, ioe);
        JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), msg, ERROR_TITLE,
                JOptionPane.ERROR_MESSAGE);
    }
    
    // If we have any insight into this RemoteException we return a decent
    // message, otherwise we return null.
    private static String getErrorMsg(RemoteException re)
    {
        // If the exception or its cause is an AccessException, the result is "Access denied". A
        // connect failure whose cause is a ConnectException reads as the service not running, and
        // any other connect failure gets a general message. All other remote errors return null.
        Throwable cause = re.getCause();
        if (!((re instanceof AccessException) || (cause instanceof AccessException)))
        {
            if ((re instanceof ConnectException) || (re instanceof ConnectIOException))
            {
                if (cause instanceof ConnectException)
                    return "The service does not appear to be running";
                return "An error occurred connecting to the service";
            }
            return null;
        }
        return "Access denied";
    }
    
    // Under the Aqua look and feel plain buttons are used.
    private static final boolean AQUA_LAF = UIManager.getLookAndFeel().getName().contains("Aqua");
    /**
     * AQUA_LAF is read once when the class loads, so a later look and feel change does not alter
     * which button type is built.
     */
    private static JButton newButton(Action a)
    {
        if (AQUA_LAF) return new JButton(a);
        return new CircularButton(a);
    }
}
