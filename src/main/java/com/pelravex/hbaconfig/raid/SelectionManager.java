/*
 * Keeps one device table's selection in step with the RAID group, spare disk and member tables.
 * Selecting in a side table selects the matching block devices in the device table, and a device
 * selection change clears every side table except the one that started it. The selectOrigin field
 * holds the selection model that began the current change, so handlers fired by the resulting
 * changes see it set and stand down instead of bouncing updates back. getSelected and setSelected
 * translate between rows and items through any stack of MappingTableModel wrappers over a
 * ListTableModel.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidMember;

import java.awt.Container;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

class SelectionManager {
    /**
     * Client-property keys under which addMemberTable stores a member table's two listeners, so
     * removeMemberTable can find and detach them.
     */
    private static final Object DEVICE_LISTENER = new Object();
    private static final Object MEMBER_LISTENER = new Object();

    private final JTable deviceTable;
    /**
     * Non-null while a change is being propagated; holds the selection model where it began.
     */
    private ListSelectionModel selectOrigin;
    /**
     * While true, member-table selections are not mirrored, but group and spare selections still
     * are because their handlers ignore drags.
     */
    private boolean isDragging = false;

    private final EventListenerList listeners = new EventListenerList();
    
    SelectionManager(JTable deviceTable, JTable groupTable, JTable spareTable) {
        this.deviceTable = deviceTable;
        ListSelectionModel devSelModel = deviceTable.getSelectionModel();
        ListSelectionListener l;

        // Forward any selection changes from outside this class.
        devSelModel.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // This will be true if someone outside this class changed the
                // selection.
                if (!e.getValueIsAdjusting() && selectOrigin == null) {
                    fireSelectionChanged(e);
                }
            }
        });

        // Handle device selection changes.
        devSelModel.addListSelectionListener(
                createDeviceSelectionHandler(groupTable));
        devSelModel.addListSelectionListener(
                createDeviceSelectionHandler(spareTable));

        // Handle RAID group selection.
        l = createSelectionHandler(new Selection() {
                    // Gathers devices of every member of every selected group; the ordered set
                    // drops duplicates and keeps first-seen order.
                    public Set<?> get() {
                        Set<Object> devices = new LinkedHashSet<Object>();
                        Iterator<?> i = getSelected(groupTable).iterator();
                        while (i.hasNext()) {
                            devices.addAll(getDevicesFromMembers(((RaidGroup) i.next()).getMembers()));
                        }
                        return devices;
                    }
                }, true);
        groupTable.getSelectionModel().addListSelectionListener(l);

        // Handle spare disk selection.
        l = createSelectionHandler(new Selection() {
                    public Set<?> get() {
                        return getSelected(spareTable);
                    }
                }, true);
        spareTable.getSelectionModel().addListSelectionListener(l);
    }

    public void setDragging(boolean isDragging) {
        this.isDragging = isDragging;
    }

    /**
     * Hooks a member table both ways: device changes clear it, and its own selections select the
     * members' devices.
     */
    public void addMemberTable(JTable table) {
        ListSelectionListener l = createDeviceSelectionHandler(table);
        deviceTable.getSelectionModel().addListSelectionListener(l);

        Selection selection = new Selection() {
            @SuppressWarnings("unchecked")
            public Set<?> get() {
                // The cast treats the selected items as members; members without a device add
                // nothing.
                return getDevicesFromMembers((Collection<? extends RaidMember>) getSelected(table));
            }
        };
        table.putClientProperty(DEVICE_LISTENER, l);
        // False makes this handler stand down while isDragging is set.
        l = createSelectionHandler(selection, false);
        table.getSelectionModel().addListSelectionListener(l);
        table.putClientProperty(MEMBER_LISTENER, l);
    }

    /**
     * Missing client properties are skipped, so a table that was never added is left untouched.
     */
    public void removeMemberTable(JTable table) {
        ListSelectionListener l =
                (ListSelectionListener) table.getClientProperty(DEVICE_LISTENER);
        if (l != null) {
            deviceTable.getSelectionModel().removeListSelectionListener(l);
        }
        l = (ListSelectionListener) table.getClientProperty(MEMBER_LISTENER);
        if (l != null) {
            table.getSelectionModel().removeListSelectionListener(l);
        }
    }

    /**
     * Clears the given table on each device selection change unless that table's model started it.
     * With no change in progress, the device event becomes the origin just for this call and is
     * reset in finally, so an exception cannot leave it set.
     */
    private ListSelectionListener createDeviceSelectionHandler(final JTable table) {
        return new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                boolean original = selectOrigin == null;
                if (original) {
                    selectOrigin = (ListSelectionModel) e.getSource();
                }
                try {
                    if (selectOrigin != table.getSelectionModel()) {
                        table.clearSelection();
                    }
                } finally {
                    if (original) {
                        selectOrigin = null;
                    }
                }
            }
        };
    }
    
    /**
     * Returns at once if a change is already in progress or, unless ignoreDrag is true, while
     * dragging; otherwise the side table becomes the origin for the whole update.
     */
    private ListSelectionListener createSelectionHandler(final Selection selection,
            final boolean ignoreDrag) {
        return new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (selectOrigin != null ||
                        (!ignoreDrag && isDragging)) {
                    return;
                }
                selectOrigin = (ListSelectionModel) e.getSource();
                try {
                    setSelected(deviceTable, selection.get());
                    boolean visible = false;
                    // If no selected device row lies inside the viewport, scroll so the first
                    // selected row sits at the top with a full viewport height below it.
                    for (int row : deviceTable.getSelectedRows()) {
                        visible |= isRowVisible(deviceTable, row);
                    }
                    if (!visible) {
                        Rectangle r = deviceTable.getCellRect(
                                deviceTable.getSelectedRow(), 0, true);
                        r.height = deviceTable.getVisibleRect().height;
                        deviceTable.scrollRectToVisible(r);
                    }
                } finally {
                    // Outside listeners hear only the final, non-adjusting event, and the origin
                    // is cleared even if selecting throws.
                    if (!e.getValueIsAdjusting()) {
                        fireSelectionChanged(e);
                    }
                    selectOrigin = null;
                }
            }
        };
    }

    private static Set<BlockDevice> getDevicesFromMembers(Collection<? extends RaidMember> members) {
        Set<BlockDevice> devs = new LinkedHashSet<BlockDevice>(members.size());
        for (RaidMember member : members) {
            BlockDevice dev = member.getDevice();
            if (dev != null) {
                devs.add(dev);
            }
        }
        return devs;
    }

    /**
     * Returns the items behind the selected rows, empty when nothing is selected or the model type
     * is unknown. View rows go through the JTable's own conversion, then each MappingTableModel
     * layer, down to list indices.
     */
    public static Set<?> getSelected(JTable table) {
        // We have free reign in modifying this, since it's a copy.
        int[] indices = table.getSelectedRows();
        TableModel model = table.getModel();

        if (indices.length == 0) {
            return Collections.emptySet();
        }

        for (int i = 0; i < indices.length; i++) {
            indices[i] = table.convertRowIndexToModel(indices[i]);
        }

        if (model instanceof MappingTableModel) {
            return getItems((MappingTableModel) model, indices);
        }
        else if (model instanceof ListTableModel) {
            return getItems((ListTableModel<?>) model, indices);
        }
        return Collections.emptySet();
    }

    /**
     * Converts the indices in place one layer down and recurses until a ListTableModel is reached.
     */
    private static Set<?> getItems(MappingTableModel model, int[] indices) {
        TableModel backing = model.getModel();
        for (int i = 0; i < indices.length; i++) {
            indices[i] = model.convertRowIndexToModel(indices[i]);
        }
        if (backing instanceof MappingTableModel) {
            return getItems((MappingTableModel) backing, indices);
        }
        else if (backing instanceof ListTableModel) {
            return getItems((ListTableModel<?>) backing, indices);
        }
        return Collections.emptySet();
    }

    private static Set<?> getItems(ListTableModel<?> model, int[] indices) {
        Set<Object> set = new LinkedHashSet<Object>(indices.length);
        for (int i = 0; i < indices.length; i++) {
            set.add(model.get(indices[i]));
        }
        return set;
    }

    public void setSelectedDevices(Set<BlockDevice> devices) {
        setSelected(deviceTable, devices);
    }

    /**
     * Reverses getSelected: list index, up through each mapping layer, then to view. An unchanged
     * selection fires nothing, and an empty result clears it.
     */
    @SuppressWarnings("unchecked")
    public static void setSelected(JTable table, Set<?> items) {
        TableModel model = table.getModel();
        int[] indices;

        if (model instanceof MappingTableModel) {
            indices = getIndices((MappingTableModel) model, items);
        }
        else if (model instanceof ListTableModel) {
            indices = getIndices((ListTableModel<Object>) model, items);
        }
        else {
            return;
        }

        if (indices.length == 0) {
            // We'll just do things the simple way if there's nothing to select.
            table.clearSelection();
            return;
        }

        for (int i = 0; i < indices.length; i++) {
            indices[i] = table.convertRowIndexToView(indices[i]);
        }

        // Sort so the indices compare with the sorted result of getSelectedRows().
        Arrays.sort(indices);

        if (Arrays.equals(indices, table.getSelectedRows())) {
            // If nothing changed, don't fire anything.
            return;
        }

        // Prevent anything from updating until we are done.
        ListSelectionModel lsm = table.getSelectionModel();
        lsm.setValueIsAdjusting(true);
        try {
            // The first row replaces the current selection; the rest are added
            // to it one at a time.
            for (int i = 0; i < indices.length; i++) {
                if (indices[i] == -1) {
                    continue;
                }
                // Sorting puts all -1 entries first, so the first real row replaces the old
                // selection and later rows are added.
                if (i == 0 || indices[i - 1] == -1) {
                    table.setRowSelectionInterval(indices[i], indices[i]);
                }
                else {
                    table.addRowSelectionInterval(indices[i], indices[i]);
                }
            }
        } finally {
            lsm.setValueIsAdjusting(false);
        }
    }

    public void addListSelectionListener(ListSelectionListener l) {
        if (l != null) {
            listeners.add(ListSelectionListener.class, l);
        }
    }

    public void removeListSelectionListener(ListSelectionListener l) {
        if (l != null) {
            listeners.remove(ListSelectionListener.class, l);
        }
    }

    private void fireSelectionChanged(ListSelectionEvent e) {
        Object[] listeners = this.listeners.getListenerList();
        // Walks the type/listener pairs from the end, so the most recently added listener is told
        // first.
        for (int i = listeners.length - 2; i >= 0; i-=2) {
            if (listeners[i] == ListSelectionListener.class) {
                ((ListSelectionListener) listeners[i+1]).valueChanged(e);
            }
        }
    }

    /**
     * Resolves positions in the backing model first, then maps them up into this layer; an
     * unsupported backing model yields no indices, which setSelected treats as clearing.
     */
    private static int[] getIndices(MappingTableModel model, Set<?> items) {
        TableModel backing = model.getModel();
        int[] indices;

        if (backing instanceof ListTableModel) {
            indices = getIndices((ListTableModel<?>) backing, items);
        }
        else if (backing instanceof MappingTableModel) {
            indices = getIndices((MappingTableModel) backing, items);
        }
        else {
            // Completely unsupported model type.
            return new int[0];
        }

        return convertRowIndicesToView(model, indices);
    }

    /**
     * Items not in the list get -1 from indexOf; the array follows the set's iteration order.
     */
    private static int[] getIndices(ListTableModel<?> model, Set<?> items) {
        int[] indices = new int[items.size()];
        int i = 0;
        for (Object o : items) {
            indices[i++] = model.indexOf(o);
        }
        return indices;
    }

    /**
     * Converts in place and leaves -1 entries alone, so missing items stay marked.
     */
    private static int[] convertRowIndicesToView(MappingTableModel model, int[] backingIndices) {
        for (int i = 0; i < backingIndices.length; i++) {
            if (backingIndices[i] != -1) {
                backingIndices[i] = model.convertRowIndexToView(backingIndices[i]);
            }
        }
        return backingIndices;
    }

    /**
     * A table outside a JViewport counts every row as visible; otherwise the row's first cell must
     * fit wholly inside the view rectangle.
     */
    private static boolean isRowVisible(JTable table, int row) {
        Container parent = table.getParent();
        if (!(parent instanceof JViewport)) {
            return true;
        }
        JViewport viewport = (JViewport) parent;
        return viewport.getViewRect().contains(table.getCellRect(row, 0, true));
    }

    /**
     * Supplies the device-table items that a side table's current selection stands for, evaluated
     * on each selection event.
     */
    private interface Selection {
        Set<?> get();
    }
}
