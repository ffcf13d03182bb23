package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.RaidMember;

import java.util.EnumSet;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Hides member rows whose status is not in the visible set. Every status starts out visible.
 */
class RaidMemberStatusTableModel extends FilteredTableModel {
    /**
     * The column index is the ordinal of the delegate's Column enum, so reordering that enum
     * changes which value is filtered on.
     */
    private static int STATUS_COLUMN = RaidMemberTableModel.Column.STATUS.ordinal();

    private final EnumSet<RaidMember.Status> visible =
            EnumSet.allOf(RaidMember.Status.class);
    
    public RaidMemberStatusTableModel(RaidMemberTableModel model) {
        super.setTableModel(model);
    }

    /**
     * Adds a change listener to this model.
     *
     * @param l the change listener
     */
    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    /**
     * Removes a change listener from this model.
     *
     * @param l the change listener
     */
    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    @Override
    protected boolean include(int row) {
        Object status = delegate.getValueAt(row, STATUS_COLUMN);
        return visible.contains(status);
    }

    public boolean isVisible(RaidMember.Status status) {
        return visible.contains(status);
    }

    /**
     * Returns a copy, so callers cannot change the filter without the events below firing.
     */
    public EnumSet<RaidMember.Status> getAllVisible() {
        return visible.clone();
    }

    public void setVisible(RaidMember.Status status, boolean visible) {
        if (isVisible(status) != visible) {
            if (visible) {
                this.visible.add(status);
            } else {
                this.visible.remove(status);
            }

            // State listeners are told about the filter change before the row indices are
            // recomputed. Table data change fires only if the included delegate rows actually
            // differ, so hiding a status that no row has fires nothing to the table.
            fireStateChangeEvent(new ChangeEvent(this));
            List<Integer> oldIndices = updateIndices();
            if (!delegateIndices.equals(oldIndices)) {
                fireTableDataChanged();
            }
        }
    }

    /**
     * Fires nothing when the set already held, or already lacked, every given status.
     */
    public void setVisible(EnumSet<RaidMember.Status> status, boolean visible) {
        boolean changed = false;
        if (visible) {
            changed = this.visible.addAll(status);
        } else {
            changed = this.visible.removeAll(status);
        }
        if (changed) {
            fireStateChangeEvent(new ChangeEvent(this));
            List<Integer> oldIndices = updateIndices();
            if (!delegateIndices.equals(oldIndices)) {
                fireTableDataChanged();
            }
        }
    }

    /**
     * Sets the specified visible flag for all of the status values in the
     * enumerated set, and the opposite flag for all other status values.
     * @param status the status values to set the flag for
     * @param visible the flag for the given status values
     */
    public void setVisibleExactly(EnumSet<RaidMember.Status> status, boolean visible) {
        // Example: with status {A} and visible true, the visible set becomes exactly {A}; with
        // visible false it becomes every status except A.
        EnumSet<RaidMember.Status> compliment = EnumSet.complementOf(status);
        boolean changed = false;
        if (visible) {
            changed = this.visible.addAll(status);
            changed |= this.visible.removeAll(compliment);
        } else {
            changed = this.visible.removeAll(status);
            changed |= this.visible.addAll(compliment);
        }
        if (changed) {
            fireStateChangeEvent(new ChangeEvent(this));
            List<Integer> oldIndices = updateIndices();
            if (!delegateIndices.equals(oldIndices)) {
                fireTableDataChanged();
            }
        }
    }

    /**
     * Fires a {@link ChangeEvent} representing a state change of this model.
     * @param ce the change event
     */
    protected void fireStateChangeEvent(ChangeEvent ce) {
        for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
            l.stateChanged(ce);
        }
    }
}
