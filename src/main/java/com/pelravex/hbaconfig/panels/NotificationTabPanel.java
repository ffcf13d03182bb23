/*
 * Builds the Notifications tab for one host: three basic alert-level selectors, a Logging panel
 * that can save the host's system log to a local file, and an Email panel with server credentials,
 * SSL and port settings, and three recipient rows. restore() fetches a NotifyConfig from the
 * NotifyService on a SwingWorker, stores it in notifyConfig, and guiRestore() pushes it into the
 * widgets. commit() and test() go the other way: getUserConfig() builds a fresh NotifyConfig from
 * the widgets, and a worker sends it to the service while an ActionDialog shows progress. A widget
 * disabled during restore marks a setting the server did not supply, and getUserConfig() leaves
 * that setting unset. The services are fetched on login or on each connect event, and
 * enableButtons() turns the three actions off while any background call is pending and back on in
 * its done().
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hbaconfig.dialogs.ActionDialog;
import com.pelravex.hbaconfig.raid.EventQueueTrampoline;
import com.pelravex.hbaconfig.tree.HostNode;
import com.pelravex.service.file.RemoteFile;
import com.pelravex.service.file.RemoteFileService;
import com.pelravex.service.host.DiagnosticService;
import com.pelravex.service.host.NotifyConfig;
import com.pelravex.service.host.NotifyService;
import com.pelravex.system.Host;
import com.pelravex.system.event.HostEvent;
import com.pelravex.system.event.HostListener;
import com.pelravex.system.remote.CfgdException;
import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.DefaultFocusTraversalPolicy;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.jdesktop.swingworker.SwingWorker;

@SuppressWarnings("serial")
public class NotificationTabPanel extends TabPanel {

    /**
     *  Used as the key for the client property on the combo boxes to
     *  store the label to be enabled/disabled around them.
     */
    private static final Object LABEL_KEY = new Object();

    /**
     * Tree node whose Host supplies the services and the connect and disconnect events the panel
     * reacts to.
     */
    private final HostNode node;
    /**
     * Value returned by getComponent(): the ButtonPanel built around mainPanel when the
     * constructor finishes normally, otherwise the inherited jScrollPane.
     */
    private       Component component;

    /**
     * Each basic-alert box is tagged with its JLabel under LABEL_KEY in init(), so
     * restore(JComboBox, Level) greys the label together with the box when the server sends no
     * level.
     */
    private final JComboBox  audibleLevel  = newLevelBox();
    private final JComboBox  visualLevel   = newLevelBox();
    private final JComboBox  systemLogLevel= newLevelBox();
    
    /**
     * Log size is shown in KiB: guiRestore() divides the server's byte limit by 1024.
     */
    private final JTextField logSize       = new JTextField(8);
    private final JComboBox  logLevel      = newLevelBox();
    /**
     * Log file path from the server's log configuration; it sits beside the Save button in the
     * Logging panel.
     */
    private final JTextField logFilePath   = new JTextField();
    
    private final JTextField serverAddress = new JTextField();
    private final JTextField senderAddress = new JTextField();
    private final JTextField userName      = new JTextField();
    /**
     * Password field with an InputVerifier that asks for a second entry whenever a new non-empty
     * value loses focus.
     */
    private final JPasswordField serverPassword = new JPasswordField();
    /**
     * Recipient rows are parallel arrays: address i pairs with level i. getUserConfig(),
     * guiRestore() and the focus policy all index both arrays with the same i, so their lengths
     * must stay equal.
     */
    private final JTextField[]  recipientAddrs  = new JTextField[]  { new JTextField(), new JTextField(), new JTextField() };
    private final JComboBox []  recipientLevels = new JComboBox  [] { newLevelBox(), newLevelBox(), newLevelBox() };
    
    /**
     * sslEnabled and mailPort live in the SSL sub-panel; guiRestore() disables each one when the
     * server returns null for it, and getUserConfig() then sends null back.
     */
    private final JCheckBox  sslEnabled    = new JCheckBox();
    private final JTextField mailPort      = new JTextField();
    
    /**
     * Commit starts disabled in the constructor and is enabled again only when a restore, commit
     * or test worker finishes.
     */
    private final Action commitAction = new AbstractAction("Commit") {
        @Override public void actionPerformed(ActionEvent e) {
            commit();
        }
    };
    
    /**
     * Restore re-reads the server configuration and overwrites whatever is on screen.
     */
    private final Action restoreAction = new AbstractAction("Restore") {
        @Override public void actionPerformed(ActionEvent e) {
            restore();
        }
    };
    
    /**
     * Test sends the on-screen settings for a trial run and may then offer to commit them.
     */
    private final Action testAction = new AbstractAction("Test") {
        @Override public void actionPerformed(ActionEvent e) {
            test();
        }
    };
    
    /**
     * Set only in hostConnected, so the Save button in the Logging panel depends on a connect
     * event having been delivered.
     */
    private RemoteFileService fileService;
    /**
     * Set when the host is already logged in at construction or on each connect, and cleared on
     * disconnect; every worker calls it from its background thread.
     */
    private NotifyService     notifyService;
    
    /**
     * Last configuration returned by the server, from restore or commit; guiRestore() reads it,
     * and test() compares against it to decide whether to offer a commit.
     */
    private NotifyConfig      notifyConfig;
    /**
     * Kept as a field so hostConnected can show or hide it once the host's services are known.
     */
    private JPanel            filePanel;
    
    public NotificationTabPanel(HostNode node) {
        super("Notifications", "Configures how events are processed");
        this.node = node;
        
        // Starts as the bare scroll pane; the finally block stores whichever value was reached, so
        // getComponent() still has something to return if setup throws partway through.
        Component component = jScrollPane;
        try {
            final Host host = node.getHost();
            // If the host is already logged in, fetch the configuration now; otherwise the first
            // fetch waits for hostConnected.
            if (host.getState() == Host.State.LOGGED_IN) {
                notifyService = host.getService(NotifyService.class);
                restore();
            }
            
            // The listener is wrapped by EventQueueTrampoline.newInstance for the HostListener
            // interface, and the wrapper is what gets registered, so it stays attached for the
            // panel's lifetime.
            host.addHostListener(EventQueueTrampoline.newInstance(new HostListener() {

                @Override public void hostConnected(HostEvent event) {
                    // Both services are fetched again on every connect, and the configuration is
                    // re-read so the screen matches the newly connected host.
                    notifyService = host.getService(NotifyService.class);
                    fileService = host.getService(RemoteFileService.class);
                    
                    restore();
                    
                    // filePanel is null only before init() has run; once built, the Logging panel
                    // is shown just when the connected host offers no DiagnosticService.
                    if (filePanel != null) {
                        Object service = event.getHost().getService(DiagnosticService.class);
                        filePanel.setVisible(service == null);
                    }
                }

                @Override public void hostDisconnected(HostEvent event) {
                    // Disconnect turns off all three actions and drops the service, so nothing can
                    // start a call against a closed session.
                    enableButtons(false);
                    notifyService = null;
                }
            }, HostListener.class));
            
            // Widgets are laid out after the listener is registered; the field widgets themselves
            // already exist from the field initializers, so an early restore() has targets to
            // fill.
            init();
            ButtonPanel bp = new ButtonPanel(mainPanel);
            bp.addButton(new JButton(commitAction));
            bp.addButton(new JButton(restoreAction));
            bp.addButton(new JButton(testAction));
            
            // Commit and Test start off; Restore is left as it is, which is already off if the
            // restore() above is still pending, since restore() disables all three.
            commitAction.setEnabled(false);
            testAction.setEnabled(false);
            
            // Reached only if nothing above threw, so the ButtonPanel replaces the scroll pane as
            // the tab's component.
            component = bp;
        } finally {
            this.component = component;
        }
    }
    
    @Override
    public Component getComponent() {
        return component;
    }

    /**
     * Lays out the Basic Alerts group as one grid row, with labels in columns 0, 2 and 4 and their
     * boxes in columns 1, 3 and 5, then stacks it with the Logging and Email panels.
     */
    private void init() {
        final Insets left  = new Insets(6,6,12,6);
        
        JPanel basicPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints(0,0,1,1, 0, 0,
                                                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                        left, 0, 0);
        
        basicPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.WHITE, new Color(148, 145, 140)),
                                              "Basic Alerts"));

        
        JLabel label = new JLabel("Audible:");
        
        basicPanel.add(label, gbc);
        // Links the label to its box so the static restore() can enable or disable the label with
        // it.
        audibleLevel.putClientProperty(LABEL_KEY, label);

        gbc.gridx = 2;
        // A 24-pixel left inset separates each later label from the box before it; the first label
        // keeps the 6-pixel inset from left.
        gbc.insets = new Insets(6,24,12,6);
        label      = new JLabel("Visual:");
        basicPanel.add(label, gbc);
        visualLevel.putClientProperty(LABEL_KEY, label);
        
        gbc.gridx  = 4;
        label      = new JLabel("System Log:");
        basicPanel.add(label, gbc);
        systemLogLevel.putClientProperty(LABEL_KEY, label);
        
        // Boxes get a 24-pixel right inset, mirroring the extra left inset on the labels.
        gbc.insets = new Insets(6,6,12,24);
        gbc.gridx  = 1;
        basicPanel.add(audibleLevel, gbc);
        
        gbc.gridx  = 3;
        basicPanel.add(visualLevel, gbc);
        
        gbc.gridx  = 5;
        basicPanel.add(systemLogLevel, gbc);
        
        // Built hidden; hostConnected decides whether to show it.
        filePanel = createFilePanel();
        filePanel.setVisible(false);
        
        JPanel mailPanel = createMailPanel();
        
        // VerticalFlowLayout stacks the three groups from the top with 10-pixel gaps, in the order
        // they are added below.
        mainPanel.setLayout(new VerticalFlowLayout(VerticalFlowLayout.TOP, 10, 10, true, false));
        mainPanel.add(basicPanel);
        mainPanel.add(filePanel);
        mainPanel.add(mailPanel);
    }
    
    /**
     * Builds a single-row Logging group: a Save button in column 0 and the log path field filling
     * the rest of the row.
     */
    private JPanel createFilePanel() {
        JPanel filePanel = new JPanel(new GridBagLayout());
        
        filePanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.WHITE, new Color(148, 145, 140)),
                                             "Logging"));
        
        Insets left = new Insets(6,15,6,6);
        Insets right = new Insets(6,6,12,15);
        GridBagConstraints gbc = new GridBagConstraints(0,0,1,1,0,0,
                GridBagConstraints.LINE_START,
                GridBagConstraints.NONE,
                left, 0, 0);
        // The button is anchored to the line end, with insets that add 15 to both sides of right:
        // (6,6,12,15) becomes (6,21,12,30).
        gbc.anchor = GridBagConstraints.LINE_END;
        gbc.insets = new Insets(right.top, right.left + 15, 
                                right.bottom, right.right + 15);
        // Save asks for a local file, then copies the remote system log into it on a SwingWorker
        // so the event thread is not blocked.
        filePanel.add(new JButton(new AbstractAction("Save") {

            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser dlg = new JFileChooser();
                dlg.setDialogTitle("Save System Log");
                dlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
                // Only an approved choice starts a transfer; cancelling the chooser does nothing.
                if (JFileChooser.APPROVE_OPTION == dlg.showDialog(JOptionPane.getRootFrame(), "Save")) {
                    final File file = dlg.getSelectedFile();
                    SwingWorker<Void,Void> worker = new SwingWorker<Void,Void>() {

                        @Override
                        protected Void doInBackground() throws Exception {
                            // 256 << 10 is 262144 bytes, a 256 KiB buffer that is reused for every
                            // chunk.
                            ByteBuffer data = ByteBuffer.allocate(256 << 10);
                            
                            RemoteFile log = fileService.getSystemLog();
                            FileChannel local = null;
                            try {
                                // The file is opened read-write and truncated to zero so that an
                                // older, longer file leaves no stale bytes after the new log.
                                local = new RandomAccessFile(file, "rw").getChannel();
                                local.truncate(0);
                                // Each pass reads into the buffer until read returns 0 or less,
                                // flips it, writes until nothing remains (a channel write may take
                                // only part of it), then clears it for the next read.
                                while (log.read(data) > 0) {
                                    System.err.printf("After reading, data is (P:%d, L:%d, C:%d)%n",
                                            data.position(), data.limit(), data.capacity());
                                    data.flip();
                                    while (data.hasRemaining()) {
                                        local.write(data);
                                    }
                                    data.clear();
                                    System.err.printf("After writing, data is (P:%d, L:%d, C:%d)%n",
                                                      data.position(), data.limit(), data.capacity());
                                }
                            } finally {
                                // Closes the local channel only if it was opened, and closes the
                                // remote log in every case, even when the copy throws.
                                if (local != null) {
                                    local.close();
                                }
                                log.close();
                            }
                            
                            return null;
                        }
                        
                        @Override
                        protected void done() {
                            // done() runs on the event thread; get() rethrows a failure in
                            // doInBackground as an ExecutionException, whose cause is logged to
                            // STATUS.
                            if (!isCancelled()) {
                                try {
                                    get();
                                    JOptionPane.showMessageDialog(null, "The system log has been saved locally",
                                                                  "Transfer Complete",

                                                                  JOptionPane.INFORMATION_MESSAGE);
                                } catch (ExecutionException ee) {
                                    STATUS.log(Level.SEVERE, "The system log transfer failed: " + 
                                                             ee.getCause().getMessage(), ee.getCause());
                                } catch (InterruptedException ie) {
                                    STATUS.severe("The system log transfer operation was interrupted.");
                                }
                            } else {
                                STATUS.severe("The system log transfer operation was cancelled.");
                            }
                        }
                    };
                    worker.execute();
                }
            }
            
        }), gbc);
        
        // Second cell: column 1 to the end of the row, with weightx 1 and horizontal fill so the
        // path field takes all the spare width.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // insets is assigned the same Insets object as right, so setting bottom to 6 also changes
        // the local right; it is not used again here.
        gbc.insets = right;
        gbc.insets.bottom = 6;
        filePanel.add(logFilePath, gbc);
        
        return filePanel;
    }
    
    /**
     * Builds the Email group: labels in columns 0 and 2 and fields in 1 and 3 for two rows, then a
     * full-width SSL and port row, a heading, and three recipient rows with the address in columns
     * 0 to 2 and its level in column 3.
     */
    private JPanel createMailPanel() {
        final Insets left  = new Insets(6,15,6,6);
        final Insets right = new Insets(6,6,6,15);
        
        JPanel mailPanel = new JPanel(new GridBagLayout());
        mailPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.WHITE, new Color(148, 145, 140)),
                                             "Email"));
        // With gridx fixed and gridy RELATIVE, GridBagLayout places each component in the next
        // free row of that column, so two successive adds in one column land on rows 0 and 1.
        GridBagConstraints gbc = new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,0,0,
                                                        GridBagConstraints.WEST, 
                                                        GridBagConstraints.NONE, 
                                                        left, 0, 0);
        
        JLabel serverAddrLabel = new JLabel("Server Address:");
        serverAddrLabel.setToolTipText("The hostname or IP address of the mail server");
        // The field shares its label's tooltip, so hovering either one explains the setting; the
        // same is done for each pair below.
        serverAddress.setToolTipText(serverAddrLabel.getToolTipText());
        
        JLabel senderAddrLabel = new JLabel("Sender Address:");
        senderAddrLabel.setToolTipText("The email address in the \"From\" line of the messages");
        senderAddress.setToolTipText(senderAddrLabel.getToolTipText());
        
        mailPanel.add(serverAddrLabel, gbc);
        mailPanel.add(senderAddrLabel, gbc);
        
        gbc.gridx = 2;
        JLabel userLabel = new JLabel("Username:");
        userLabel.setToolTipText("The username for the mail account sending the messages");
        userName.setToolTipText(userLabel.getToolTipText());
        
        JLabel pwdLabel = new JLabel("Password:");
        pwdLabel.setToolTipText("The password for the mail account sending the messages");
        serverPassword.setToolTipText(pwdLabel.getToolTipText());
        
        mailPanel.add(userLabel, gbc);
        mailPanel.add(pwdLabel, gbc);
        
        // The fields fill horizontally and split extra width evenly, with weightx 0.5 for columns
        // 1 and 3.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0.5;
        gbc.insets = right;
        gbc.gridx = 1;
        mailPanel.add(serverAddress, gbc);
        mailPanel.add(senderAddress, gbc);
        
        senderAddress.setColumns(10);
        
        gbc.gridx = 3;
        mailPanel.add(userName, gbc);
        mailPanel.add(serverPassword, gbc);
        // The password field's preferred height is matched to a text field's, so the two rows in
        // columns 1 and 3 line up.
        Dimension dim = serverPassword.getPreferredSize();
        dim.height = senderAddress.getPreferredSize().height;
        serverPassword.setPreferredSize(dim);
        // On focus loss, a non-empty password that differs from the last checked value must be
        // typed again in a confirmation dialog; a mismatch or a cancel keeps focus in the field.
        serverPassword.setInputVerifier(new InputVerifier() {
            // active counts shouldYieldFocus calls in progress; pwd holds the last value that was
            // put through confirmation.
            int  active = 0;
            char pwd[]  = new char[0];
            
            @Override public boolean verify(JComponent c) {
                // An empty password passes without a prompt.
                if (serverPassword.getPassword().length == 0) {
                    return true;
                } else {
                    final char next[] = serverPassword.getPassword();
                    // An unchanged value passes, so a prompt appears only once per new value; pwd
                    // is updated before the dialog, so a failed check must clear it again below.
                    if (!Arrays.equals(next, pwd)) {
                        pwd = next;
                        final JPasswordField pwd2 = new JPasswordField();
                        Object msg[] = {
                            "Please confirm the password.",
                            Box.createVerticalStrut(10),
                            pwd2
                        };
                        
                        // pwd2 is passed as the initial value, and the componentShown listener
                        // also requests focus for it, so typing can start at once.
                        JOptionPane pane = new JOptionPane(msg, JOptionPane.QUESTION_MESSAGE,
                                                           JOptionPane.OK_CANCEL_OPTION,
                                                           null, null, pwd2);
                        
                        JDialog dlg = pane.createDialog(JOptionPane.getRootFrame(), "Password");
                        dlg.addComponentListener(new ComponentAdapter()  {
                            public void componentShown(ComponentEvent e)  {
                                pwd2.requestFocusInWindow();
                            }
                          });
                        pane.setInitialValue(pwd2);
                        pane.selectInitialValue();
                        pane.setInitialSelectionValue(pwd2);
                        dlg.setVisible(true);
                        dlg.dispose();
                        
                        // getValue() is an Integer when a button was pressed; any other result,
                        // such as closing the window, counts as Cancel.
                        Object ret = pane.getValue();
                        int choice  = (ret instanceof Number) ? ((Number)ret).intValue() :
                                                                JOptionPane.CANCEL_OPTION;
                        
                        if (choice == JOptionPane.OK_OPTION) {
                            // The confirmation must equal the field's current contents character
                            // for character.
                            boolean ok = Arrays.equals(pwd2.getPassword(), serverPassword.getPassword());
                            if (ok) {
                                STATUS.info("Ready.");
                                return true;
                            } else {
                                STATUS.severe("The password does not match.");
                            }
                        }
                        
                        // Zeroing the remembered copy means the same text no longer matches pwd,
                        // so the next check prompts again.
                        Arrays.fill(pwd, '\000');
                        return false;
                    }
                    return true;
                }
            }
            
            // A field without focus yields at once without verifying; otherwise only the outermost
            // call goes to super, which runs verify, and a nested call made while that one is
            // still running returns true without prompting again.
            @Override public boolean shouldYieldFocus(JComponent input) {
                if (!input.hasFocus()) {
                    return true;
                } else {
                    this.active++;
                    try {
                        return (active == 1)  ?  super.shouldYieldFocus(input) : true;
                    } finally {
                        this.active--;
                    }
                }
            }
        });
        
        // SSL and port row: column 0 across all columns, centred, with an 8-pixel gap above.
        gbc.gridx = 0;
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = new Insets(8,0,0,0);
        mailPanel.add(newSslPanel(), gbc);
        
        gbc.weightx = 1;
        gbc.insets = left;
        
        // The heading spans the full row, so each column's next free row is below it and the
        // recipient rows start there.
        JLabel notifyAddrLabel = new JLabel("Notification Addresses:");
        notifyAddrLabel.setToolTipText("<html>The email addresses for the message recipients.  More than one<br>" +
                                       "address can be entered per line if they are separated by a comma.</html>");
        mailPanel.add(notifyAddrLabel, gbc);
        
        // rc puts each address in columns 0 to 2, indented 30 pixels more than the labels; lc puts
        // each level in column 3. With fields in rows 0 and 1, SSL in row 2 and the heading in row
        // 3, the levels fill rows 4 to 6 of column 3 and the addresses rows 4 to 6 of columns 0 to
        // 2.
        GridBagConstraints rc = new GridBagConstraints(0,GridBagConstraints.RELATIVE,3,1,0.5,0,
                                                       GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                       new Insets(left.top, left.left + 30, left.bottom, left.right), 
                                                       0, 0);

        GridBagConstraints lc = new GridBagConstraints(3,GridBagConstraints.RELATIVE,1,1,0,0,
                                                       GridBagConstraints.CENTER, 
                                                       GridBagConstraints.NONE, 
                                                       right, 0, 0);
        
        // Levels go in before addresses; because RELATIVE rows are tracked per column, level i
        // still lands on the same row as address i.
        for (int i = 0; i < recipientLevels.length; ++i) {
            mailPanel.add(recipientLevels[i], lc);
        }
        
        for (int i = 0; i < recipientAddrs.length; ++i) {
            recipientAddrs[i].setToolTipText(notifyAddrLabel.getToolTipText());
            mailPanel.add(recipientAddrs[i], rc);
        }
        
        // Make the panel provide its own focus traversal policy, set reflectively.
        try {
            // The method is found and called by reflection; a missing method becomes
            // NoSuchMethodError, an access failure becomes IllegalAccessError, and an exception
            // thrown inside the call is unwrapped and rethrown.
            Method method = mailPanel.getClass().getMethod("setFocusTraversalPolicyProvider", boolean.class);
            method.invoke(mailPanel, Boolean.TRUE);
        } catch (NoSuchMethodException nsme) {
            throw (Error)new NoSuchMethodError(nsme.getMessage()).initCause(nsme);
        } catch (IllegalAccessException iae) {
            throw (Error)new IllegalAccessError(iae.getMessage()).initCause(iae);
        } catch (InvocationTargetException ite) {
            // Container.setFocusTraversalPolicyProvider declares no checked exceptions, so the
            // unwrapped cause is rethrown as unchecked.
            Throwable cause = ite.getTargetException();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            } else {
                throw (Error)cause;
            }
        }
        
        // Tab order: server, sender, user, password, address 0, level 0, address 1, level 1,
        // address 2, level 2. Any other component, such as the SSL box or port field, has no
        // successor or predecessor here and gets null.
        mailPanel.setFocusTraversalPolicy(new DefaultFocusTraversalPolicy() {
            @Override
            public Component getComponentAfter(Container container, Component comp) {
                if (comp == serverAddress) {
                    return senderAddress;
                } else if (comp == senderAddress) {
                    return userName;
                } else if (comp == userName) {
                    return serverPassword;
                } else if (comp == serverPassword) {
                    return recipientAddrs[0];
                } else {
                    for (int i = 0; i < recipientAddrs.length; ++i) {
                        if (recipientAddrs[i] == comp) {
                            return recipientLevels[i];
                        }
                    }
                    
                    // The loop stops one short, so the last level has no successor and the method
                    // returns null for it.
                    for (int i = 0; i < recipientLevels.length - 1; ++i) {
                        if (recipientLevels[i] == comp) {
                            return recipientAddrs[i+1];
                        }
                    }
                }
                
                return null;
            }

            @Override
            public Component getComponentBefore(Container container,
                    Component comp) {
                if (comp == senderAddress) {
                    return serverAddress;
                } else if (comp == userName) {
                    return senderAddress;
                } else if (comp == serverPassword) {
                    return userName;
                } else if (comp == recipientAddrs[0]) {
                    return serverPassword;
                } else {
                    // Starts at 1 because address 0 is handled above, where it steps back to the
                    // password.
                    for (int i = 1; i < recipientAddrs.length; ++i) {
                        if (recipientAddrs[i] == comp) {
                            return recipientLevels[i-1];
                        }
                    }
                    
                    for (int i = 0; i < recipientLevels.length; ++i) {
                        if (recipientLevels[i] == comp) {
                            return recipientAddrs[i];
                        }
                    }
                }
                
                return null;
            }

            @Override
            public Component getDefaultComponent(Container focusCycleRoot) {
                return serverAddress;
            }

            @Override
            public Component getFirstComponent(Container focusCycleRoot) {
                return serverAddress;
            }

            @Override
            public Component getLastComponent(Container focusCycleRoot) {
                // Indexing the levels with the address count assumes equal lengths; with three
                // rows this is level 2.
                return recipientLevels[recipientAddrs.length-1];
            }
            
        });
        
        return mailPanel;
    }
    
    /**
     * Builds a new NotifyConfig from the widgets, copying only enabled ones so that settings the
     * server did not supply stay unset. It returns null after a bad port entry, which makes commit
     * and test stop.
     */
    private NotifyConfig getUserConfig() {
        NotifyConfig config = new NotifyConfig();
        if (audibleLevel.isEnabled()) {
            config.setAudibleLevel((Level)audibleLevel.getSelectedItem());
        }
        if (visualLevel.isEnabled()) {
            config.setVisualLevel((Level)visualLevel.getSelectedItem());
        }
        if (systemLogLevel.isEnabled()) {
            config.setSystemLogLevel((Level)systemLogLevel.getSelectedItem());
        }
        // The email section is filled only if the new config supplies an email object.
        NotifyConfig.Email email = config.getEmailConfiguration();
        if (email != null) {
            if (serverAddress.isEnabled()) {
                email.setServerAddress(serverAddress.getText());
            }
            if (senderAddress.isEnabled()) {
                email.setSenderAddress(senderAddress.getText());
            }
            if (userName.isEnabled()) {
                email.setUserName(userName.getText());
            }
            if (serverPassword.isEnabled()) {
                // The password is passed as a char array and then zeroed;
                // JPasswordField.getPassword returns a new array on each call, so the field keeps
                // its text.
                char pwd[] = serverPassword.getPassword();
                email.setUserPassword(pwd);
                Arrays.fill(pwd, '\000');
            }
            
            // A recipient slot is filled only when both its address and level are enabled;
            // otherwise that index stays null in both arrays.
            String emailAddrs[]  = new String[recipientAddrs.length];
            Level  emailLevels[] = new Level[recipientLevels.length];
            for (int i = 0; i < emailAddrs.length; ++i) {
                if (recipientAddrs[i].isEnabled() && recipientLevels[i].isEnabled()) {
                    emailAddrs[i]  = recipientAddrs [i].getText();
                    emailLevels[i] = (Level)recipientLevels[i].getSelectedItem();
                }
            }
            email.setRecipientAddresses(emailAddrs);
            email.setRecipientLevels(emailLevels);
            
            // A disabled port sends null. An enabled one must parse: "587" gives 587, while "" or
            // "abc" logs an error, selects the field's text and returns null.
            Integer port = null;
            if (mailPort.isEnabled()) {
                try {
                    port = Integer.parseInt(mailPort.getText());
                } catch (NumberFormatException nfe) {
                    STATUS.severe("Invalid email port number specification: " + mailPort.getText());
                    mailPort.requestFocusInWindow();
                    mailPort.selectAll();
                    return null;
                }
            }
            email.setEmailPort(port);
            // SSL mirrors the port: null when the box is disabled, otherwise its checked state.
            Boolean sslFeature = null;
            if (sslEnabled.isEnabled()) {
                sslFeature = Boolean.valueOf(sslEnabled.isSelected());
            }
            email.setSslEnabled(sslFeature);
        }
        
        return config;
    }
    
    /**
     * A null config means getUserConfig already reported the problem and focused the bad field.
     */
    private void commit() {
        NotifyConfig config = getUserConfig();
        if (config != null) {
            commit(config);
        }
    }
    
    /**
     * Sends the config on a worker while the progress dialog is shown; done() re-enables the
     * buttons and hides the dialog, then records the server's reply.
     */
    private void commit(final NotifyConfig config) {
        final ActionDialog progress = new ActionDialog("Committing Configuration", "Committing Configuration...", true);
        SwingWorker<NotifyConfig, Void> worker = new SwingWorker<NotifyConfig, Void>() {

            @Override
            protected NotifyConfig doInBackground() throws IOException, CfgdException {
                return notifyService.setConfiguration(config);
            }
            
            @Override
            protected void done() {
                enableButtons(true);
                progress.setVisible(false);
                try {
                    // The reply becomes the new baseline for test() comparisons; the widgets are
                    // not refreshed from it.
                    notifyConfig = get();
                    STATUS.info("The changes to the notification service have taken effect.");
                } catch (ExecutionException ee) {
                    STATUS.log(Level.SEVERE, "An error occurred committing the configuration: "
                                             + ee.getCause().getMessage() + ".", ee);
                } catch (InterruptedException ie) {
                    STATUS.log(Level.SEVERE, "The commit was interrupted.", ie);
                }
            }
        };
        // Buttons go off before the worker starts, so Commit cannot be pressed again until done()
        // turns them back on.
        enableButtons(false);
        worker.execute();
        progress.setFuture(worker);
        progress.pack();
        progress.setLocationRelativeTo(getComponent());
        progress.setVisible(true);
    }
    
    /**
     * Runs the on-screen settings through the service's test. If that succeeds and the settings
     * differ from the last server configuration, it offers to commit the same config object.
     */
    private void test() {
        final NotifyConfig config = getUserConfig();
        if (config == null) {
            return;
        }
        
        final ActionDialog progress = new ActionDialog("Testing Configuration", "Testing Configuration...", true);
        SwingWorker<Void,Void> worker = new SwingWorker<Void,Void>() {
            @Override
            protected Void doInBackground() throws IOException, CfgdException {
                notifyService.testConfiguration(config);
                return null;
            }
            
            protected void done() {
                enableButtons(true);
                progress.setVisible(false);
                try {
                    get();
                    STATUS.info("The notification service test has completed.");
                    
                    // Relies on NotifyConfig.equals; an identical config needs no commit, so no
                    // question is asked.
                    if (!config.equals(notifyConfig)) {
                        String msg = "The test has completed.  Would you like to commit these settings?";
                        int answer = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), msg, 
                                                                   "Notification Service", 
                                                                   JOptionPane.YES_NO_OPTION);
                        if (answer == JOptionPane.YES_OPTION) {
                            commit(config);
                        }
                    }
                } catch (ExecutionException ee) {
                    STATUS.log(Level.SEVERE, "An error occurred testing the configuration: "
                                             + ee.getCause().getMessage() + ".", ee);
                } catch (InterruptedException ie) {
                    STATUS.log(Level.SEVERE, "The test was interrupted.", ie);
                }
            }
        };
        
        // Calling execute() before disabling is fine: done() runs on the event thread, so it
        // cannot run before this method returns and the buttons are disabled.
        worker.execute();
        enableButtons(false);
        progress.setFuture(worker);
        progress.pack();
        progress.setLocationRelativeTo(getComponent());
        progress.setVisible(true);
    }
    
    /**
     * Fetches the server configuration on a worker; done() stores it in notifyConfig and refills
     * the widgets. The buttons stay off until then.
     */
    private void restore() {
        SwingWorker<NotifyConfig,Void> task = new SwingWorker<NotifyConfig,Void>() {
            
            private boolean first = true;
            
            @Override
            protected NotifyConfig doInBackground() throws IOException, CfgdException {
                return notifyService.getConfiguration();
            }
        
            @Override
            protected void done() {
                enableButtons(true);
                try {
                    notifyConfig = get();
                    guiRestore();
                    if (!first) {
                        first = false;
                        STATUS.info("The settings have been restored.  This reflects the configuration of the system service.");
                    }
                } catch (ExecutionException ee) {
                    // An InterruptedException cause is reported at info level, as the screen still
                    // shows the previous values; any other cause is logged as severe with its
                    // message.
                    Throwable cause = ee.getCause();
                    if (cause instanceof InterruptedException) {
                        STATUS.info("The restore operation was interrupted.  This reflects the previous configuration on the screen.");
                    } else {
                        STATUS.log(Level.SEVERE, "An error occurred reading the current configuration: " + 
                                                 cause.getMessage(), ee);
                    }
                } catch (InterruptedException ie) {
                    STATUS.info("The restore operation was interrupted.  This reflects the previous configuration on the screen.");
                }
            }
        };
        
        // Same ordering as in test(): done() runs later on the event thread, so the disable here
        // always happens first.
        task.execute();
        enableButtons(false);
    }
    
    /**
     * Toggles the three actions, so every JButton built from them follows.
     */
    private void enableButtons(boolean enabled) {
        commitAction .setEnabled(enabled);
        restoreAction.setEnabled(enabled);
        testAction   .setEnabled(enabled);
    }
    
    /**
     * Copies notifyConfig into the widgets. A null level disables its box and label; a null port
     * or SSL flag disables that widget. Recipient data is padded or trimmed to three rows: one
     * stored address gives fields "a", "", "" and levels for the missing rows of OFF.
     */
    private void guiRestore() {        
        restore(audibleLevel, notifyConfig.getAudibleLevel());
        restore(visualLevel, notifyConfig.getVisualLevel());
        restore(systemLogLevel, notifyConfig.getSystemLogLevel());
        
        NotifyConfig.Log log = notifyConfig.getLogConfiguration();
        if (log != null) {
            String text = log.getFile();
            if (text != null) {
                logFilePath.setText(text);
            }
            // The path field is enabled only when the server gives a file; when it gives none, the
            // old text stays but the field is greyed.
            logFilePath.setEnabled(text != null);
            Number size = log.getLimit();
            if (size != null) {
                // The limit is shown in KiB using integer division: 1048576 shows as 1024, and
                // 1500 shows as 1.
                logSize.setText(Integer.toString(size.intValue() / 1024));
            }
            logSize.setEnabled(size != null);
            restore(logLevel, log.getLevel());
        }
        
        NotifyConfig.Email email = notifyConfig.getEmailConfiguration();
        if (email != null) {
            serverAddress.setText(email.getServerAddress());
            senderAddress.setText(email.getSenderAddress());
            userName.setText(email.getUserName());
            char pwd[] = email.getUserPassword();
            if (pwd != null) {
                // The password goes into the field as text, and the array from the config is
                // zeroed afterwards.
                serverPassword.setText(new String(pwd));
                Arrays.fill(pwd, '\000');
            }
            Integer port = email.getEmailPort();
            // A null port disables the field, so getUserConfig sends null back for it.
            if (port == null) {
                mailPort.setEnabled(false);
            } else {
                mailPort.setText(Integer.toString(port.intValue()));
            }
            Boolean sslFeature = email.getSslEnabled();
            if (sslFeature == null) {
                sslEnabled.setEnabled(false);
            } else {
                sslEnabled.setSelected(sslFeature.booleanValue());
            }
            
            // Defaults are "" for addresses and OFF for levels, so slots the server leaves out are
            // shown blank and set to None.
            String recipients[] = new String[recipientAddrs.length];
            Arrays.fill(recipients, "");
            Level  levels[] = new Level[recipientLevels.length];
            Arrays.fill(levels, Level.OFF);

            Object stored[] = email.getRecipientAddresses();
            if (stored != null) {
                // Copies at most three entries; with five stored addresses only the first three
                // are shown.
                System.arraycopy(stored, 0, recipients, 0, Math.min(stored.length, recipients.length));
            }
            
            stored = email.getRecipientLevels();
            if (stored != null) {
                System.arraycopy(stored, 0, levels, 0, Math.min(stored.length, levels.length));
            }
            
            for (int i = recipientAddrs.length - 1; i >= 0; --i) {
                recipientAddrs[i].setText(recipients[i]);
            }
            
            for (int i = recipientLevels.length - 1; i >= 0; --i) {
                restore(recipientLevels[i], levels[i]);
            }
        }
    }

    /**
     * A null level disables the box and selects OFF. A non-null level is set through the model,
     * leaving the box's enabled state as it was. The linked label, if any, is enabled exactly when
     * the level is non-null.
     */
    private static void restore(JComboBox box, Level level) {
        if (level == null) {
            box.setEnabled(false);
            box.setSelectedItem(Level.OFF);
        } else {
            box.getModel().setSelectedItem(level);
        }
        
        JComponent label = (JComponent)box.getClientProperty(LABEL_KEY);
        if (label != null) label.setEnabled(level != null);
    }
    
    /**
     * Each box offers OFF, SEVERE, WARNING and ALL in that order, so the selected item is always
     * cast back to Level by getUserConfig.
     */
    private static JComboBox newLevelBox() {
        Object vals[] = {
            Level.OFF,
            Level.SEVERE,
            Level.WARNING,
            Level.ALL
        };
        
        JComboBox box = new JComboBox(new DefaultComboBoxModel(vals));
        box.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object val, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // The renderer maps the four Level constants, compared by identity, to display
                // names; any other value is shown with the default rendering.
                if (val == Level.OFF) {
                    val = "None";
                } else if (val == Level.SEVERE) {
                    val = "Critical";
                } else if (val == Level.WARNING) {
                    val = "Warning";
                } else if (val == Level.ALL) {
                    val = "All";
                }
                
                return super.getListCellRendererComponent(list, val, index, isSelected, cellHasFocus);
            }
            
            
        });
        return box;
    }
    
    /**
     * One centred row: the SSL check box, a "Port:" label 30 pixels to its right, and a
     * five-column port field 5 pixels after the label.
     */
    private JPanel newSslPanel() {
        JPanel sslPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0,0,0,0), 0, 0);
        sslEnabled.setText("Enable SSL");
        sslEnabled.setToolTipText("<html>When enabled, the mail client will attempt to connect to the mail server<br>"
                                  + "using SSL authentication</html>");
        sslPanel.add(sslEnabled, gbc);
        gbc.gridx = 1;
        gbc.insets = new Insets(0,30,0,0);
        sslPanel.add(new JLabel("Port:"), gbc);
        
        mailPort.setToolTipText("Specifies the port number to use when connecting to the email server");
        mailPort.setColumns(5);
        gbc.gridx = 2;
        gbc.insets = new Insets(0,5,0,0);
        sslPanel.add(mailPort, gbc);
        
        return sslPanel;
    }
}
