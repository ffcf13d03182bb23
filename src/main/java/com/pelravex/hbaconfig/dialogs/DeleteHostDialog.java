/*
 * A modal dialog lists the saved hosts in a one-column table and deletes the selected ones from
 * persistent host storage. Each time the dialog is shown, a background worker loads the hosts from
 * the storage singleton and refills the table model on the event thread. While that runs, the
 * status panel shows a busy label and a message. The Delete button is enabled only while the table
 * has a selection. Pressing it asks for confirmation, removes the selected hosts from storage in a
 * second worker, and then drops the same rows from the model, highest row first.
 */
package com.pelravex.hbaconfig.dialogs;

import com.pelravex.hbaconfig.raid.JTable;
import com.pelravex.hbaconfig.raid.ListTableModel;
import com.pelravex.system.store.HostData;
import com.pelravex.system.store.HostDataPersistentStorage;
import com.pelravex.system.store.PersistentStorage;
import com.pelravex.system.store.StorageException;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingworker.SwingWorker;
import org.jdesktop.swingx.JXBusyLabel;

/**
 * The table model is refilled from storage on every show, so it holds the dialog's current view of
 * saved hosts between a load and a delete.
 */
public class DeleteHostDialog extends JDialog {

    /**
     * FindHostDialog logs to a logger with this same name, so results from both dialogs reach the
     * same handlers.
     */
    private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");

    private final JLabel promptLabel = new JLabel("Select one or more hosts to remove from the provided table:");
    private final JScrollPane tableScroller;
    private final JTable hostTable;
    private final ListTableModel<HostData> hostTableModel;
    /**
     * The button is created from the inner action during field initialization, before the
     * constructor body runs; the action reads the table and status fields only when pressed, by
     * which time they are set.
     */
    private final JButton deleteButton = new JButton(new DeleteButtonAction());
    private final StatusPanel statusPanel;

    public DeleteHostDialog(final Frame owner, String title) {
        super(owner, title);

        this.tableScroller = new JScrollPane();
        this.hostTableModel = new HostDataTableModel();
        this.statusPanel = new StatusPanel();
        // The table gets the column model from createTableColumnModel, so the view shows the
        // single HOST column rather than one built from the model.
        this.hostTable = new JTable(hostTableModel, createTableColumnModel());

        // The button starts disabled because the table is empty and unselected until loadHosts
        // fills it.
        deleteButton.setEnabled(false);
        promptLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // With the header removed, the single column is shown without its "Host" title.
        hostTable.setTableHeader(null);
        hostTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Events fired while a drag-selection is still changing are skipped, so the button
                // is updated once, after the selection settles.
                if (!e.getValueIsAdjusting())
                    deleteButton.setEnabled(!hostTable.getSelectionModel().isSelectionEmpty());
            }

        });
        deleteButton.setDefaultCapable(true);

        tableScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        tableScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        tableScroller.setViewportView(hostTable);
        // The preferred size is taken while the table is still empty, so the width comes from the
        // column setup and not from host names loaded later.
        Dimension tableSize = hostTable.getPreferredSize();
        // The viewport is exactly ten rows tall; for example, a row height of 16 gives 160 pixels,
        // and more than ten hosts scroll vertically.
        tableScroller.setPreferredSize(
                new Dimension((int)tableSize.getWidth(), hostTable.getRowHeight() * 10)
        );

        // The dialog is a single-column grid of four rows: prompt, table, status, button. Only the
        // table row carries weight, so it takes any spare space.
        Container content = getContentPane();
        content.setLayout(new GridBagLayout());
        content.add(
                promptLabel,
                new GridBagConstraints(
                        0, 0,
                        GridBagConstraints.REMAINDER, 1,
                        0.0d, 0.0d,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(10, 10, 10, 10),
                        0, 0
                )
        );
        content.add(
                tableScroller,
                new GridBagConstraints(
                        0, 1,
                        GridBagConstraints.REMAINDER, 1,
                        1.0d, 1.0d,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH,
                        new Insets(5, 20, 5, 20),
                        0, 0
                )
        );
        content.add(
                statusPanel,
                new GridBagConstraints(
                        0, 2,
                        GridBagConstraints.REMAINDER, 1,
                        0.0d, 0.0d,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH,
                        new Insets(5, 5, 5, 5),
                        0, 0
                )
        );
        content.add(
                deleteButton,
                new GridBagConstraints(
                        0, 3,
                        GridBagConstraints.REMAINDER, 1,
                        0.0d, 0.0d,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.NONE,
                        new Insets(5, 10, 10, 10),
                        0, 0
                )
        );
        // Enter triggers Delete, but only while the button is enabled by a selection.
        getRootPane().setDefaultButton(deleteButton);

        setResizable(false);
        setModal(true);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        // pack runs after every component is added and before any data loads, so the fixed,
        // non-resizable size depends on the ten-row viewport rather than on the number of hosts.
        pack();
        // A null relative component centers the dialog on the screen.
        setLocationRelativeTo(null);

        // Because closing only hides the dialog, this listener reloads the hosts on every show, so
        // a reopened dialog reflects current storage rather than stale rows.
        addComponentListener(new ComponentAdapter() {

            @Override
            public void componentShown(ComponentEvent e) {
                // The event is checked against this dialog so that shown events from other
                // components do not trigger a reload.
                if (e.getComponent() == DeleteHostDialog.this)
                    loadHosts();
            }

        });
    }

    /**
     * Loads saved hosts off the event thread and replaces the table contents in done(), which runs
     * on the event thread.
     */
    private void loadHosts() {
        SwingWorker<List<HostData>, Void> worker = new SwingWorker<List<HostData>, Void>() {

            @Override
            protected List<HostData> doInBackground() throws Exception {
                PersistentStorage<HostData> hostStore = HostDataPersistentStorage.getInstance();
                // The storage load runs inside doInBackground; any exception it throws comes back
                // in done() as an ExecutionException from get().
                return hostStore.load(true);
            }

            @Override
            protected void done() {
                if (!isCancelled()) {
                    try {
                        List<HostData> hosts = get();
                        // Clearing before addAll keeps repeated shows from stacking duplicate
                        // rows.
                        hostTableModel.clear();
                        hostTableModel.addAll(hosts);
                    } catch (InterruptedException ie) {
                        STATUS.log(Level.WARNING, "Loading saved hosts was interrupted", ie);
                    } catch (ExecutionException ee) {
                        // A StorageException whose cause is a FileNotFoundException means the
                        // storage file is missing. That case is printed to the standard error
                        // stream instead of being logged as a warning; every other failure is
                        // logged with its cause's message.
                        boolean logError = true;

                        if (ee.getCause() instanceof StorageException
                                && ee.getCause().getCause() != null
                                && ee.getCause().getCause() instanceof FileNotFoundException)
                            logError = false;

                        if (logError)
                            STATUS.log(Level.WARNING, "Failed to load saved hosts: " + ee.getCause().getMessage(), ee);
                        else
                            ee.printStackTrace();
                    } finally {
                        // Because this runs in finally, the busy label is stopped and the text
                        // cleared on success, interruption and failure alike.
                        statusPanel.setBusy(false);
                        statusPanel.setStatusText(null);
                    }
                } else {
                    // A cancelled worker never calls get(), so the status panel has to be reset
                    // separately in this branch.
                    STATUS.log(Level.INFO, "Loading saved hosts was cancelled");

                    statusPanel.setBusy(false);
                    statusPanel.setStatusText(null);
                }
            }

        };
        // The busy state is set on the event thread before execute, so it is already showing when
        // done() later clears it.
        statusPanel.setBusy(true);
        statusPanel.setStatusText("Loading saved hosts...");
        worker.execute();
    }

    /**
     * The column margin is zero and there is only one column, HOST.
     */
    private TableColumnModel createTableColumnModel() {
        DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
        columnModel.setColumnMargin(0);
        columnModel.addColumn(createTableColumn(HostDataTableModel.Column.HOST));
        return columnModel;
    }

    /**
     * The view column's model index is the enum ordinal. HOST has ordinal 0, so it maps to model
     * column 0, which the table model resolves through COLUMNS[0].
     */
    private TableColumn createTableColumn(Enum column) {
        TableColumn tc = new TableColumn(column.ordinal());
        TableCellRenderer tr = new DefaultTableCellRenderer();
        ((DefaultTableCellRenderer)tr).setHorizontalAlignment(SwingConstants.LEFT);
        tc.setCellRenderer(tr);
        return tc;
    }

    /**
     * Each row is one HostData item; the Column enum supplies each column's name, class and cell
     * value.
     */
    private static final class HostDataTableModel extends ListTableModel<HostData> {

        /**
         * Each constant supplies its own header text, column class and cell value, so the model's
         * methods just index into COLUMNS.
         */
        private static enum Column {

            // hostname and port
            HOST {
                @Override
                public String toString() {
                    return "Host";
                }
                @Override
                public Class<?> getColumnClass() {
                    return String.class;
                }
                @Override
                public Object getValue(HostData hostData) {
                    // The cell joins hostname and port with a colon; for example, hostname "nas01"
                    // and port 8080 give "nas01:8080".
                    return hostData.getHostname() + ":" + String.valueOf(hostData.getPort());
                }
            };

            @Override
            public abstract String toString();
            public abstract Class<?> getColumnClass();
            public abstract Object getValue(HostData hostData);

        }

        /**
         * values() returns a new array on each call, so the array is cached once and indexed by
         * the model methods.
         */
        private static final Column[] COLUMNS = Column.values();

        /**
         * @see TableModel#getColumnCount()
         */
        @Override
        public int getColumnCount() {
            // The column count follows the number of enum constants, which is one at present.
            return COLUMNS.length;
        }

        /**
         * @see TableModel#getValueAt(int, int)
         */
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // rowIndex is a model index into the inherited items list, and columnIndex selects the
            // Column constant whose getValue formats that item.
            return COLUMNS[columnIndex].getValue(items.get(rowIndex));
        }

        /**
         * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
         */
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return COLUMNS[columnIndex].getColumnClass();
        }

        /**
         * @see javax.swing.table.AbstractTableModel#getColumnName(int)
         */
        @Override
        public String getColumnName(int column) {
            // The column name is the constant's toString, so HOST is named "Host".
            return COLUMNS[column].toString();
        }

    }

    // The action taken when the internal delete button is pressed
    private final class DeleteButtonAction extends AbstractAction {

        public DeleteButtonAction() {
            // The action's name "Delete" becomes the button's label.
            super("Delete");
        }

        /**
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Nothing happens unless the user answers Yes in confirmDelete.
            if (confirmDelete()) {
                SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

                    @Override
                    protected Void doInBackground() throws Exception {
                        PersistentStorage<HostData> store = HostDataPersistentStorage.getInstance();

                        // Selected view rows are mapped to indices into the model's item list.
                        int[] rows = hostTable.getSelectedRows();
                        // The list from getItems is indexed by model row, which is why each view
                        // row is converted before lookup.
                        List<HostData> hosts = hostTableModel.getItems();

                        for (int i = 0; i < rows.length; ++i) {
                            // Hosts are removed from storage one at a time; an exception from any
                            // remove ends the loop and reaches done() as an ExecutionException.
                            store.remove(hosts.get(hostTable.convertRowIndexToModel(rows[i])));
                        }

                        return null;
                    }

                    @Override
                    protected void done() {
                        if (!isCancelled()) {
                            try {
                                get();
                                // The selection is read again on the event thread to find which
                                // rows to drop.
                                int rows[] = hostTable.getSelectedRows();

                                // Rows are removed from the highest selected view row down, so
                                // each removal leaves lower indices unchanged. With no sorting,
                                // selected rows 1 and 3 are removed as 3, then 1; going forward
                                // would remove 1 first, shift the old row 3 to index 2, and then
                                // remove the wrong host at 3.
                                for (int i = (rows.length - 1); i >= 0; --i) {
                                    hostTableModel.remove(hostTable.convertRowIndexToModel(rows[i]));
                                }

                                STATUS.log(Level.INFO, "Successfully deleted selected hosts");
                            } catch (InterruptedException ie) {
                                STATUS.log(Level.WARNING, "Deleting saved hosts was interrupted", ie);
                            } catch (ExecutionException ee) {
                                // The message shown is taken from the cause of the failed removal.
                                STATUS.log(Level.WARNING, "Failed to delete selected hosts: " + ee.getCause().getMessage(), ee);
                            } finally {
                                statusPanel.setBusy(false);
                                statusPanel.setStatusText(null);
                            }
                        } else {
                            STATUS.log(Level.INFO, "Deleting saved hosts was cancelled");

                            statusPanel.setBusy(false);
                            statusPanel.setStatusText(null);
                        }
                    }
                };
                // Busy state is set before execute, matching the reset done() performs on every
                // path.
                statusPanel.setBusy(true);
                statusPanel.setStatusText("Deleting selected hosts...");
                worker.execute();
            }
        }

        /**
         * Builds a bold, word-wrapped, read-only text area styled like a label and asks Yes/No;
         * only an explicit Yes returns true.
         */
        private boolean confirmDelete() {
            JPanel msgPanel = new JPanel(new GridBagLayout());
            JTextArea msgArea = new JTextArea();
            msgArea.setColumns(40);
            msgArea.setRows(3);
            msgArea.setWrapStyleWord(true);
            msgArea.setLineWrap(true);
            msgArea.setEditable(false);
            // Without a highlighter, the message text cannot show a selection.
            msgArea.setHighlighter(null);
            // The background matches the dialog so the text area reads as plain label text.
            msgArea.setBackground(DeleteHostDialog.this.getBackground());
            msgArea.setFont(new Font(DeleteHostDialog.this.getFont().getName(), Font.BOLD, DeleteHostDialog.this.getFont().getSize()));
            msgArea.setText("Are you certain you wish to delete the selected hosts?  If deleted, the hosts will not be automatically discovered when the ConfigTool is launched.");

            msgPanel.add(
                    msgArea,
                    new GridBagConstraints(
                            0, 0,
                            GridBagConstraints.REMAINDER, 1,
                            1.0d, 1.0d,
                            GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH,
                            new Insets(5, 5, 5, 5),
                            0, 0
                    )
            );

            switch (JOptionPane.showConfirmDialog(DeleteHostDialog.this, msgPanel, "Confirm Delete Hosts", JOptionPane.YES_NO_OPTION)) {
            case JOptionPane.YES_OPTION:
                return true;
            // No, and closing the confirmation window, both fall through to false.
            default:
                return false;
            }
        }

    }

    /**
     * A small panel with a busy label on the left and a status message on the right, driven by the
     * load and delete workers.
     */
    private class StatusPanel extends JPanel {

        private final JXBusyLabel busyLabel;
        private final JLabel statusLabel;

        public StatusPanel() {
            super(new GridBagLayout());

            this.busyLabel = new JXBusyLabel(new Dimension(20, 20));
            this.statusLabel = new JLabel();

            add(
                    busyLabel,
                    new GridBagConstraints(
                            0, 0,
                            1, 1,
                            0.0d, 0.0d,
                            GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH,
                            new Insets(5, 5, 5, 5),
                            0, 0
                    )
            );

            add(
                    statusLabel,
                    new GridBagConstraints(
                            1, 0,
                            1, 1,
                            0.0d, 0.0d,
                            GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH,
                            new Insets(5, 5, 5, 5),
                            0, 0
                    )
            );
        }

        /**
         * The busy label is hidden whenever it is not animating, so no idle indicator appears
         * beside the status text.
         */
        public void setBusy(boolean busy) {
            if (busy)
                busyLabel.setVisible(true);
            else
                busyLabel.setVisible(false);
            busyLabel.setBusy(busy);
        }

        public void setStatusText(String text) {
            // A null text clears the message.
            statusLabel.setText(text);
        }

    }

}
