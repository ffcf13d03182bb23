/*
 * A modal dialog takes a host address and agent port, asks the remote host manager to find that
 * host's agent, and can save the host persistently. Each time the dialog is shown, it focuses the
 * address editor and loads saved hosts into an editable combo box in the background, adding
 * autocompletion once entries exist. A document listener enables Find only when both the address
 * and port text are non-empty. Pressing Find hides this dialog and shows an ActionDialog tied to a
 * discovery worker. On success the worker can save the host; on failure or cancellation it shows
 * this dialog again so the user can retry.
 */
package com.pelravex.hbaconfig.dialogs;

import com.pelravex.hbaconfig.ErrorInfo;
import com.pelravex.system.Host;
import com.pelravex.system.remote.CfgdException;
import com.pelravex.system.remote.HostManager;
import com.pelravex.system.store.HostData;
import com.pelravex.system.store.HostDataPersistentStorage;
import com.pelravex.system.store.PersistentStorage;
import com.pelravex.system.store.StorageException;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingworker.SwingWorker;
import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

/**
 * A dialog used to enter a host address and agent port, find the host's agent and optionally
 * remember the host.
 */
public class FindHostDialog extends JDialog {
	
	/**
	 * Uses the same named logger as DeleteHostDialog, so status messages from both dialogs reach
	 * the same handlers.
	 */
	private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");
	
	/**
	 * The button is created from the inner action during field initialization; the action reads
	 * the address and port fields only when pressed.
	 */
	private final JButton findButton = new JButton(new FindButtonAction());
	private final JComboBox addressField;
	/**
	 * The port field starts filled in, so a user who keeps the default only has to type an
	 * address.
	 */
	private final JTextField portField = new JTextField(String.valueOf(7373));
	/**
	 * The box starts checked, so found hosts are saved unless the user unchecks it.
	 */
	private final JCheckBox saveCheckBox = new JCheckBox("Remember Host", Boolean.TRUE);
	
	/**
	 * The storage singleton is held here for saving found hosts; loading fetches the singleton
	 * again inside its worker.
	 */
	private final PersistentStorage<HostData> hostStore;
	
	/**
	 * The combo model silently ignores an element already present by equals, so the reload on
	 * every show does not duplicate entries.
	 */
	private final DefaultComboBoxModel addressModel = new DefaultComboBoxModel() {
		
		/**
		 * @see DefaultComboBoxModel#addElement(Object)
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void addElement(Object anObject) {
			// getIndexOf compares with equals, so an object equal to an existing entry is dropped.
			if (getIndexOf(anObject) != -1)
				return;
			
			super.addElement(anObject);
		}
		
	};
	
	public FindHostDialog(Frame owner, String title) {
		super(owner, title);
		
		this.hostStore = HostDataPersistentStorage.getInstance();
		
		addressField = new JComboBox(addressModel);
		addressField.setEditable(true);
		addressField.setEnabled(true);
		// Picking a saved HostData entry copies its port into the port field; a typed address is
		// not a HostData, so it leaves the port unchanged.
		addressField.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				switch (e.getStateChange()) {
				case ItemEvent.SELECTED:
					if (e.getItem() instanceof HostData) {
						HostData hostData = (HostData)e.getItem();
						int hostPort = hostData.getPort();
						portField.setText(String.valueOf(hostPort));
					}
					break;
				case ItemEvent.DESELECTED:
					break;
				}
			}
			
		});
		
		// This listener is shared by the address editor and the port field; any edit to either
		// re-evaluates whether Find is allowed.
		DocumentListener dl = new DocumentListener() {
			
			@Override
			public void insertUpdate(DocumentEvent e) {
				update();
			}
			
			@Override
			public void removeUpdate(DocumentEvent e) {
				update();
			}
			
			@Override
			public void changedUpdate(DocumentEvent e) {
				update();
			}
			
			private void update() {
				boolean enabled = true;
				// Only emptiness is checked, so non-numeric port text still enables Find.
				enabled = enabled && (portField.getText().length() != 0);
				Component c = addressField.getEditor().getEditorComponent();
				// The address is checked only when the combo editor is a text component; otherwise
				// only the port decides.
				if (c instanceof JTextComponent)
					enabled = enabled && (((JTextComponent)c).getText().length() != 0);
				findButton.setEnabled(enabled);
			}
			
		};
		Component editor = addressField.getEditor().getEditorComponent();
		if (editor instanceof JTextComponent)
			((JTextComponent)editor).getDocument().addDocumentListener(dl);
		portField.getDocument().addDocumentListener(dl);
		
		findButton.setDefaultCapable(true);
		// The button starts disabled because the address is empty, even though the port field
		// already has text.
		findButton.setEnabled(false);
		
		saveCheckBox.setToolTipText(
				new StringBuilder()
				.append("<html>")
				.append("If selected, the host information will be saved persistently and<br>")
				.append("the host will be automatically discovered the next time<br>")
				.append("the ConfigTool is launched.")
				.append("</html>").toString()
				);
		
		Container content = getContentPane();
		content.setLayout(new GridBagLayout());
		// The content is a grid: prompt, separator, address row, port row, checkbox, and the
		// button panel in row 5, which spans the remaining rows.
		content.add(
			createDialogPromptPanel(),
			new GridBagConstraints(
				0, 0,
				GridBagConstraints.REMAINDER, 1,
				0.6d, 0.0d,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(10, 10, 10, 10),
				0, 0
			)
		);
		content.add(
			new JSeparator(),
			new GridBagConstraints(
				0, 1,
				GridBagConstraints.REMAINDER, 1,
				0.0d, 0.0d,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 10, 10, 10),
				0, 5
			)
		);
		content.add(
			new JLabel("Host Address:"),
			new GridBagConstraints(
				0, 2,
				1, 1,
				0.0d, 0.0d,
				GridBagConstraints.LINE_START,
				GridBagConstraints.NONE,
				new Insets(5, 10, 5, 5),
				0, 0
			)
		);
		content.add(
			addressField,
			new GridBagConstraints(
				1, 2,
				GridBagConstraints.REMAINDER, 1,
				0.2d, 0.0d,
				GridBagConstraints.LINE_START,
				GridBagConstraints.BOTH,
				new Insets(5, 5, 5, 10),
				0, 0
			)
		);
		content.add(
			new JLabel("Agent Port:"),
			new GridBagConstraints(
				0, 3,
				1, 1,
				0.0d, 0.0d,
				GridBagConstraints.LINE_START,
				GridBagConstraints.NONE,
				new Insets(5, 10, 5, 5),
				0, 0
			)
		);
		content.add(
			portField,
			new GridBagConstraints(
				1, 3,
				1, 1,
				0.0d, 0.0d,
				GridBagConstraints.LINE_START,
				GridBagConstraints.BOTH,
				new Insets(5, 5, 5, 10),
				0, 0
			)
		);
		content.add(
			saveCheckBox,
			new GridBagConstraints(
				1, 4,
				1, 1,
				0.0d, 0.0d,
				GridBagConstraints.LINE_START,
				GridBagConstraints.NONE,
				new Insets(5, 0, 5, 10),
				0, 0
			)
		);
		content.add(
			createDialogButtonPanel(),
			new GridBagConstraints(
				0, 5,
				GridBagConstraints.REMAINDER, GridBagConstraints.REMAINDER,
				0.0d, 0.0d,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets(0, 10, 15, 10),
				0, 0
			)
		);
		// Enter triggers Find once it is enabled.
		getRootPane().setDefaultButton(findButton);
		
		setResizable(false);
		setModal(true);
		// Closing only hides the dialog, so the same instance and its combo entries survive
		// between uses.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		pack();
		setLocationRelativeTo(null);
		
		addComponentListener(new ComponentAdapter() {
			
			@Override
			public void componentShown(ComponentEvent e) {
				if (e.getComponent() == FindHostDialog.this) {
					// Focus the address field when this dialog is displayed so
					//   that the user is ready to enter values
					addressField.getEditor().getEditorComponent().requestFocus();
					// Hosts are reloaded on every show; the de-duplicating model keeps the combo
					// box from growing with repeats.
					loadHosts();
				}
			}
			
		});
	}
	
	/**
	 * @see java.awt.Window#processWindowEvent(java.awt.event.WindowEvent)
	 */
	@Override
	protected void processWindowEvent(WindowEvent e) {
		// For events that involve another window, the new state is compared with the activation
		// and deactivation ids to set or clear Find as the default button.
		if (e.getOppositeWindow() != null) {
			JDialog dlg = (JDialog)e.getWindow();
			if (e.getNewState() == WindowEvent.WINDOW_ACTIVATED) {
				dlg.getRootPane().setDefaultButton(findButton);
			}
			else if (e.getNewState() == WindowEvent.WINDOW_DEACTIVATED) {
				dlg.getRootPane().setDefaultButton(null);
			}
		}
		
		// Every event still reaches the superclass, so normal window handling runs after the
		// default-button change.
		super.processWindowEvent(e);
	}
	
	/**
	 * Unlike the delete dialog's load, this one never clears the combo model and shows no busy
	 * status; it only adds entries that are not already present.
	 */
	private void loadHosts() {
		SwingWorker<List<HostData>, Void> worker = new SwingWorker<List<HostData>, Void>() {
			
			@Override
			protected List<HostData> doInBackground() throws Exception {
				return HostDataPersistentStorage.getInstance().load(false);
			}
			
			@Override
			protected void done() {
				if (!isCancelled()) {
					try {
						List<HostData> hosts = get();
						for (HostData hd : hosts)
							addressModel.addElement(hd);
						// Autocompletion is added only when the combo box has at least one entry.
						if (addressModel.getSize() > 0)
							AutoCompleteDecorator.decorate(addressField);
					} catch (InterruptedException ie) {
						STATUS.log(Level.WARNING, "Loading saved hosts was interrupted", ie);
					} catch (ExecutionException ee) {
						// A missing storage file, seen as a StorageException caused by
						// FileNotFoundException, is printed to the standard error stream instead
						// of being logged as a warning.
						boolean logError = true;
						
						if (ee.getCause() instanceof StorageException
								&& ee.getCause().getCause() != null
								&& ee.getCause().getCause() instanceof FileNotFoundException)
							logError = false;
						
						if (logError)
							STATUS.log(Level.WARNING, "Failed to load saved hosts: " + ee.getCause().getMessage(), ee);
						else
							ee.printStackTrace();
					}
				} else
					STATUS.log(Level.INFO, "Loading saved hosts was cancelled");
			}
			
		};
		worker.execute();
	}
	
	// Creates the dialog information panel
	private JPanel createDialogPromptPanel() {
		JPanel promptPanel = new JPanel(new GridBagLayout());
		
		JTextArea promptArea = new JTextArea();
		promptArea.setText("Provide the IP address or hostname of the computer, and the network port for its agent:");
		promptArea.setEditable(false);
		promptArea.setHighlighter(null);
		// The dialog's background and bold font make the prompt read as a heading rather than an
		// input.
		promptArea.setBackground(getBackground());
		promptArea.setLineWrap(true);
		promptArea.setWrapStyleWord(true);
		promptArea.setColumns(40);
		promptArea.setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
		
		promptPanel.add(
			promptArea,
			new GridBagConstraints(
				0, 0,
				GridBagConstraints.REMAINDER, GridBagConstraints.REMAINDER,
				1.0d, 1.0d,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0),
				0, 0
			)
		);
		
		return promptPanel;
	}
	
	// Creates the dialog button panel
	private JPanel createDialogButtonPanel() {
		// The single Find button is centered in its own panel.
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		
		buttonPanel.add(
			findButton,
			new GridBagConstraints(
				0, 0,
				1, 1,
				1.0d, 1.0d,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0, 0
			)
		);
		
		return buttonPanel;
	}
	
	// The action taken when the internal find button is pressed
	private class FindButtonAction extends AbstractAction {
		
		public FindButtonAction() {
			super("Find");
		}
		
		/**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// The editor component is cast to JTextField to read the address as typed, which may
			// differ from the selected combo item.
			final String address = ((JTextField)addressField.getEditor().getEditorComponent()).getText();
			// Integer.valueOf throws NumberFormatException for non-numeric text such as "abc", on
			// the event thread and before any worker starts.
			final int port = Integer.valueOf(portField.getText());
			// An unresolved address skips name lookup here, leaving resolution to findHost on the
			// background thread.
			final InetSocketAddress sa = InetSocketAddress.createUnresolved(address, Integer.valueOf(portField.getText()));
			
			final ActionDialog status = new ActionDialog("Finding Host", "Connecting to " + address + "...", true);
			final SwingWorker<Host, Void> f = new SwingWorker<Host, Void>() {
				
				@Override
				protected Host doInBackground() throws IOException, CfgdException {
					// Discovery runs off the event thread; its IOException or CfgdException
					// reaches done() wrapped in an ExecutionException.
					return HostManager.getInstance().findHost(sa);
				}
				
				@Override
				protected void done() {
					if (!isCancelled()) {
						try {
							Host host = get();
							Logger.global.log(Level.INFO, "Discovery of {0} completed: {1}",
									new Object[] { sa, host });
							
							// The progress dialog closes only after get() returns, so a failure
							// goes through the error path below.
							status.setVisible(false);
							
							STATUS.log(Level.INFO, "The remote agent was discovered on {0}.", host.getHostName());
							
							// The address and port are saved only after discovery succeeds and
							// only if the box is checked.
							if (saveCheckBox.isSelected()) {
								// Prevent the address entry from being
								//   duplicated in the combo box
								if (addressModel.getIndexOf(address) == -1)
									addressModel.addElement(address);
								// A StorageException from save is caught below and logged; the
								// host was still found.
								hostStore.save(new HostData(address, port));
							}
						} catch (InterruptedException ie) {
							STATUS.log(Level.WARNING, "Discovery of {0} was interrupted", sa.getHostName());
						} catch (ExecutionException ee) {
							// The connect-error message is built from the address and the
							// underlying cause, then logged and shown to the user.
							ErrorInfo msg = ErrorInfo.newConnectError(sa, ee.getCause());
							
							STATUS.log(Level.WARNING, msg.getMessage(), ee.getCause());
							status.setVisible(false);
							msg.showDialogBox();
							// The show is queued rather than called directly, so done() returns
							// before this modal dialog blocks in setVisible.
							EventQueue.invokeLater(new Runnable() {
								
								@Override
								public void run() {
									FindHostDialog.this.setVisible(true);
								}
								
							});
						} catch (StorageException se) {
							STATUS.log(Level.WARNING, "Failed to save the host information: " + se.getMessage(), se);
						}
					} else {
						// Cancelling also hides the progress dialog and reopens this dialog so the
						// user can edit the address.
						STATUS.log(Level.INFO, "Discovery of {0} was cancelled", sa.getHostName());
						status.setVisible(false);
						EventQueue.invokeLater(new Runnable() {
						
							@Override
							public void run() {
								FindHostDialog.this.setVisible(true);
							}
							
						});
					}
					
				}
			};
			// The worker starts before the progress dialog is shown, and setFuture hands the
			// worker to the ActionDialog.
			f.execute();
			
			status.pack();
			status.setFuture(f);
			
			// This dialog is hidden before the progress dialog appears; done() brings it back only
			// on failure or cancellation.
			setVisible(false);
			status.setLocationRelativeTo(getOwner());
			status.setVisible(true);
		}
		
	}
	
}
