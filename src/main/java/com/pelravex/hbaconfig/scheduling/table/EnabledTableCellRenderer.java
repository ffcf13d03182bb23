/*
 * Keeps the default cell appearance but mirrors the table's enabled state in every rendered cell.
 */
package com.pelravex.hbaconfig.scheduling.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A cell renderer that is greyed out while its table is disabled.
 */
public class EnabledTableCellRenderer extends DefaultTableCellRenderer {
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // The renderer is reused for all cells, so the enabled flag is set on every call, after
        // the superclass has configured the component.
        setEnabled(table.isEnabled());
        return this;
    }
}
