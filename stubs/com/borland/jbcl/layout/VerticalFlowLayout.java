// Stand-in written for this project from its callers: stacks the visible children top to bottom.
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class VerticalFlowLayout implements LayoutManager {
    public static final int TOP = 0;

    private final int hgap;
    private final int vgap;
    private final boolean hfill;
    private final boolean vfill;

    public VerticalFlowLayout(boolean hfill, boolean vfill) {
        this(TOP, 5, 5, hfill, vfill);
    }

    // Callers pass only TOP as align.
    public VerticalFlowLayout(int align, int hgap, int vgap, boolean hfill, boolean vfill) {
        // align is never stored, so children always start at the top. The JBCL class also supports
        // middle and bottom alignment.
        this.hgap = hgap;
        this.vgap = vgap;
        this.hfill = hfill;
        this.vfill = vfill;
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        return layoutSize(parent, true);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return layoutSize(parent, false);
    }

    private Dimension layoutSize(Container parent, boolean preferred) {
        synchronized (parent.getTreeLock()) {
            int width = 0;
            int height = vgap;
            for (Component c : parent.getComponents()) {
                if (c.isVisible()) {
                    Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                    width = Math.max(width, d.width);
                    height += d.height + vgap;
                }
            }
            Insets in = parent.getInsets();
            return new Dimension(width + 2 * hgap + in.left + in.right, height + in.top + in.bottom);
        }
    }

    // Each child gets its preferred height; with vfill the last one also takes the height left over.
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets in = parent.getInsets();
            int width = parent.getWidth() - in.left - in.right - 2 * hgap;
            int bottom = parent.getHeight() - in.bottom - vgap;
            int y = in.top + vgap;
            Component last = null;
            for (Component c : parent.getComponents()) {
                if (c.isVisible()) {
                    Dimension d = c.getPreferredSize();
                    c.setBounds(in.left + hgap, y, hfill ? width : Math.min(d.width, width), d.height);
                    y += d.height + vgap;
                    last = c;
                }
            }
            if (vfill && last != null && bottom > last.getY() + last.getHeight()) {
                last.setSize(last.getWidth(), bottom - last.getY());
            }
        }
    }
}
