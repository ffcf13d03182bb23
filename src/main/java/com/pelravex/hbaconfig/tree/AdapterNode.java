package com.pelravex.hbaconfig.tree;

import com.pelravex.hba.AttoHBA;
import com.pelravex.hba.ExpressSAS_81348.ExpressSAS_81348;
import com.pelravex.hba.ExpressSAS_81348.ExpressSas3808;
import com.pelravex.hba.ExpressSAS_81348.ExpressSasR6xx;
import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.panels.CliTabPanel;
import com.pelravex.hbaconfig.panels.ContainerTabPanel;
import com.pelravex.hbaconfig.panels.DriverParameterPanel;
import com.pelravex.hbaconfig.panels.MessagePanel;
import com.pelravex.hbaconfig.panels.RaidTabPanel;
import com.pelravex.hbaconfig.panels.TasksTabPanel;
import com.pelravex.service.syscfg.SysCfgService;
import com.pelravex.system.Host;
import com.pelravex.system.device.pci.PciDevice;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Node that represents an ATTO adapter.
 */
public class AdapterNode extends DeviceNode<AdapterNode> {

    /**
     * Loaded once when the class initializes, before getDeviceIcon can read them from the
     * constructor.
     */
    public static final ImageIcon ATTO_HBA_ICON;
    private static final ImageIcon POSSIBLE_ATTO_HBA_ICON;
    public static final ImageIcon HBA_ICON;
    public static final ImageIcon THUNDERBOLT_ICON;

    static {
        ATTO_HBA_ICON = ImageCache.getAttoHbaIcon();
        POSSIBLE_ATTO_HBA_ICON = ImageCache.getGenericAttoHbaIcon();
        HBA_ICON = ImageCache.getPlainHbaIcon();
        THUNDERBOLT_ICON = ImageCache.getAttoThunderboltIcon();
    }

    /**
     * Initialize the base DeviceNode with the PciDevice, the icon to use and
     * the node handler.
     */
    AdapterNode(PciDevice device, NodeHandler handler) {
        // The icon is chosen by a static helper because it is needed in the super() call, before
        // any instance state exists.
        super(device, getDeviceIcon(device), handler);

        // RAID, CLI and Tasks tabs are added only for these three adapter types. They follow the
        // Device and Flash tabs added by DeviceNode, and Advanced is always the last tab.
        if (device instanceof ExpressSAS_81348 || device instanceof ExpressSasR6xx || device instanceof ExpressSas3808) {
            panels.add(new RaidTabPanel(this));
            panels.add(new CliTabPanel(this));
            panels.add(new TasksTabPanel(this));
        }

        panels.add(new AdvancedContainerTabPanel(this));
    }

    /** Compares this node to the specified node using only the slot value. */
    @Override
    public int compareTo(AdapterNode node) throws ClassCastException {
        // Both nodes must wrap a PciDevice, or the cast throws ClassCastException.
        final PciDevice thisDev = (PciDevice) userObject;
        final PciDevice thatDev = (PciDevice) node.userObject;
        final String thisSlot = thisDev.properties.getSlot();
        final String thatSlot = thatDev.properties.getSlot();

        if (thisSlot == null) {
            // Nodes without a slot sort first.
            return (thatSlot != null) ? -1 : 0;
        } else {
            // Slots compare as strings, so "10" sorts before "9". Two null slots compare equal.
            return (thatSlot != null) ? thisSlot.compareTo(thatSlot) : 1;
        }
    }

    /** Returns the friendly name of the associated device. */
    @Override
    public String toString() {
        return getDevice().getName();
    }

    /**
     * Returns the appropriate icon image for the device. If the device is an
     * <code>AttoHba</code>, this method chooses an icon based on the result of
     * calling <code>AttoHba.isThunderlink()</code> and whether or not the sub
     * system vendor id is the ATTO vendor id (4476);
     * otherwise it returns the one created for generic HBA.
     */
    private static ImageIcon getDeviceIcon(PciDevice device) {
        // The Thunderlink check comes first, so a Thunderlink device gets the Thunderbolt icon
        // whatever its subsystem vendor id is.
        if (device instanceof AttoHBA) {
            if (((AttoHBA) device).isThunderlink()) {
                return THUNDERBOLT_ICON;
            } else {
                if (device.properties.getSubSystemVendorID() == 4476) {
                    return ATTO_HBA_ICON;
                } else {
                    return POSSIBLE_ATTO_HBA_ICON;
                }
            }
        } else {
            return HBA_ICON;
        }
    }

    /**
     * Tab panel that will attempt to load a DriverParameterPanel. If the target
     * adapter is not connected to the host this node is connected to, it will
     * instead show a MessagePanel indicating such. Similarly, if the service
     * that supports querying and setting the parameters cannot be found, it
     * will show an appropriate message.
     */
    private final class AdvancedContainerTabPanel extends ContainerTabPanel {

        /**
         * This message is also the initial panel passed to super. It stays visible until the
         * service lookup below replaces it.
         */
        static final String NOT_CONNECTED_MSG = "This client must be connected to the service"
                + " to configure the system.";
        /**
         * Null until setDriverPanel runs. showMsgPanel resets it to null.
         */
        DriverParameterPanel driverPanel = null;

        AdvancedContainerTabPanel(AdapterNode node) {
            super("Advanced", "Configures the system parameters for this family of adapters", new MessagePanel(
                    NOT_CONNECTED_MSG));
            final Host host = node.getDevice().getHost();
            try {
                // A null result means the host's service lacks system configuration support. A
                // RuntimeException is caught so the node is still built, and a message is shown
                // instead.
                final SysCfgService syscfg = host.getService(SysCfgService.class);
                if (syscfg == null) {
                    // Did not find the service on this host.
                    String msg = "The service on this host does not support"
                            + " configuring system parameters.";
                    showMsgPanel(msg);
                } else {
                    DriverParameterPanel parameterPanel = new DriverParameterPanel(node, syscfg);
                    setDriverPanel(parameterPanel);
                }
            } catch (RuntimeException re) {
                String msg = "<html>An internal error occurred communicating"
                        + " with the System Configuration Service.</html>";
                showMsgPanel(msg);
                re.printStackTrace();
            }
        }

        void setDriverPanel(DriverParameterPanel driverPanel) {
            this.driverPanel = driverPanel;
            JPanel panel = new JPanel(new GridBagLayout());
            // Weight 1.0 with NORTH anchor and HORIZONTAL fill stretches the driver panel to the
            // width but keeps its preferred height at the top, inside a 10-pixel margin.
            panel.add(driverPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
                    GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));
            jScrollPane.setViewportView(panel);
        }

        void showMsgPanel(String msg) {
            jScrollPane.setViewportView(new MessagePanel(msg));
            // Invalidates only when a driver panel was actually being replaced.
            if (driverPanel != null) {
                driverPanel = null;
                super.invalidate();
            }
        }
    }
}
