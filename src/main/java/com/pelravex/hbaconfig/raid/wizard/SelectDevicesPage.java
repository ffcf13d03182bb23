/*
 * Lets the user build the list of new member drives for a RAID group: drives come in by
 * drag-and-drop onto the table or through the Add All Unallocated key binding, and are removed
 * with the Remove button. Every add or remove goes first to the context's geometry builder, and
 * the table mirrors only what the builder accepted. loadData rebuilds the table from the builder,
 * validateData asks the context to make the geometry, and inspectData warns when drive capacities
 * differ. Subclasses supply the capacity figures, the device-count limits and the import check.
 */
package com.pelravex.hbaconfig.raid.wizard;

import com.pelravex.hbaconfig.raid.BlockDeviceTableModel;
import com.pelravex.hbaconfig.raid.CapacityFormat;
import com.pelravex.hbaconfig.raid.ColumnModelFactory;
import com.pelravex.hbaconfig.raid.JTable;
import com.pelravex.hbaconfig.raid.UnallocatedBlockDeviceTransferHandler;
import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.Device;
import com.pelravex.vda.RaidGeometryBuilder;
import com.pelravex.vda.RaidGeometryException;
import com.pelravex.vda.Unallocated;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.basic.BasicWizardPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class SelectDevicesPage<T extends RaidGroupContext> extends RaidWizardPage<T> {
    private final class AddAllUnallocatedAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public AddAllUnallocatedAction() {
            super("Add All Unallocated");
            this.putValue(SHORT_DESCRIPTION, "Adds all unallocated devices to the Selected Devices.");
            this.putValue(ACTION_COMMAND_KEY, "AddAllUnallocated");
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // Walks every device the device manager knows and offers only block devices whose
            // usage is Unallocated; each goes through addDevice, so the builder and the table stay
            // in step.
            final Set<? extends Device> devices = SelectDevicesPage.this.context.getRaidManager().getDeviceManager()
                    .getDevices();

            for (final Device device : devices) {
                if (device instanceof BlockDevice) {
                    final BlockDevice blockDevice = (BlockDevice) device;
                    if (blockDevice.getUsage() instanceof Unallocated) {
                        try {
                            addDevice(blockDevice);
                        } catch (final RaidGeometryException rge) {
                            // Devices rejected by the geometry are skipped
                        }
                    }
                }
            }
        }
    }

    private final class DeviceSelectionHandler implements ListSelectionListener {
        public DeviceSelectionHandler() {
        }

        @Override
        public void valueChanged(final ListSelectionEvent e) {
            // Events fired while the user is still dragging a selection are ignored; the Remove
            // action is enabled only when at least one row is selected.
            if (!e.getValueIsAdjusting()) {
                SelectDevicesPage.this.m_removeAction.setEnabled(!SelectDevicesPage.this.m_devicesTable.getSelectionModel()
                        .isSelectionEmpty());
            }
        }
    }

    private final class DeviceTransferHandler extends UnallocatedBlockDeviceTransferHandler {
        private static final long serialVersionUID = 1L;

        public DeviceTransferHandler() {
        }

        @Override
        protected boolean importData(final JComponent comp, final Unallocated[] unallocated) {
            // Any exception from validateImport or addDevice is logged to the status logger, and
            // the drop is refused by returning false.
            try {
                final List<BlockDevice> devices = new ArrayList<>(unallocated.length);
                for (final BlockDevice.Usage unallocatedDevice : unallocated) {
                    devices.add(unallocatedDevice.getDevice());
                }
                // The whole dropped batch is checked before any device is added, so a batch that
                // fails validateImport adds nothing.
                validateImport(devices);
                for (final BlockDevice dev : devices) {
                    addDevice(dev);
                }
                return true;
            } catch (final Exception exception) {
                RaidWizardPage.APPLICATION_STATUS_LOGGER.log(Level.SEVERE, exception.getLocalizedMessage());
            }
            return false;
        }
    }

    private final class RemoveAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public RemoveAction() {
            super("Remove");
            this.putValue(SHORT_DESCRIPTION, "Removes the selected devices");
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            SelectDevicesPage.this.removeSelectedDevices();
        }
    }

    /**
     * The key stroke is the platform menu shortcut modifier plus the keypad add key.
     */
    protected static final CapacityFormat CAPACITY_FORMAT = CapacityFormat.getInstance();
    private static final KeyStroke ADD_ALL_UNALLOCATED_KEY_STROKE = KeyStroke.getKeyStroke(KeyEvent.VK_ADD,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());

    private final Action m_addAllUnallocatedAction;
    /**
     * Shows the number of rows in the devices table; updateRelatedData refreshes it.
     */
    private final JLabel driveCountField = new JLabel();
    /**
     * This field is null when the page is built with showCapacity false, so every use of it checks
     * for null first.
     */
    private final JLabel m_capacityField;
    private final JTable m_devicesTable;
    private final DeviceTransferHandler m_deviceTransferHandler = new DeviceTransferHandler();
    private final Action m_removeAction;
    private final JButton m_removeButton;

    public SelectDevicesPage(final Wizard<T> owner, final T context, final String title, final Icon icon,
            final String message, final String description) {
        // Delegates with showCapacity true, so this form of the page always shows the capacity
        // field.
        this(owner, context, title, icon, message, description, true);
    }

    public SelectDevicesPage(final Wizard<T> owner, final T context, final String title, final Icon icon,
            final String message, final String description, final boolean showCapacity) {
        super(owner, context, new BasicWizardPanel(title, icon, message), description);

        m_addAllUnallocatedAction = new AddAllUnallocatedAction();

        m_capacityField = (showCapacity ? new JLabel() : null);
        m_devicesTable = new JTable(new BlockDeviceTableModel(), ColumnModelFactory.getInstance(context.getRaidManager())
                .newUnallocatedBlockDeviceModel());
        m_devicesTable
                .setToolTipText("Select and then drag unallocated drives from the pool above and drop them into this table");
        m_devicesTable.setTransferHandler(m_deviceTransferHandler);
        m_devicesTable.getSelectionModel().addListSelectionListener(new DeviceSelectionHandler());
        // Changes to the table model go to m_dataChangeHandler, which lets the base page react
        // when rows are added or removed.
        m_devicesTable.getModel().addTableModelListener(m_dataChangeHandler);

        m_removeAction = new RemoveAction();
        m_removeButton = new JButton(new RemoveAction());
        // Remove starts disabled because the selection is empty; DeviceSelectionHandler enables it
        // afterwards.
        m_removeAction.setEnabled(false);
        m_removeButton.setAction(m_removeAction);

        final BasicWizardPanel wizardPanel = getWizardPanel();

        wizardPanel.setCenterLayout(new GridBagLayout());
        wizardPanel.setInitialFocus(m_devicesTable);
        // The table fills column 0 and spans every row, taking all spare width and height; the
        // labels and buttons stack to its right.
        wizardPanel.addToCenter(
                new JScrollPane(m_devicesTable),
                new GridBagConstraints(0, 0, 1, GridBagConstraints.REMAINDER, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
        // The key stroke and the action are linked through the action command key, put into both
        // the panel's input map and its action map; the binding works anywhere in the focused
        // window.
        wizardPanel
                .getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(ADD_ALL_UNALLOCATED_KEY_STROKE,
                        m_addAllUnallocatedAction.getValue(Action.ACTION_COMMAND_KEY));
        wizardPanel
                .getActionMap()
                .put(m_addAllUnallocatedAction.getValue(Action.ACTION_COMMAND_KEY),
                        m_addAllUnallocatedAction);

        wizardPanel.addToCenter(new JLabel("New Drives:"), new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(4, 5, 4, 4), 0, 0));
        wizardPanel.addToCenter(driveCountField, new GridBagConstraints(2, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(4, 4, 4, 5), 0, 0));
        // Setting "999" before taking the preferred size makes the minimum width fit three digits,
        // so the label does not shrink or jitter when the count changes from "0".
        this.driveCountField.setText("999");
        this.driveCountField.setMinimumSize(this.driveCountField.getPreferredSize());
        this.driveCountField.setText("0");
        if (null != m_capacityField) {
            m_capacityField.setToolTipText("Displays the planned RAID Group Capacity");
            wizardPanel.addToCenter(new JLabel("Total Capacity:"), new GridBagConstraints(1, GridBagConstraints.RELATIVE, 0, 1,
                    0, 0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(4, 5, 2, 5), 0, 0));
            wizardPanel.addToCenter(m_capacityField, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 0, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 5, 4, 5), 0, 0));
        }
        // A vertical weight of 1 makes the Remove button's cell take the spare height, which keeps
        // the labels above it packed at the top.
        wizardPanel.addToCenter(m_removeButton, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 0, 1, 0, 1,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(4, 5, 0, 5), 0, 0));
    }

    protected abstract Number getCapacity();

    @SuppressWarnings("unchecked")
    protected final BlockDeviceTableModel getDeviceTableModel() {
        return (BlockDeviceTableModel) m_devicesTable.getModel();
    }

    protected abstract int getMaximumDeviceCount();

    protected abstract int getMinimumAdditionalDeviceCount();

    /**
     * Reads the new member devices straight from the geometry builder; the result is an empty list
     * when the context has no builder.
     */
    protected final List<BlockDevice> getSelectedDevices() {
        final RaidGeometryBuilder geometry = this.context.getGeometryBuilder();
        return geometry != null ? geometry.getNewMemberDevices() : Collections.<BlockDevice> emptyList();
    }

    protected abstract Number getUnitDeviceCapacity();

    @Override
    protected final String inspectData() {
        final List<BlockDevice> selectedDevices = getSelectedDevices();
        final Number unitDeviceCapacity = getUnitDeviceCapacity();
        if (null != unitDeviceCapacity) {
            for (final BlockDevice device : selectedDevices) {
                if (!unitDeviceCapacity.equals(device.getCapacity())) {
                    return "Selecting drives of different capacities will influence the resulting RAID Group capacity.";
                }
            }
        }
        return null;
    }

    @Override
    protected final void loadData() {
        @SuppressWarnings("unchecked")
        final BlockDeviceTableModel model = (BlockDeviceTableModel) m_devicesTable.getModel();

        // The table is cleared first, so reloading never duplicates rows; with no geometry builder
        // the table stays empty.
        model.clear();

        final RaidGeometryBuilder geometry = this.context.getGeometryBuilder();
        if (geometry != null) {
            model.addAll(geometry.getNewMemberDevices());
        }
    }

    @Override
    protected void saveData() throws DataException {
    }

    @Override
    protected final void saveDefaults() {
        // Calls resetMemberDevices on the context's builder, and only when a builder exists.
        final RaidGeometryBuilder geometry = this.context.getGeometryBuilder();
        if (geometry != null) {
            this.context.getGeometryBuilder().resetMemberDevices();
        }
    }

    @Override
    protected final void updateRelatedData() {
        this.driveCountField.setText(String.valueOf(m_devicesTable.getRowCount()));
        if (null != m_capacityField) {
            m_capacityField.setText(CAPACITY_FORMAT.format(getCapacity()));
        }
    }

    @Override
    protected void validateData() throws DataException {
        // A RaidGeometryException from makeGeometry is rethrown as a DataException with the same
        // message and the original as its cause.
        try {
            this.context.makeGeometry();
        } catch (final RaidGeometryException rge) {
            throw new DataException(rge.getMessage(), rge);
        }
    }

    protected abstract void validateImport(Collection<BlockDevice> devices) throws Exception;

    private void addDevice(final BlockDevice dev) throws RaidGeometryException {
        // The table gets the device only when the builder returns true, so a device the builder
        // turns down never shows in the table.
        if (addSelectedDevice(dev)) {
            @SuppressWarnings("unchecked")
            final BlockDeviceTableModel devicesModel = (BlockDeviceTableModel) m_devicesTable.getModel();
            devicesModel.add(dev);
        }
    }

    protected boolean addSelectedDevice(final BlockDevice dev) throws RaidGeometryException {
        return this.context.getGeometryBuilder().addMemberDevice(dev);
    }

    protected void removeSelectedDevice(final BlockDevice dev) {
        this.context.geometryBuilder.removeMemberDevice(dev);
    }

    private void removeSelectedDevices() {
        @SuppressWarnings("unchecked")
        final BlockDeviceTableModel model = (BlockDeviceTableModel) m_devicesTable.getModel();
        final int[] selectedRows = m_devicesTable.getSelectedRows();
        final List<BlockDevice> selectedDevices = new ArrayList<>(selectedRows.length);
        for (final int rowIndex : selectedRows) {
            // View rows are converted to model indices because the table's row order may differ
            // from the model's.
            final BlockDevice device = model.get(m_devicesTable.convertRowIndexToModel(rowIndex));
            selectedDevices.add(device);
            removeSelectedDevice(device);
        }
        // Rows are removed after the loop, in one call, because removing them inside the loop
        // would shift the later selected indices.
        model.removeAll(selectedDevices);
    }
}
