/*
 * Shows the live state of one set of data paths, which is a target port when its LUN is -1 and a
 * logical unit otherwise. The upper half holds summary labels and a table of every path in the
 * set. The lower half is a card panel holding detail tabs for the selected row, and a setup wizard
 * while one is running. Listeners on the DataPathSet update both halves, and table selection
 * chooses which path the tabs show. Menu actions call the set's refresh, reset, rescan, delete and
 * save operations and log the outcome. Two timers run only while the panel is showing.
 */
package com.pelravex.hbaconfig.multipath;

import com.pelravex.hba.event.DataPathAdapter;
import com.pelravex.hba.event.DataPathEvent;
import com.pelravex.hba.event.DataPathListener;
import com.pelravex.hba.event.DataPathPropertyEvent;
import com.pelravex.hba.event.DataPathSetEvent;
import com.pelravex.hba.event.DataPathSetListener;
import com.pelravex.hba.mp.ControllerInfo;
import com.pelravex.hba.mp.DataPath;
import com.pelravex.hba.mp.DataPathSet;
import com.pelravex.hba.mp.Profile;
import com.pelravex.hba.mp.UserAliasable;
import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.raid.CapacityFormat;
import com.pelravex.hbaconfig.raid.EventQueueTrampoline;
import com.pelravex.hbaconfig.raid.JTable;
import com.pelravex.hbaconfig.swing.NonScrollingPanel;
import com.pelravex.wizard.DynamicWizardPage;
import com.pelravex.wizard.PageEvent;
import com.pelravex.wizard.PageListener;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.WizardPage;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Displays status of a target port or logical unit.
 */
public class MultipathStatusPanel extends NonScrollingPanel {
    /**
     * Log for action results: INFO when an operation succeeds and SEVERE with the IOException when
     * a driver call fails.
     */
    private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");
    /**
     * Byte-size formatter used for transfer totals, data counts and byte rates; the static block
     * below limits it to three fraction digits.
     */
    private static final CapacityFormat CAPACITY = CapacityFormat.getInstance();
    /**
     * Plain integer formatter for error and command counts below 100000, and for the command rate.
     */
    private static final NumberFormat NUMERIC = NumberFormat.getIntegerInstance();
    /**
     * Mantissa with up to three fraction digits plus an exponent, so 123456 formats as 1.235E5;
     * formatScientific rewrites the E as an HTML power of ten.
     */
    private static final DecimalFormat SCIENTIFIC = new DecimalFormat("0.###E0");
    /**
     * Platform menu-shortcut modifier, combined with S, Backspace, L and R for the save, delete,
     * locate and refresh accelerators.
     */
    private static final int ACCELERATOR_MODIFIERS = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();


    static {
        // Configures the number format held by CAPACITY once, when the class loads; the overview
        // updater later changes only its minimum fraction digits, and only for the length of one
        // format call.
        NumberFormat nf = CAPACITY.getNumberFormat();
        nf.setMaximumFractionDigits(3);
    }


    /**
     * Published through the JMenu[] client property set in the constructor; createDetailPanel
     * fills it with the same actions as the table's popup.
     */
    private JMenu manageMenu = new JMenu("Paths");
    /**
     * Created inside createOverviewPanel, so it is still null until that method runs;
     * createDetailPanel and getSelectedPath both depend on it.
     */
    private JTable pathTable;
    /**
     * One model instance serves the table, the overview totals, the identify timer and
     * ConfigurablePathIterator, which reads its rows directly.
     */
    private PathSetTableModel pathSetModel;
    private final DataPathSet paths;
    /**
     * Calls refreshPaths every 10 000 ms while the panel is showing; processHierarchyEvent starts
     * and stops it.
     */
    private final Timer refreshTimer = new Timer(10000, new ActionListener() {
        // Read once, when the listener is built; if the nopoll system property is true, the timer
        // still fires but each tick does nothing.
        final boolean pop =
            !Boolean.getBoolean("com.pelravex.hbaconfig.multipath.nopoll");

        public void actionPerformed(ActionEvent e) {
            if (pop) { refreshPaths(); }
        }
    });
    /**
     * Every 500 ms, fires an UPDATE event covering rows 0 through the row count for a single
     * column, so the table re-renders that column twice a second. The column is STATE for a LUN
     * set and LINK_STATE for a target set.
     */
    private final Timer identifyTimer = new Timer(500, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            int column = paths.getLun() != -1 ?
                    PathSetTableModel.Column.STATE.ordinal() :
                    PathSetTableModel.Column.LINK_STATE.ordinal();
            TableModelEvent te = new TableModelEvent(pathSetModel,
                    0, pathSetModel.getRowCount(), column,
                    TableModelEvent.UPDATE);
            pathSetModel.fireTableChanged(te);
        }
    });


    /**
     * Builds both halves and wires them together; the paths set is kept for the panel's whole life
     * and never replaced.
     */
    public MultipathStatusPanel(DataPathSet paths) {
        super(new BorderLayout());
        this.paths = paths;
        // The model must exist before the panels are built, because the overview updater and the
        // table constructor both read pathSetModel.
        this.pathSetModel = new PathSetTableModel(paths);

        // Java evaluates the arguments left to right, so createOverviewPanel assigns pathTable
        // before createDetailPanel attaches its popup and its selection listener to it.
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true,
                createOverviewPanel(), createDetailPanel());
        // The selection listener from createDetailPanel is already registered, so selecting row 0
        // here fills the detail tabs and sets up the Locate item straight away.
        pathTable.getSelectionModel().setSelectionInterval(0,0);
        split.setBorder(null);
        // Keeps the divider at the same relative spot by moving it half of each height change. For
        // example, growing from 600 to 700 pixels moves the divider down 50. The first event only
        // records the height, because height starts at -1.
        split.addComponentListener(new ComponentAdapter() {
            int height = -1;
            public void componentResized(ComponentEvent e) {
                JSplitPane split = (JSplitPane)e.getSource();
                int height = split.getSize().height;
                if (this.height != -1) {
                    split.setDividerLocation(split.getDividerLocation() +
                            (height - this.height) / 2);
                }
                this.height = height;
            }
        });
        split.setOneTouchExpandable(true);
        int top = split.getTopComponent().getPreferredSize().height;
        int bottom = split.getBottomComponent().getPreferredSize().height;
        // The initial split is fixed at 285 pixels from the top, whatever the two components
        // prefer.
        split.setDividerLocation(285);

        add(split,BorderLayout.CENTER);
        // Exposes the Paths menu under the JMenu[] class key, so whatever hosts this panel can
        // look it up and install it.
        putClientProperty(JMenu[].class, new JMenu[] { manageMenu });
        // Without this mask, processHierarchyEvent would not be called unless a HierarchyListener
        // was registered.
        enableEvents(AWTEvent.HIERARCHY_EVENT_MASK);
    }


    /**
     * Only SHOWING_CHANGED matters: the timers start when the panel appears on screen and stop
     * when it is hidden or removed, so neither refreshing nor repainting runs for a panel nobody
     * sees.
     */
    protected void processHierarchyEvent(HierarchyEvent he) {
        if (he.getID() == HierarchyEvent.HIERARCHY_CHANGED &&
                (he.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
            if (isShowing()) {
                refreshTimer.start();
                identifyTimer.start();
            } else {
                refreshTimer.stop();
                identifyTimer.stop();
            }
        }
        // Passed on so that any registered HierarchyListeners still get the event.
        super.processHierarchyEvent(he);
    }


    /**
     * Builds the summary row (status, load balance, transfer count), a separator and the path
     * table. It also registers the updater that keeps the summary labels current.
     */
    private JComponent createOverviewPanel() {
        JPanel info = new JPanel(new GridBagLayout());
        final JLabel status = new JLabel("Unknown");
        final JLabel lbPolicy = new JLabel("Unknown");
        final JLabel xferCount = new JLabel("Unknown");
        // The updater is registered below under both listener types, and the returned object is
        // cast to each interface listed in the last two arguments.
        Object statusUpdate = EventQueueTrampoline.newInstance(
                new StatusUpdater() {
            // Recomputes every label from the current attributes on each event, so it does not
            // matter which event triggered it.
            protected void update() {
                DataPathSet.Attributes setAttrs = paths.getAttributes();
                status.setText(setAttrs.getStatus().toString());

                DataPathSet.LoadBalanceMode lbRead = setAttrs.getReadLoadBalanceMode();
                DataPathSet.LoadBalanceMode lbWrite = setAttrs.getWriteLoadBalanceMode();
                String lbText = "";
                String lbTip = null;
                // When read and write balancing differ, the label shows Multiple and the tooltip
                // names both modes. When they match, the tooltip is cleared by passing null.
                if (lbRead != lbWrite) {
                    lbText = "Multiple";
                    lbTip = new StringBuilder("Read: ").append(lbRead)
                            .append("   Write: ").append(lbWrite)
                            .toString();
                } else {
                    lbText = lbRead.toString();
                }
                lbPolicy.setText(lbText);
                lbPolicy.setToolTipText(lbTip);

                // This local list shadows the paths field. The sum uses BigInteger so that large
                // byte counts across many paths cannot overflow.
                List<DataPath> paths = pathSetModel.getItems();
                BigInteger total = BigInteger.ZERO;
                for (int i = 0; i < paths.size(); i++) {
                    DataPath.Attributes attrs = paths.get(i).getAttributes();
                    total = total.add(attrs.getBytesRead()
                            .add(attrs.getBytesWritten()));
                }

                // The number format is shared, so its minimum fraction digits are saved and
                // restored around the call. Totals under 1024 are printed with no forced fraction
                // digits, so 512 bytes does not get padded decimals.
                NumberFormat nf = CAPACITY.getNumberFormat();
                int old = nf.getMinimumFractionDigits();
                if (total.longValue() < 1024) {
                    nf.setMinimumFractionDigits(0);
                }
                xferCount.setText(CAPACITY.format(total));
                nf.setMinimumFractionDigits(old);
            }
        }, DataPathListener.class, DataPathSetListener.class);
        paths.addPathListener((DataPathListener)statusUpdate);
        paths.addPathSetListener((DataPathSetListener)statusUpdate);
        ((DataPathSetListener)statusUpdate).pathSetChanged(null);

        // kInsets is used for the caption labels and vInsets for the value labels; the values get
        // 15 pixels on the right to separate them from the next pair.
        Insets kInsets = new Insets(5, 5, 5, 4);
        Insets vInsets = new Insets(5, 4, 5, 15);
        GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1,
                0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                kInsets, 0, 0);
        info.add(new JLabel("Status:"), constraints);
        constraints.gridx = 1;
        constraints.insets = vInsets;
        info.add(status, constraints);

        constraints.gridx = 2;
        constraints.insets = kInsets;
        // This changes the shared kInsets object itself. The layout copies the constraints when
        // each component is added, so the earlier Status caption keeps a left inset of 5, while
        // this caption and Transfer Count get 15.
        constraints.insets.left = 15;
        info.add(new JLabel("Load Balance:"), constraints);
        constraints.gridx = 3;
        constraints.insets = vInsets;
        info.add(lbPolicy, constraints);

        constraints.gridx = 4;
        constraints.insets = kInsets;
        info.add(new JLabel("Transfer Count:"), constraints);
        constraints.gridx = 5;
        constraints.insets = vInsets;
        info.add(xferCount, constraints);

        // An empty label with an etched border and 4 pixels of height, stretched horizontally,
        // serves as a separator line.
        JLabel etch = new JLabel();
        etch.setBorder(BorderFactory.createEtchedBorder());
        etch.setPreferredSize(new Dimension(10, 4));
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(info, new GridBagConstraints(0, 0, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(15, 15, 12, 15), 0, 0));
        panel.add(etch, new GridBagConstraints(0, 1, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 10, 5, 10), 0, 0));
        panel.add(new JLabel("Paths"), new GridBagConstraints(0, 2, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(5, 20, 5, 20), 0, 0));
        ColumnModelFactory columnFactory = ColumnModelFactory.getInstance();
        // Target sets and LUN sets get different column layouts from the factory.
        TableColumnModel columnModel = isTargetPathSet(paths) ?
            columnFactory.newStatusModel() : columnFactory.newLunStatusModel();
        // For this profile the write-mode column is removed whenever the model contains it.
        if (paths.getProfile() == Profile.HP_EVA) {
            int col = columnModel.getColumnIndex(PathSetTableModel.Column.WRITE_MODE);
            if (col != -1) {
                columnModel.removeColumn(columnModel.getColumn(col));
            }
        }

        // Every cell's tooltip shows the row's state, whichever column is being rendered. The row
        // is converted to a model index first so that sorting does not mismatch rows. For target
        // sets the Boolean link state is shown as Connected or Disconnected.
        pathTable = new JTable(pathSetModel, columnModel, true) {
            private final boolean target = isTargetPathSet(paths);
            public Component prepareRenderer(TableCellRenderer r, int row, int col) {
                JComponent c = (JComponent)super.prepareRenderer(r, row, col);
                row = convertRowIndexToModel(row);
                col = target ? PathSetTableModel.Column.LINK_STATE.ordinal() :
                        PathSetTableModel.Column.STATE.ordinal();
                Object value = getModel().getValueAt(row, col);
                if (target) {
                    value = value == Boolean.TRUE ? "Connected" : "Disconnected";
                }
                c.setToolTipText(new StringBuilder("State: ").append(value).toString());

                return c;
            }
        };

        // A single-selection model that tries to keep some row selected, so the detail tabs and
        // actions that depend on getSelectedPath keep a path to work on.
        pathTable.setSelectionModel(new DefaultListSelectionModel() {
            {
                setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            }


            // If the lead row lies inside the range being removed (with the ends in either order),
            // selection jumps to row 0; for example, with the lead at 3 and a removal of 2..5, row
            // 0 is selected. Otherwise the range is passed to setSelectionInterval.
            public void removeSelectionInterval(int index0, int index1) {
                int selected = getLeadSelectionIndex();
                if ((index0 <= selected && selected <= index1) ||
                        (index1 <= selected && selected <= index0)) {
                    setSelectionInterval(0,0);
                } else {
                    super.setSelectionInterval(index0, index1);
                }
            }


            // Runs when rows leave the model. The removal and the jump to row 0 happen while the
            // model is marked as adjusting, and restoring the old flag in finally lets listeners
            // see the final selection. The detail listener ignores adjusting events.
            public void removeIndexInterval(int index0, int index1) {
                boolean adjusting = getValueIsAdjusting();
                setValueIsAdjusting(true);
                try {
                    super.removeIndexInterval(index0, index1);
                    setSelectionInterval(0,0);
                } finally {
                    setValueIsAdjusting(adjusting);
                }
            }


            // Clearing never leaves the table empty: a lead on the first or last row is left as it
            // is, and any other lead, including none, moves to row 0.
            public void clearSelection() {
                int selected = getLeadSelectionIndex();
                if (selected != 0 && selected != pathTable.getRowCount() - 1) {
                    super.setSelectionInterval(0,0);
                }
            }
        });

        // ensure path widths are wide enough to avoid truncated portIDs.
        for (Enum e : EnumSet.of(PathSetTableModel.Column.T_PORT,
                PathSetTableModel.Column.C_PORT)
            )
        {
            // The column is sized by asking its renderer for the preferred width of a full
            // eight-byte colon-separated sample, so real port IDs fit without truncation.
            TableColumn tc = pathTable.getColumn(e);
            if (tc != null) {
                int viewCol = pathTable.convertColumnIndexToView(tc.getModelIndex());
                TableCellRenderer renderer = pathTable.getCellRenderer(0, viewCol);
                Component c = renderer.getTableCellRendererComponent(pathTable,
                        "99:99:99:99:99:99:99:99", false, false, -1, -1);
                int width = c.getPreferredSize().width;
                tc.setPreferredWidth(width);
                tc.setWidth(width);
            }
        }

        // No horizontal scroll bar is allowed, so the columns are fitted to the viewport width and
        // only vertical scrolling happens.
        panel.add(new JScrollPane(pathTable,
                    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),
                new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(5, 20, 20, 20), 0, 0));

        return panel;
    }


    /**
     * Builds the detail tabs, every action with the two menus that share them, and the listeners
     * that refresh the tabs. The returned card panel shows "tabs" normally and "setup" while a
     * wizard runs.
     */
    private JComponent createDetailPanel() {
        final JPanel cards = new JPanel(new CardLayout());
        // An empty 16x16 icon, used by the first four actions so their menu items take the same
        // icon space as the items that have images.
        Icon icon = new Icon() {
            public int getIconHeight() { return 16; }
            public int getIconWidth() { return 16; }
            public void paintIcon(Component c, Graphics g,  int x, int y) { }
        };
        // Uses the path in the currently selected row; the selection model above tries to keep one
        // selected.
        AbstractAction aliasController = new AbstractAction("Controller Port", icon) {
            public void actionPerformed(ActionEvent e) {
                ControllerInfo c = getSelectedPath().getControllerInfo();
                setAlias(c.getUserAliasable(), "Controller Port");
            }
        };
        AbstractAction aliasTarget = new AbstractAction("Target Port", icon) {
            public void actionPerformed(ActionEvent e) {
                DataPath p = getSelectedPath();
                setAlias(p.getUserAliasable(), "Target Port");
            }
        };
        // A target set has no single logical unit to rename, so this action is enabled only for
        // LUN sets.
        AbstractAction aliasLun = new AbstractAction("Logical Unit", icon) {
            {
                setEnabled(!isTargetPathSet(paths));
            }
            public void actionPerformed(ActionEvent e) {
                setAlias(paths.getUserAliasable(), "Logical Unit");
            }
        };
        // Evaluated once, when the action is built. The action is enabled if either the set or at
        // least one of its paths is configurable. The tooltip narrows to utilization when only the
        // set is configurable and to mode when only paths are. With no configurable path, the item
        // is renamed Load Balancing....
        AbstractAction setupAction = new AbstractAction("Setup...", icon){
            {
                boolean setCfg = paths.isConfigurable();
                boolean pathCfg = false;
                for (Object path : paths.getPaths()) {
                    pathCfg |= ((DataPath)path).isConfigurable();
                }
                String tooltip =
                    "Configure the path utilization and mode";
                if (setCfg != pathCfg) {
                    tooltip = setCfg ? "Configure the path utilization" :
                            "Configure the path mode";
                }
                putValue(SHORT_DESCRIPTION, tooltip);
                setEnabled(setCfg || pathCfg);
                if (!pathCfg) {
                    putValue(NAME, "Load Balancing...");
                }
            }
            // Each click builds a new wizard, adds it as the "setup" card and shows it. The
            // completion switches back to "tabs", removes the wizard from the card layout, and
            // saves only when the wizard ended with FINISH.
            public void actionPerformed(ActionEvent e) {
                Wizard<?> setupWizard = newSetupWizard(
                        new Wizard.Completion<PathSetConfig>() {
                    public void complete(Wizard<PathSetConfig> w, Wizard.ButtonType type, PathSetConfig c) {
                        CardLayout layout = (CardLayout)cards.getLayout();
                        layout.show(cards, "tabs");
                        layout.removeLayoutComponent(w);
                        if (type == Wizard.ButtonType.FINISH) {
                            if (save(c)) {
                                STATUS.info("Multipath configuration saved.");
                            }
                        }
                    }
                });
                cards.add("setup", setupWizard);
                ((CardLayout)cards.getLayout()).show(cards, "setup");
            }
        };
        // The icon variable is reused for each action that follows.
        icon = ImageCache.getFloppyDiskIcon();
        // Stores a snapshot of the current settings through save(null), which applies no new
        // configuration; the YES answer is checked first, so nothing is saved when the user
        // declines.
        AbstractAction saveAction = new AbstractAction("Save Configuration", icon) {
            {
                KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_S,
                        ACCELERATOR_MODIFIERS);
                putValue(SHORT_DESCRIPTION, "Stores a snapshot of the current "
                        + "configuration to recreate the setup after a reboot");
                putValue(ACCELERATOR_KEY, stroke);
            }
            // The message is an array, so the option pane shows each string on its own line with
            // struts between them for spacing.
            public void actionPerformed(ActionEvent e) {
                boolean target = isTargetPathSet(paths);
                StringBuilder sb = new StringBuilder(512);
                sb.append(target ? "target" : "LUN")
                        .append(" to be displayed even ");
                sb.append("after a link failure.");
                Object[] msg = new Object[] {
                        "Saving will allow the current configuration for this",
                        sb.toString(),
                        Box.createVerticalStrut(8), "Would you like to continue?",
                        Box.createVerticalStrut(8)
                };
                int ret = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), msg,
                        "Save Settings", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (ret == JOptionPane.YES_OPTION && save(null)) {
                    STATUS.info("The settings for "+paths+" have been saved.");
                }
            }
        };
        icon = ImageCache.getRedXIcon();
        // After confirmation, deletePaths removes the stored configuration; failures are logged
        // there and no success message is written.
        AbstractAction deleteAction = new AbstractAction("Delete Configuration", icon) {
            {
                KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE,
                        ACCELERATOR_MODIFIERS);
                putValue(SHORT_DESCRIPTION, "Delete the stored configuration "
                        + "and return to the default setup");
                putValue(ACCELERATOR_KEY, stroke);
            }
            public void actionPerformed(ActionEvent e) {
                boolean target = isTargetPathSet(paths);
                StringBuilder sb = new StringBuilder(512);
                sb.append("The saved configuration for this ")
                        .append(target ? "target" : "LUN")
                        .append(" will be deleted.");
                Object[] msg = new Object[] {
                    sb.toString(), Box.createVerticalStrut(8),
                    "Would you like to continue?", Box.createVerticalStrut(8)
                };
                int ret = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), msg,
                        "Delete Settings", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (ret == JOptionPane.YES_OPTION && deletePaths()) {
                    STATUS.info("The settings for "+paths+" have been deleted.");
                }
            }
        };
        icon = ImageCache.getFlashGreenLightIcon();
        // This action supplies only the text, icon, accelerator and enabled state. The toggling
        // itself goes through IdentButtonModel.setSelected on the check-box items, which is why
        // actionPerformed is empty.
        AbstractAction identAction = new AbstractAction("Locate", icon) {
            {
                KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_L,
                        ACCELERATOR_MODIFIERS);
                putValue(SHORT_DESCRIPTION, "Identifies the path channel by blinking the link light");
                putValue(ACCELERATOR_KEY, stroke);
                setEnabled(false);
            }
            public void actionPerformed(ActionEvent e) {}
        };
        icon = ImageCache.getRefreshIcon();
        // Manual counterpart of the refresh timer; only this route logs a success message.
        AbstractAction refreshAction = new AbstractAction("Refresh", icon) {
            {
                String desc = "Refreshes state and statistics for all paths";
                KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_R,
                        ACCELERATOR_MODIFIERS);
                putValue(SHORT_DESCRIPTION, "Refreshes state and statistics for all paths");
                putValue(ACCELERATOR_KEY, stroke);
            }
            public void actionPerformed(ActionEvent e) {
                if (refreshPaths()) {
                    STATUS.info("The paths have been refreshed.");
                }
            }
        };
        icon = ImageCache.getResetIcon();
        // For a target set, an extra line warns that every LUN is reset too. A zero-height strut
        // takes that place for LUN sets, so the array keeps the same shape.
        AbstractAction resetStats = new AbstractAction("Reset Statistics", icon) {
            public void actionPerformed(ActionEvent e) {
                boolean target = isTargetPathSet(paths);
                StringBuilder sb = new StringBuilder(512);
                sb.append("All statistics for this ")
                        .append(target ? "target" : "LUN")
                        .append(" will be reset to zero.");
                Object[] msg = new Object[] {
                    sb.toString(),
                    target ? "Each of the LUNs will also be reset." : Box.createVerticalStrut(0),
                    Box.createVerticalStrut(8), "Would you like to continue?",
                    Box.createVerticalStrut(8)
                };
                int ret = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), msg,
                        "Statistics Reset", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (ret == JOptionPane.YES_OPTION && resetPaths()) {
                    STATUS.info("The statistics have been reset.");
                }
            }
        };
        // Rescanning is offered only for target sets; for LUN sets it stays null and both menus
        // skip it.
        AbstractAction rescanPaths = null;
        if (isTargetPathSet(paths)) {
            rescanPaths = new AbstractAction("Rescan Paths") {
                public void actionPerformed(ActionEvent e) {
                    if (rescanPaths()) {
                        STATUS.info("The paths have been rescanned.");
                    }
                }
            };
        }

        // Two items built from one action, because a Swing component can have only one parent and
        // the item appears in both the menu bar and the popup.
        JCheckBoxMenuItem ident1 = new JCheckBoxMenuItem(identAction);
        JCheckBoxMenuItem ident2 = new JCheckBoxMenuItem(identAction);

        JMenu aliasMenu = new JMenu("Set Alias");
        aliasMenu.add(aliasController);
        aliasMenu.add(aliasTarget);
        aliasMenu.add(aliasLun);

        // The shared model starts disabled; the selection listener enables it through
        // setSelectedPath once a path is chosen.
        IdentButtonModel identModel = new IdentButtonModel();
        identModel.setEnabled(false);
        ident1.setModel(identModel); // must synch model
        ident2.setModel(identModel); // must synch model

        manageMenu.add(aliasMenu);
        manageMenu.add(setupAction);
        manageMenu.add(saveAction);
        manageMenu.add(deleteAction);
        manageMenu.addSeparator();
        manageMenu.add(ident1);
        manageMenu.addSeparator();
        manageMenu.add(resetStats);
        manageMenu.add(refreshAction);
        if (rescanPaths != null) {
            manageMenu.add(rescanPaths);
        }

        // A second submenu holding the same actions, again because one JMenu cannot sit in two
        // parents; enabled states stay in step through the shared Action objects.
        aliasMenu = new JMenu("Set Alias");
        aliasMenu.add(aliasController);
        aliasMenu.add(aliasTarget);
        aliasMenu.add(aliasLun);

        // Built as a JMenu only so that its popup menu can be handed to the table as the context
        // menu.
        JMenu popup = new JMenu();
        popup.add(aliasMenu);
        popup.add(setupAction);
        popup.add(saveAction);
        popup.add(deleteAction);
        popup.addSeparator();
        popup.add(ident2);
        popup.addSeparator();
        popup.add(resetStats);
        popup.add(refreshAction);
        if (rescanPaths != null) {
            popup.add(rescanPaths);
        }

        pathTable.setComponentPopupMenu(popup.getPopupMenu());

        // The Multi insets add 10 pixels, on the left for captions and on the right for values, to
        // separate the two caption/value column pairs in the Adapter and Target tabs. Both are
        // derived from kSingleInsets.
        Insets kSingleInsets = new Insets(5, 4, 5, 5);
        Insets vSingleInsets = new Insets(5, 5, 5, 4);
        Insets kMultiInsets = new Insets(kSingleInsets.top, kSingleInsets.left + 10,
                kSingleInsets.bottom, kSingleInsets.right);
        Insets vMultiInsets = new Insets(kSingleInsets.top, kSingleInsets.left,
                kSingleInsets.bottom, kSingleInsets.right + 10);

        // With gridy set to RELATIVE, each add goes on the next row of the current gridx column,
        // so captions and values are added column by column. The layout copies gbc on each add,
        // which lets it be changed freely afterwards.
        GridBagConstraints gbc = new GridBagConstraints(0, GridBagConstraints.RELATIVE,
                1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                kSingleInsets, 0, 0);
        JPanel statsAvg = new JPanel(new GridBagLayout());
        statsAvg.setBorder(BorderFactory.createTitledBorder("Average"));
        statsAvg.add(new JLabel("Read Rate:"), gbc);
        statsAvg.add(new JLabel("Write Rate:"), gbc);
        statsAvg.add(new JLabel("Command Rate:"), gbc);
        statsAvg.add(new JLabel("Error Rate:"), gbc);
        // These labels are final so that the path listener and the selection listener below can
        // update them.
        final JLabel rrate = new JLabel();
        final JLabel wrate = new JLabel();
        final JLabel crate = new JLabel();
        final JLabel erate = new JLabel();
        gbc.gridx = 1;
        gbc.insets = vSingleInsets;
        statsAvg.add(rrate, gbc);
        statsAvg.add(wrate, gbc);
        statsAvg.add(crate, gbc);
        statsAvg.add(erate, gbc);

        JPanel statsTotal =
                new JPanel(new GridBagLayout());
        statsTotal.setBorder(BorderFactory.createTitledBorder("Total"));
        gbc.gridx = 0;
        gbc.insets = kSingleInsets;
        statsTotal.add(new JLabel("Data Read:"), gbc);
        statsTotal.add(new JLabel("Data Written:"), gbc);
        statsTotal.add(new JLabel("Command Count:"), gbc);
        statsTotal.add(new JLabel("Error Count:"), gbc);
        gbc.gridx = 1;
        gbc.insets = vSingleInsets;
        final JLabel rcount = new JLabel();
        final JLabel wcount = new JLabel();
        final JLabel ccount = new JLabel();
        final JLabel ecount = new JLabel();
        statsTotal.add(rcount, gbc);
        statsTotal.add(wcount, gbc);
        statsTotal.add(ccount, gbc);
        statsTotal.add(ecount, gbc);

        // The adapter tab has two caption/value column pairs. The labels are declared in the
        // parameter order of updateController but added in display order, so the two must be
        // matched by name.
        JPanel controller = new JPanel(new GridBagLayout());
        gbc.gridx = 0;
        gbc.insets = kSingleInsets;
        controller.add(new JLabel("Node:"), gbc);
        controller.add(new JLabel("Port:"), gbc);
        controller.add(new JLabel("Port ID:"), gbc);
        controller.add(new JLabel("Link:"), gbc);
        gbc.gridx = 1;
        gbc.insets = vMultiInsets;
        final JLabel c_wwnn = new JLabel();
        final JLabel c_wwpn = new JLabel();
        final JLabel c_spd = new JLabel();
        final JLabel c_top = new JLabel();
        final JLabel c_dom = new JLabel();
        final JLabel c_pid = new JLabel();
        final JLabel c_pci = new JLabel();
        final JLabel c_link = new JLabel();
        controller.add(c_wwnn, gbc);
        controller.add(c_wwpn, gbc);
        controller.add(c_pid, gbc);
        controller.add(c_link, gbc);
        gbc.gridx = 2;
        gbc.insets = kMultiInsets;
        controller.add(new JLabel("PCI Location:"), gbc);
        controller.add(new JLabel("Domain ID:"), gbc);
        controller.add(new JLabel("Topology:"), gbc);
        controller.add(new JLabel("Link Speed:"), gbc);
        gbc.gridx = 3;
        gbc.insets = vSingleInsets;
        controller.add(c_pci, gbc);
        controller.add(c_dom, gbc);
        controller.add(c_top, gbc);
        controller.add(c_spd, gbc);

        // Captions sit in columns 0 and 2 and values in 1 and 4; GridBagLayout gives the empty
        // column 3 no width.
        JPanel target = new JPanel(new GridBagLayout());
        gbc.gridx = 0;
        gbc.insets = kSingleInsets;
        target.add(new JLabel("Node:"), gbc);
        target.add(new JLabel("Port:"), gbc);
        target.add(new JLabel("Target ID:"), gbc);
        target.add(new JLabel("LUN:"), gbc);
        gbc.gridx = 2;
        gbc.insets = kMultiInsets;
        target.add(new JLabel("Connected:"), gbc);
        target.add(new JLabel("Read State:"), gbc);
        target.add(new JLabel("Write State:"), gbc);
        target.add(new JLabel("Port ID:"), gbc);
        final JLabel t_wwnn = new JLabel();
        final JLabel t_wwpn = new JLabel();
        final JLabel tid = new JLabel();
        final JLabel lun = new JLabel();
        final JLabel t_link = new JLabel();
        final JLabel t_rstate = new JLabel();
        final JLabel t_wstate = new JLabel();
        final JLabel t_pid = new JLabel();
        gbc.gridx = 1;
        gbc.insets = vMultiInsets;
        target.add(t_wwnn, gbc);
        target.add(t_wwpn, gbc);
        target.add(tid, gbc);
        target.add(lun, gbc);
        gbc.gridx = 4;
        gbc.insets = vSingleInsets;
        target.add(t_link, gbc);
        target.add(t_rstate, gbc);
        target.add(t_wstate, gbc);
        target.add(t_pid, gbc);

        // Averages and totals sit side by side, each given half the extra width, with 7 more
        // pixels on the facing sides.
        JPanel statistics = new JPanel(new GridBagLayout());
        gbc.gridx = 0;
        gbc.weightx = 0.5;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(kMultiInsets.top, kMultiInsets.left,
                kMultiInsets.bottom, kMultiInsets.right + 7);
        statistics.add(statsAvg, gbc);
        gbc.gridx = 1;
        gbc.insets = new Insets(vMultiInsets.top, vMultiInsets.left + 7,
                vMultiInsets.bottom, vMultiInsets.right);
        statistics.add(statsTotal, gbc);

        Icon targetIcon = ImageCache.getScsiDeviceIcon();
        Icon adapterIcon = ImageCache.getAttoHbaIcon();

        // The Statistics tab is added without an icon.
        final JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Target", targetIcon, target);
        tabs.addTab("Adapter", adapterIcon, controller);
        tabs.add("Statistics", statistics);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(tabs, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(10, 20, 10, 20), 0, 0));
        cards.add("tabs", panel);

        // Events about any path other than the selected one are ignored, so background updates to
        // other rows do not overwrite the tabs.
        paths.addPathListener((DataPathListener)
                EventQueueTrampoline.newInstance(new DataPathAdapter() {
            public void pathChanged(DataPathPropertyEvent pe) {
                DataPath path = getSelectedPath();
                if (path != pe.getPath()) {
                    return;
                }

                updateStats(rcount, wcount, ecount, ccount,
                        rrate, wrate, erate, crate, path.getAttributes());
                updateTarget(t_wwnn, t_wwpn, tid, lun, t_pid,
                        t_rstate, t_wstate, t_link, path);
                updateController(c_wwnn, c_wwpn, c_spd, c_top, c_dom,
                        c_pid, c_pci, c_link, path.getControllerInfo());
            }
        }, DataPathListener.class)
        );

        ListSelectionModel sm = pathTable.getSelectionModel();
        // Adjusting events and an empty selection disable Locate. Otherwise the shared model is
        // pointed at the new path and all three tabs are refilled.
        sm.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                DataPath path = null;
                if (e.getValueIsAdjusting() ||
                        (path = getSelectedPath()) == null) {
                    identAction.setEnabled(false);
                    identModel.setEnabled(false);
                } else {
                    identModel.setSelectedPath(path);
                    identAction.setEnabled(path.canIdentify());
                    updateTarget(t_wwnn, t_wwpn, tid, lun, t_pid,
                            t_rstate, t_wstate, t_link, path);
                    updateStats(rcount, wcount, ecount, ccount,
                            rrate, wrate, erate, crate, path.getAttributes());
                    updateController(c_wwnn, c_wwpn, c_spd, c_top, c_dom,
                            c_pid, c_pci, c_link, path.getControllerInfo());
                }
            }
        });

        return cards;
    }


    /**
     * A null item means aliases are unsupported, so an error dialog is shown. The input dialog is
     * filled with the current alias; cancelling (null) or entering the same text changes nothing.
     * A new alias is applied and then persisted with save(null), and a failed apply is logged and
     * skips the save.
     */
    private void setAlias(UserAliasable item, String entityType) {
        if (item == null) {
            Object[] msg = new Object[] { "The driver does not support user aliases.",
                Box.createVerticalStrut(8), "Please upgrade to a newer version.",
                Box.createVerticalStrut(5)};
            JOptionPane.showMessageDialog(null, msg, "Unsupported Operation", JOptionPane.ERROR_MESSAGE);
            return;
        }

        Object choice = JOptionPane.showInputDialog(null, "Enter an alias:",
                "Rename "+entityType, JOptionPane.PLAIN_MESSAGE,
                null, null, item.getAlias());
        if (choice != null && !choice.equals(item.getAlias())) {
            try {
                item.setAlias(choice.toString());
            } catch(IOException ioe) {
                STATUS.log(Level.SEVERE, "Unable to apply the alias: "+ioe.getMessage(), ioe);
                return;
            }
            save(null);
        }
    }


    /**
     * Returns false after logging an IOException, so callers print their success message only on
     * true; the refresh timer ignores the result.
     */
    private boolean refreshPaths() {
        try {
            paths.refresh();
            return true;
        } catch (IOException ioe) {
            STATUS.log(Level.SEVERE, "Unable to refresh path information: "+ioe.getMessage(), ioe);
            return false;
        }
    }


    /**
     * Same pattern as refreshPaths, for clearing the statistics.
     */
    private boolean resetPaths() {
        try {
            paths.reset();
            return true;
        } catch (IOException ioe) {
            STATUS.log(Level.SEVERE, "Unable to reset statistics: "+ioe.getMessage(), ioe);
            return false;
        }
    }


    /**
     * Same pattern, for rescanning; reachable only from the target-set menu item.
     */
    private boolean rescanPaths() {
        try {
            paths.rescan();
            return true;
        } catch (IOException ioe) {
            STATUS.log(Level.SEVERE, "Unable to rescan path information: "+ioe.getMessage(), ioe);
            return false;
        }
    }


    /**
     * Same pattern, for removing the stored configuration.
     */
    private boolean deletePaths() {
        try {
            paths.delete();
            return true;
        } catch (IOException ioe) {
            STATUS.log(Level.SEVERE, "Unable to delete settings: "+ioe.getMessage(), ioe);
            return false;
        }
    }


    /**
     * With a null config, only the snapshot is stored. Otherwise the set's balancing is applied if
     * the set is configurable, then the read and write modes of every path the wizard visited. If
     * applying fails, success stays false but the snapshot is still saved, so the method returns
     * false and the caller logs no success.
     */
    private boolean save(PathSetConfig c) {
        // without a new configuration only the snapshot has to be stored
        boolean success = (c == null);
        if (c != null) {
            try {
                if (paths.isConfigurable()) {
                    paths.setLoadBalance(c.getReadBalanceMode(), c.getWriteBalanceMode());
                }
                // Every key in reads also has a write entry, because PathModePage always records
                // both together.
                for (DataPath path : c.reads.keySet()) {
                    path.setModes(c.reads.get(path), c.writes.get(path));
                }
                success = true;
            } catch (IOException ioe) {
                STATUS.log(Level.SEVERE, "Unable to update the configuration: "+ioe.getMessage(), ioe);
            }
        }

        try {
            paths.save();
            return success;
        } catch(IOException ioe) {
            STATUS.log(Level.SEVERE, "Unable to save the configuration: "+ioe.getMessage(), ioe);
            return false;
        }
    }


    /**
     * Returns null when no row is selected. Otherwise the view row is converted to a model row and
     * the DataPath is read from the PATH column.
     */
    private DataPath getSelectedPath() {
        int selected = pathTable.getSelectedRow();
        if (selected == -1) {
            return null;
        }

        selected = pathTable.convertRowIndexToModel(selected);
        TableModel tm = pathTable.getModel();
        int col = PathSetTableModel.Column.PATH.ordinal();
        return (DataPath)tm.getValueAt(selected, col);
    }


    /**
     * Builds the setup wizard. The first page picks the load-balance policy when the set is
     * configurable, and PathModePage pages follow for each configurable path in row order. The
     * page listener keeps the table selection on the path being edited.
     */
    private Wizard<?> newSetupWizard(Wizard.Completion<PathSetConfig> completion) {
        Map<Wizard.ButtonType,String> buttons =
            new EnumMap<Wizard.ButtonType,String>(Wizard.ButtonType.class);
        // Registers the four button types the pages enable; the values are null.
        buttons.put(Wizard.ButtonType.BACKWARD, null);
        buttons.put(Wizard.ButtonType.EXIT, null);
        buttons.put(Wizard.ButtonType.FINISH, null);
        buttons.put(Wizard.ButtonType.FORWARD, null);

        JPanel controls = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints(
                GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);

        controls.add(new JLabel("Load Balance Policy:"), gbc);

        DataPathSet.Attributes attrs = paths.getAttributes();
        // One policy is chosen here and is applied to both reads and writes when the page is
        // committed.
        final JComboBox lbPolicy = new JComboBox(new Object[] {
            DataPathSet.LoadBalanceMode.ROUND_ROBIN,
            DataPathSet.LoadBalanceMode.PRESSURE,
            DataPathSet.LoadBalanceMode.QUEUE_DEPTH,
        });
        // The listener is added before the initial selection, so that selection updates the
        // tooltip whenever it changes the chosen item.
        lbPolicy.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    Object item = e.getItem();
                    String tip = "";
                    if (item == DataPathSet.LoadBalanceMode.ROUND_ROBIN) {
                        tip = "The least used path is selected for I/O";
                    } else if (item == DataPathSet.LoadBalanceMode.PRESSURE) {
                        tip = "The path with the fewest bytes being transferred is selected for I/O";
                    } else if (item == DataPathSet.LoadBalanceMode.QUEUE_DEPTH) {
                        tip = "The path with the fewest I/Os being processed is selected for I/O";
                    }
                    lbPolicy.setToolTipText(tip);
                }
            }
        });
        // The combo starts from the current write mode.
        lbPolicy.setSelectedItem(attrs.getWriteLoadBalanceMode());
        controls.add(lbPolicy, gbc);

        StringBuilder str = new StringBuilder(1024);
        str.append("<html>Choose the load balancing policy for this ")
                .append(isTargetPathSet(paths) ? "target" : "LUN")
                .append(".  Click <b>Finish</b> to use these settings or ")
                .append("<b>Next</b> to configure the mode of each path.");
        // For a target set, a note says that every LUN under it takes this configuration.
        if (isTargetPathSet(paths)) {
            str.append("<p><p>Note: All LUNs for the selected target will ")
                    .append("use this configuration.");
        }
        str.append("</html>");

        gbc.gridx = 0;
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(15, 15, 15, 15);
        final JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel(str.toString()), gbc);
        panel.add(controls, gbc);

        // Each create call makes a new iterator that the policy page and the mode pages share. A
        // set that is not configurable skips the policy page and starts on a mode page.
        Wizard.DynamicPageFactory<PathSetConfig> factory = new Wizard.DynamicPageFactory<PathSetConfig>() {
            public DynamicWizardPage<PathSetConfig> create(Wizard<PathSetConfig> wizard) {
                final ConfigurablePathIterator pathIter = new ConfigurablePathIterator();
                if (!paths.isConfigurable()) {
                    return new PathModePage(wizard, pathIter);
                }
                return new DynamicWizardPage<PathSetConfig>(wizard, panel) {
                    public String getDescription() {
                        return "Configure the load balance policy for this device";
                    }

                    // Next is enabled only if there is a configurable path to visit; Finish and
                    // Exit are always available.
                    protected Map<Wizard.ButtonType, Boolean> enter(PathSetConfig context, Wizard.ButtonType cause) {
                        super.enter(context, cause);

                        EnumMap<Wizard.ButtonType,Boolean> map =
                            new EnumMap<Wizard.ButtonType, Boolean>(Wizard.ButtonType.class);
                        if (pathIter.hasNext()) {
                            map.put(Wizard.ButtonType.FORWARD, Boolean.TRUE);
                        }
                        map.put(Wizard.ButtonType.FINISH, Boolean.TRUE);
                        map.put(Wizard.ButtonType.EXIT, Boolean.TRUE);
                        return map;
                    }

                    // Copies the combo choice into both read and write balancing on any button,
                    // and returns false only for BACKWARD.
                    protected boolean clicked(Wizard.ButtonType b, JComponent parent) {
                        Object mode = lbPolicy.getSelectedItem();
                        context.setReadBalanceMode((DataPathSet.LoadBalanceMode)mode);
                        context.setWriteBalanceMode((DataPathSet.LoadBalanceMode)mode);
                        return (b != Wizard.ButtonType.BACKWARD);
                    }

                    protected DynamicWizardPage<PathSetConfig> getNextPage() {
                        return new PathModePage(super.getOwner(), pathIter);
                    }
                };
            }
        };

        // The context starts with the current balancing, and its per-path maps stay empty until
        // mode pages commit choices.
        PathSetConfig context = new PathSetConfig(
                attrs.getReadLoadBalanceMode(),
                attrs.getWriteLoadBalanceMode()
        );
        Wizard<PathSetConfig> w = new Wizard<PathSetConfig>(buttons, context,
                factory, completion);
        // On each mode page, previousIndex is the model row of the path being edited. It is
        // converted to a view row, selected and scrolled into view, and -1 skips the conversion.
        w.addPageListener(new PageListener() {
            public void pageChanged(PageEvent pe) {
                WizardPage<?> page = pe.getCurrentPage();
                if (page instanceof PathModePage) {
                    PathModePage pp = ((PathModePage)page);
                    int selection = pp.paths.previousIndex();
                    if (selection != -1) {
                        selection = pathTable.convertRowIndexToView(selection);
                    }
                    pathTable.getSelectionModel().setSelectionInterval(selection, selection);
                    pathTable.scrollRectToVisible(pathTable.getCellRect(selection, 0, true));
                }
            }
        });

        return w;
    }


    /**
     * Decides everywhere in this panel whether the set is treated as a target port or as a logical
     * unit.
     */
    private static boolean isTargetPathSet(DataPathSet set) {
        return (set.getLun() == -1);
    }


    /**
     * Fills the Target tab from one path. A port ID of 0 shows as Unknown; anything else is six
     * uppercase hex digits, so 68096 becomes 010A00. The target ID is shown only while the link is
     * up, and LUN shows N/A when the path's set is target-level.
     */
    private static void updateTarget(final JLabel wwnn, final JLabel wwpn,
            final JLabel tid, final JLabel lun, final JLabel portID,
            final JLabel rstate, final JLabel wstate, final JLabel link,
            DataPath path)
    {
        DataPath.Attributes attrs = path.getAttributes();
        String port = "Unknown";
        String target = "Unknown";
        if (attrs.getPortID() != 0) {
            port = String.format("%06X", attrs.getPortID());
        }
        if (attrs.isLinkUp()) {
            target = Integer.toString(path.getTarget());
        }
        wwnn.setText(path.getNodeName().toString());
        wwpn.setText(path.getPortName().toString());
        tid.setText(target);
        lun.setText(isTargetPathSet(path.getMemberSet()) ? "N/A" :
            Long.toString(path.getLun()));
        portID.setText(port);
        rstate.setText(attrs.getReadState().toString());
        wstate.setText(attrs.getWriteState().toString());
        link.setText(attrs.isLinkUp() ? "Yes" : "No");
    }


    /**
     * Fills the Statistics tab. Counts of 100000 or more switch to HTML scientific notation. The
     * rates divide each total by the command time, and the error rate is errors per command.
     */
    private static void updateStats(final JLabel rcount, final JLabel wcount,
            final JLabel ecount, final JLabel ccount, final JLabel rrate,
            final JLabel wrate, final JLabel erate, final JLabel crate,
            DataPath.Attributes attrs)
    {
        rcount.setText(CAPACITY.format(attrs.getBytesRead()));
        wcount.setText(CAPACITY.format(attrs.getBytesWritten()));
        // The threshold compares longValue, so for example 250000 errors shows as 2.5 x 10 with
        // superscript 5.
        if (attrs.getErrorCount().longValue() >= 100000) {
            ecount.setText(formatScientific(attrs.getErrorCount(), null));
        } else {
            ecount.setText(NUMERIC.format(attrs.getErrorCount()));
        }
        if (attrs.getCmdsProcessed().longValue() >= 100000) {
            ccount.setText(formatScientific(attrs.getCmdsProcessed(), null));
        } else {
            ccount.setText(NUMERIC.format(attrs.getCmdsProcessed()));
        }
        BigInteger time = attrs.getCmdTime();
        rrate.setText(formatMicrosecondRate(CAPACITY,
                    attrs.getBytesRead(), time, "/s"));
        wrate.setText(formatMicrosecondRate(CAPACITY,
                    attrs.getBytesWritten(), time, "/s"));
        crate.setText(formatMicrosecondRate(NUMERIC,
                    attrs.getCmdsProcessed(), time, " IO/s"));

        // With no commands the ratio stays 0 instead of dividing by zero.
        double val = attrs.getCmdsProcessed().doubleValue();
        if (val != 0) { val = attrs.getErrorCount().doubleValue() / val; }
        // Tracks where the fraction digits land in the formatted text, so the next step can tell
        // whether any fraction digits were printed.
        FieldPosition field = new FieldPosition(NumberFormat.FRACTION_FIELD);
        DecimalFormat formatter = new DecimalFormat("0.#### Errs/Cmd");
        StringBuffer str = formatter.format(val, new StringBuffer(20), field);
        // An empty fraction field with a non-zero ratio means it rounded away at four places. For
        // example, 3 errors in 1000000 commands gives 0.000003, which prints as 0 and is replaced
        // by 3 x 10 with superscript -6 Errs/Cmd.
        if (field.getEndIndex() == field.getBeginIndex() && val != 0) {
            erate.setText(formatScientific(val, " Errs/Cmd"));
        } else {
            erate.setText(str.toString());
        }
    }


    /**
     * Starts the buffer with an opening html tag, swaps the exponent marker for " x 10<sup>" and
     * closes the tags; for example, 1.235E5 becomes 1.235 x 10 with superscript 5. The pattern
     * always emits an E, so indexOf finds one.
     */
    private static String formatScientific(Number val, String suffix) {
        StringBuffer sb = SCIENTIFIC.format(val, new StringBuffer("<html>"),
                new FieldPosition(0));
        int e = sb.indexOf("E");
        sb.replace(e, e + 1, " x 10<sup>");
        if (suffix == null) { suffix = ""; }
        return sb.append("</sup>").append(suffix).append("</html>").toString();
    }


    /**
     * The time is divided by 1000000, so it is treated as microseconds. For example, 5000000 bytes
     * over 2000000 gives 2500000 per second before the suffix is added, and zero time gives 0
     * instead of a division by zero.
     */
    private static String formatMicrosecondRate(Format f, BigInteger mag,
            BigInteger time, String append)
    {
        StringBuffer str = new StringBuffer(30);
        Number val = null;
        double t = time.doubleValue() / 1000000.0;
        val = t == 0.0 ? new Double(0.0) : new Double(mag.doubleValue() / t);
        return f.format(val, str, new FieldPosition(0)).append(append).toString();
    }


    /**
     * Fills the Adapter tab: a zero port ID shows as Unknown, a null topology as N/A, and the PCI
     * location as decimal bus:device:function such as 3:0:1.
     */
    private static void updateController(final JLabel wwnn, final JLabel wwpn,
            final JLabel lspd, final JLabel top, final JLabel dom, final JLabel pid,
            final JLabel pci, final JLabel link, ControllerInfo ctrlInfo)
    {
        ControllerInfo.Attributes attrs = ctrlInfo.getAttributes();
        String port = "Unknown";
        if (attrs.getPortID() != 0) {
            port = String.format("%06X", attrs.getPortID());
        }

        wwnn.setText(ctrlInfo.getNodeName().toString());
        wwpn.setText(ctrlInfo.getPortName().toString());
        lspd.setText(attrs.getLinkSpeed().toString());
        link.setText(attrs.isLinkUp() ? "Up" : "Down");
        Object t = attrs.getTopology();
        top.setText(t != null ? t.toString() : "N/A");
        dom.setText(Integer.toString(ctrlInfo.getDomainID()));
        pid.setText(port);
        pci.setText(String.format("%d:%d:%d", ctrlInfo.getPciBus(),
                    ctrlInfo.getPciDevice(), ctrlInfo.getPciFunction()));
    }


    /**
     * A list iterator over the configurable paths in model row order, used by the wizard's mode
     * pages. Non-configurable rows are skipped and recorded, so the traversed list always has one
     * entry per row from 0 up to the last returned path, which makes list positions equal to model
     * rows.
     */
    private class ConfigurablePathIterator implements ListIterator<DataPath> {
        /**
         * Holds both the skipped rows and the returned ones, in row order.
         */
        private List<DataPath> traversed;
        /**
         * The next configurable path to return, or null once the rows are exhausted.
         */
        private DataPath next;
        /**
         * Model row of the last returned path, or -1 before the first one or after stepping back
         * past the first.
         */
        private int prevIdx;
        private int nextIdx;

        private ConfigurablePathIterator() {
            traversed = new LinkedList<DataPath>();
            next = null;
            prevIdx = -1;
            // Placeholder value; updateNext(0) right below sets the real next row.
            nextIdx = pathSetModel.getRowCount();
            updateNext(0);
        }

        public void add(DataPath o) {
            throw new UnsupportedOperationException();
        }

        public void set(DataPath o) {
            throw new UnsupportedOperationException();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public int previousIndex() { return prevIdx; }
        public int nextIndex() { return nextIdx; }

        /**
         * Trims the list to the last returned path and removes it, then rescans from that row so
         * next() would return the same path again. It then finds the nearest earlier configurable
         * row. For rows [A cfg, B not, C cfg] after reaching C, this returns C, leaves [A, B],
         * sets next to C and sets prevIdx to 0.
         */
        public DataPath previous() {
            if (prevIdx == -1) {
                throw new NoSuchElementException();
            }
            if (prevIdx + 1 != traversed.size()) {
                traversed.subList(prevIdx + 1, traversed.size()).clear();
            }
            DataPath val = traversed.remove(prevIdx);
            updateNext(prevIdx);
            prevIdx = -1;

            for (int i = traversed.size() - 1; i >= 0 && prevIdx == -1; --i) {
                if (traversed.get(i).isConfigurable()) {
                    prevIdx = i;
                }
            }

            return val;
        }

        public boolean hasPrevious() { return prevIdx != -1; }

        /**
         * Records the returned path, makes its row the previous index, and scans forward from the
         * following row.
         */
        public DataPath next() {
            if (next == null) {
                throw new NoSuchElementException();
            }
            DataPath val = next;
            traversed.add(val);
            prevIdx = nextIdx;
            updateNext(prevIdx + 1);
            return val;
        }

        public boolean hasNext() { return next != null; }

        /**
         * Scans rows from start and records every non-configurable row in traversed until it finds
         * a configurable one. If none is left, next is null and nextIdx equals the row count.
         */
        private void updateNext(int start) {
            int nextIdx = pathSetModel.getRowCount();
            DataPath next = null;
            for (int i = start; i < nextIdx && next == null; ++i) {
                DataPath path = pathSetModel.getItems().get(i);
                if (path.isConfigurable()) {
                    next = path;
                    nextIdx = i;
                } else {
                    traversed.add(path);
                }
            }
            this.next = next;
            this.nextIdx = nextIdx;
        }
    }


    /**
     * One wizard page per configurable path, where read and write modes are chosen. Each page
     * creates its successor, and all of them share the same iterator.
     */
    private static class PathModePage extends DynamicWizardPage<PathSetConfig> {
        /**
         * The three modes each combo offers.
         */
        private static final Object[] OPTS = new Object[] {
            DataPath.Mode.PREFERRED,
            DataPath.Mode.ALTERNATE,
            DataPath.Mode.DISABLED,
        };
        private final JComboBox reads;
        private final JComboBox writes;
        private final ListIterator<DataPath> paths;
        private DataPath path;


        PathModePage(Wizard<PathSetConfig> wizard, ListIterator<DataPath> paths) {
            super(wizard, new JPanel(new GridBagLayout()));
            this.reads = new JComboBox(OPTS);
            this.writes = new JComboBox(OPTS);
            this.paths = paths;
            GridBagConstraints gbc = new GridBagConstraints(0, GridBagConstraints.RELATIVE,
                    1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(7, 5, 7, 5), 0, 0);

            JPanel controls = new JPanel(new GridBagLayout());
            controls.add(new JLabel("Read:"), gbc);
            controls.add(new JLabel("Write:"), gbc);
            gbc.gridx = 1;
            controls.add(reads, gbc);
            controls.add(writes, gbc);

            gbc.gridx = 0;
            gbc.insets.top = 15;
            gbc.insets.bottom = 15;
            gbc.anchor = GridBagConstraints.CENTER;
            // The page's panel gets the instruction label and the two combos; the 15-pixel insets
            // apply only here, because the earlier adds used copies of gbc.
            panel.add(new JLabel("Choose the operational mode for the selected path."), gbc);
            panel.add(controls, gbc);
        }

        public String getDescription() {
            return "Configures the utilization of the selected path";
        }

        /**
         * Back and Exit are always offered. Finish appears in place of Next on the last
         * configurable path.
         */
        protected Map<Wizard.ButtonType, Boolean> enter(PathSetConfig context, Wizard.ButtonType cause) {
            super.enter(context, cause);
            EnumMap<Wizard.ButtonType,Boolean> map =
                    new EnumMap<Wizard.ButtonType, Boolean>(Wizard.ButtonType.class);
            map.put(Wizard.ButtonType.BACKWARD, Boolean.TRUE);
            map.put(Wizard.ButtonType.EXIT, Boolean.TRUE);

            // On enter set the combobox values.
            if (cause == Wizard.ButtonType.FORWARD) {
                // The iterator advances only when the page is entered forward; entering by
                // BACKWARD keeps the path and combo values this page already holds.
                path = paths.next();
                DataPath.Attributes attrs = path.getAttributes();
                reads.setSelectedItem(attrs.getReadMode());
                writes.setSelectedItem(attrs.getWriteMode());
            }

            if (paths.hasNext()) {
                map.put(Wizard.ButtonType.FORWARD, Boolean.TRUE);
            } else {
                map.put(Wizard.ButtonType.FINISH, Boolean.TRUE);
            }

            return map;
        }

        /**
         * BACKWARD steps the iterator back so a later forward entry returns the same path again.
         * Finish and Next record both combo choices for this page's path, which replaces any
         * earlier choice for it. All buttons are accepted.
         */
        protected boolean clicked(Wizard.ButtonType b, JComponent parent) {
            if (b == Wizard.ButtonType.BACKWARD) {
                paths.previous();
            } else if (b == Wizard.ButtonType.FINISH || b == Wizard.ButtonType.FORWARD) {
                context.setReadMode(path, (DataPath.Mode)reads.getSelectedItem());
                context.setWriteMode(path, (DataPath.Mode)writes.getSelectedItem());
            }
            return true;
        }

        protected DynamicWizardPage<PathSetConfig> getNextPage() {
            return new PathModePage(super.getOwner(), paths);
        }
    }


    /**
     * Gathers the wizard's choices: one balancing mode each for reads and writes, and per-path
     * modes keyed by DataPath. save applies them in that order.
     */
    private static final class PathSetConfig {
        private DataPathSet.LoadBalanceMode lbRead;
        private DataPathSet.LoadBalanceMode lbWrite;
        private final Map<DataPath,DataPath.Mode> reads;
        private final Map<DataPath,DataPath.Mode> writes;

        PathSetConfig(DataPathSet.LoadBalanceMode read, DataPathSet.LoadBalanceMode write) {
            lbRead = read;
            lbWrite = write;
            reads = new HashMap<DataPath, DataPath.Mode>();
            writes = new HashMap<DataPath, DataPath.Mode>();
        }

        public void setReadBalanceMode(DataPathSet.LoadBalanceMode mode) {
            lbRead = mode;
        }

        public DataPathSet.LoadBalanceMode getReadBalanceMode() {
            return lbRead;
        }

        public void setWriteBalanceMode(DataPathSet.LoadBalanceMode mode) {
            lbWrite = mode;
        }

        public DataPathSet.LoadBalanceMode getWriteBalanceMode() {
            return lbWrite;
        }

        public void setReadMode(DataPath path, DataPath.Mode mode) {
            reads.put(path, mode);
        }

        public void setWriteMode(DataPath path, DataPath.Mode mode) {
            writes.put(path, mode);
        }
    }


    /**
     * A toggle model whose checked state is read live from the selected path's identify status.
     * Setting it starts or stops identification on that path.
     */
    private final class IdentButtonModel extends JToggleButton.ToggleButtonModel {
        private DataPath selected;

        /**
         * Null is rejected. Switching to a different path resets enabled and checked from that
         * path by calling the superclass setters directly, so selecting a row never calls
         * identify.
         */
        public void setSelectedPath(DataPath path) {
            if (path == null) {
                throw new NullPointerException();
            }

            DataPath old = selected;
            selected = path;
            if (old != path) {
                super.setEnabled(path.canIdentify());
                super.setSelected(path.isIdentifying());
            }
        }

        /**
         * Reports false until a path has been selected, and afterwards always asks the path rather
         * than the stored flag.
         */
        public boolean isSelected() {
            return selected != null ? selected.isIdentifying() : false;
        }

        /**
         * The stored flag changes only after identify succeeds; on an IOException the failure is
         * logged and the item keeps its previous state.
         */
        public void setSelected(boolean b) {
            if (selected == null) {
                throw new IllegalStateException("No path selected");
            }

            try {
                selected.identify(b);
                super.setSelected(b);
            } catch(IOException ioe) {
                String msg = String.format("Unable to %s path identification: %s",
                        (b ? "start" : "end"), ioe.getMessage());
                STATUS.log(java.util.logging.Level.SEVERE, msg, ioe);
            }
        }
    }


    /**
     * Sends all four callbacks, whatever their event (including the null event used at setup), to
     * one update method, so adding, removing or changing any path or the set recomputes the
     * summary.
     */
    private static abstract class StatusUpdater extends DataPathAdapter
        implements DataPathSetListener
    {
        protected abstract void update();

        public void pathAdded(DataPathEvent e) {
            update();
        }

        public void pathRemoved(DataPathEvent e) {
            update();
        }

        public void pathChanged(DataPathPropertyEvent e) {
            update();
        }

        public void pathSetChanged(DataPathSetEvent e) {
            update();
        }
    }
}
