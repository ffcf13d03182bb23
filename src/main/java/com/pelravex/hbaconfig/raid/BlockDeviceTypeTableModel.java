/*
 * Filters the rows of a block device table by disk type, reading the device object from the DEVICE
 * column and showing it according to the SSD or HDD flag. Rows whose value is not a BlockDevice
 * are always hidden. It can wrap the usage filter, so both filters apply together.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.BlockDevice;

import java.util.List;

/**
 * Subset of BlockDeviceTableModel for viewing based on disk type.
 */
class BlockDeviceTypeTableModel extends FilteredTableModel {
    /**
     * Column index of the device object in BlockDeviceTableModel's layout.
     */
    private static int DEV_COLUMN = BlockDeviceTableModel.Column.DEVICE.ordinal();
    private boolean ssdVisible = true;
    private boolean hddVisible = true;

    public BlockDeviceTypeTableModel(BlockDeviceTableModel model) {
        super.setTableModel(model);
    }

    public BlockDeviceTypeTableModel(BlockDeviceUsageTableModel model) {
        super.setTableModel(model);
    }

    @Override
    protected boolean include(int row) {
        Object device = delegate.getValueAt(row, DEV_COLUMN);
        if (device instanceof BlockDevice) {
            BlockDevice dev = (BlockDevice) device;
            if (dev.isSsd()) {
                return ssdVisible;
            } else {
                return hddVisible;
            }
        }
        // A row without a BlockDevice is hidden whatever the flags say.
        return false;
    }

    public boolean getSsdVisible() {
        return ssdVisible;
    }

    public void setSsdVisible(boolean visible) {
        if (ssdVisible != visible) {
            ssdVisible = visible;
            // A full data-changed event fires only when the recomputed delegateIndices differ from
            // the list updateIndices returned, so a toggle that hides or shows no rows sends no
            // event.
            List<Integer> oldIndices = updateIndices();
            if (!delegateIndices.equals(oldIndices)) {
                fireTableDataChanged();
            }
        }
    }

    public boolean getHddVisible() {
        return hddVisible;
    }

    public void setHddVisible(boolean visible) {
        if (hddVisible != visible) {
            hddVisible = visible;
            List<Integer> oldIndices = updateIndices();
            if (!delegateIndices.equals(oldIndices)) {
                fireTableDataChanged();
            }
        }
    }
}
