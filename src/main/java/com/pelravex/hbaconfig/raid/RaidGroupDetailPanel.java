/*
 * Shows one RAID group as a filterable member table beside a sidebar with the group status,
 * per-status member-count links and a "Show" filter link. The table's RaidMemberStatusTableModel
 * keeps a visible flag per member status, and the View menu check items, the Show All item, the
 * count links and the filter link all change those flags. Change listeners on that model then
 * refresh the menu checks and the filter link text. Group status events, adapted through
 * EventQueueTrampoline, update the status label and switch the detail area between its two cards.
 * The table also accepts a single unallocated drive dropped on a member row to replace that
 * member.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidMember;
import com.pelravex.vda.Unallocated;
import com.pelravex.vda.event.RaidGroupAdapter;
import com.pelravex.vda.event.RaidGroupEvent;
import com.pelravex.vda.event.RaidGroupListener;
import com.pelravex.vda.event.RaidGroupStatusEvent;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.EnumSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

class RaidGroupDetailPanel extends JPanel {
    /**
     * Logger for the messages shown to the user during drag-and-drop replacement: severe for
     * rejected drops and failures, info for a cancelled replacement.
     */
    private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");
    /**
     * Action property key that holds the RaidMember.Status each filter action stands for; the menu
     * sync listener and updateFilterLink read it back to match menu items and actions to model
     * visibility.
     */
    private static final String STATUS_KEY = "MemberStatus";

    private final JTable table;
    /**
     * The same object as the table's model, cast once so the actions, links and listeners can
     * reach its visibility methods.
     */
    private final RaidMemberStatusTableModel memberModel;

    /**
     * Each toggle action expects its event source to be the check-box menu item, and passes that
     * item's new selected state straight to the model for its one status.
     */
    private final Action toggleOnlineAction = new AbstractAction("Online") {
        { putValue(STATUS_KEY, RaidMember.Status.ONLINE);
          putValue(SHORT_DESCRIPTION, "Shows or hides Online RAID members"); }
        public void actionPerformed(ActionEvent e) {
            memberModel.setVisible(RaidMember.Status.ONLINE, ((AbstractButton) e.getSource()).isSelected());
        }
    };

    private final Action toggleDegradedAction = new AbstractAction("Degraded") {
        { putValue(STATUS_KEY, RaidMember.Status.DEGRADED);
          putValue(SHORT_DESCRIPTION, "Shows or hides Degraded RAID members"); }
        public void actionPerformed(ActionEvent e) {
            memberModel.setVisible(RaidMember.Status.DEGRADED, ((AbstractButton) e.getSource()).isSelected());
        }
    };

    private final Action toggleFaultedAction = new AbstractAction("Faulted") {
        { putValue(STATUS_KEY, RaidMember.Status.FAULTED);
          putValue(SHORT_DESCRIPTION, "Shows or hides Faulted RAID members"); }
        public void actionPerformed(ActionEvent e) {
            memberModel.setVisible(RaidMember.Status.FAULTED, ((AbstractButton) e.getSource()).isSelected());
        }
    };

    private final Action toggleMissingAction = new AbstractAction("Unavailable") {
        { putValue(STATUS_KEY, RaidMember.Status.UNAVAILABLE);
          putValue(SHORT_DESCRIPTION, "Shows or hides Unavailable RAID members"); }
        public void actionPerformed(ActionEvent e) {
            memberModel.setVisible(RaidMember.Status.UNAVAILABLE, ((AbstractButton) e.getSource()).isSelected());
        }
    };

    /**
     * STATUS_KEY holds only INCOMPATIBLE, so the menu check mirrors INCOMPATIBLE's flag. The
     * action itself switches every status outside the four explicit ones, which is the set the
     * "Other" count link also uses.
     */
    private final Action toggleOtherAction = new AbstractAction("Other") {
        { putValue(STATUS_KEY, RaidMember.Status.INCOMPATIBLE);
          putValue(SHORT_DESCRIPTION, "Shows or hides RAID members that are in a miscellaneous state"); }
        public void actionPerformed(ActionEvent e) {
            EnumSet<RaidMember.Status> exclude = EnumSet.of(RaidMember.Status.ONLINE,
                                                            RaidMember.Status.DEGRADED,
                                                            RaidMember.Status.FAULTED,
                                                            RaidMember.Status.UNAVAILABLE);
            memberModel.setVisible(EnumSet.complementOf(exclude), ((AbstractButton) e.getSource()).isSelected());
        }
    };

    /**
     * Array order sets the View menu item order. The menu sync listener relies on these items
     * occupying menu indexes 0 to 4, and updateFilterLink relies on this order when it picks a
     * name.
     */
    private final Action[] filterActions =
        { toggleOnlineAction,
          toggleDegradedAction,
          toggleFaultedAction,
          toggleMissingAction,
          toggleOtherAction };

    private final Action showAllAction;
    private final JLabel filterLink;
    /**
     * Created in the constructor but registered with the group's manager only while the panel is
     * displayable (see processHierarchyEvent).
     */
    private final RaidGroupListener groupStatusListener;
    private final RaidGroup group;

    RaidGroupDetailPanel(RaidGroup group) {
        super(new BorderLayout());
        // The table and memberModel must be set before createDetails runs further down, because
        // each FilterHyperlink constructor reads memberModel.
        this.table = createMemberTable(group);
        this.memberModel = (RaidMemberStatusTableModel) table.getModel();
        this.group = group;

        // For our HierarchyEvent handling
        enableEvents(AWTEvent.HIERARCHY_EVENT_MASK);

        JMenu viewMenu = new JMenu("View");

        showAllAction = new AbstractAction("Show All") {
                { putValue(SHORT_DESCRIPTION, "Shows all RAID members"); }
            public void actionPerformed(ActionEvent e) {
                memberModel.setVisible(EnumSet.allOf(RaidMember.Status.class), true);
            }
        };

        /** Keep view menu in sync */
        memberModel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // The last two menu entries are the separator, for which getItem returns null, and
                // Show All, which has no STATUS_KEY. Stopping two short keeps both out of the cast
                // and the getAction call.
                for (int i = 0; i < viewMenu.getItemCount() - 2; i++) {
                    JMenuItem item = viewMenu.getItem(i);
                    Object status = item.getAction().getValue(STATUS_KEY);
                    item.setSelected(memberModel.isVisible((RaidMember.Status) status));
                }
            }
        });

        for (int i = 0; i < filterActions.length; i++) {
            Object status = filterActions[i].getValue(STATUS_KEY);
            JMenuItem item = new JCheckBoxMenuItem(filterActions[i]);
            // Initial check state is read from the model, because the listener above fires only on
            // later changes.
            item.setSelected(memberModel.isVisible((RaidMember.Status) status));
            viewMenu.add(item);
        }

        viewMenu.addSeparator();
        viewMenu.add(showAllAction);

        // The table's right-click menu and the "Show" link open the same popup, so both stay in
        // sync through the one listener.
        table.setComponentPopupMenu(viewMenu.getPopupMenu());

        JPanel statusPanel = new JPanel(new GridBagLayout());
        statusPanel.setBorder(BorderFactory.createEtchedBorder());

        // RELATIVE column on row 0 places the "Status:" caption and the status value side by side;
        // later rows reuse this object with a new gridy.
        GridBagConstraints labelConstraints =
            new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(7, 15, 5, 4), 0, 0);
        statusPanel.add(new JLabel("Status:"), labelConstraints);

        labelConstraints.insets = new Insets(7, 4, 5, 15);
        JLabel status = new JLabel();
        statusPanel.add(status, labelConstraints);

        // Get modified constraints to draw a separator
        GridBagConstraints etchConstraints = (GridBagConstraints) labelConstraints.clone();

        // Draw weak-etch line to separate status from detailed info
        JLabel etch1 = new JLabel();
        etch1.setPreferredSize(new Dimension(10, 4));
        etch1.setBorder(BorderFactory.createEtchedBorder());

        // Row 1, spanning the rest of the row and stretched horizontally so the etched label draws
        // as a full-width line.
        etchConstraints.gridy++;
        etchConstraints.gridwidth = GridBagConstraints.REMAINDER;
        etchConstraints.weightx = 1.0;
        etchConstraints.fill = GridBagConstraints.HORIZONTAL;
        etchConstraints.insets = new Insets(4, 5, 4, 5);
        statusPanel.add(etch1, etchConstraints);

        // Row 2 holds the detail cards; weighty 1.0 gives this row the panel's spare height.
        GridBagConstraints detailConstraints = (GridBagConstraints) etchConstraints.clone();
        detailConstraints.insets = new Insets(0, 15, 0, 15);
        detailConstraints.fill = GridBagConstraints.VERTICAL;
        detailConstraints.weighty = 1.0;
        detailConstraints.gridy++;
	statusPanel.add(createDetails(group), detailConstraints);

        // Etch line separating the details from the filter link
        JLabel etch = new JLabel();
        etch.setPreferredSize(new Dimension(10, 4));
        etch.setBorder(BorderFactory.createEtchedBorder());

        // Row 3, reusing the horizontal-line constraints for the second separator.
        etchConstraints.gridy = detailConstraints.gridy + 1;
        statusPanel.add(etch, etchConstraints);

        // The group is compared by reference, so only events for this exact RaidGroup instance
        // change the label.
        groupStatusListener = EventQueueTrampoline.newInstance(new RaidGroupAdapter() {
                public void groupStatusChanged(RaidGroupStatusEvent rgse) {
                    if (rgse.getGroup() == group) {
                        updateStatusLabel(status, group);
                    }
                }
            }, RaidGroupListener.class);

        // Sets the label from the group's current status, because no event arrives until the
        // status changes.
        updateStatusLabel(status, group);

        // Row 4 holds the "Show:" caption and the filter link.
        labelConstraints.gridy = etchConstraints.gridy + 1;
        labelConstraints.insets = new Insets(4, 15, 7, 4);
        statusPanel.add(new JLabel("Show:"), labelConstraints);

        // A left click opens the View popup at the click point on the link. The link starts as
        // "All" and changes only when the model fires a change.
        filterLink = createHyperlink("All", new MouseAdapter() {
                public void mouseClicked(MouseEvent me) {
                    viewMenu.getPopupMenu().show(me.getComponent(), me.getX(), me.getY());
                }
            });
        filterLink.setToolTipText("Change the filter applied to the member table");

        labelConstraints.insets = new Insets(4, 4, 7, 15);
        statusPanel.add(filterLink, labelConstraints);

        /** Keep filter link in sync */
        memberModel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent ce) { updateFilterLink(); }
        });

    JScrollPane left = new JScrollPane(table,
                       JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                       JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

    // The table goes on the left and the status sidebar on the right; resize weight 1.0 gives all
    // extra width to the table, so the sidebar keeps its preferred width.
    JSplitPane splitpane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, left, statusPanel);
    splitpane.setBorder(BorderFactory.createEmptyBorder());
    splitpane.setResizeWeight(1.0);

    add(splitpane);
    }

    @Override
    protected void processHierarchyEvent(HierarchyEvent he) {
        super.processHierarchyEvent(he);
        
        if (he.getID() == HierarchyEvent.HIERARCHY_CHANGED &&
            (he.getChangeFlags()&HierarchyEvent.DISPLAYABILITY_CHANGED) != 0) {
            if (isDisplayable()) {
                group.getManager().addRaidGroupListener(groupStatusListener);
            } else {
                group.getManager().removeRaidGroupListener(groupStatusListener);
            }
        }
    }

    public JTable getTable() { return table; }


    /**
     * ONLINE is drawn black and every other status red; the text is the status enum's toString in
     * bold HTML.
     */
    private static void updateStatusLabel(JLabel label, RaidGroup group) {
        RaidGroup.Status status = group.getAttributes().getStatus();
        if (status == RaidGroup.Status.ONLINE) {
            label.setForeground(Color.BLACK);
        } else {
            label.setForeground(Color.RED);
        }
        label.setText("<html><b>" + status + "</b></html>");
    }

    /**
     * Only left clicks reach the given listener; other buttons are ignored, so a right click on
     * the link does nothing.
     */
    private static JLabel createHyperlink(String text, final MouseListener listener) {
        JLabel link = new JLabel("<html><u>" + text + "</u></html>");
        link.setForeground(Color.BLUE);
        link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        link.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent me) {
                if (SwingUtilities.isLeftMouseButton(me)) listener.mouseClicked(me);
            }
        });
        return link;
    }

    // Message shown instead of the member links; DEGRADED and OFFLINE show the member links
    private static String getDetailMessage(RaidGroup.Status status) {
        switch (status) {
          case ONLINE: return "This group is healthy";
          case RECOVERY_BASIC:
          case RECOVERY_EXTREME: return "Recovery Mode enabled";
          case NEW: return "Awaiting group commit";
          case DELETED: return "This group was deleted";
          case DEGRADED:
          case OFFLINE: return ""; // Not needed
          default: return "The status is unknown";
        }
    }

    /**
     * Builds a CardLayout with a "members" card of count links and a "detail" card holding one
     * message label. A listener registered directly with the manager, independent of
     * displayability, picks the card from the group status.
     */
    private JComponent createDetails(RaidGroup group) {
	JPanel statusPanel = new JPanel(new GridBagLayout());
	// Column RELATIVE, row 0, weightx 1.0 and horizontal fill; each following row increments gridy
	// on this same object.
	GridBagConstraints gbc = new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0);
	gbc.insets = new Insets(0, 0, 5, 0);
	statusPanel.add(new JLabel("Member Status:"), gbc);

        gbc.gridy++;
        // From here every link row is indented 15 pixels under the "Member Status:" caption.
        gbc.insets = new Insets(3, 15, 2, 0);
        FilterHyperlink degradedLink = new FilterHyperlink(RaidMember.Status.DEGRADED);
        statusPanel.add(degradedLink, gbc);

        gbc.gridy++;
        FilterHyperlink faultedLink = new FilterHyperlink(RaidMember.Status.FAULTED);
        statusPanel.add(faultedLink, gbc);

        gbc.gridy++;
        FilterHyperlink missingLink = new FilterHyperlink(RaidMember.Status.UNAVAILABLE);
        statusPanel.add(missingLink, gbc);

        gbc.gridy++;
        // The Other link counts every status not in this set, matching the complement used by
        // toggleOtherAction.
        EnumSet<RaidMember.Status> explicit = EnumSet.of(RaidMember.Status.ONLINE,
                                                         RaidMember.Status.DEGRADED,
                                                         RaidMember.Status.FAULTED,
                                                         RaidMember.Status.UNAVAILABLE);
        FilterHyperlink otherLink = new FilterHyperlink(EnumSet.complementOf(explicit), "Other");
        statusPanel.add(otherLink, gbc);

        // Vertical filler below the links takes up the remaining height
        gbc.gridy++;
        // gridy was already advanced, and the post-increment passes that row, so the filler sits
        // below the last link and takes all vertical weight, pushing the links to the top.
        statusPanel.add(Box.createVerticalBox(),
                        new GridBagConstraints(0, gbc.gridy++, gbc.gridwidth, 1, 0.0, 1.0, gbc.anchor, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));

        JLabel detail = new JLabel("Status unavailable");
        JPanel detailPanel = new JPanel(new BorderLayout());
        detailPanel.add(detail, BorderLayout.CENTER);

        // "members" is added first, so it is the card shown until the first status event picks
        // one.
        final JPanel cards = new JPanel(new CardLayout());
        cards.add("members", statusPanel);
        cards.add("detail", detailPanel);

        RaidGroupListener gl = EventQueueTrampoline.newInstance(new RaidGroupAdapter() {
                public void groupDeleted(RaidGroupEvent e) {
                    if (e.getGroup() != group) return;
                    group.getManager().removeRaidGroupListener(this);
                }

                public void groupStatusChanged(RaidGroupStatusEvent e) {
                    if (e.getGroup() != group) return;

                    // Make sure we set the minimum size so that the resizing doesn't
                    // make the split panel resize!
                    Dimension preferred = new Dimension(0, 0);
                    // Sets every status's message on the label in turn and keeps the largest width
                    // and height separately. The largest message then fixes the label's minimum
                    // size, so swapping messages never changes the sidebar's minimum size.
                    for (RaidGroup.Status val : RaidGroup.Status.values()) {
                        String msg = getDetailMessage(val);
                        detail.setText(msg);
                        Dimension d = detail.getMinimumSize();
                        preferred.height = Math.max(preferred.height, d.height);
                        preferred.width = Math.max(preferred.width, d.width);
                    }

                    // Only after measuring is the label given the message for the new status.
                    RaidGroup.Status status = e.getNewStatus();
                    detail.setText(getDetailMessage(status));
                    detail.setMinimumSize(preferred);


                    // DEGRADED and OFFLINE show the member count links; any other status,
                    // including those with no message of their own, shows the detail text.
                    switch (status) {
                        case DEGRADED:
                        case OFFLINE:
                            ((CardLayout)cards.getLayout()).show(cards, "members"); break;
                        default: ((CardLayout)cards.getLayout()).show(cards, "detail"); break;
                    }
                }
            }, RaidGroupListener.class);
        group.getManager().addRaidGroupListener(gl);
	// A synthetic event with a null old status and the current status sets the text and card at
	// once, without waiting for a real change.
	gl.groupStatusChanged(new RaidGroupStatusEvent(group.getManager(), group, null, group.getAttributes().getStatus()));

        return cards;
    }


    /**
     * None when no status is visible and All when every status is. Otherwise the first action in
     * array order whose status is visible decides: its name if exactly one status is visible or
     * that action is Other, else "Multiple...". Example: DEGRADED and FAULTED visible gives
     * Degraded first with size 2, so "Multiple...".
     */
    private void updateFilterLink() {
        EnumSet<RaidMember.Status> visible = memberModel.getAllVisible();
        if (visible.size() == 0) {
            filterLink.setText("<html><u>None</u></html>");
        }
        else if (visible.size() == RaidMember.Status.values().length) {
            filterLink.setText("<html><u>All</u></html>");
        }
        else for (Action a : filterActions) {
            RaidMember.Status status = (RaidMember.Status) a.getValue(STATUS_KEY);
            if (memberModel.isVisible(status)) {
                // A single item selection or the "Other" special case
                if (visible.size() == 1 || a == toggleOtherAction) filterLink.setText("<html><u>" + a.getValue(Action.NAME) + "</u></html>");
                else filterLink.setText("<html><u>Multiple...</u></html>");
                break;
            }
        }
    }


    /**
     * The member table model is wrapped in RaidMemberStatusTableModel, which filters by status;
     * columns come from the manager's ColumnModelFactory.
     */
    private static JTable createMemberTable(RaidGroup group) {
        ColumnModelFactory columnFactory = ColumnModelFactory.getInstance(group.getManager());
    TableModel model = new RaidMemberStatusTableModel(new RaidMemberTableModel(group));
	JTable table = new JTable(model, columnFactory.newRaidMemberModel(), false) {
            // Set to false after the first layout with a nonzero width, so the extra width is
            // shared out only once and later user resizing is kept.
            boolean initialLayout = true;

            public void doLayout() {
                if (getWidth() > 0 && initialLayout) {
                    // Shares spare width: column 1 gets a tenth, column 2 four tenths of what
                    // remains, and column 3 the rest. Example: 1000 spare gives 100, then 360 of
                    // 900, then 540.
                    int extraWidth = getWidth() - getPreferredSize().width;
                    if (extraWidth > 0) {
                        extraWidth -= addWidth(getColumnModel().getColumn(1), extraWidth / 10);
                        extraWidth -= addWidth(getColumnModel().getColumn(2), extraWidth * 4 / 10);
                        addWidth(getColumnModel().getColumn(3), extraWidth);
                    }
                    initialLayout = false;
                }

                super.doLayout();
            }

            // Sets the preferred width to the column's current width plus extra and returns extra,
            // so the caller can subtract what was given.
            private int addWidth(TableColumn col, int extra) {
                col.setPreferredWidth(col.getWidth() + extra);
                return extra;
            }
        };

	table.setName(group.getName());

	TableColumnModel cm = table.getColumnModel();
	TableCellRenderer renderer =
	    table.getTableHeader().getDefaultRenderer();
	// Column 0 is skipped. Every other column gets its minimum and preferred width from the header
	// renderer's size for its title, so headers are not cut off.
	for (int i = 1; i < cm.getColumnCount(); i++) {
	    TableColumn col = cm.getColumn(i);
	    Component c = renderer.
		getTableCellRendererComponent(table, col.getHeaderValue(),
					      false, false, -1, 0);
	    col.setMinWidth(c.getMinimumSize().width);
	    col.setPreferredWidth(c.getPreferredSize().width);
	}

        table.setTransferHandler(new UnallocatedBlockDeviceTransferHandler() {
            @Override public boolean canImport(JComponent c, DataFlavor[] flavors) {
                // Rejected imports are logged as severe so the user sees why the drop is refused.
                boolean b = super.canImport(c, flavors);
                if (!b) STATUS.severe("Only unallocated drives can be used as a replacement.");
                return b;
            }

	    @Override
            protected boolean importData(JComponent c, Unallocated[] drives) {
                // A replacement takes exactly one drive; dropping several is refused.
                if (drives.length != 1) {
                    STATUS.severe("Only a single drive can be used to replace this RAID member.");
                    return false;
                }
                
                // Verify that the replacement block device has a valid sector size. It must be equal to (or a divisor of)
                // the sector size being used by the group array
                int grpBlkSize = group.getAttributes().getBlockSize();
                int devBlkSize = drives[0].getDevice().getBlockSize();
                if (devBlkSize > grpBlkSize || grpBlkSize % devBlkSize != 0) {
                    // The group size is formatted with no fraction digits for the message.
                    CapacityFormat cf = CapacityFormat.getInstance();
                    cf.getNumberFormat().setMaximumFractionDigits(0);
                    String msg = "The replacement drive must have a sector size that is less than, and can evenly divide " + cf.format(grpBlkSize);
                    STATUS.severe(msg);
                    return false;
                }

                Point p = c.getMousePosition();
                // The target member is found from the mouse position over the table; if no member
                // is found, the method falls through and returns false with no message.
                RaidMember member = RaidMemberReplacer.getMemberForDrop(c, p);
                if (member != null) {
                    String msg = String.format("Are you sure you want to replace \"%s\" member %s with the selected drive?",
                                               member.getGroup().getName(), member.getIndex() + 1);
                    int yn = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), msg, "Confirm Replacement",
                                                           JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                    if (yn == JOptionPane.YES_OPTION) {
                        try {
                            // A failed replacement, like a cancelled one, clears the table
                            // selection; an IOException is logged with its stack trace and the
                            // drop reports failure.
                            boolean b = RaidMemberReplacer.drop(member, drives);
                            System.err.printf("Drop status: %s%n", b);
                            if (!b) ((JTable) c).getSelectionModel().clearSelection();
                            return b;
                        } catch (IOException ioe) {
                            STATUS.log(Level.SEVERE, "An error occurred replacing the RAID member: " + ioe.getMessage(), ioe);
                            return false;
                        }
                    } else {
                        STATUS.info("RAID member replacement canceled.");
                        ((JTable) c).getSelectionModel().clearSelection();
                        return false;
                    }
                }
                return false;
            }
        });
        // RaidMemberReplacer also listens on the table's drop target; any exception here is
        // printed and the table is still returned without that listener.
        try { table.getDropTarget().addDropTargetListener(new RaidMemberReplacer()); }
        catch (Exception x) { x.printStackTrace(); }
        return table;
    }

    /**
     * For drill-down into the RAID member table 
     */
    private final class FilterHyperlink extends JLabel {
        private final Color PURPLE = new Color(128, 0, 255);
        private final EnumSet<RaidMember.Status> visible;
        private final String label;
        
        FilterHyperlink(RaidMember.Status visible) {
            // The single-status link uses the status's toString as its label, such as the count
            // followed by the status name.
            this(EnumSet.of(visible), visible.toString());
        }

        FilterHyperlink(EnumSet<RaidMember.Status> visible, String label) {
            this.visible = visible;
            this.label = label;
            setForeground(Color.BLUE);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // Needed so processMouseEvent receives clicks, because no MouseListener is added.
            enableEvents(AWTEvent.MOUSE_EVENT_MASK);

            // Listens to the unfiltered inner model, so counts cover all members whatever the
            // current filter, and the text refreshes whenever the member list changes.
            memberModel.getModel().addTableModelListener(new TableModelListener() {
                public void tableChanged(TableModelEvent e) { update(); }
            });

            update();
        }

        protected void processMouseEvent(MouseEvent me) {
            super.processMouseEvent(me);

            if (me.getID() == MouseEvent.MOUSE_CLICKED &&
                SwingUtilities.isLeftMouseButton(me)) {
                setForeground(PURPLE);
                // Replaces the whole filter with this link's set instead of adding to the current
                // visible statuses.
                memberModel.setVisibleExactly(visible, true); // Override other states
            }
        }

        private void update() {
            // Counts over the inner model's full item list and puts the count before the label. A
            // count of zero hides the link and resets the purple clicked colour to blue.
            RaidMemberTableModel model = (RaidMemberTableModel) memberModel.getModel();

            int count = 0;
            for (RaidMember member : model.getItems()) {
                if (visible.contains(member.getStatus())) count++;
            }

            setText("<html><u>" + count + " " + label + "</u></html>");
            setVisible(count != 0);
            if (count == 0) setForeground(Color.BLUE); // Reset color
        }
    }

}
