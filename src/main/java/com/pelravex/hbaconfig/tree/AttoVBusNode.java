/*
 * Tree node for a virtual bus device that offers one action: a Multipath menu whose Rescan item
 * asks the driver to rescan. The constructor drops the device and flash tabs the base node adds
 * and puts in a single device tab whose only menu is that one. Rescan results and failures go to
 * the status logger rather than being thrown to the menu.
 */
package com.pelravex.hbaconfig.tree;

import com.pelravex.hba.mp.MpDirector;
import com.pelravex.hba.mp.MpIoctlSupport;
import com.pelravex.hba.vbus.AttoVirtualBus;
import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.panels.DeviceTabPanel;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Node that represents an ATTO virtual bus driver that is connected to the
 * specified host.
 */
class AttoVBusNode extends DeviceNode<AttoVBusNode> {

    static final ImageIcon ICON = ImageCache.getAttoVirtualBusIcon();

    public AttoVBusNode(AttoVirtualBus bus, NodeHandler handler) {
        super(bus, ICON, handler);
        // Must follow super(), which has already added the device and flash tabs; without it those
        // tabs would show beside the new one.
        panels.clear(); // clear the inherited tabs
        AbstractAction rescanAction = new AbstractAction("Rescan") {
            public void actionPerformed(ActionEvent e) {
                rescan(e);
            }
        };

        final JMenu menu = new JMenu("Multipath");
        menu.add(new JMenuItem(rescanAction));

        panels.add(new DeviceTabPanel(this) {
            // Show only the Multipath menu with its rescan item.
            @Override
            public JMenu[] getMenus() {
                return new JMenu[] { menu };
            }
        });
    }

    // All virtual bus nodes compare as equal.
    @Override
    public int compareTo(AttoVBusNode node) {
        return 0;
    }

    private void rescan(ActionEvent e) {
        final Logger status = Logger.getLogger("com.pelravex.hbaconfig.status");
        final Object ioctl = getDevice().getDriver();
        // Only a driver object that supports the multipath ioctls can be rescanned; any other,
        // including null, is reported as a disabled driver.
        if (ioctl instanceof MpIoctlSupport) {
            try {
                MpDirector.rescan((MpIoctlSupport) ioctl);
                status.info("The Multipath Director has been rescanned.");
            } catch (IOException ioe) {
                status.log(Level.SEVERE, ioe.getMessage(), ioe);
            }
        } else {
            status.severe("The Multipath Director driver is disabled.");
        }
    }
}
