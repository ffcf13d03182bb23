/*
 * Builds a Swing terminal tab that sends typed commands to a RAID controller's command line and
 * shows the replies. A JTextArea acts as the terminal: text before lineStart is the read-only
 * transcript, and text after it is the command being typed. Rebound editor actions keep typing,
 * deleting and pasting on the far side of that boundary. Enter hands the pending text to execute,
 * which runs it on a SwingWorker and locks the area until done() appends the reply and moves
 * lineStart. A driver listener sets or clears cli, a hierarchy listener toggles verbose mode as
 * the panel is shown or hidden, and the up and down keys walk a command history.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hba.DriverException;
import com.pelravex.hba.ExpressSasRaid;
import com.pelravex.hba.SysCallException;
import com.pelravex.hba.vda.CLI;
import com.pelravex.hba.vda.VdaException;
import com.pelravex.hbaconfig.raid.EventQueueTrampoline;
import com.pelravex.hbaconfig.swing.NonScrollingPanel;
import com.pelravex.hbaconfig.tree.AdapterNode;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.device.Device;
import com.pelravex.system.event.DeviceDriverAdapter;
import com.pelravex.system.event.DeviceDriverEvent;
import com.pelravex.system.event.DeviceDriverListener;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

import org.jdesktop.swingworker.SwingWorker;

/**
 * Specialized tab panel for the SAS RAID.
 */
public class CliTabPanel extends TabPanel {

	/**
	 * Shared beep, played whenever a key would touch the transcript or history has no further
	 * entry.
	 */
	private static final Action BEEP = new DefaultEditorKit.BeepAction();
	
	private JTextArea text = new JTextArea();
	/**
	 * Set only when the loaded driver is an ExpressSasRaid and cleared on unload; while it is null
	 * the hierarchy listener sends nothing.
	 */
	private CLI cli;
	private final AdapterNode node;
	private final Device device;
	/**
	 * Command history; empty lines and repeats of the newest entry are not added.
	 */
	private List commands = new ArrayList();
	/**
	 * Index into commands for up/down navigation; a value equal to commands.size() means past the
	 * newest entry, i.e. a blank prompt.
	 */
	private int command = 0;
	/**
	 * Document offset where the editable command begins; every offset below it is transcript.
	 */
	private int lineStart = 0;
	
	/**
	 * When verifyJava5ClassVersionSupport throws ClassNotFoundException, init never runs, so no
	 * listeners or key actions are installed and only the message is shown.
	 */
	public CliTabPanel(AdapterNode node) {
		super("RAID CLI", "Command line interface for the hardware RAID setup");
		this.node = node;
		device = node.getDevice();
		try {
			verifyJava5ClassVersionSupport();
			init();
		}
		catch (ClassNotFoundException cnfe) {
			String msg = "<html>RAID CLI access requires Java 5.0 or later.</html>";
			jScrollPane.setViewportView(new MessagePanel(msg));
		}
	}

	/**
	 * The terminal panel is built here but not shown at first: the viewport holds the "driver must
	 * be loaded" message until driverLoaded swaps cliPanel in.
	 */
	private void init() {
		final NonScrollingPanel cliPanel = 
			new NonScrollingPanel(new GridBagLayout());
		jScrollPane.getViewport().setView(cliPanel);
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1, 0, 
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 
			new Insets(15, 15, 10, 15), 0, 0);
		cliPanel.add(new JLabel("<html><body>Enter CLI commands into the " +
			"terminal window below. An asterisk next to the ready prompt " +
			"indicates that a <b>SaveConfiguration</b> is needed to make the " +
			"changes persistent.</body></html>"), gbc);
		gbc.gridy = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets.top = 10;
		gbc.insets.bottom = 15;
		cliPanel.add(new JScrollPane(text, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
			JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), gbc);
		text.setLineWrap(false);
		text.setWrapStyleWord(false);
		text.setColumns(80);
		text.setFont(new Font("Monospaced", Font.PLAIN, text.getFont().getSize()));
		text.setBackground(Color.BLACK);
		text.setForeground(Color.WHITE);
		text.setCaretColor(Color.WHITE);
		// Block caret, see TerminalCaret below.
		text.setCaret(new TerminalCaret());
		mainPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		final MessagePanel p = 
			new MessagePanel("The controller driver must be loaded to access the command line.");
		jScrollPane.setViewportView(p);
		DeviceDriverListener driverListener = (DeviceDriverListener) EventQueueTrampoline.newInstance(new DeviceDriverAdapter() {
			// Any driver other than an ExpressSasRaid leaves cli as it was and shows the message
			// panel; an IOException shows its message, or its toString when the message is null.
			public void driverLoaded(DeviceDriverEvent e) {
				try {
					Object driver = device.getDriver();
					if (driver instanceof ExpressSasRaid) {
						cli = ((ExpressSasRaid)driver).getCli();
						jScrollPane.setViewportView(cliPanel);
					}
					else jScrollPane.setViewportView(p);
				}
				catch (IOException ex) {
					ex.printStackTrace();
					String msg = ex.getMessage();
					if (msg == null) msg = ex.toString();
					jScrollPane.setViewportView(new MessagePanel(msg));
				}
			}

			public void driverUnloaded(DeviceDriverEvent e) {
				cli = null;
				jScrollPane.setViewportView(p);
			}
		}, DeviceDriverListener.class);
		device.addDriverListener(driverListener);
		
		final ActionMap actionMap = text.getActionMap();
		cliPanel.addHierarchyListener(new HierarchyListener() {
			
			// verbose records whether verbose mode was last enabled by this listener; initial
			// makes the first showing run "info brief" through infoHandler instead.
			boolean verbose = false;
			boolean initial = true;
			
			public void hierarchyChanged(HierarchyEvent e) {
				// Only parent or showing changes are acted on, and nothing is sent while cli is
				// null.
				if (e.getID() == HierarchyEvent.HIERARCHY_CHANGED && cli != null) {
					final long mask = HierarchyEvent.PARENT_CHANGED | HierarchyEvent.SHOWING_CHANGED;
					if ((e.getChangeFlags() & mask) == 0) return;
					// The first showing displays the "info brief" reply; later showings only
					// re-enable verbose mode silently, and hiding or detaching disables it
					// silently.
					if (cliPanel.getParent() != null && cliPanel.getParent().isValid() && cliPanel.isShowing()) {
						if (!verbose) {
							if (initial) {
								initial = false;
								execute(infoHandler, "info brief", true);
							}
							else execute("set verbosemode enabled", false);
							verbose = true;
						}
						text.requestFocusInWindow();
					}
					else if (verbose) {
						execute("set verbosemode disabled", false);
						verbose = false;
					}
				}
			}
			
		});
		
		// Replaces Enter. While a command is running the area is not editable, so Enter only
		// beeps.
		actionMap.put("insert-break", new AbstractAction(){
			
			public void actionPerformed(ActionEvent e) {
				if (!text.isEditable()) {
					BEEP.actionPerformed(e);
					return;
				}
				try {
					Document doc = text.getDocument();
					// Everything from lineStart to the end is the command; the newline is appended
					// before execution so the reply starts on its own line.
					String command = doc.getText(lineStart, doc.getLength() - lineStart);
					text.append("\n");
					execute(command, true);
					// Example: with history [a, b], entering "b" adds nothing and resets the index
					// to 2 (a blank prompt). An empty line still runs but leaves the history and
					// the index alone.
					Object last = commands.size() > 0 ? commands.get(commands.size()-1) : "";
					if (command.length() != 0) {
						if (!command.equals(last)) {
							commands.add(command);
						}
						CliTabPanel.this.command = commands.size();
					}
				}
				catch (BadLocationException ble) {
					STATUS.log(Level.SEVERE, "Internal application error: " + ble.getMessage(), ble);
				}
			}
			
		});
		
		// New unnamed keymap whose parent is the current one, so the default action can be
		// overridden here while unbound keys still resolve through the parent.
		Keymap keymap = JTextComponent.addKeymap(null, text.getKeymap());
		text.setKeymap(keymap);
		keymap.setDefaultAction(new AbstractAction() {
			
			// Read before setDefaultAction runs, so this resolves to the parent's insert action,
			// not to this wrapper.
			private Action action = text.getKeymap().getDefaultAction();
			
			public void actionPerformed(ActionEvent e) {
				int mod = e.getModifiers();
				String content = e.getActionCommand();
				// Plain typed characters (non-empty content, no modifier other than Shift) whose
				// caret or selection starts in the transcript first move the caret to the end, so
				// the text lands in the command.
				if ((text.getCaretPosition() < lineStart || text.getSelectionStart() < lineStart) &&
					 content != null && content.length() > 0 && (mod & ~ActionEvent.SHIFT_MASK) == 0) 
				{
					text.setCaretPosition(text.getDocument().getLength());
				}
				action.actionPerformed(e);
			}
			
		});
		
		// Deletes and left-movement are wrapped so they cannot cross lineStart; backward wrappers
		// test the offset before the selection start, forward ones the selection start itself.
		Action action = actionMap.get(DefaultEditorKit.backwardAction);
		actionMap.put(DefaultEditorKit.backwardAction, new PositionFilterAction(action, true));
		action = actionMap.get(DefaultEditorKit.deletePrevCharAction);
		actionMap.put(DefaultEditorKit.deletePrevCharAction, new PositionFilterAction(action, true));
		action = actionMap.get(DefaultEditorKit.deleteNextCharAction);
		actionMap.put(DefaultEditorKit.deleteNextCharAction, new PositionFilterAction(action, false));
		action = actionMap.get(DefaultEditorKit.deletePrevWordAction);
		if (action != null) {
			actionMap.put(DefaultEditorKit.deletePrevWordAction, new PositionFilterAction(action, true));
		}
		action = actionMap.get(DefaultEditorKit.deleteNextWordAction);
		if (action != null) {
			actionMap.put(DefaultEditorKit.deleteNextWordAction, new PositionFilterAction(action, false));
		}
		
		actionMap.put(DefaultEditorKit.insertTabAction, new AutoCompleteAction());
		// Steps back through history and shows that entry; at index 0 it only beeps. In both cases
		// the caret ends at the document end.
		actionMap.put(DefaultEditorKit.upAction, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (command > 0) {
					showHistoricCommand(--command);
				}
				else {
					BEEP.actionPerformed(e);
				}
				text.setCaretPosition(text.getDocument().getLength());
			}
		});
		// Example: with 2 entries at index 1, the index becomes 2 and the prompt is cleared;
		// already at 2, it only beeps.
		actionMap.put(DefaultEditorKit.downAction, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (command < commands.size()) {
					if (++command == commands.size()) {
						text.replaceRange("", lineStart, text.getDocument().getLength());
					}
					else {
						showHistoricCommand(command);
					}
				}
				else {
					BEEP.actionPerformed(e);
				}
				text.setCaretPosition(text.getDocument().getLength());
			}
		});
		action = actionMap.get(DefaultEditorKit.beginAction);
		// Scrolls the view to the top without moving the caret.
		actionMap.put(DefaultEditorKit.beginAction, new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				Rectangle rect = text.getVisibleRect();
				rect.y = 0;
				rect.x = 0;
				text.scrollRectToVisible(rect);
			}
		});
		action = actionMap.get(DefaultEditorKit.beginLineAction);
		// Line-start is allowed only when the selection start is at or after lineStart.
		actionMap.put(DefaultEditorKit.beginLineAction, new PositionFilterAction(action, false));
		action = actionMap.get(DefaultEditorKit.endAction);
		// Scrolls toward the bottom without moving the caret.
		actionMap.put(DefaultEditorKit.endAction, new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				Rectangle rect = text.getVisibleRect();
				rect.x = 0;
				rect.y = text.getPreferredScrollableViewportSize().height;
				text.scrollRectToVisible(rect);
			}
		});
		action = actionMap.get(DefaultEditorKit.pageUpAction);
		// Page up and page down scroll by one block increment and leave the caret where it is.
		actionMap.put(DefaultEditorKit.pageUpAction, new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				Rectangle rect = text.getVisibleRect();
				rect.y -= text.getScrollableBlockIncrement(rect, SwingConstants.VERTICAL, -1);
				text.scrollRectToVisible(rect);
			}
		});
		action = actionMap.get(DefaultEditorKit.pageDownAction);
		actionMap.put(DefaultEditorKit.pageDownAction, new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				Rectangle rect = text.getVisibleRect();
				rect.y += text.getScrollableBlockIncrement(rect, SwingConstants.VERTICAL, 1);
				text.scrollRectToVisible(rect);
			}
		});
		
		// Cut only beeps, so transcript text can't be removed this way.
		actionMap.put(DefaultEditorKit.cutAction, BEEP);
		actionMap.put(DefaultEditorKit.pasteAction, new AbstractAction() {
			// Read before put replaces the binding, so this is the original paste action; a paste
			// that starts in the transcript moves the caret to the end first.
			private Action action = actionMap.get(DefaultEditorKit.pasteAction);
			public void actionPerformed(ActionEvent e) {
				if (text.getCaretPosition() < lineStart || text.getSelectionStart() < lineStart) {
					text.setCaretPosition(text.getDocument().getLength());
				}
				action.actionPerformed(e);
			}
		});
	}

	/**
	 * defaultHandler passes the command straight to cli.
	 */
	private boolean execute(String command, boolean showResponse) {
		return execute(defaultHandler, command, showResponse);
	}
	
	/**
	 * Runs handler.execute off the event thread and makes the area non-editable until done() runs
	 * back on the event thread. It returns true whatever the command's outcome.
	 */
	private boolean execute(final CommandHandler handler, final String command, final boolean showResponse) {
		final Document doc = text.getDocument();
		SwingWorker<String, Void> worker = new SwingWorker<String, Void>() {
			
			protected String doInBackground() throws Exception {
				return handler.execute(command);
			}
			
			protected void done() {
				boolean success = false;
				try {
					if (showResponse) {
						text.append(get());
						text.append("\n");
					}
					success = true;
				}
				catch (InterruptedException ie) {
					text.append(">> Command interrupted <<\n");
				}
				catch (ExecutionException ee) {
					// VdaException, DriverException and SysCallException print a prefix plus their
					// message; any other non-null cause prints its full stack trace, and that
					// early return still passes through finally.
					Throwable cause = ee.getCause();
					if (cause instanceof VdaException) {
						text.append("Internal Error: ");
					}
					else if (cause instanceof DriverException) {
						text.append("Driver Error: ");
					}
					else if (cause instanceof SysCallException) {
						text.append("System Error: ");
					}
					else if (cause instanceof Throwable) {
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						cause.printStackTrace(pw);
						pw.close();
						text.append(sw.toString());
						return;
					}
					else {
						text.append("Unknown Error: ");
					}
					text.append(cause.getMessage());
					text.append("\n");
				}
				finally {
					// Example of a silent toggle: prompt at offset 100 with "abc" typed, so the
					// length is 103. The caret moves to 103, but lineStart is restored to 100, so
					// "abc" stays editable. Shown replies and all failures move lineStart to the
					// end instead.
					if (!success || showResponse) text.append("\n");
					int start = lineStart;
					lineStart = doc.getLength();
					text.setCaretPosition(lineStart);
					if (!showResponse && success) lineStart = start;
					text.setEditable(true);
				}
			}
			
		};
		worker.execute();
		text.setEditable(false);
		return true;
	}
	
	/**
	 * Clears the global focus owner before requesting focus, then on a later event makes the caret
	 * visible if focus reached the text area.
	 */
	void tabSelected(){
		KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		kfm.clearGlobalFocusOwner();
		text.requestFocusInWindow();
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				Caret c = text.getCaret();
				if (c != null && text.hasFocus()) {
					c.setVisible(true);
				}
			}
		});
	}
	
	/**
	 * Replaces the pending input, from lineStart to the end, with the chosen history entry.
	 */
	private void showHistoricCommand(int command) {
		text.replaceRange((String)commands.get(command), lineStart, text.getDocument().getLength());
	}
	
	private boolean locationIsEditable(int location) {
		return lineStart <= location;
	}
	
	/**
	 * Sends a command to cli; subclassed by infoHandler.
	 */
	private class CommandHandler {
		
		public String execute(String command) throws IOException {
			return cli.execute(command);
		}
		
	}
	
	private final CommandHandler defaultHandler;
	
	{
		// The instance initializer runs before the constructor body, so the handler exists before
		// init installs actions that use it.
		defaultHandler = new CommandHandler();
	}
	
	/**
	 * Enables verbose mode and runs the command; if the reply starts with "ERROR", it runs plain
	 * "info" and returns that reply instead.
	 */
	private final CommandHandler infoHandler = new CommandHandler() {
		public String execute(String command) throws IOException {
			super.execute("set verbosemode enabled");
			final String response = super.execute(command);
			if (response.startsWith("ERROR")) return super.execute("info");
			return response;
		}
		
	};
	
	/**
	 * Bound to Tab; it does nothing, so no tab character is inserted.
	 */
	private static class AutoCompleteAction extends AbstractAction {
		
		AutoCompleteAction() {}
		
		public void actionPerformed(ActionEvent e) {
			// Swallow the event
		}
		
	}
	
	/**
	 * Runs the wrapped action only when the offset it would affect is editable, and otherwise
	 * beeps; a null delegate does nothing. Example: with lineStart 100 and the caret at 100,
	 * backspace tests 99 and beeps, while delete tests 100 and runs.
	 */
	private class PositionFilterAction extends AbstractAction {
		
		private final Action delegate;
		private final boolean backward;
		
		public PositionFilterAction(Action delegate, boolean backward) {
			this.delegate = delegate;
			this.backward = backward;
		}
		
		public void actionPerformed(ActionEvent e) {
			if (delegate != null) {
				JTextComponent text = (JTextComponent)e.getSource();
				int start = text.getSelectionStart();
				int caret = backward ? start - 1 : start;
				if (locationIsEditable(caret)) {
					delegate.actionPerformed(e);
				}
				else {
					BEEP.actionPerformed(e); 
				}
			}
		}
		
	}
	
	/**
	 * Block caret drawn in XOR over the character at the dot. It blinks every 500 ms except on
	 * macOS, which keeps DefaultCaret's default rate.
	 */
	private static class TerminalCaret extends DefaultCaret {
		
		TerminalCaret() {
			if (!OperatingSystem.getLocalInstance().isMacOSX()) setBlinkRate(500);
		}
		
		/**
		 * Records the damaged area and uses the component width until paint has measured a
		 * character, so the repaint covers the whole caret.
		 */
		protected synchronized void damage(Rectangle r) {
			if (r != null) {
				x = r.x;
				y = r.y;
				height = r.height;
				if (width <= 0) width = getComponent().getWidth();
				repaint();
			}
		}
		
		public void paint(Graphics g) {
			JTextComponent comp = getComponent();
			if (comp == null || !isVisible()) return;
			try {
				int dot = getDot();
				Rectangle r = comp.modelToView(dot);
				if (r == null) return;
				// Reads the character under the caret so the block can match its width.
				char dotChar = comp.getText(dot, 1).charAt(0);
				
				// When the dot has moved, the old rectangle is repainted before the new one is
				// adopted.
				if ((x != r.x) || (y != r.y)) {
					// Clear the previous position
					repaint();
					// Assume the new position
					x = r.x;
					y = r.y;
					height = r.height;
				}
				
				g.setColor(comp.getCaretColor());
				// XOR against the background draws the caret over the glyph without hiding it.
				g.setXORMode(comp.getBackground());
				
				width = g.getFontMetrics().charWidth(dotChar);
				// Zero-width characters fall back to the width of a space.
				if (width == 0) width = g.getFontMetrics().charWidth(' ');
				
				// On Windows the caret is a 3-pixel bar at the bottom of the line; elsewhere it is
				// a full-height block.
				if (OperatingSystem.getLocalInstance().isWindows()) {
					g.fillRect(r.x, r.y + (r.height - 3), width, 3);
				}
				else g.fillRect(r.x, r.y, width, r.height);
			}
			catch (BadLocationException ble) {
				return;
			}
		}
		
	}
	
}
