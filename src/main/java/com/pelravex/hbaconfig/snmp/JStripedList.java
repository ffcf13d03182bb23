package com.pelravex.hbaconfig.snmp;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.CellRendererPane;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;

/**
 * A list container that paints stripes on itself.
 */
class JStripedList extends JList {

    /**
     * The model is a DefaultListModel, so callers can cast getModel() to it to add or remove
     * items.
     */
    public JStripedList() {
        super(new DefaultListModel());
        setCellRenderer(new StripedListCellRenderer());
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Rectangle view;
        Component parent = getParent();
        if (parent instanceof JViewport) {
            view = ((JViewport) parent).getViewRect();
        } else {
            view = getBounds();
        }

        if (view.height < getBounds().height) {
            // The scrollpane's viewport is smaller than this component, thus does not
            // need to be filled with stripes.
            return;
        }

        // This magical layout is managed by CellRendererPane, which
        // is just used by JList internally. Unfortunately, it's not
        // exposed any other way ;(
        CellRendererPane rendererPane = (CellRendererPane) getComponent(0);

        // A fresh striped renderer is used for the filler rows, so they are striped even if
        // setCellRenderer later replaced the list's renderer.
        StripedListCellRenderer renderer = new StripedListCellRenderer();
        int rowHeight = getFixedCellHeight();
        if (rowHeight == -1) {
            // if the fixed row height is unspecified, we ask the renderer
            // for it. note, we ask with a sample string, which has a preferred
            // height that is the same as any other string (presumeably)
            ListCellRenderer listRenderer = getCellRenderer();
            Component c = listRenderer.getListCellRendererComponent(this, "Test", 0, false, false);
            rowHeight = c.getPreferredSize().height;
        }

        Insets insets = getInsets();
        // Filler rows start at the preferred height, just below the last item, and the width
        // excludes the left and right insets. For example, rowHeight 20 with top and bottom insets
        // of 2 gives rows 16 high.
        Rectangle cell = new Rectangle(0, getPreferredSize().height, view.width - insets.left - insets.right, rowHeight
                - insets.top - insets.bottom);

        // Filler row indexes continue from the item count, so the even/odd pattern carries on.
        // With 5 items the first filler row is index 5, which is odd and gets no stripe.
        int nextRow = getModel().getSize();
        // paint empty striped rows below the last item until the view is filled
        for (int row = nextRow; cell.y < view.y + view.height; row++) {
            // A null value renders an empty cell, and isSelected is false, so the stripe rule
            // always applies.
            Component c = renderer.getListCellRendererComponent(this, null, row, false, false);
            rendererPane.paintComponent(g, c, this, cell.x, cell.y, cell.width, cell.height, true);
            cell.y += cell.height;
        }
        // Remove the renderer components added while painting.
        rendererPane.removeAll();
    }

    /**
     * Subclass of DefaultListCellRenderer that maintains the desired even/odd
     * behavior. I.e., unselected even rows get the stripe color, while
     * unselected odd rows keep the renderer's default background.
     */
    private class StripedListCellRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (!isSelected) {
                // Selected rows keep the selection colour. Unselected even rows get the stripe,
                // and unselected odd rows keep the background the superclass call set.
                c.setBackground((index % 2 == 0) ? new Color(230, 230, 255) : getBackground());
            }
            return c;
        }
    }
}
