package com.pelravex.hbaconfig.tree;

import com.pelravex.hbaconfig.panels.TabPanel;
import com.pelravex.system.Host;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Base class for a tree node that carries an icon and property panels.
 */
public abstract class CustomNode extends DefaultMutableTreeNode {

    /**
     * Subclass constructors append tabs here, and insertion order is tab order. getPropertyPanels
     * returns this live list, so callers' changes affect the node.
     */
    final List<TabPanel> panels = new ArrayList<>();
    private final ImageIcon icon;
    private Host host;
    /**
     * -1 means no tab has been selected yet.
     */
    private int selectedTab = -1;

    CustomNode(Object object, ImageIcon icon) {
        super(object);
        this.icon = icon;
    }

    /** Returns the image corresponding to this node. */
    public ImageIcon getIconImage() {
        return icon;
    }

    /** Returns the property panels corresponding to this node. */
    public final List<TabPanel> getPropertyPanels() {
        return panels;
    }

    /** Returns the index of the selected tab of this node. */
    public int getSelectedTab() {
        return selectedTab;
    }

    /** Sets the index of the selected tab of this node. */
    public void setSelectedTab(int selectedTab) {
        this.selectedTab = selectedTab;
    }

    /** Returns the node handler that corresponds to this node. */
    public abstract NodeHandler getHandler();

    /** Returns the string representation of this node. */
    @Override
    public abstract String toString();
}
