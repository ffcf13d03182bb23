package com.pelravex.hbaconfig.tree;

import com.pelravex.hba.AttoHBA;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.panels.ChannelInfoTabPanel;
import com.pelravex.hbaconfig.panels.NpivTabPanel;
import com.pelravex.hbaconfig.panels.NvRamTabPanel;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.device.pci.PciDevice;

import javax.swing.ImageIcon;

/**
 * Node that represents a channel on an ATTO adapter.
 */
public class ChannelNode extends CustomNode implements Comparable {

    private static final ImageIcon BASIC_ICON = ImageCache.getChannelIcon();

    private final String string;
    private final int channel;
    private final NodeHandler handler;
    private final PciDevice device;

    ChannelNode(final PciDevice device, NodeHandler handler) {
        super(device, BASIC_ICON);
        this.handler = handler;
        this.device = device;

        if (device instanceof AttoHBA) {
            channel = ((AttoHBA) device).getChannelNumber();
        } else {
            // For non-ATTO devices channels count from 1, so function number 0 becomes "Channel
            // 1".
            channel = device.properties.getFunctionNumber() + 1;
        }
        // The label is fixed at construction.
        string = "Channel " + channel;

        // Add the property panels that this channel has
        panels.add(new ChannelInfoTabPanel(this));
        panels.add(new NvRamTabPanel(this));

        // The NPIV tab needs all three: the handler's OS is Windows, the device's OS is 2008 or
        // 2008 R2, and the adapter family is FC8 or FC16.
        if (device instanceof AttoHBA && handler.getOperatingSystem().isWindows()) {
            final OperatingSystem.Type os = device.getOperatingSystem().getType();
            if (os == OperatingSystem.Type.WIN_2K8 || os == OperatingSystem.Type.WIN_2K8_R2) {
                final AttoHBAFamily family = ((AttoHBA) device).getAdapterFamily();
                if (family == AttoHBAFamily.CELERITY_FC8 || family == AttoHBAFamily.CELERITY_FC16) {
                    panels.add(new NpivTabPanel(this));
                }
            }
        }
    }

    /**
     * Compares this node (as an Object) to the specified node using only the
     * channel number.
     */
    @Override
    public int compareTo(Object o) throws ClassCastException {
        // Orders by ascending channel number, and equal channels compare as 0. A non-ChannelNode
        // argument throws ClassCastException.
        return this.channel - ((ChannelNode) o).channel;
    }

    /** Returns the associated node handler. */
    @Override
    public NodeHandler getHandler() {
        return this.handler;
    }

    /** Returns the underlying PCI device. */
    public PciDevice getDevice() {
        return this.device;
    }

    /** Returns the friendly name of the channel. */
    @Override
    public String toString() {
        return this.string;
    }
}
