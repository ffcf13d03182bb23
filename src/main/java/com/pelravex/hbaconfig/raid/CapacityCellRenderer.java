/*
 * Right-aligned table cell renderer that formats non-null capacity values with CapacityFormat
 * using exactly two fraction digits, then appends an optional suffix. A null value goes to the
 * default rendering unchanged.
 */
package com.pelravex.hbaconfig.raid;

import java.awt.Component;
import java.text.FieldPosition;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer that formats a capacity value.
 */
public class CapacityCellRenderer extends DefaultTableCellRenderer {
    private final CapacityFormat capFormat = CapacityFormat.getInstance();
    private final String suffix;

    public CapacityCellRenderer() {
        this("");
    }

    public CapacityCellRenderer(String suffix) {
        setHorizontalAlignment(RIGHT);
        // Setting the minimum and maximum both to 2 fixes the output at exactly two decimal
        // places.
        capFormat.getNumberFormat().setMinimumFractionDigits(2);
        capFormat.getNumberFormat().setMaximumFractionDigits(2);
        this.suffix = suffix;
    }

    @Override public Component getTableCellRendererComponent(
                       JTable table,
                       Object value,
                       boolean isSelected,
                       boolean hasFocus,
                       int row,
                       int col) {
        // The value becomes the formatted StringBuffer with the suffix appended, and the base
        // renderer shows its string form.
        if (value != null)
            value = capFormat.format(value, new StringBuffer(), new FieldPosition(0)).append(suffix);
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
    }
}
