/*
 * Shows a host's name and address above a card panel that switches between a not-connected notice
 * and, once the host reports a connection, a freshly built panel with operating system details, a
 * driver-update section and a remote shutdown section. The host listener callbacks fetch the
 * shutdown and driver-install services and enable or disable the actions. The actions run remote
 * calls on SwingWorker or ProgressDialog background threads and apply the results in their done or
 * completed hooks. The shared state is the two service fields, driverPath, and the shutdown label
 * and message area, which every rebuilt OS panel reuses.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hbaconfig.ProgressDialog;
import com.pelravex.hbaconfig.raid.EventQueueTrampoline;
import com.pelravex.hbaconfig.tree.HostNode;
import com.pelravex.service.host.DriverInstallService;
import com.pelravex.service.host.InstallationException;
import com.pelravex.service.host.InstallationStatus;
import com.pelravex.service.host.ShutdownService;
import com.pelravex.service.host.ShutdownStatus;
import com.pelravex.service.host.ShutdownType;
import com.pelravex.system.Host;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.event.HostEvent;
import com.pelravex.system.event.HostListener;
import com.pelravex.system.remote.CfgdException;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import org.jdesktop.swingworker.SwingWorker;

public class HostTabPanel extends TabPanel {
	
	/**
	 * Card names for cardPanel: NOT_CONNECTED is added once in the constructor, and CONNECTED is
	 * added each time the host connects.
	 */
	private static final String CONNECTED = "CONNECTED";
	
	private static final String NOT_CONNECTED = "NOT CONNECTED";
	
	/**
	 * Action commands that choose between a restart and a halt; shutdownScheduleAction compares
	 * the event's command to SHUTDOWN_ACT_CMD and treats anything else as a reboot.
	 */
	private static final String REBOOT_ACT_CMD = "reboot";
	
	private static final String SHUTDOWN_ACT_CMD = "shutdown";
	
	private static final String SHUTDOWN_STATUS_MSG_NONE = "No shutdown is currently scheduled for this system.";
	
	/**
	 * Links the caption label to the component it describes and returns the label so it can be
	 * passed straight to add().
	 */
	private static JLabel labelFor(JLabel label, JComponent component) {
		label.setLabelFor(component);
		return label;
	}

	private final Host host;
	
	private final JLabel hostLabel = new JLabel("Unknown");
	
	private final JLabel addressLabel = new JLabel("Unknown");

	/**
	 * Fetched from the host on each connection; the shutdown actions are enabled only when it is
	 * non-null.
	 */
	private ShutdownService shutdownService;

	private DriverInstallService installService;
	
	private final HostNode node;

	private final CardLayout cards = new CardLayout();

	private final JPanel cardPanel = new JPanel(cards);
	
	/**
	 * Shared by every rebuilt reboot panel, so the last reported shutdown message and time carry
	 * over across reconnects until updateShutdownStatus changes them.
	 */
	private final JTextArea rebootMsgText = new JTextArea();
	
	private final JLabel rebootTimeLabel = new JLabel(SHUTDOWN_STATUS_MSG_NONE);
	
	private final AbstractAction shutdownScheduleAction = new AbstractAction("Restart...") {

		{
			// Disabled until a shutdown service instance is available.
			setEnabled(false);
		}

		public void actionPerformed(final ActionEvent e) {
			// The prompt starts from 30 seconds and is adjusted for the host OS; on Linux or Mac
			// OS X hosts it becomes 60.
			final int time = normalizeShutdownDelay(30);
			String type = REBOOT_ACT_CMD;
			// The action command decides the verb shown in the prompt; doInBackground repeats the
			// same test to pick HALT or RESTART.
			if (SHUTDOWN_ACT_CMD.equals(e.getActionCommand())) {
				type = SHUTDOWN_ACT_CMD;
			}
			String msg = JOptionPane.showInputDialog(
					null,
					"Enter a shutdown message, and the system will " + type +
					" in " + time + " seconds.",
					"Remote Shutdown", JOptionPane.WARNING_MESSAGE);
			// A null result means the user cancelled the dialog, so nothing is scheduled; an empty
			// string still schedules, with an empty message.
			if (msg != null) {
				SwingWorker<ShutdownStatus,Void> w = new SwingWorker<ShutdownStatus,Void>() {
					protected ShutdownStatus doInBackground() throws IOException, CfgdException {
						// The deadline is computed on the local clock when the worker starts, as
						// the current time plus the delay in milliseconds; a 60-second delay adds
						// 60000 ms.
						final Date when = new Date(System.currentTimeMillis() +
								TimeUnit.SECONDS.toMillis(time));
						ShutdownType type = ShutdownType.RESTART;
						if (SHUTDOWN_ACT_CMD.equals(e.getActionCommand())) {
							type = ShutdownType.HALT;
						}
						return shutdownService.scheduleShutdown(msg, when, type);
					}
					// Runs after the remote call; on success the returned status drives the label,
					// the message area and the Restart button, and the log line shows the type and
					// time the host reported.
					protected void done() {
						try {
							ShutdownStatus status = get();
							updateShutdownStatus(status);
							STATUS.log(Level.INFO, "{0} will {1} on {2}", new Object[] {
									host.getHostName(), status.getType(),
									new Date(status.getShutdownTime())
							});
						} catch (ExecutionException ee) {
							Throwable cause = ee.getCause();
							STATUS.log(Level.SEVERE, ee.getCause().getMessage(), ee);
							if (cause instanceof CfgdException) {
								// For cfgd protocol error 37 the panel shows a status whose time
								// is -1, which updateShutdownStatus renders as a shutdown
								// scheduled elsewhere with an unknown time, and Restart is
								// disabled.
								if (((CfgdException)cause).getProtocolError() == 37) {
									updateShutdownStatus(new ShutdownStatus(null, 0L, 0L, -1L, ShutdownType.RESTART));
								}
							}
						} catch (InterruptedException e) { /* ignore */ }
					}
				};
				w.execute();
			}
		}
		
	};
	
	private final AbstractAction shutdownCancelAction = new AbstractAction("Cancel") {

		{
			// Disabled until a shutdown service instance is available.
			setEnabled(false);
		}

		public void actionPerformed(final ActionEvent e) {
			SwingWorker<Void, Void> w = new SwingWorker<Void,Void>() {
				protected Void doInBackground() throws IOException, CfgdException {
					// Cancels whatever shutdown is pending on the host, passing no message.
					shutdownService.cancelShutdown(null);
					return null;
				}
				protected void done() {
					try {
						get();
						// Success clears the time label and message area and re-enables Restart.
						updateShutdownStatus(null);
						STATUS.log(Level.INFO, "The shutdown on {0} has been cancelled.", host.getHostName());
					} catch (ExecutionException ee) {
						Throwable cause = ee.getCause();
						STATUS.log(Level.SEVERE, cause.getMessage(), ee);
						if (cause instanceof CfgdException) {
							if (((CfgdException)cause).getProtocolError() == 36) {
								// treat as no shutdown being scheduled
								updateShutdownStatus(null);
							}
						}
					} catch (InterruptedException e) { /* ignore */ }
				}
			};
			w.execute();
		}
		
	};
	
	private final AbstractAction driverUpdateAction = new AbstractAction("Update") {

		{
			// Disabled until a file is selected.
			setEnabled(false);
		}

		public void actionPerformed(final ActionEvent e) {
			// Built for each click; doInBackground reads driverPath when the worker runs, and the
			// completed, failed and cancelled hooks send the outcome to the methods below or to
			// the status log.
			final ProgressDialog<InstallationStatus,Void> dlg = new ProgressDialog<InstallationStatus,Void>
			("Installing Driver", "The driver is being installed on " + host.getHostName() +
				".  This may take a few minutes.") {
				protected InstallationStatus doInBackground() throws InstallationException {
					return installService.installDriver(driverPath);
				}
				protected void completed(InstallationStatus status) {
					driverUpdateCompleted(status);
				}
				protected void failed(Throwable th) {
					driverUpdateFailed(th);
				}
				protected void cancelled() {
					STATUS.info("The driver update on " + host.getHostName() + " was cancelled.");
				}
			};
			STATUS.info("Beginning driver installation on " + host.getHostName());
			dlg.setModal(true);
			dlg.execute();
		}
		
	};
	
	/**
	 * The selected driver package, held by the panel rather than the text field so a driver-update
	 * section rebuilt on reconnect shows the previous choice; null means nothing is selected and
	 * keeps Update disabled.
	 */
	private File driverPath;
	
	public HostTabPanel(final HostNode node) {
		super("Basic Info", "Information about the host computer");
		this.host = node.getHost();
		this.node = node;
		Insets base = new Insets(5, 5, 5, 5);
		// With gridx RELATIVE and gridy 0, each added component goes to the right of the previous
		// one, so the host and address captions and values form a single row.
		GridBagConstraints gbc = new GridBagConstraints(
				GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.LINE_START, GridBagConstraints.NONE,
				base, 0, 0
		);
		JPanel basic = new JPanel(new GridBagLayout());
		basic.add(labelFor(new JLabel("Host:"), hostLabel), gbc);
		basic.add(hostLabel, gbc);
		hostLabel.setText(host.getHostName());
		basic.add(Box.createHorizontalStrut(25), gbc);
		basic.add(labelFor(new JLabel("Address:"), addressLabel), gbc);
		basic.add(addressLabel, gbc);
		// Shows the numeric IP text of the host's primary address.
		addressLabel.setText(host.getPrimaryAddress().getAddress().getHostAddress());
		// The notice is the first card, at index 0, which lets hostDisconnected remove index 1 to
		// drop the connected panel.
		cardPanel.add(new JLabel("<html>This host is not currently connected.  " +
				"Expand the host in the tree on the left in order to log in.</html>"), 
				NOT_CONNECTED);
		host.addHostListener(
				EventQueueTrampoline.newInstance(
						new HostListener() {
							public void hostConnected(HostEvent he) {
								// A new OS panel is built on every connection, so its OS details
								// reflect the host at that moment; the previous one was removed on
								// disconnect.
								cardPanel.add(newOsPanel(), CONNECTED);
								cards.show(cardPanel, CONNECTED);
								shutdownService = host.getService(ShutdownService.class);
								installService = host.getService(DriverInstallService.class);
								// Either service may be null if the host does not offer it; in
								// that case the shutdown buttons stay disabled.
								shutdownScheduleAction.setEnabled(shutdownService != null);
								shutdownCancelAction.setEnabled(shutdownService != null);
								// Loads any shutdown already pending on the host so the label is
								// current before the user acts.
								refreshShutdownStatus();
							}
							public void hostDisconnected(HostEvent he) {
								cards.show(cardPanel, NOT_CONNECTED);
								shutdownScheduleAction.setEnabled(false);
								shutdownCancelAction.setEnabled(false);
								// Index 1 is the CONNECTED card added in hostConnected; removing
								// it lets the next connection add a fresh card under the same
								// name.
								cardPanel.remove(1);
							}
						},
						HostListener.class
				)
		);
		// Reusing gbc does not change the components already added, because GridBagLayout keeps
		// its own copy of the constraints; from here, gridx 0 with gridy RELATIVE stacks the info
		// row above the card panel.
		gbc.insets.top = 15;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridx = 0;
		gbc.gridy = GridBagConstraints.RELATIVE;
		mainPanel.setLayout(new GridBagLayout());
		mainPanel.add(basic, gbc);
		gbc.fill = GridBagConstraints.BOTH;
		// Only the card panel gets vertical weight, so extra height goes to it and the info row
		// keeps its preferred size.
		gbc.weighty = 1.0;
		mainPanel.add(cardPanel, gbc);
	}
	
	private final JPanel newOsPanel() {
		final OperatingSystem os = host.getOperatingSystem();
		Insets base = new Insets(5, 5, 5, 5);
		GridBagConstraints gbc = new GridBagConstraints(
				GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.LINE_START, GridBagConstraints.NONE,
				base, 0, 0
		);
		// Three caption and value rows for name, version and architecture, each on the next gridy,
		// are followed by the two titled sections spanning the full width.
		JPanel panel = new JPanel(new GridBagLayout());
		JLabel name = new JLabel(os.getFullName());
		panel.add(labelFor(new JLabel("Name:"), name), gbc);
		panel.add(name, gbc);
		gbc.gridy++;
		JLabel version = new JLabel(os.getVersion());
		panel.add(labelFor(new JLabel("Version:"), version), gbc);
		panel.add(version, gbc);
		gbc.gridy++;
		JLabel arch = new JLabel(os.getArchitecture().toString());
		panel.add(labelFor(new JLabel("Type:"), arch), gbc);
		panel.add(arch, gbc);
		gbc.gridy++;
		// REMAINDER with horizontal fill and a weight of 1.0 lets the driver and shutdown sections
		// stretch across the panel instead of sitting in the first column.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		panel.add(newDriverUpdatePanel(), gbc);
		gbc.gridy++;
		panel.add(newRebootPanel(), gbc);
		return panel;
	}
	
	private JPanel newDriverUpdatePanel() {
		Insets base = new Insets(10, 10, 10, 10);
		// The first row holds only the path field, which spans the row and fills horizontally.
		GridBagConstraints gbc = new GridBagConstraints(
				0, 0, GridBagConstraints.REMAINDER, 1, 1.0, 0.0,
				GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
				base, 0, 0
		);
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new TitledBorder("Driver Update"));
		final JTextField path = new JTextField();
		setReadOnly(path);
		path.setTransferHandler(new FileTransferHandler());
		panel.add(path, gbc);
		// Restores a choice made before a reconnect; this runs before the listener is attached, so
		// driverPath and the enabled state of Update stay as they were.
		if (driverPath != null) {
			path.setText(driverPath.getAbsolutePath());
		}
		path.getDocument().addDocumentListener(new DocumentListener() {
			// Keeps driverPath in step with the field on every change; empty text clears it and
			// disables Update, and any other text becomes a File and enables Update.
			private void update() {
				String text = path.getText();
				if (text != null && text.length() > 0) {
					driverPath = new File(text);
				} else {
					driverPath = null;
				}
				driverUpdateAction.setEnabled(driverPath != null);
			}
			public void insertUpdate(DocumentEvent e) { update(); }
			public void removeUpdate(DocumentEvent e) { update(); }
			public void changedUpdate(DocumentEvent e) { update(); }
		});
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.0;
		gbc.gridy++;
		// The second row puts Browse and Update side by side in single, unstretched cells.
		gbc.gridwidth = 1;
		gbc.gridx = GridBagConstraints.RELATIVE;
		panel.add(new JButton(new AbstractAction("Browse") {
			public void actionPerformed(ActionEvent e) {
				JFileChooser dlg = new JFileChooser();
				dlg.setDialogTitle("Select the driver package");
				dlg.setDialogType(JFileChooser.OPEN_DIALOG);
				// On cancel the previous path stays; otherwise setting the text fires the document
				// listener, which updates driverPath and enables Update.
				if (dlg.showOpenDialog(JOptionPane.getRootFrame()) != JFileChooser.APPROVE_OPTION) {
					STATUS.severe("Selection cancelled.");
					return;
				}
				path.setText(dlg.getSelectedFile().getAbsolutePath());
			}
		}), gbc);
		panel.add(new JButton(driverUpdateAction), gbc);
		return panel;
	}
	
	private JPanel newRebootPanel() {
		Insets base = new Insets(10, 10, 10, 10);
		// A gridwidth of 0 is GridBagConstraints.REMAINDER, so each component ends its row, and
		// the time label, message, divider and buttons stack in successive rows.
		GridBagConstraints gbc = new GridBagConstraints(
				GridBagConstraints.RELATIVE, 0, 0, 1, 1.0, 0.0,
				GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
				base, 0, 0
		);
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new TitledBorder("System Shutdown"));
		panel.add(rebootTimeLabel, gbc);
		gbc.gridy++;
		JScrollPane scroller = new JScrollPane(rebootMsgText,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scroller.setBorder(new TitledBorder("Message"));
		panel.add(scroller, gbc);
		rebootMsgText.setEditable(false);
		rebootMsgText.setRows(4);
		rebootMsgText.setWrapStyleWord(true);
		rebootMsgText.setLineWrap(true);
		gbc.gridy++;
		JLabel etch = new JLabel();
		etch.setBorder(BorderFactory.createEtchedBorder());
		// A 4-pixel-high label with an etched border serves as a horizontal divider above the
		// buttons.
		etch.setPreferredSize(new Dimension(10, 4));
		panel.add(etch, gbc);
		gbc.gridy++;
		JPanel buttons = new JPanel();
		buttons.add(new JButton(shutdownScheduleAction));
		buttons.add(new JButton(shutdownCancelAction));
		buttons.add(new JButton(new AbstractAction("Refresh") {
			public void actionPerformed(ActionEvent e) {
				refreshShutdownStatus();
			}
		}));
		gbc.anchor = GridBagConstraints.CENTER;
		// base is the same Insets object that gbc holds, so this lowers the top margin only for
		// the button row; rows already added keep their copied 10-pixel insets.
		base.top = 5;
		panel.add(buttons, gbc);
		return panel;
	}
	
	private int normalizeShutdownDelay(int delay) {
		// on Linux and Mac OS X hosts, round the delay up to whole minutes
		if (host.getOperatingSystem().isLinux() || host.getOperatingSystem().isMacOSX()) {
			// For example, 30 becomes (0 + 1) * 60 = 60, 90 becomes 120, and 120 stays 120; on
			// other hosts the delay in seconds is kept as given.
			if (delay % 60 != 0) {
				delay = (delay/60 + 1) * 60;
			}
		}
		return delay;
	}
	
	/**
	 * Asks the host for its pending shutdown in the background and applies the answer on
	 * completion; errors are only logged and leave the display unchanged.
	 */
	private void refreshShutdownStatus() {
		SwingWorker<ShutdownStatus,Void> w = new SwingWorker<ShutdownStatus,Void>() {
			protected ShutdownStatus doInBackground() throws IOException, CfgdException {
				return shutdownService.getPendingShutdownStatus();
			}
			protected void done() {
				try {
					updateShutdownStatus(get());
				} catch (ExecutionException ee) {
					STATUS.log(Level.SEVERE, ee.getCause().getMessage(), ee);
				} catch (InterruptedException e) { /* ignore */ }
			}
		};
		w.execute();
	}
	
	private void updateShutdownStatus(ShutdownStatus status) {
		// Null means nothing is pending, so the default texts return and Restart is enabled; the
		// state of Cancel is not changed here.
		if (status == null) {
			rebootTimeLabel.setText(SHUTDOWN_STATUS_MSG_NONE);
			rebootMsgText.setText("");
			shutdownScheduleAction.setEnabled(true);
		} else {
			long shutdownTime = status.getShutdownTime();
			String reason = status.getMessage();
			if (reason == null) reason = "No shutdown message is available.";
			// A time of -1 marks a pending shutdown whose time is unknown, as produced by the
			// protocol error 37 branch above.
			if (shutdownTime != -1L) {
				// %< reuses the previous argument, so one millisecond value yields the weekday
				// name, month name, two-digit day, 12-hour hour, minutes and am/pm marker; the
				// type is printed through its toString.
				String template = "This system will %s on %tA %<tB %<td at %<tl:%<tM %<tp.";
				rebootTimeLabel.setText(String.format(template, status.getType(), shutdownTime));
			} else {
				rebootTimeLabel.setText("<html><font color=#FF0000>A reboot appears to " +
						"have been scheduled by another process, but the time is unavailable.</font></html>");
			}
			shutdownScheduleAction.setEnabled(false);
			rebootMsgText.setText(reason);
		}
	}
	
	private void driverUpdateFailed(Throwable th) {
		String reason = th.getMessage();
		STATUS.log(Level.SEVERE,
				"The driver installation on " + host.getHostName() +
				(reason != null ? " failed.  " + reason : " failed."), th);
		// When the installer produced output, it is shown in a sized, scrolling text area, and the
		// plain-reason dialog below is skipped.
		if (th instanceof InstallationException) {
			InstallationException ie = (InstallationException)th;
			String err = ie.getInstallerOutput();
			if (err != null) {
				JTextArea text = newInstallerMessageArea(err);
				Object msg[] = {
						"The driver installation failed, with the following message:",
						Box.createVerticalStrut(7),
						new JScrollPane(text, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
								ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER)
				};
				JOptionPane.showMessageDialog(null, msg, "Driver Installation Failed", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		// Falls back to the exception's class name and details when it has no message.
		if (reason == null) reason = th.toString();
		JOptionPane.showMessageDialog(null, reason, "Driver Installation Failed", JOptionPane.ERROR_MESSAGE);
	}
	
	private void driverUpdateCompleted(InstallationStatus status) {
		STATUS.log(Level.INFO, "The driver installation on {0} has completed.", host.getHostName());
		// Any installer message is shown before the reboot or shutdown prompts; a status can carry
		// both flags, in which case the user is asked twice.
		String message = status.getMessage();
		if (message != null) {
			JTextArea text = newInstallerMessageArea(message);
			Object msg[] = {
					"The driver installation completed successfully, with the following message:",
					Box.createVerticalStrut(7),
					new JScrollPane(text, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
							ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER)
			};
			JOptionPane.showMessageDialog(null, msg, "Driver Installation Complete", JOptionPane.WARNING_MESSAGE);
		}
		if (status.getFlags().contains(InstallationStatus.Flags.NEEDS_REBOOT)) {
			Object msg[] = {
					"The system must be rebooted to load the new driver.",
					Box.createVerticalStrut(7),
					"Would you like to reboot " + host.getHostName() + "?"
			};
			// showOptionDialog returns the index of the chosen option, so 0 means Yes; closing the
			// dialog returns -1 and counts as No.
			if (0 == JOptionPane.showOptionDialog(null, msg, "Reboot Confirmation",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
					null, new Object[]{"Yes", "No"}, "No")) {
				// Calls the Restart action directly, with 1001 being ActionEvent.ACTION_PERFORMED,
				// so the user still enters a message and the delay is normalized as for a manual
				// restart.
				shutdownScheduleAction.actionPerformed(new ActionEvent("", 1001, REBOOT_ACT_CMD));
			}
		}
		if (status.getFlags().contains(InstallationStatus.Flags.NO_HBA_PRESENT)) {
			Object msg[] = {
					"No adapters controlled by the driver were detected.",
					Box.createVerticalStrut(7),
					"Would you like to shutdown " + host.getHostName() + " to install the adapter?"
			};
			if (0 == JOptionPane.showOptionDialog(null, msg, "Shutdown Confirmation",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
					null, new Object[]{"Yes", "No"}, "No")) {
				// The shutdown command makes the action schedule a HALT instead of a RESTART.
				shutdownScheduleAction.actionPerformed(new ActionEvent("", 1001, SHUTDOWN_ACT_CMD));
			}
		}
	}
	
	/**
	 * Builds a read-only, wrapping text area sized to the message, taking its columns from the
	 * widest line and its rows from the wrapped height, capped at 10.
	 */
	private JTextArea newInstallerMessageArea(String message) {
		JTextArea text = new JTextArea(message);
		text.setEditable(false);
		text.setWrapStyleWord(true);
		text.setLineWrap(true);
		if (OperatingSystem.getLocalInstance().isWindows()) {
			// on Windows, use the look and feel's label font for the message text
			Font f = UIManager.getLookAndFeelDefaults().getFont("Label.font");
			if (f != null) text.setFont(f);
		}
		// For example, a 200-character line is measured as pieces of 80, 80 and 40 characters, and
		// the pixel width of the widest piece becomes width.
		FontMetrics fm = text.getFontMetrics(text.getFont());
		int width = 0;
		int next = 0;
		// compute the preferred width:
		// 1. determine line ends, and generate a segment per line
		// 2. break each segment into pieces of at most 80 characters
		// 3. take the widest string width of the resulting pseudo-rows
		// 4. finally, set the row and column preference based on these metrics
		for (int i = 0; i < text.getLineCount(); i++) {
			try {
				int start = next;
				int end = text.getLineEndOffset(i);
				int len = end - start;
				next = end;
				while (len > 80) {
					String s = text.getText(start, 80);
					width = Math.max(width, fm.stringWidth(s));
					len -= 80;
					start += 80;
				}
				String s = text.getText(start, len);
				width = Math.max(width, fm.stringWidth(s));
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}
		// Columns are the pixel width divided by the width of 'm', rounded up; 410 px with an 8-px
		// 'm' gives 52 columns.
		text.setColumns((int)Math.ceil((float)width/fm.charWidth('m')));
		// Messages of 10 or more physical lines skip the measuring and get the 10-row cap
		// directly.
		if (text.getLineCount() < 10) {
			// size the view to the computed width so the preferred height reflects
			// the wrapped text, then derive the row count from that height
			Insets insets = text.getInsets();
			text.setSize(width + insets.left + insets.right, 0);
			text.getUI().getRootView(text).setSize(width, 0.0f);
			// subtract the insets to get the height of the text alone
			Dimension d = text.getPreferredSize();
			d.height -= insets.top + insets.bottom;
			// For example, a preferred text height of 45 px with 15-px lines gives 3 rows; any
			// result above 10 is cut to 10.
			float rows = (float)d.height/fm.getHeight();
			text.setRows(Math.min((int)Math.ceil(rows), 10));
		} else {
			text.setRows(10);
		}
		return text;
	}
	
}
