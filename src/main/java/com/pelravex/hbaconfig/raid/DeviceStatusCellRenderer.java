/*
 * Chooses the icon for a device status cell from three inputs: the cell's status value, whether
 * the row's device is identifying, and whether a scan or RAID operation is running on it. The
 * device is fetched from the DEVICE column of the same model row. The current millisecond within
 * the second drives two animations: the light blinks off for the second half of each second while
 * identifying, and a spinner marker advances one of eight positions every 125 ms while an
 * operation runs without trouble. The chosen icon is handed to the parent renderer for display.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.Device;
import com.pelravex.vda.RaidMember;
import com.pelravex.vda.RaidOperation;
import com.pelravex.vda.SectorScanData;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.table.TableModel;

/**
 * Displays status indicators for device and RAID operation status.
 */
class DeviceStatusCellRenderer extends IconTableCellRenderer {

    // Device status icons
    private static final ImageIcon GREEN_LIGHT = ImageCache.getGreenLightIcon();
    private static final ImageIcon RED_LIGHT = ImageCache.getRedLightIcon();
    private static final ImageIcon NO_LIGHT = ImageCache.getNoLightIcon();

    /**
     * One instance serves every cell and is re-initialised on each call, so each cell must be
     * painted before the next call changes its position and colour.
     */
    private static final ProcessingIcon PROCESS_ICON = new ProcessingIcon();

    @Override
    public Component getTableCellRendererComponent(javax.swing.JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column) {
        TableModel model = table.getModel();

        // Get the physical device from the model
        int mrow = ((JTable) table).convertRowIndexToModel(row);
        int mcol = BlockDeviceTableModel.Column.DEVICE.ordinal();
        BlockDevice device = (BlockDevice) model.getValueAt(mrow, mcol);

        // For animation of processing icon
        int secFraction = (int) (System.currentTimeMillis() % 1000);

        // Identification icon status
        boolean alt = secFraction >= 500 && row >= 0
                ? device.getAttributes().isIdentifying() : false;

        // Processing icon status
        BlockDevice.Usage usage = device.getUsage();
        // 0 means no operation, 1 a running operation in OK state, and -1 a running operation in
        // any other state.
        int opState = 0;
        if (!(usage instanceof RaidMember)) {
            // Standalone device
            SectorScanData ssd = device.getAttributes().getSectorScanData();
            // A standalone device with no sector scan data counts as having no operation.
            opState = ssd == null ? 0 : opInProgress(ssd.getOperation());
        } else {
            // RAID member device
            opState = opInProgress(((RaidMember) usage).getOperation());
        }
        // The spinner only moves for state 1, for example 630 ms gives 630 / 125 = 5. For state -1
        // the index stays 0, so a red spinner is shown but does not turn.
        int image = opState > 0 ? secFraction / 125 : 0; // image index (0 thru 7)
        boolean op = opState != 0;

        // Select status icon according to state
        if (alt) {
            // Identifying takes precedence over status and operation, so during the second half of
            // each second the light goes dark; a null status is passed on unchanged.
            value = NO_LIGHT; // identity flashing 
        } else if (value == Device.Status.OK) {
            // normal operation
            value = op ? PROCESS_ICON.init(image, ProcessingIcon.DARK_GREEN) : GREEN_LIGHT;
        } else if (value != null) {
            // any status besides OK
            value = op ? PROCESS_ICON.init(image, Color.RED) : RED_LIGHT;
        }

        // let IconTableCellRenderer display the new image we just chose
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }

    /* Return 0 for no operation, 1 for an operation in progress ok, or -1 for an
       operation in progress that needs attention.
     */
    private static int opInProgress(RaidOperation op) {
        if (op != null) {
            // Any state other than OK is reported as needing attention.
            return op.getState() == RaidOperation.State.OK ? 1 : -1;
        }
        return 0;
    }

    /**
     * Adds a position indicator to the stock progress icon.
     */
    private static class ProcessingIcon implements Icon {

        private static final Icon STOCK_ICON = ImageCache.getProgressSpinnerIcon();
        /**
         * Also used by the outer renderer as the spinner colour for a device whose status is OK.
         */
        private static final Color DARK_GREEN = new Color(0x0E, 0xB3, 0x00);

        private int position = 0;
        private Color color = DARK_GREEN;

        ProcessingIcon init(int position, Color color) {
            // The modulo keeps a non-negative position within 0 to 7. A negative value stays
            // negative, matches no case and leaves only the stock spinner drawn.
            this.position = position % 8;
            this.color = color;
            return this;
        }

        @Override
        public int getIconHeight() {
            return STOCK_ICON.getIconHeight();
        }

        @Override
        public int getIconWidth() {
            return STOCK_ICON.getIconWidth();
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // The colour and translation are restored at the end so the caller's Graphics is left
            // as it was given.
            Color oldColor = g.getColor();

            STOCK_ICON.paintIcon(c, g, x, y);

            g.setColor(color);
            g.translate(x, y);
            // The marker steps clockwise in 45-degree increments starting at the top: 0 is top, 2
            // right, 4 bottom and 6 left, with the odd cases drawn as three-line diagonals between
            // them.
            switch (position) {
                case 0:
                    g.fillRect(7, 1, 2, 5);
                    break;
                case 1:
                    g.drawLine(10, 4, 12, 2);
                    g.drawLine(10, 5, 13, 2);
                    g.drawLine(11, 5, 13, 3);
                    break;
                case 2:
                    g.fillRect(10, 7, 5, 2);
                    break;
                case 3:
                    g.drawLine(11, 10, 13, 12);
                    g.drawLine(10, 10, 13, 13);
                    g.drawLine(10, 11, 12, 13);
                    break;
                case 4:
                    g.fillRect(7, 10, 2, 5);
                    break;
                case 5:
                    g.drawLine(2, 12, 4, 10);
                    g.drawLine(2, 13, 5, 10);
                    g.drawLine(3, 13, 5, 11);
                    break;
                case 6:
                    g.fillRect(1, 7, 5, 2);
                    break;
                case 7:
                    g.drawLine(3, 2, 5, 4);
                    g.drawLine(2, 2, 5, 5);
                    g.drawLine(2, 3, 4, 5);
                    break;
            }
            g.translate(-x, -y);
            g.setColor(oldColor);
        }

    }

}
