/*
 * Filters the rows of a BlockDeviceTableModel by the value in the Usage column. Each row falls
 * into exactly one of four groups: RAID member, hot spare, unallocated, or other. Each group has
 * its own visibility flag. A setter acts only when its flag really changes, and it fires a full
 * data change only if the set of visible delegate rows changed.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.HotSpare;
import com.pelravex.vda.RaidMember;
import com.pelravex.vda.Unallocated;

import java.util.List;

/**
 * Subset of BlockDeviceTableModel for viewing based on usage (e.g. unallocated).
 */
public class BlockDeviceUsageTableModel extends FilteredTableModel {
    /**
     * Ordinal of USAGE, which is its column index in the delegate.
     */
    private static int USE_COLUMN = BlockDeviceTableModel.Column.USAGE.ordinal();
    private boolean memberVisible = true;
    private boolean sparesVisible = true;
    private boolean unallocatedVisible = true;
    private boolean otherVisible = true;

    public BlockDeviceUsageTableModel(BlockDeviceTableModel model) {
        super.setTableModel(model);
    }

    @Override
    protected boolean include(int row) {
        // Despite the variable name, this holds the Usage column's value, not the device.
        Object device = delegate.getValueAt(row, USE_COLUMN);
        // The checks run in this order and the first match wins, so a value that implements more
        // than one of these types counts under the earliest one.
        if (device instanceof RaidMember) {
            return memberVisible;
        } else if (device instanceof HotSpare) {
            return sparesVisible;
        } else if (device instanceof Unallocated) {
            return unallocatedVisible;
        } else {
            // This also catches a null usage value, which is therefore controlled by the
            // otherVisible flag.
            return otherVisible;
        }
    }

    public boolean getMembersVisible() {
        return memberVisible;
    }

    public void setMembersVisible(boolean visible) {
        if (memberVisible != visible) {
            memberVisible = visible;
            // The list returned by updateIndices is compared with the rebuilt delegateIndices, and
            // only a difference fires an event, so hiding members when none are shown sends
            // nothing.
            List<Integer> oldIndices = updateIndices();
            if (!delegateIndices.equals(oldIndices)) {
                fireTableDataChanged();
            }
        }
    }

    public boolean getSparesVisible() {
        return sparesVisible;
    }

    public void setSparesVisible(boolean visible) {
        if (sparesVisible != visible) {
            sparesVisible = visible;
            List<Integer> oldIndices = updateIndices();
            if (!delegateIndices.equals(oldIndices)) {
                fireTableDataChanged();
            }
        }
    }

    public boolean getUnallocatedVisible() {
        return unallocatedVisible;
    }

    public void setUnallocatedVisible(boolean visible) {
        if (unallocatedVisible != visible) {
            unallocatedVisible = visible;
            List<Integer> oldIndices = updateIndices();
            if (!delegateIndices.equals(oldIndices)) {
                fireTableDataChanged();
            }
        }
    }

    public boolean getOtherVisible() {
        return otherVisible;
    }

    public void setOtherVisible(boolean visible) {
        if (otherVisible != visible) {
            otherVisible = visible;
            List<Integer> oldIndices = updateIndices();
            if (!delegateIndices.equals(oldIndices)) {
                fireTableDataChanged();
            }
        }
    }
}
