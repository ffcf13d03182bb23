/*
 * Swing panel that shows the virtual port count, an NPIV status line and a table of an
 * NpivManager's virtual ports, with create, delete and refresh actions offered both as buttons and
 * as a table context menu. The table's model and this panel each register a listener on the same
 * manager, so port created and destroyed events update both the rows and the count label. reprobe
 * asks the manager to probe and turns its problem set into the status label. createPort checks the
 * same problems and the port limit before opening the create dialog, and deletePort asks for
 * confirmation before deleting the selected row. Progress and errors go to a shared named logger.
 */
package com.pelravex.hbaconfig.npiv;

import com.pelravex.hba.event.NpivAdapter;
import com.pelravex.hba.event.NpivEvent;
import com.pelravex.hba.npiv.NpivManager;
import com.pelravex.hba.npiv.NpivManager.Problem;
import com.pelravex.hba.npiv.NpivVirtualPort;
import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.raid.JTable;
import com.pelravex.hbaconfig.swing.NonScrollingPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.EnumSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

/**
 * Panel that shows the NPIV status and lets users create and delete virtual ports.
 */
public class NpivPanel extends NonScrollingPanel {
    /**
     * Messages go to this named logger rather than a per-class one, so any handler attached to
     * that name receives them from this panel.
     */
    private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");
    
    private final NpivManager manager;
    /**
     * Starts at "0" and is changed only by the manager listener at the end of the constructor, so
     * it counts correctly only once a create or destroy event has arrived.
     */
    private final JLabel portCount = new JLabel("0");
    /**
     * Keeps "Unknown" until reprobe runs successfully at least once.
     */
    private final JLabel npivStatus = new JLabel("Unknown");
    private final JTable portTable;
    
    private final AbstractAction createAction = new AbstractAction("Create Port", ImageCache.getWandGreenPlusIcon()) {
        public void actionPerformed(ActionEvent e) {
            createPort();
        }
    };
    
    private final AbstractAction deleteAction = new AbstractAction("Delete Port", ImageCache.getRedXIcon()) {
        public void actionPerformed(ActionEvent e) {
            // Disabled while the confirmation and error dialogs are open; the finally block
            // restores it by the same rule the selection listener uses, enabled only while a row
            // stays selected.
            setEnabled(false);
            try {
                deletePort();
            } finally {
                setEnabled(!portTable.getSelectionModel().isSelectionEmpty());
            }
        }
    };
    
    private final AbstractAction refreshAction = new AbstractAction("Refresh", ImageCache.getRefreshIcon()) {
        public void actionPerformed(ActionEvent e) {
            reprobe();
        }
    };
    
    public NpivPanel(NpivManager manager) {
        super(new GridBagLayout());
        
        this.manager = manager;
        
        VirtualPortTableModel model = new VirtualPortTableModel(manager);
        // The column model comes from the factory, and the data comes from a model that follows
        // the manager's port events.
        portTable = new JTable(model, ColumnModelFactory.getInstance().newPortModel(), true);
        // With single selection, deletePort handles at most one row per confirmation.
        portTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        // Nothing is selected yet, so delete starts disabled until the selection listener enables
        // it.
        deleteAction.setEnabled(false);
        
        portTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Events fired while the selection is still changing are skipped, so the action
                // follows only the final selection.
                if (e.getValueIsAdjusting())
                    return;
                
                deleteAction.setEnabled(!portTable.getSelectionModel().isSelectionEmpty());
            }
        });
        
        JPopupMenu contextMenu = new JPopupMenu();
        contextMenu.add(createAction);
        contextMenu.add(deleteAction);
        contextMenu.addSeparator();
        contextMenu.add(refreshAction);
        portTable.setComponentPopupMenu(contextMenu);
        
        Dimension dim = portTable.getPreferredScrollableViewportSize();
        // The viewport is fixed at ten rows high while keeping the table's preferred width; for
        // example, a row height of 16 gives 160 pixels.
        dim.height = 10*portTable.getRowHeight();
        portTable.setPreferredScrollableViewportSize(dim);
        
        JLabel etch = new JLabel();
        etch.setBorder(BorderFactory.createEtchedBorder());
        etch.setPreferredSize(new Dimension(10, 4));
        
        JPanel info = new JPanel(new GridBagLayout());
        // gridx RELATIVE places each added label in the next column of row 0; the same constraints
        // object is reused and only its insets change between adds.
        GridBagConstraints gbci = new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 5, 7), 0, 0);
        info.add(new JLabel("Virtual Ports:"), gbci);
        gbci.insets = new Insets(5, 7, 5, 20);
        info.add(portCount, gbci);
        gbci.insets = new Insets(5, 20, 5, 7);
        info.add(new JLabel("Status:"), gbci);
        gbci.insets = new Insets(5, 7, 5, 5);
        info.add(npivStatus, gbci);
        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so each of these rows spans the full
        // width of the panel.
        add(info, new GridBagConstraints(0, 0, 0, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(15, 15, 12, 15), 0, 0));
        add(etch, new GridBagConstraints(0, 1, 0, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 10), 0, 0));
        add(new JLabel("Virtual Ports"), new GridBagConstraints(0, 2, 0, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 20, 5, 20), 0, 0));
        add(new JScrollPane(portTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), new GridBagConstraints(0, 3, 0, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 20, 20, 20), 0, 0));
        
        JPanel buttons = new JPanel(new GridBagLayout());
        GridBagConstraints gbcb = new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(5, 20, 20, 7), 0, 0);
        buttons.add(new JButton(createAction), gbcb);
        gbcb.insets = new Insets(5, 7, 20, 7);
        buttons.add(new JButton(deleteAction), gbcb);
        gbcb.insets = new Insets(5, 7, 20, 20);
        buttons.add(new JButton(refreshAction), gbcb);
        add(buttons, new GridBagConstraints(0, 4, 0, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(5, 20, 20, 7), 0, 0));
        // This glue is the only cell with a vertical weight, so it takes up all extra height and
        // keeps the content pinned to the top.
        add(Box.createVerticalGlue(), new GridBagConstraints(0, 5, 0, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(5, 20, 20, 20), 0, 0));
        
        manager.addNpivListener(new NpivAdapter() {
            public void portCreated(NpivEvent event) {
                update();
            }
            public void portDestroyed(NpivEvent event) {
                update();
            }
            private void update() {
                // The count is read from the manager's list rather than tallied from events, so it
                // stays in line with the manager even if an event is missed.
                String count = Integer.toString(NpivPanel.this.manager.getVirtualPorts().size());
                portCount.setText(count);
            }
        });
    }
    
    /**
     * If probe throws an IOException, the error is logged and the status label keeps its previous
     * text and colour. Problems are checked in a fixed priority order, REGISTRY, LINK_DOWN,
     * TOPOLOGY and then FABRIC, and only the first match is shown; for example, the set
     * {LINK_DOWN, FABRIC} shows "Link Down".
     */
    public void reprobe() {
        try {
            
            STATUS.info("Reprobing configuration.");
            
            manager.probe();
            
            STATUS.info("Configuration refreshed.");
            
            EnumSet<Problem> problems = manager.getProblems();
            if (!problems.isEmpty()) {
                //build problem description
                
                String msg;
                
                if (problems.contains(Problem.REGISTRY))
                    msg = "Disabled";
                else if (problems.contains(Problem.LINK_DOWN))
                    msg = "Link Down";
                else if (problems.contains(Problem.TOPOLOGY))
                    msg = "Unsupported Topology";
                else if (problems.contains(Problem.FABRIC))
                    msg = "Unsupported Switch";
                else
                    msg = String.format("Unknown (code 0x%x)", manager.getProblemCode());
                
                // HTML markup makes the label show the message in bold.
                npivStatus.setText("<html><b>" + msg + "</b></html>");
                npivStatus.setForeground(Color.RED);
                
            } else {
                npivStatus.setText("OK");
                npivStatus.setForeground(Color.BLACK);
            }
            
        } catch(IOException ioe) {
            STATUS.log(Level.SEVERE, "An error occurred refreshing the configuration: " + ioe.getMessage(), ioe);
        }
    }
    
    /**
     * Reads the problem set from the manager without probing first, using the same priority order
     * as reprobe but with longer messages. Each refusal is logged as a warning, shown in an error
     * dialog, and then followed by "Ready." on the status logger.
     */
    private void createPort() {
        EnumSet<Problem> problems = manager.getProblems();
        if (!problems.isEmpty()) {
            //build problem description
            
            String msg;
            
            if (problems.contains(Problem.REGISTRY))
                msg = "NPIV functionality has not been enabled in the registry.";
            else if (problems.contains(Problem.LINK_DOWN))
                msg = "Virtual ports cannot be created while the physical link is down.";
            else if (problems.contains(Problem.TOPOLOGY))
                msg = "The adapter must be in P2P mode to create virtual ports.";
            else if (problems.contains(Problem.FABRIC))
                msg = "The switch does not support NPIV.";
            else
                msg = String.format("NPIV support is disabled because of an unknown configuration issue (code 0x%x).", manager.getProblemCode());
            
            STATUS.warning(msg);
            
            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), msg, "NPIV Error", JOptionPane.ERROR_MESSAGE);
            
            STATUS.info("Ready.");
            
            return;
        }
        
        // The table's row count stands in for the number of existing ports; for example, with a
        // maximum of 4 and 4 rows, creation is refused.
        if (portTable.getRowCount() >= manager.getMaxPorts()) {
            String msg = "The maximum number of virtual ports have already been created on this physical port.";
            
            STATUS.warning(msg);
            
            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), msg, "NPIV Error", JOptionPane.ERROR_MESSAGE);
            
            STATUS.info("Ready.");
            return;
        }
        
        JDialog dlg = NpivDialogFactory.getInstance().newCreateDialog(manager);
        dlg.setVisible(true);
        // A new dialog is built for each creation and disposed as soon as setVisible returns.
        dlg.dispose();
    }
    
    private void deletePort() {
        {
            Object[] msg = {
                "<html><b>All targets connected to the port will be removed!</b></html>",
                Box.createVerticalStrut(8),
                "Are you sure you want to delete the selected virtual port?",
                Box.createVerticalStrut(5),
            };
            
            // showOptionDialog returns the index of the chosen option, so "Yes" at index 0 matches
            // YES_OPTION (0). Choosing "No", the default, or closing the dialog both cancel.
            int opt = JOptionPane.showOptionDialog(JOptionPane.getRootFrame(), msg, "Delete Confirmation", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, new Object[] { "Yes", "No" }, "No");
            if (opt != JOptionPane.YES_OPTION)
                return;
        }
        
        // The PORT column's value is the NpivVirtualPort object itself, so reading that model
        // column at a row yields the port to delete.
        final int column = VirtualPortTableModel.Column.PORT.ordinal();
        final TableModel tm = portTable.getModel();
        
        // The loop ends when the selection is empty. A successful delete leads the model to drop
        // the row on portDestroyed, which removes it from the selection.
        while (!portTable.getSelectionModel().isSelectionEmpty()) {
            int row = portTable.getSelectionModel().getMinSelectionIndex();
            NpivVirtualPort p = (NpivVirtualPort)tm.getValueAt(row, column);

            try {
                manager.deleteVirtualPort(p);

                STATUS.info("Deleted virtual port " + p.getPortName());

            } catch(IOException ioe) {
                STATUS.log(Level.SEVERE, "The virtual port " + p.getPortName() + " could not be deleted: " + ioe.getMessage(), ioe);

                Object[] msg = {
                    String.format("An error occurred deleting \"%s\":", p.getPortName()),
                    Box.createVerticalStrut(8),
                    ioe.getMessage(),
                };

                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), msg, "Virtual Port Delete Error", JOptionPane.ERROR_MESSAGE);
                // Stops after the first failure, so the same row is not retried endlessly and only
                // one error dialog is shown.
                break;
            }
        }
    }
}
