/*
 * Overrides only setValue, so all other rendering, such as selection colors and borders, comes
 * from DefaultTableCellRenderer.
 */
package com.pelravex.hbaconfig.raid;

import javax.swing.Icon;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer that shows an {@link Icon} value as a centered icon
 * with no text. Any other value, including null, shows nothing.
 */
public class IconTableCellRenderer extends DefaultTableCellRenderer {

    public IconTableCellRenderer() {
        setHorizontalAlignment(CENTER);
    }

    @Override
    protected void setValue(Object value) {
        setIcon(value instanceof Icon ? (Icon) value : null);
        // The same renderer instance paints every cell, so text is cleared on each call.
        setText("");
    }
}
