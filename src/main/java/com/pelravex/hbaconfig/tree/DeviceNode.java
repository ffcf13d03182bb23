package com.pelravex.hbaconfig.tree;

import com.pelravex.hbaconfig.panels.DeviceTabPanel;
import com.pelravex.hbaconfig.panels.FlashTabPanel;
import com.pelravex.system.device.Device;

import javax.swing.ImageIcon;

/**
 * Generic node that represents any ATTO adapter or side-band device and can
 * accept a table of tabbed panes.
 */
public abstract class DeviceNode<N extends DeviceNode<N>> extends CustomNode implements Comparable<N> {

    /**
     * The name is captured once, so toString does not follow later changes to the device's name.
     */
    private final String string;
    private final NodeHandler handler;
    private final Device device;

    /**
     * All DeviceNodes share a few similarities. This constructor takes 3
     * arguments that collectively represent everything they have in common.
     * 
     * @param device
     *             the device that this node will represent
     * @param icon
     *             the image to be shown for the node
     * @param handler
     *             the node handler for this node
     */
    DeviceNode(Device device, ImageIcon icon, NodeHandler handler) {
        super(device, icon);
        this.string = device.getName();
        this.handler = handler;
        this.device = device;

        // Add the property panels that all nodes have
        panels.add(new DeviceTabPanel(this));
        panels.add(new FlashTabPanel(this));
    }

    /** Returns the associated node handler. */
    @Override
    public NodeHandler getHandler() {
        return handler;
    }

    /** Returns the underlying device. */
    public Device getDevice() {
        return device;
    }

    /** Returns the friendly name of the underlying device. */
    @Override
    public String toString() {
        return string;
    }
}
