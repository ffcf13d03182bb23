/*
 * Swing panel that edits the SNMP agent settings of a remote SnmpService and writes them back. The
 * constructor fetches the stored configuration and copies it into the widgets with
 * setCurrentConfiguration, then builds a status row, an agent section and a TRAP section. These
 * sit inside a reflectively created ButtonPanel whose Commit, Restore, Default, Test and Save MIBs
 * buttons drive the service. getCurrentConfiguration reads the widgets back into a new
 * SnmpConfiguration that carries the generation of the last configuration held in the
 * configuration field, and commit and test send that object to the service. Selection and
 * list-data listeners keep the community and TRAP buttons enabled to match the lists, and
 * RemoteException failures are reported through showError.
 */
package com.pelravex.hbaconfig.snmp;

import com.pelravex.hbaconfig.raid.JTable;
import com.pelravex.service.snmp.AgentMode;
import com.pelravex.service.snmp.Community;
import com.pelravex.service.snmp.ServiceState;
import com.pelravex.service.snmp.ServiceStates;
import com.pelravex.service.snmp.SnmpConfiguration;
import com.pelravex.service.snmp.SnmpException;
import com.pelravex.service.snmp.SnmpGenerationException;
import com.pelravex.service.snmp.SnmpService;
import com.pelravex.service.snmp.TrapDestination;
import com.pelravex.system.OperatingSystem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.rmi.AccessException;
import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Every service call may throw RemoteException. Each action handler catches it and reports it,
 * except the constructor's first fetch, which lets it propagate to the caller.
 */
public class SnmpPanel extends JPanel
{
	/**
	 * Receives the short outcome message of each action (info on success, severe on failure),
	 * while LOG gets diagnostic entries with the underlying exception.
	 */
	private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");
	private static final Logger LOG = Logger.getLogger("com.pelravex.hbaconfig.snmp");

	/** Title used in dialogs owned by this class. */
	private static final String SNMP_SERVICE_TITLE = "SNMP Service";

	/** Preferences key for the last chosen MIB folder. */
	private static String BROWSE_LOCATION_PREF_KEY = "LastMibFolder";

	/**
	 * Besides the Refresh button, the constructor calls this action directly with a null event to
	 * fill the status labels once the panel is built.
	 */
	private final AbstractAction refreshServiceAction = new AbstractAction("Refresh")   {
        public void actionPerformed(ActionEvent e)
        {
            refreshServices(e);
        }
    };

    private final AbstractAction addCommunityAction = new AbstractAction("Add...")   {
        public void actionPerformed(ActionEvent e)
        {
        	addCommunity();
        }
    };
    
    private final AbstractAction editCommunityAction = new AbstractAction("Edit...")   {
        public void actionPerformed(ActionEvent e)
        {
        	editSelectedCommunity();
        }
    };
    
    private final AbstractAction removeCommunityAction = new AbstractAction("Remove")   {
        public void actionPerformed(ActionEvent e)
        {
        	removeSelectedCommunities();
        }
    };
    
    private final AbstractAction addTrapAction = new AbstractAction("Add...")   {
        public void actionPerformed(ActionEvent e)
        {
        	addTrapDestination();
        }
    };
    
    /**
     * Starts disabled; updateTrapActions enables it only when exactly one TRAP row is selected,
     * which editSelectedTrapDestination depends on.
     */
    private final AbstractAction editTrapAction = new AbstractAction("Edit...")   {
    	{
    		setEnabled(false);
    	}
    	
        public void actionPerformed(ActionEvent e)
        {
        	editSelectedTrapDestination();
        }
    };
    
    /**
     * Starts disabled until updateTrapActions sees at least one selected row. The community
     * actions need no such initializer because createAgentPanel calls updateCommunityActions
     * itself.
     */
    private final AbstractAction removeTrapAction = new AbstractAction("Remove")   {
        {
        	setEnabled(false);
        }
        
    	public void actionPerformed(ActionEvent e)
        {
        	removeSelectedTrapDestinations();
        }
    };
    
    private final AbstractAction commitAction = new AbstractAction("Commit")   {
        public void actionPerformed(ActionEvent e)
        {
            commit(e);
        }
    };
    
    /**
     * Also fired programmatically by commit when the user picks Restore after a generation
     * conflict.
     */
    private final AbstractAction restoreAction = new AbstractAction("Restore")   {
        public void actionPerformed(ActionEvent e)
        {
            restoreConfig(e);
        }
    };

    private final AbstractAction defaultAction = new AbstractAction("Default")   {
        public void actionPerformed(ActionEvent e)
        {
            defaultConfig(e);
        }
    };

    private final AbstractAction testAction = new AbstractAction("Test")   {
        public void actionPerformed(ActionEvent e)
        {
            test(e);
        }
    };

    private final AbstractAction saveMibAction = new AbstractAction("Save MIBs...")   {
        public void actionPerformed(ActionEvent e)
        {
        	saveMibs(e);
        }
    };

	/**
	 * Remote source and sink of every configuration, state, test and MIB request made by this
	 * panel.
	 */
	private SnmpService service;
	/**
	 * Configuration last loaded or committed. getCurrentConfiguration reads only its generation
	 * from it, so replacing it changes which generation the next commit or test sends.
	 */
	private SnmpConfiguration configuration;
	private final JLabel serviceStatus = new JLabel();
	private final JLabel trapStatus = new JLabel();
	/**
	 * Its selection is both the mode written by getCurrentConfiguration and an input to
	 * updateCommunityActions, which restricts the community buttons in SUBAGENT mode.
	 */
	private final JComboBox agentModes = new JComboBox<AgentMode>(AgentMode.values());
	/**
	 * Every add, edit, remove and load casts this list's model to DefaultListModel, so the model
	 * must stay a DefaultListModel.
	 */
	private final JList communityList = new JStripedList();
	/**
	 * Free text, parsed into a port only when getCurrentConfiguration runs; a bad value is
	 * reported there rather than while typing.
	 */
	private final JTextField listenPort = new JTextField(5);

	private final JCheckBox authTraps = new JCheckBox("Send Authentication TRAP");

	private final JCheckBox enableTraps = new JCheckBox("Enable TRAPs");

	private final TrapTableModel trapModel = new TrapTableModel();
	/**
	 * Created with an empty DefaultTableColumnModel, so its only columns are those createTrapPanel
	 * adds from TrapTableModel.Columns.
	 */
	private final JTable trapTable = new JTable(
			trapModel, new DefaultTableColumnModel());

	/**
	 * setCurrentConfiguration runs before the panels are built, so the widgets already hold the
	 * stored values when createAgentPanel attaches its listeners and first calls
	 * updateCommunityActions.
	 */
	public SnmpPanel(SnmpService service) throws RemoteException
	{
		super(new BorderLayout());
		this.service = service;
		setCurrentConfiguration(service.getSnmpConfiguration());

		JPanel content = new JPanel(new GridBagLayout());

		Insets insets = new Insets(10, 10, 5, 10);
		// Column 0, one row per panel, full width, with horizontal stretch and no vertical weight,
		// so the status row keeps its preferred height.
		GridBagConstraints gbc = new GridBagConstraints(0, GridBagConstraints.RELATIVE,
			GridBagConstraints.REMAINDER, 1, 1, 0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, insets, 0, 0);

		content.add(createStatusPanel(), gbc);
		// GridBagLayout copies the constraints on each add, so changing gbc affects only the
		// panels added afterward. The agent and TRAP panels fill both ways and split extra height
		// equally at 0.5 each.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets.top = 6;
		gbc.weighty = 0.5;
		content.add(createAgentPanel(), gbc);
		// Set after the agent panel is added, so only the TRAP panel gets the larger bottom gap.
		gbc.insets.bottom = 7;
		content.add(createTrapPanel(), gbc);

		// The content is wrapped in a ButtonPanel, which is created reflectively.
		try
		{
		    // ButtonPanel is looked up by name, and setAccessible lets its constructor and
		    // addButton be called whatever their declared access is. Buttons are added in the
		    // order Commit, Restore, Default, Test, Save MIBs.
		    Class<?> cl = Class.forName("com.pelravex.hbaconfig.panels.ButtonPanel");
		    Constructor<?> ctor = cl.getDeclaredConstructor(JPanel.class);
		    ctor.setAccessible(true);
		    JPanel buttonPanel = (JPanel)ctor.newInstance(content);
		    Method m = cl.getDeclaredMethod("addButton", JButton.class);
		    m.setAccessible(true);
		    m.invoke(buttonPanel, new JButton(commitAction));
		    m.invoke(buttonPanel, new JButton(restoreAction));
		    m.invoke(buttonPanel, new JButton(defaultAction));
		    m.invoke(buttonPanel, new JButton(testAction));
		    m.invoke(buttonPanel, new JButton(saveMibAction));
	        add(buttonPanel, BorderLayout.CENTER);
		}
		catch (ClassNotFoundException e)
		{
		    throw (Error)new NoClassDefFoundError().initCause(e);
		}
		catch (NoSuchMethodException e)
		{
		    throw (Error)new NoSuchMethodError().initCause(e);
		}
		catch (InvocationTargetException e)
		{
		    throw (Error)new InternalError().initCause(e);
		}
		catch (IllegalAccessException e)
		{
		    throw (Error)new IllegalAccessError().initCause(e);
		}
		catch (InstantiationException e)
		{
		    throw (Error)new InstantiationError().initCause(e);
		}

		// Obtain the initial service states.
		refreshServiceAction.actionPerformed(null);
	}

    /**
     * Builds a single row of label and value pairs for the system service and TRAP service states,
     * followed by the Refresh button.
     */
    private JPanel createStatusPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());

        // kInsets space each key label and vInsets each value label, so the gap before a value is
        // smaller than the gap after it.
        Insets kInsets = new Insets(5, 15, 0, 4);
        Insets vInsets = new Insets(4, 5, 0, 15);

        GridBagConstraints gbc = new GridBagConstraints(
                GridBagConstraints.RELATIVE, 0, 1, 0, 0, 0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE, kInsets, 0, 0);
        panel.add(new JLabel("System Service:"), gbc);
        gbc.insets = vInsets;
        panel.add(serviceStatus, gbc);
        gbc.insets = kInsets;
        panel.add(new JLabel("TRAP Service:"), gbc);
        gbc.insets = vInsets;
        panel.add(trapStatus, gbc);

        gbc.insets = kInsets;
        // A left gap of 40 separates the Refresh button from the status pairs; kInsets is not used
        // again after this change.
        gbc.insets.left = 40;
        panel.add(new JButton(refreshServiceAction), gbc);

        // Give both status labels the same preferred size, large enough for the longest state text.
        serviceStatus.setText(ServiceState.NOT_INSTALLED.toString());
        // Measures the label with the NOT_INSTALLED text and then with the UNKNOWN text, keeping
        // the larger width and height, and pins both status labels to that size so later text
        // changes from refreshServices do not shift the row.
        Dimension d = serviceStatus.getPreferredSize();
        int h = d.height;
        int w = d.width;
        serviceStatus.setText(ServiceState.UNKNOWN.toString());
        trapStatus.setText(ServiceState.UNKNOWN.toString());
        d = serviceStatus.getPreferredSize();
        d.height = Math.max(h, d.height);
        d.width = Math.max(w, d.width);
        serviceStatus.setPreferredSize(d);
        trapStatus.setPreferredSize(d);

        return panel;
    }

    /**
     * Left half: mode combo, port field and authentication checkbox in a label and value grid.
     * Right half: the community list with its buttons and a filler column.
     */
    private JPanel createAgentPanel()
	{
		Insets insets = new Insets(6, 7, 6, 7);
        GridBagConstraints gbc = new GridBagConstraints(0,
        		GridBagConstraints.RELATIVE, 1, 1, 0, 0,
        		GridBagConstraints.WEST,
        		GridBagConstraints.NONE, insets, 0, 0);

		JPanel left = new JPanel(new GridBagLayout());
		left.add(new JLabel("Mode:"), gbc);
		left.add(new JLabel("Port:"), gbc);

		gbc.gridx = 1;
		left.add(agentModes, gbc);
		left.add(listenPort, gbc);

		gbc.gridx = 0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
		left.add(authTraps, gbc);
        gbc.gridwidth = 1;

        // Agent mode determines community actions.
        agentModes.addItemListener(new ItemListener(){
            public void itemStateChanged(ItemEvent e)
            {
                updateCommunityActions();
            }
        });

        JPanel right = new JPanel(new GridBagLayout());
		gbc = new GridBagConstraints(0,
	    		GridBagConstraints.RELATIVE, 1, 1, 0.5, 0.0,
	    		GridBagConstraints.WEST,
	    		GridBagConstraints.HORIZONTAL, insets, 0, 0);
		right.add(new JLabel("Communities:"), gbc);

        communityList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        communityList.setVisibleRowCount(4);
        
        // Community actions enabled according to selection count.
        communityList.addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent e)
            {
            	if (!e.getValueIsAdjusting())
            	{
            		updateCommunityActions();
            	}
            }
        });

        // Community actions enabled according to list size.
        communityList.getModel().addListDataListener(new ListDataListener(){
            public void intervalAdded(ListDataEvent e)
            {
            	updateCommunityActions();
            }
            public void intervalRemoved(ListDataEvent e)
            {
            	updateCommunityActions();
            }
            public void contentsChanged(ListDataEvent e)
            {
            	updateCommunityActions();
            }
        });

        // The community actions are enabled according to the AgentMode selection as well.
        updateCommunityActions();

        JScrollPane scroll = new JScrollPane(communityList,
        		JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        		JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Only the scroll pane row takes extra height, so the label and buttons keep their
        // preferred height.
        gbc.weighty = 1.0;
        right.add(scroll, gbc);

        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // Align community buttons with those in the TRAP panel.
        JPanel buttonPanel = createButtonPanel(addCommunityAction,
        		editCommunityAction, removeCommunityAction);
        right.add(buttonPanel, gbc);

        // Filler in the next column.
        gbc.gridx++;
        gbc.gridy = 1;
        gbc.gridheight = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(0, 0, 0, 0);
        right.add(Box.createHorizontalBox(), gbc);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder("Agent"));
        insets = new Insets(0, 0, 0, 0);
        // Left and right halves each get half of any extra width.
        gbc = new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.5, 0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0);
        panel.add(left, gbc);
        panel.add(right, gbc);

        return panel;
	}

	/**
	 * Checkbox in column 0, with the TRAP table and its buttons placed in column 1.
	 */
	private JPanel createTrapPanel()
	{
		Insets insets = new Insets(6, 15, 6, 15);
		GridBagConstraints gbc = new GridBagConstraints(0,
	    		GridBagConstraints.RELATIVE, 1, 1, 0, 0,
	    		GridBagConstraints.WEST,
	    		GridBagConstraints.HORIZONTAL, insets, 0, 0);

		JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder("TRAPs"));
        panel.add(enableTraps, gbc);
        gbc.gridx = 1;

        // Configure the trap table.
        TableColumnModel cm = trapTable.getColumnModel();
        // One TableColumn per Columns value, bound to the model index from getIndex, with the
        // enum's toString as header. Only HOST gets AddressCellRenderer so IPv6 hosts are shown
        // bracketed.
        for (TrapTableModel.Columns e : TrapTableModel.Columns.values())
        {
            TableColumn tc = new TableColumn(e.getIndex());
            tc.setHeaderValue(e.toString());
            if (e == TrapTableModel.Columns.HOST)
            {
                tc.setCellRenderer(new AddressCellRenderer());
            }
            cm.addColumn(tc);
        }
        JTable table = trapTable;

        // TRAP actions enabled according to selection count.
        ListSelectionModel lsm = table.getSelectionModel();
        lsm.addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent e)
            {
            	if (!e.getValueIsAdjusting())
            	{
            		updateTrapActions();
            	}
            }
        });

        // Keeps the table's own preferred width but limits the visible height to five rows; more
        // rows scroll.
        Dimension d = table.getPreferredSize();
        d.height = table.getRowHeight() * 5;
        table.setPreferredScrollableViewportSize(d);

        JScrollPane scroll = new JScrollPane(table,
        		JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        		JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        panel.add(scroll, gbc);

        JPanel buttons = createButtonPanel(addTrapAction, editTrapAction, removeTrapAction);
        panel.add(buttons, gbc);

        return panel;
	}

    /**
     * Builds a single row of buttons bound to the given actions, so enabling or disabling an
     * action also changes its button.
     */
    private JPanel createButtonPanel(AbstractAction... actions)
    {
        // Align buttons according to preferred width of that col.
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        // Equal padding around buttons.
        Insets insets = new Insets(7, 7, 7, 7);
        GridBagConstraints gbc = new GridBagConstraints(
        		GridBagConstraints.RELATIVE,
        		0, 1, 0, 0, 0,
        		GridBagConstraints.WEST,
        		GridBagConstraints.NONE, insets, 0, 0);
        // Two passes: first find the widest preferred width, then set every button to it. For
        // example, widths 70, 85 and 80 all become 85, so the community and TRAP button rows line
        // up.
        JButton[] buttons = new JButton[actions.length];
        int width = 0;
        for (int i = 0; i < buttons.length; i++)
        {
        	buttons[i] = new JButton(actions[i]);
        	// Set the width of all buttons to the preferred width of the widest.
        	width = Math.max(buttons[i].getPreferredSize().width, width);
        }
        for (JButton b : buttons)
        {
        	Dimension d = b.getPreferredSize();
        	d.width = width;
        	b.setPreferredSize(d);
        	buttonPanel.add(b, gbc);
        }
        
        return buttonPanel;
    }
	
	/**
	 * The status labels also act as state: commit compares the system service label to RUNNING, so
	 * after a failed refresh both show UNKNOWN and commit treats the service as not running.
	 */
	private void refreshServices(ActionEvent e)
	{
		try
		{
			ServiceStates states = service.getSnmpServiceStates();
			serviceStatus.setText(states.getSnmpServiceState().toString());
			trapStatus.setText(states.getTrapServiceState().toString());
		}
		catch (RemoteException re)
		{
		    showError(re, "Unable to determine current SNMP system service states");
			serviceStatus.setText(ServiceState.UNKNOWN.toString());
			trapStatus.setText(ServiceState.UNKNOWN.toString());
		}
	}

	/**
	 * A null result means the dialog was cancelled. A successful add fires intervalAdded, which
	 * re-runs updateCommunityActions, so in SUBAGENT mode Add turns off after the first community.
	 */
	private void addCommunity()
	{
		Community community = getAgentCommunityInput(null);
		if (community != null)
		{
			DefaultListModel model = (DefaultListModel)communityList.getModel();
			model.addElement(community);
		}
	}

	/**
	 * Uses the lowest selected index, which is the only one because editCommunityAction is enabled
	 * only for a single selection. The edit dialog skips the duplicate check, so the unchanged
	 * name can be kept, and the result replaces the element at the same index.
	 */
	private void editSelectedCommunity()
	{
		// Editing is enabled only for single-selection.
		DefaultListModel model = (DefaultListModel)communityList.getModel();
		int idx = communityList.getSelectionModel().getMinSelectionIndex();
		Community community = (Community)model.getElementAt(idx);
		community = getAgentCommunityInput(community);
		if (community != null)
		{
			model.setElementAt(community, idx);
		}
	}
	
	/**
	 * The loop bounds are re-read on every pass; removing index i shifts only later entries, so
	 * lower selected indices still name the same elements. For example, with rows 1 and 3
	 * selected, row 3 is removed first and row 1 next.
	 */
	private void removeSelectedCommunities()
	{
		// Remove from the highest index down so the remaining indices stay valid.
		ListSelectionModel lsm = communityList.getSelectionModel();
		DefaultListModel data = (DefaultListModel)communityList.getModel();
		for (int i = lsm.getMaxSelectionIndex();
				i >= lsm.getMinSelectionIndex(); i--)
		{
			if (lsm.isSelectedIndex(i))
			{
				data.remove(i);
			}
		}
	}
	
	/**
	 * The destination returned by the dialog has already passed address, port, duplicate and
	 * community checks.
	 */
	private void addTrapDestination()
	{
		TrapDestination td = getTrapDestinationInput(null);
		if (td != null)
		{
			trapModel.add(td);
		}
	}
	
	/**
	 * getTrapDestinationInput checks no duplicates when editing, so the destination can be saved
	 * with its address unchanged; the result replaces the entry at the converted model index.
	 */
	private void editSelectedTrapDestination()
	{
		// Editing is enabled only for single-selection.
		int idx = trapTable.getSelectionModel().getMinSelectionIndex();
		// The model may be sorted, use conversion to prevent sort inconsistency.
		idx = trapTable.convertRowIndexToModel(idx);
		TrapDestination td = trapModel.get(idx);
		td = getTrapDestinationInput(td);
		if (td != null)
		{
			trapModel.set(idx, td);
		}
	}
	
	/**
	 * Selected rows are removed one by one through trapModel, from the highest selected index
	 * down.
	 */
	private void removeSelectedTrapDestinations()
	{
		// Remove from the highest index down so the remaining indices stay valid.
		ListSelectionModel lsm = trapTable.getSelectionModel();
		for (int i = lsm.getMaxSelectionIndex();
				i >= lsm.getMinSelectionIndex(); i--)
		{
			if (lsm.isSelectedIndex(i))
			{
				trapModel.remove(i);
			}
		}
	}
	
    /**
     * Sequence: build the configuration from the widgets (null means an error was already shown),
     * warn in SUBAGENT mode if the system service is not shown as running, then write it with a
     * generation check and resolve a conflict through a three-way choice.
     */
    private void commit(ActionEvent e)
    {
        SnmpConfiguration cfg = getCurrentConfiguration();
        if (cfg == null)
        {
            // An error has been displayed.
            return;
        }

        if (cfg.getAgentMode() == AgentMode.SUBAGENT
        	&& !serviceStatus.getText().equals(ServiceState.RUNNING.toString()))
        {
        	Object[] msg = new Object[] {"The system service does not appear to be running,",
        			"which is required to access the subagent.", Box.createVerticalStrut(5),
        			"Are you sure you want to continue?"};
        	int opt = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
            		msg, SNMP_SERVICE_TITLE, JOptionPane.YES_NO_OPTION,
            		JOptionPane.WARNING_MESSAGE);
        	if (opt != JOptionPane.YES_OPTION)
        	{
        	    return;
        	}
        }
        
        try
        {
            int generation = 0;
            try
            {
            	// First attempt passes false. The catch below shows that the service signals a
            	// generation that has changed since loading by throwing SnmpGenerationException,
            	// and the call is repeated with true only after the user picks Commit.
            	generation = service.setSnmpConfiguration(cfg, false);
            }
            catch (SnmpGenerationException sge)
            {
            	LOG.log(Level.WARNING, "The SNMP configuration was externally modified.", sge);
            	String msg = "The SNMP agent has been reconfigured since these settings were loaded."
            		+ "  Are you sure you want to overwrite those new settings?";
            	int opt = JOptionPane.showOptionDialog(JOptionPane.getRootFrame(),
                		msg, "Confirm Settings Overwrite", JOptionPane.YES_NO_CANCEL_OPTION,
                		JOptionPane.WARNING_MESSAGE, null,
                		new Object[] {"Commit", "Restore", "Cancel"}, "Cancel");
            	// The custom options map to indexes: Commit is YES_OPTION (0), Restore is
            	// NO_OPTION (1), and Cancel or closing the dialog falls to the final branch.
            	if (opt == JOptionPane.YES_OPTION)
            	{
            		generation = service.setSnmpConfiguration(cfg, true);
            	}
            	else if (opt == JOptionPane.NO_OPTION)
            	{
            		ActionEvent ae = new ActionEvent(this,
            				ActionEvent.ACTION_PERFORMED, "Restore");
            		restoreAction.actionPerformed(ae);
            	}
            	else
            	{
            		STATUS.info("No changes have been made to the SNMP configuration");
            	}
            }

            // generation stays 0 unless a set call returned a value. A zero return is treated the
            // same way: no message is shown and the configuration field keeps its old generation.
            if (generation != 0)
            {
            	// Storing the returned generation in the committed object and making it current
            	// means the next commit or test carries the new generation instead of causing a
            	// false conflict.
            	cfg.setGeneration(generation);
            	configuration = cfg;
            	String msg = "The SNMP agent has been reconfigured.";
            	STATUS.info(msg);
                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), msg,
                		SNMP_SERVICE_TITLE, JOptionPane.INFORMATION_MESSAGE);
            }
        }
        catch (SnmpException se)
        {
        	LOG.log(Level.SEVERE, "Unable to commit SNMP configuration.", se);
            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), se.getMessage(),
            		SNMP_SERVICE_TITLE, JOptionPane.ERROR_MESSAGE);
        }
        catch (RemoteException re)
        {
            showError(re, "Unable to commit the configuration");
        }
    }

    /**
     * Replaces every widget value with the configuration stored in the service, discarding
     * uncommitted edits, and adopts its generation.
     */
    private void restoreConfig(ActionEvent e)
    {
        try
        {
            SnmpConfiguration cfg = service.getSnmpConfiguration();
            setCurrentConfiguration(cfg);
        	STATUS.info("The current SNMP agent configuration has been restored.");
        }
        catch (RemoteException re)
        {
            showError(re, "Unable to restore the configuration");
        }
    }

    /**
     * setCurrentConfiguration also makes the default object the current configuration, so its
     * generation is the one the next commit sends.
     */
    private void defaultConfig(ActionEvent e)
    {
        try
        {
            SnmpConfiguration cfg = service.getDefaultSnmpConfiguration();
            setCurrentConfiguration(cfg);
        	STATUS.info("The default SNMP agent configuration has been loaded."
        			+ "  It must be committed to take effect.");
        }
        catch (RemoteException re)
        {
            showError(re, "Unable to obtain the default configuration");
        }
    }

    /**
     * Uses the same widget validation as commit. A test dialog is shown only when at least one
     * TRAP destination exists, and its text depends on the agent mode and the TRAP checkbox.
     */
    private void test(ActionEvent action)
    {
        SnmpConfiguration cfg = getCurrentConfiguration();
        if (cfg == null)
        {
        	// An error has been shown.
        	return;
        }
        
        try
        {
        	service.testSnmpConfiguration(cfg);
        	STATUS.info("The SNMP configuration test has completed successfully");
            // With no destinations, only the status log records the success.
            if (cfg.getTrapDestinations().size() != 0)
            {
            	String msg;
            	int type;
            	
            	// Disabled mode is checked first, so it reports the disabled agent even when the
            	// TRAP checkbox is ticked.
            	if (cfg.getAgentMode() != AgentMode.DISABLED)
            	{
            		if (cfg.getTrapsEnabled())
            		{
            			msg = "A warm start TRAP has been sent to the supplied destinations.";
            			type = JOptionPane.INFORMATION_MESSAGE;
            		}
            		else
            		{
            			msg = "No TRAPs will be sent while TRAP generation is not enabled.";
            			type = JOptionPane.WARNING_MESSAGE;
            		}
            	}
            	else
            	{
        			msg = "No TRAPs will be sent while the agent is disabled.";
        			type = JOptionPane.WARNING_MESSAGE;
            	}
            	
            	JOptionPane.showMessageDialog(
            			JOptionPane.getRootFrame(), msg, "SNMP Configuration Test", type);
            }
        }
        catch (SnmpException se)
        {
        	LOG.log(Level.SEVERE, "SNMP test failure.", se);
        	STATUS.severe("The SNMP configuration test failed");
            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
                se.getMessage(), SNMP_SERVICE_TITLE, JOptionPane.ERROR_MESSAGE);
        }
        catch (RemoteException re)
        {
        	showError(re, "Unable to test the SNMP configuration");
        }
    }

    /**
     * The folder is chosen before contacting the service, so cancelling the chooser makes no
     * remote call. The custom MIBs arrive as ZIP bytes and are unpacked by extractArchive.
     */
    private void saveMibs(ActionEvent e)
    {
    	ZipInputStream zip = null;
    	String dest = chooseDirectory();
    	if (dest != null)
    	{
    		try
    		{
    			byte[] mibs = service.getCustomMibs();
    			zip = new ZipInputStream(new ByteArrayInputStream(mibs));
    			
    			int count = extractArchive(dest, zip);
    			// A count of zero (nothing written, for example every entry skipped) or a negative
    			// count from Cancel both produce the cancelled message.
    			if (count > 0)
    			{
    				STATUS.info("The MIBs have been saved in " + dest);
    			}
    			else
    			{
    				STATUS.info("The MIB extraction has been cancelled.");
    			}
    		}
    		catch (RemoteException re)
    		{
    			showError(re, "Unable to obtain the MIB files");
    		}
    		catch (ClosedChannelException cce)
    		{
    			STATUS.log(Level.SEVERE,
    					"This client is no longer connected to the remote service.", cce);
    			JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
    					"This client is no longer connected to the remote service.",
                        SNMP_SERVICE_TITLE, JOptionPane.ERROR_MESSAGE);
    		}
    		catch (IOException ioe)
    		{
    			// Some IOExceptions have no message; toString then gives at least the exception
    			// class name for the dialog.
    			String msg = ioe.getMessage();
    			if (msg == null)
    			{
    				msg = ioe.toString();
    			}
    			STATUS.log(Level.SEVERE, "MIB extraction failure.", ioe);
    			JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
    					msg, SNMP_SERVICE_TITLE, JOptionPane.ERROR_MESSAGE);
    		}
    	}
    	else
    	{
    		STATUS.info("The MIB destination selection was cancelled.");
    	}
    }
    
    /**
     * Displays a dialog allowing the user to select a directory.
     * 
     * @return The absolute path of the selected directory; <code>null</code>
     * if the selection is cancelled.
     */
    private static String chooseDirectory()
    {
    	// Returns null unless a folder was chosen. On macOS a native FileDialog is used; elsewhere
    	// a JFileChooser limited to directories.
    	String filePath = null;
    	String title = "Select MIB Destination";
    	if (OperatingSystem.getLocalInstance().isMacOSX())
    	{
    	    // Let the native file dialog select folders instead of files.
    	    String prop = "apple.awt.fileDialogForDirectories";
    	    // Set only around this dialog and reset to false in the finally block, so later
    	    // FileDialogs in the process select files again even if showing this one throws.
    	    System.setProperty(prop, "true");
    	    try
    	    {
        	    FileDialog dlg = new FileDialog(JOptionPane.getRootFrame(),
    	    			title, FileDialog.LOAD);
        	    dlg.setVisible(true);
        	    // In folder mode the selection comes back split into getDirectory and getFile,
        	    // joined here; if either is null the dialog was cancelled and null is returned.
        	    filePath = dlg.getDirectory();
                String file = dlg.getFile();
                if (filePath != null && file != null)
                {
                    filePath += file;
                }
                else
                {
                    filePath = null;
                }
    	    }
    	    finally
    	    {
    	        System.setProperty(prop, "false");
    	    }
    	}
    	else
    	{
    	    Preferences preferences = Preferences.userRoot().node("com.pelravex.hbaconfig");
    	    String path = preferences.get(BROWSE_LOCATION_PREF_KEY, null);
        	// The chooser opens in the folder saved under BROWSE_LOCATION_PREF_KEY; a null path
        	// starts it at the chooser's default location.
        	JFileChooser chooser = new JFileChooser(path)
        	{
        	    // Ask before accepting a folder that does not exist yet.
        	    @Override
        	    public void approveSelection()
        	    {
        	        // A typed name that does not exist prompts first. The folder is not created
        	        // here: extractArchive's mkdirs creates it when the first file is written.
        	        File f = getSelectedFile();
        	        if (!f.exists())
        	        {
                    	Object[] options = new Object[]{"Yes", "No"};
            	        Object[] msg = new Object[] {"The folder " + f.getAbsolutePath()
            	                + " does not exist.", Box.createVerticalStrut(5),
            	                "Would you like to create it?"};
            	        int choice = JOptionPane.showOptionDialog(
            	                JOptionPane.getRootFrame(), msg, "Missing Directory",
            	                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null,
            	                options, options[1]);
    	                // Only an explicit No keeps the chooser open for another choice; Yes or
    	                // closing the prompt approves the selection.
    	                if (choice == JOptionPane.NO_OPTION)
    	                {
    	                    return;
    	                }
        	        }
    	            super.approveSelection();
        	    }
        	};
        	chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        	chooser.setDialogTitle(title);
        	chooser.setDialogType(JFileChooser.SAVE_DIALOG);
        	int result = chooser.showDialog(JOptionPane.getRootFrame(), "Select");
        	// The folder is stored in preferences only on approval, so a cancelled dialog leaves
        	// the previous start folder in place.
        	if (result == JFileChooser.APPROVE_OPTION)
        	{
        		filePath = chooser.getSelectedFile().getAbsolutePath();
        		preferences.put(BROWSE_LOCATION_PREF_KEY, filePath);
        	}
    	}
    	
    	return filePath;
    }
    
	/**
     * Extracts MIB file archives to the desired directory.
     * 
     * @param destDir The destination directory.
     * @param zipFile The archived MIBs.
     * @return The number of extracted MIB files; negated if the user cancelled.
     * @throws IOException If reading the archive or writing a file fails.
     */
    private static int extractArchive(String destDir, ZipInputStream zipFile)
    	throws IOException
    {
		// count holds the files written so far and is what is returned, or negated on Cancel;
		// buffer is reused for every entry.
		int count = 0;
		byte[] buffer = new byte[4096];
		
    	// get the zipped file list entry
    	ZipEntry nextEntry = zipFile.getNextEntry();
    	while (nextEntry != null)
    	{
    		// Directory entries write nothing; the folders they name are created when a file
    		// inside them is written.
    		if (nextEntry.isDirectory())
    		{
                zipFile.closeEntry();
                nextEntry = zipFile.getNextEntry();
                continue;
    		}
    		
    		// For example, an entry named ../a.mib under /tmp/m normalizes to /tmp/a.mib, which
    		// does not start with /tmp/m, so it is skipped.
    		File newFile = new File(destDir, nextEntry.getName());
    		// Skip entries that would be written outside the destination directory.
    		if (!newFile.toPath().normalize().startsWith(new File(destDir).toPath().normalize()))
    		{
                zipFile.closeEntry();
                nextEntry = zipFile.getNextEntry();
                continue;
    		}
        	// Creates any missing folders, including the chosen destination itself when the
        	// chooser's prompt approved a folder that did not exist.
        	File parent = new File(newFile.getParent());
        	if (!parent.exists())
        	{
        		parent.mkdirs();
        	}
        	
    		// The replace prompt shows both modification times. Replace (index 0) continues, Skip
    		// (1, the default button) moves to the next entry, and Cancel or closing the dialog
    		// stops extraction.
    		if (newFile.exists())
    		{
            	Object[] options = new Object[]{"Replace", "Skip", "Cancel"};
            	DateFormat f = SimpleDateFormat.getDateTimeInstance(
            			SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);
            	long time = nextEntry.getTime();
            	String newTime = "Unknown";
            	// ZipEntry.getTime returns -1 when the entry records no time, so "Unknown" is
            	// shown in that case.
            	if (time != -1)
            	{
            		newTime = f.format(Long.valueOf(time));
            	}
    	        Object[] msg = new Object[] {"The destination already contains \""
    	        		+ newFile.getName() + "\".", Box.createVerticalStrut(5),
    	        		"Would you like to replace the existing file",
    	        		Box.createVerticalStrut(1), "      modified: "
    	        		+ f.format(Long.valueOf(newFile.lastModified())),
    	        		Box.createVerticalStrut(4), "with this one?",
        	        	Box.createVerticalStrut(1), "      modified: " + newTime,
        	        	Box.createVerticalStrut(4)};
    	        int choice = JOptionPane.showOptionDialog(JOptionPane.getRootFrame(),
    	        		msg, "Confirm MIB Replace", JOptionPane.YES_NO_CANCEL_OPTION,
    	        		JOptionPane.WARNING_MESSAGE, null, options, options[1]);
    	        if (choice != JOptionPane.OK_OPTION)
    	        {
    	        	if (choice == JOptionPane.NO_OPTION)
    	        	{
    	        		zipFile.closeEntry();
    	                nextEntry = zipFile.getNextEntry();
    	        		continue;
    	        	}
    	        	// Cancel reports the files already written as a negative count, for example -3
    	        	// after three files; saveMibs then logs the cancelled message.
    	        	return -count;
    	        }
                // Deleting first lets the new copy be written even when the old one was made
                // read-only by an earlier extraction.
                newFile.delete();
    		}

        	FileOutputStream fos = new FileOutputStream(newFile);
        	int bytesRead;
        	// Reads the current entry until read returns -1, which marks the end of that entry,
        	// not of the archive.
        	while ((bytesRead = zipFile.read(buffer, 0, buffer.length)) != -1)
        	{
        		fos.write(buffer, 0, bytesRead);
        	}
        	fos.close();
        	// The entry's own time is applied when it is known, and the file is then made
        	// read-only; the next extraction into the same folder therefore reaches the replace
        	// prompt and deletes it first.
        	long time = nextEntry.getTime();
        	if (time != -1)
        	{
        		newFile.setLastModified(time);
        	}
        	newFile.setReadOnly();
        	count++;
            
            zipFile.closeEntry();
            nextEntry = zipFile.getNextEntry();
    	}

		return count;
    }

    /**
     * Returns null after showing an error, and both commit and test stop in that case. The
     * generation comes from the last loaded or committed configuration, not from the widgets.
     */
    private SnmpConfiguration getCurrentConfiguration()
    {
        AgentMode mode = (AgentMode)agentModes.getSelectedItem();
        int generation = configuration.getGeneration();
        SnmpConfiguration cfg = new SnmpConfiguration(mode, generation);

        ListModel communityModel = communityList.getModel();
        // SUBAGENT needs exactly one community: 0 or 2 entries both fail, and nothing else is
        // read.
        if (mode == AgentMode.SUBAGENT && communityModel.getSize() != 1)
        {
        	String msg = "Subagent mode requires a single community.";
        	STATUS.severe(msg);
            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
                msg, SNMP_SERVICE_TITLE, JOptionPane.ERROR_MESSAGE);
            return null;
        }
        List<Community> communities = new ArrayList<Community>();
        for (int i = 0; i < communityModel.getSize(); i++)
        {
        	communities.add((Community)communityModel.getElementAt(i));
        }
        cfg.setCommunities(communities);
        
        try
        {
            // NumberFormatException from parseInt is an IllegalArgumentException, so non-numeric
            // text lands in the catch together with any IllegalArgumentException thrown by
            // setListenPort.
            cfg.setListenPort(Integer.parseInt(listenPort.getText()));
        }
        catch (IllegalArgumentException iae)
        {
        	String msg = "The SNMP listening port must be in the range of [1, 65535].";
            // Focuses and selects the port text so the user can retype it straight after closing
            // the error dialog.
            listenPort.requestFocusInWindow();
            listenPort.selectAll();
        	STATUS.log(Level.SEVERE, msg, iae);
            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
            		msg, "Input Error", JOptionPane.ERROR_MESSAGE);
            return null;
        }

        cfg.setSendAuthenticationTrap(authTraps.isSelected());
        cfg.setTrapDestinations(trapModel.getItems());
        cfg.setTrapsEnabled(enableTraps.isSelected());
        
        return cfg;
    }

    /**
     * The mode is set before the communities are reloaded, so the data events fired by clear and
     * addElement evaluate the community buttons under the new mode. The configuration field is
     * assigned last, after every widget is filled.
     */
    private void setCurrentConfiguration(SnmpConfiguration cfg)
	{
		agentModes.setSelectedItem(cfg.getAgentMode());
		DefaultListModel communityModel = (DefaultListModel)communityList.getModel();
        communityModel.clear();
        for (Community c : cfg.getCommunities())
        {
        	communityModel.addElement(c);
        }
		listenPort.setText(Integer.toString(cfg.getListenPort()));

		authTraps.setSelected(cfg.getSendAuthenticationTrap());
		
		// The TRAP model is cleared and refilled rather than replaced, so the table keeps its
		// column setup.
		trapModel.clear();
		trapModel.addAll(cfg.getTrapDestinations());
		enableTraps.setSelected(cfg.getTrapsEnabled());
		
		configuration = cfg;
	}
	
	/**
	 * Prompts for a community name until a valid one is entered or the dialog is cancelled.
	 * 
	 * @param initialCommunity A currently configured community to be edited; <code>null</code>
	 * if a community is being added.
	 * @return The entered community; <code>null</code> if cancelled.
	 */
	private Community getAgentCommunityInput(Community initialCommunity)
	{
		// The read-only access note is the only text in the prompt; the input field comes from
		// setWantsInput.
		Object[] msg = new Object[] {"An SNMP client using this community will be granted read-only access.",
    			Box.createVerticalStrut(5)};
        
        final JOptionPane optionPane = new JOptionPane(msg,
                JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, null)
        {
        	// Limits lines in the message area to 52 characters so the note wraps instead of
        	// widening the dialog.
        	@Override
        	public int getMaxCharactersPerLineCount()
        	{
        		return 52;
        	}
        };

        Frame parent = JOptionPane.getRootFrame();

        // Set up editable input with an initial value.
        optionPane.setWantsInput(true);
        // With no selection values the input is a free text field; an edit starts with the
        // existing name.
        optionPane.setSelectionValues(null);
        if (initialCommunity != null)
        {
        	optionPane.setInitialSelectionValue(initialCommunity.getName());
        }
        
        optionPane.setComponentOrientation(parent.getComponentOrientation());

        optionPane.selectInitialValue();
        String title = initialCommunity == null ? "Add Community" : "Edit Community";
        // HIDE_ON_CLOSE keeps the dialog usable for another setVisible call when input is
        // rejected. Closing the window still sets a non-OK value, which ends the loop like Cancel.
        final JDialog dlg = optionPane.createDialog(parent, title);
        dlg.setModal(true);
        dlg.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        // Ensure the text field always gets the first focus.
        dlg.addWindowFocusListener(new WindowAdapter()
        {
        	public void windowGainedFocus(WindowEvent we)
        	{
        		// Runs on every focus gain, so after a rejected entry the text field is focused
        		// and selected again.
        		optionPane.selectInitialValue();
        	}
        });
        
        Integer ok = Integer.valueOf(JOptionPane.OK_OPTION);
        
        String community = null;
        // The loop runs until the pane holds a value. After OK the text is validated, and a
        // failure resets the value to UNINITIALIZED_VALUE so the dialog reappears with the typed
        // text; Cancel or close leaves a non-OK value and ends the loop.
        while (optionPane.getValue() == JOptionPane.UNINITIALIZED_VALUE)
        {
        	dlg.setVisible(true);
        	community = (String)optionPane.getInputValue();
        	if (ok.equals(optionPane.getValue()))
        	{
                // Duplicates are only checked when adding.
        		JList communities = initialCommunity == null ? communityList : null;
        		if (!validateCommunity(community, communities))
        		{
        			optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
        		}
        	}
        }
        dlg.dispose();
        
        if (ok.equals(optionPane.getValue()))
		{
			// A new Community is built from the accepted text rather than changing the one being
			// edited.
			return new Community(community);
		}
		
		return null;
	}
	
	/**
	 * Prompts for a trap destination until a valid one is entered or the dialog is cancelled.
	 * 
	 * @param original A currently configured destination to be edited; <code>null</code>
	 * if a destination is being added.
	 * @return The entered destination; <code>null</code> if cancelled.
	 */
	private TrapDestination getTrapDestinationInput(TrapDestination original)
	{
		// Form with an explanatory label, an address and port row, and a community row that spans
		// the full width.
		Insets kInsets = new Insets(5, 5, 5, 4);
		Insets vInsets = new Insets(5, 4, 5, 15);
		final JTextField address = new JTextField(16);
		final JTextField port = new JTextField(4);
		final JTextField community = new JTextField();

		JPanel trapPanel = new JPanel(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints(
				GridBagConstraints.RELATIVE, 0, GridBagConstraints.REMAINDER, 1, 0, 0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE, kInsets, 0, 0);
		
		trapPanel.add(new JLabel("<html>TRAPs generated by the ATTO agent will be sent to this address,<br> using the given community.</html>"), gbc);
		gbc.gridy++;
		trapPanel.add(Box.createVerticalStrut(3), gbc);
		gbc.gridy++;
		gbc.gridwidth = 1;

		gbc.fill = GridBagConstraints.NONE;
		trapPanel.add(new JLabel("Address:"), gbc);
		gbc.insets = vInsets;
		gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        trapPanel.add(address, gbc);

		gbc.insets = kInsets;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
		trapPanel.add(new JLabel("Port:"), gbc);
		gbc.insets = vInsets;

		// This changes vInsets itself, so the Community field added later also gets a right inset
		// of 5.
		gbc.insets.right = kInsets.left;
		trapPanel.add(port, gbc);
		gbc.gridy++;

		gbc.insets = kInsets;
		trapPanel.add(new JLabel("Community:"), gbc);
		gbc.insets = vInsets;

        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
		trapPanel.add(community, gbc);

		int width = trapPanel.getPreferredSize().width;
		Dimension dim = trapPanel.getPreferredSize();
		dim.width = width;
        
		Object[] msg = new Object[] {trapPanel};

		gbc.gridy = 0;
		gbc.insets = kInsets;
		gbc.fill = GridBagConstraints.NONE;
		if (original != null)
		{
			// For an unresolved address getHostName returns the stored text, so the field shows
			// the host as entered, without brackets.
			InetSocketAddress inet = original.getAddress();
			address.setText(inet.getHostName());
			port.setText(Integer.toString(inet.getPort()));
			community.setText(original.getCommunity());
		}
        
        final JOptionPane optionPane = new JOptionPane(msg,
                JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, null);

        Frame parent = JOptionPane.getRootFrame();
        optionPane.setComponentOrientation(parent.getComponentOrientation());

        String title = original == null ? "Add TRAP Destination" : "Edit TRAP Destination";
        final JDialog dlg = optionPane.createDialog(parent, title);
        dlg.setModal(true);
        dlg.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        // Give the address field the initial focus.
        dlg.addWindowFocusListener(new WindowAdapter()
        {
        	// Focus goes to the address field only on the first focus gain; when the dialog is
        	// shown again after an error, focus is left where it was.
        	private boolean gotFocus = false;
        	public void windowGainedFocus(WindowEvent we)
        	{
        		if (!gotFocus)
        		{
        			address.requestFocusInWindow();
        			gotFocus = true;
        		}
        	}
        });
        
        Integer ok = Integer.valueOf(JOptionPane.OK_OPTION);
        
        InetSocketAddress inet = null;
        // Same show-and-validate loop as the community prompt. createAddress shows its own error
        // and returns null on failure, and the duplicate check applies only when adding.
        while (optionPane.getValue() == JOptionPane.UNINITIALIZED_VALUE)
        {
        	dlg.setVisible(true);
        	if (ok.equals(optionPane.getValue()))
        	{
        		inet = createAddress(address.getText(), port.getText(), original == null);
        		// The TRAP community is checked only for being non-empty; any name is allowed,
        		// including ones not in the agent's community list.
        		if (inet == null
        				|| !validateCommunity(community.getText(),
        					null))
				{
					optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
				}
        	}
        }
        dlg.dispose();
        
        if (ok.equals(optionPane.getValue()))
		{
			// The returned destination pairs the unresolved address with the community text.
			return new TrapDestination(inet, community.getText());
		}
		
		return null;
	}

    /**
     * Updates community actions that depend upon list size and selection.
     */
    private void updateCommunityActions()
	{
		// Called on mode change, selection change and any change to the list contents.
		ListSelectionModel lsm = communityList.getSelectionModel();
	
		// In SUBAGENT mode Add is enabled only while the list is empty, and Remove only when more
		// than one community exists. With exactly one community both are disabled.
		if (agentModes.getSelectedItem() == AgentMode.SUBAGENT)
		{
	        int count = communityList.getModel().getSize();
			addCommunityAction.setEnabled(count < 1);
			removeCommunityAction.setEnabled(count > 1);
		}
		else
		{
	    	addCommunityAction.setEnabled(true);
	        removeCommunityAction.setEnabled(!lsm.isSelectionEmpty());
		}

		// Counts selected indexes between the minimum and maximum. With an empty selection both
		// bounds are -1 and isSelectedIndex(-1) is false, so the count is 0 and Edit is disabled.
		int selected = 0;
		for (int i = lsm.getMinSelectionIndex();
				i <= lsm.getMaxSelectionIndex(); i++)
		{
			if (lsm.isSelectedIndex(i))
			{
				selected++;
			}
		}
    	editCommunityAction.setEnabled(selected == 1);
	}

    /**
     * Updates trap actions that depend upon selection count.
     */
    private void updateTrapActions()
    {
		// Same counting as updateCommunityActions: Edit needs exactly one selected row and Remove
		// needs at least one.
		ListSelectionModel lsm = trapTable.getSelectionModel();

        int selected = 0;
        for (int i = lsm.getMinSelectionIndex(); i <= lsm.getMaxSelectionIndex(); ++i)
        {
            if (lsm.isSelectedIndex(i))
            {
                ++selected;
            }
        }
        editTrapAction.setEnabled(selected == 1);
        removeTrapAction.setEnabled(selected >= 1);
    }

    /**
     * Creates an IP address and port without performing resolution.
     * Duplicate destinations are rejected only when requested.
     * 
     * @param address The IP address or hostname.
     * @param port The port number.
     * @param noDuplicates Whether an address already in the list is rejected.
     * @return The specified {@link InetSocketAddress}, or <code>null</code>.
     */
    private InetSocketAddress createAddress(String address, String port, boolean noDuplicates)
    {
    	// A limit of -1 keeps trailing empty strings, so "host." splits into "host" and "", which
    	// the hostname check allows as the last label.
    	String[] components = address.split("\\.", -1);
    	// Four dot-separated parts or any colon are treated as an IP address and checked with
    	// InetAddress.getByName; an UnknownHostException rejects it.
    	if ((components.length == 4) || address.contains(":"))
    	{
            try
            {
                InetAddress.getByName(address);
                // Brackets are stripped after validation, so "[::1]" is stored as "::1"; the table
                // renderer adds them back when displaying it.
                if (address.charAt(0) == '[')
                {
                	address = address.substring(1, address.length() - 1);
                }
            }
            catch (UnknownHostException uhe)
            {
            	String msg = "The IP address is not valid.";
	            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
	            		msg, "Invalid Address", JOptionPane.ERROR_MESSAGE);
	            return null;
            }
    	}
    	else
    	{
        	// Each label must be alphanumeric, with hyphens allowed only inside: "host-1.example."
        	// passes, while "-host" or "a_b" fails.
        	for (int i = 0; i < components.length; i++)
        	{
            	String c = components[i];
            	
            	// An empty last component (trailing dot) is allowed.
            	if (!c.matches("^[a-zA-Z0-9]$|^[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9]$")
            			&& !(c.length() == 0 && i == (components.length - 1)))
            	{
            		String msg = "The hostname can only contain letters and numbers.";
            		JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
            				msg, "Invalid Address", JOptionPane.ERROR_MESSAGE);
            		return null;
            	}
        	}
    	}

        int p;
        try
        {
        	// An out-of-range value is turned into NumberFormatException so it shares the
        	// parse-failure message; for example "0" and "70000" are rejected just like "abc".
        	p = Integer.parseInt(port);
        	if (p < 1 || p > 65535)
        	{
                throw new NumberFormatException();
        	}
        }
        catch (NumberFormatException nfe)
        {
        	String msg = "The port must be a value between 1 and 65535.";
            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
            		msg, "Invalid Port", JOptionPane.ERROR_MESSAGE);
            return null;
        }

        // createUnresolved performs no name lookup. Duplicates are found by
        // InetSocketAddress.equals, which compares the unresolved host text and the port.
        InetSocketAddress sa = InetSocketAddress.createUnresolved(address, p);
        if (noDuplicates)
        {
        	for (TrapDestination td : trapModel.getItems())
        	{
        		if (td.getAddress().equals(sa))
        		{
        			String msg = "The destination already exists in the list.";
                    JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
                        msg, "Duplicate Destination", JOptionPane.ERROR_MESSAGE);
                    return null;
        		}
        	}
        }

        return sa;
    }

	/**
	 * Validates community input, showing an error dialog if it is invalid.
	 * 
	 * @param community The new community.
	 * @param communities The list of existing communities; <code>null</code> to skip the duplicate check.
	 * @return <code>true</code> if the community is not empty and does not duplicate an existing one.
	 */
	private static boolean validateCommunity(String community, JList communities)
	{
		// Both checks run. If the text is empty and also matches an existing name, the duplicate
		// message is the one shown.
		String errMsg = null;
		if (community.length() == 0)
		{
			errMsg = "A community must contain at least one character.";
		}

		// Validate that the community does not duplicate an existing one.
		if (communities != null)
		{
	        ListModel m = communities.getModel();
	        for (int i = 0; i < m.getSize(); i++)
	        {
	            // The comparison is exact String.equals, so names differing only in letter case
	            // count as different communities.
	            if (((Community)m.getElementAt(i)).getName().equals(community))
	            {
		            errMsg = "The community already exists in the list.";
		            break;
	            }
	        }
		}

		if (errMsg != null) {
			JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), errMsg,
					"Invalid Community", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		return true;
	}

    /**
     * Maps RMI failures to a short reason. For example, a ConnectException whose cause is a
     * ConnectException, with msg "Unable to restore the configuration", logs "Unable to restore
     * the configuration: The service does not appear to be running." and shows the reason alone
     * with a trailing period.
     */
    private static void showError(RemoteException re, String msg)
    {
        String reason;

        // Map common RMI failures to readable reasons.
        Throwable cause = re.getCause();
        // Access denial is detected on the exception or its cause, while the connect cases test
        // only the exception's own type.
        if (re instanceof AccessException || cause instanceof AccessException)
        {
            reason = "Access denied";
        }
        else if (re instanceof ConnectException || re instanceof ConnectIOException)
        {
            if (cause instanceof ConnectException)
            {
                reason = "The service does not appear to be running";
            }
            else
            {
                reason = "An error occurred connecting to the service";
            }
        }
        else
        {
            reason = re.getMessage();
        }

        StringBuilder logMsg = new StringBuilder(msg);

        // When there is no reason text, the dialog falls back to the caller's message plus a
        // period.
        if (reason != null)
        {
            logMsg.append(": ").append(reason);
            reason += '.';
        }
        else
        {
            reason = msg + '.';
        }
        logMsg.append('.');

        STATUS.log(Level.SEVERE, logMsg.toString(), re);
        JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
                reason, SNMP_SERVICE_TITLE, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Unresolved hosts containing a colon are IPv6 literals; they are shown as "[host]:port" (for
     * example "fe80::1" on port 1162 becomes "[fe80::1]:1162"). Every other value is passed to the
     * default renderer unchanged.
     */
    private static final class AddressCellRenderer extends DefaultTableCellRenderer
    {
        @Override
        public Component getTableCellRendererComponent(javax.swing.JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            if (value instanceof InetSocketAddress)
            {
                InetSocketAddress sa = (InetSocketAddress)value;
                if (sa.isUnresolved())
                {
                    String hostname = sa.getHostName();
                    if (hostname.indexOf(':') != -1)
                    {
                        value = '[' + hostname + "]:" + sa.getPort();
                    }
                }
            }
            return super.getTableCellRendererComponent(table, value,
                    isSelected, hasFocus, row, column);
        }
    }
}
