package com.pelravex.hbaconfig.swing;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;

/**
 * Panel that implements Scrollable and does not scroll; rather it displays the
 * components ignoring the scroll position and facilitates expansion
 * for those members that grow.
 */
public class NonScrollingPanel extends JPanel implements Scrollable {
    
    /** Creates a new instance of NonScrollingPanel */
    public NonScrollingPanel() {
    }

    public NonScrollingPanel(boolean isDoubleBuffered) {
        super(isDoubleBuffered);
    }

    public NonScrollingPanel(LayoutManager layout) {
        super(layout);
    }

    public NonScrollingPanel(LayoutManager layout, boolean isDoubleBuffered) {
        super(layout, isDoubleBuffered);
    }

    public final Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize(); // getPreferredSize() is to be returned by contract
    }

    /**
     * Tracking both viewport dimensions makes the viewport size the panel to its own area, so
     * there is nothing to scroll and growing children fill the space.
     */
    public final boolean getScrollableTracksViewportHeight() {
        return true;
    }

    public final boolean getScrollableTracksViewportWidth() {
        return true;
    }

    /**
     * Both increments are a fixed 100 pixels for any orientation or direction.
     */
    public final int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 100;
    }

    public final int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 100;
    }
}
