/*
 * Builds the "Basic Info" tab for a channel node as a vertical stack of titled panels: controller
 * addresses (only for an AttoHBA), fixed PCI register values, and PCIe link width and speed (only
 * for a PciePropertySupport device). The address and PCIe panels each use a CardLayout that
 * switches between a data card and a message card. Each registers a DeviceDriverListener, wrapped
 * by EventQueueTrampoline.newInstance, with the node's handler, so driver load and unload events
 * refill or replace the card. The PCIe panel is also filled once during construction, while the
 * address panel shows the no-driver message until a load event arrives.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hba.AddressList;
import com.pelravex.hba.AddressType;
import com.pelravex.hba.AttoHBA;
import com.pelravex.hbaconfig.raid.EventQueueTrampoline;
import com.pelravex.hbaconfig.tree.ChannelNode;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PciTransferRate;
import com.pelravex.system.device.pci.PcieProperties;
import com.pelravex.system.device.pci.PciePropertySupport;
import com.pelravex.system.event.DeviceDriverEvent;
import com.pelravex.system.event.DeviceDriverListener;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class ChannelInfoTabPanel extends TabPanel {
    private static final String NO_DRIVER_PCIE_MESSAGE = "The controller driver must be loaded to read the PCIe attributes.";
    private static final String NO_DRIVER_ADDR_MESSAGE = "The controller driver must be loaded to read the addresses.";

    /**
     * Key labels use kInsets (wide left margin) and values use vInsets (wide right margin); every
     * builder toggles gbc.insets between the two before each add and resets to kInsets at the
     * start of a row.
     */
    private static final Insets kInsets = new Insets(6, 20, 12, 4);
    private static final Insets vInsets = new Insets(6, 4, 12, 20);

    private final ChannelNode node;
    private final PciDevice device;

    public ChannelInfoTabPanel(ChannelNode node) {
        super("Basic Info", "Displays PCI register information from the device");
        this.node = node;
        this.device = node.getDevice();

        final Insets insets = new Insets(10, 10, 5, 10);
        // gridx 0 with gridy RELATIVE stacks each panel below the previous one, and weightx 1.0
        // with HORIZONTAL fill stretches every panel to the full tab width.
        GridBagConstraints gbc = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
                                                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0);

        mainPanel.setLayout(new GridBagLayout());
        if (device instanceof AttoHBA)
            mainPanel.add(newAddressPanel(node, device), gbc);

        mainPanel.add(newPciInfoPanel(device), gbc);

        if (device instanceof PciePropertySupport)
            mainPanel.add(newPciConfigPanel(node, (PciePropertySupport) device), gbc);

        // The final glue takes all spare height (weighty 1.0) so the panels above stay packed at
        // the top instead of being centred vertically.
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.gridheight = GridBagConstraints.REMAINDER;
        gbc.weighty = 1.0;
        mainPanel.add(Box.createVerticalGlue(), gbc);
    }

    /**
     * Starts on a message card and fills in the address card only when the handler reports the
     * driver loaded; unlike the PCIe panel, the addresses are not queried at construction.
     */
    private static JPanel newAddressPanel(ChannelNode node, final PciDevice device) {
        final CardLayout cards = new CardLayout();
        final JPanel panel = new JPanel(cards);
        panel.setBorder(BorderFactory.createTitledBorder("Addresses"));

        DeviceDriverListener listener = new DeviceDriverListener() {
            public void driverLoaded(DeviceDriverEvent e) {
                try {
                    // A fresh address card is built on every load event, so addresses changed
                    // between loads are shown.
                    JPanel card = newAddressListCard(((AttoHBA) device).getDomainAddresses());
                    panel.add("addrs", card);
                    cards.show(panel, "addrs");
                } catch (IOException ioe) {
                    // On a read failure the exception text, with a period appended, replaces the
                    // card; the tab itself stays usable.
                    Logger.global.log(Level.WARNING, "Unable to retrieve address list: " + ioe.getMessage(), ioe);
                    showMessage(ioe.getMessage() + ".");
                }
            }

            public void driverUnloaded(DeviceDriverEvent e) {
                showMessage(NO_DRIVER_ADDR_MESSAGE);
            }

            private void showMessage(String message) {
                panel.add("msg", newCardMessage(panel, message));
                cards.show(panel, "msg");
            }
        };

        // This first message card is added while the panel is empty, so newCardMessage gives it
        // the three-line fallback size; it stays component 0, so every later message card in this
        // panel copies that size.
        panel.add("msg", newCardMessage(panel, NO_DRIVER_ADDR_MESSAGE));
        cards.show(panel, "msg");

        // Only the wrapped listener is registered; the raw instance is never called directly.
        listener = EventQueueTrampoline.newInstance(listener, DeviceDriverListener.class);
        node.getHandler().addDriverListener(device, listener);
        return panel;
    }

    /**
     * One row per supported address type: the name in the first column, then the value or
     * "Unavailable" when getAddress returns null, with gridy advanced after each pair.
     */
    private static JPanel newAddressListCard(AddressList addresses) {
        JPanel addrs = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
                                                        GridBagConstraints.LINE_START, GridBagConstraints.NONE, kInsets, 0, 0);
        for (AddressType type : addresses.getSupportedAddresses()) {
            addrs.add(new JLabel(type + ":"), gbc);
            gbc.insets = vInsets;
            Object val = addresses.getAddress(type);
            if (val != null)
                addrs.add(newAddressLabel(val.toString()), gbc);
            else
                addrs.add(new JLabel("Unavailable"), gbc);
            gbc.gridy++;
            gbc.insets = kInsets;
        }
        return addrs;
    }

    /**
     * A read-only, transparent, borderless text field looks like a label but still lets the user
     * select, copy and drag the address.
     */
    private static JComponent newAddressLabel(String address) {
        JTextField text = new JTextField(address);
        text.setEditable(false);
        text.setOpaque(false);
        text.setBorder(BorderFactory.createEmptyBorder());
        text.setDragEnabled(true);
        Dimension d = text.getPreferredSize();
        // Preferred width is enlarged by two pixels over what the field reports.
        d.width += 2;
        text.setPreferredSize(d);

        ActionMap am = text.getActionMap();
        // The default caret runs the "select-word" action on double-click; mapping it to
        // "select-line" makes a double-click select the whole address. Skipped if the action map
        // has no "select-line".
        Action a = am.get("select-line");
        if (a != null)
            am.put("select-word", a);

        return text;
    }

    private static JPanel newPciInfoPanel(PciDevice device) {
        // These register values come straight from the device properties, so no driver listener is
        // needed for this panel.
        PciDevice.Properties props = device.properties;

        JPanel pci = new JPanel(new GridBagLayout());
        pci.setBorder(BorderFactory.createTitledBorder("PCI Information"));

        GridBagConstraints gbc = new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
                                                        GridBagConstraints.LINE_START, GridBagConstraints.NONE, kInsets, 0, 0);
        pci.add(new JLabel("Location:"), gbc);
        gbc.insets = vInsets;
        // REMAINDER lets the location text span the rest of row 0; gridwidth goes back to 1 before
        // the two-pair rows that follow.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        pci.add(new JLabel("Bus " + props.getBusNumber() + "   Device " + props.getDeviceNumber() + "   Function "
                           + props.getFunctionNumber()), gbc);

        gbc.gridwidth = 1;
        gbc.gridy++;
        gbc.insets = kInsets;
        pci.add(new JLabel("Vendor ID:"), gbc);
        gbc.insets = vInsets;
        // Hex fields are zero-padded to a fixed width: IDs to 4 digits (a value of 0x1a shows as
        // "001a"), the class code to 6 and the revision to 2.
        pci.add(new JLabel(String.format("%04x", props.getVendorID())), gbc);

        gbc.insets = kInsets;
        pci.add(new JLabel("Device ID:"), gbc);
        gbc.insets = vInsets;
        pci.add(new JLabel(String.format("%04x", props.getDeviceID())), gbc);

        gbc.gridy++;
        gbc.insets = kInsets;
        pci.add(new JLabel("Subsys VID:"), gbc);
        gbc.insets = vInsets;
        pci.add(new JLabel(String.format("%04x", props.getSubSystemVendorID())), gbc);

        gbc.insets = kInsets;
        pci.add(new JLabel("Subsys ID:"), gbc);
        gbc.insets = vInsets;
        pci.add(new JLabel(String.format("%04x", props.getSubSystemID())), gbc);

        gbc.gridy++;
        gbc.insets = kInsets;
        pci.add(new JLabel("ClassCode:"), gbc);
        gbc.insets = vInsets;
        pci.add(new JLabel(String.format("%06x", props.getClassCode())), gbc);

        gbc.insets = kInsets;
        pci.add(new JLabel("Revision ID:"), gbc);
        gbc.insets = vInsets;
        pci.add(new JLabel(String.format("%02x", props.getRevision())), gbc);
        return pci;
    }

    private static JPanel newPciConfigPanel(ChannelNode node, final PciePropertySupport device) {
        // The four value labels start as "??" and are captured by the listener, which updates them
        // in place on every driver event.
        final JLabel maxWidth = new JLabel("??");
        final JLabel curWidth = new JLabel("??");
        final JLabel maxSpeed = new JLabel("??");
        final JLabel curSpeed = new JLabel("??");

        final CardLayout cards = new CardLayout();
        final JPanel panel = new JPanel(cards);
        panel.setBorder(BorderFactory.createTitledBorder("PCIe Link"));

        JPanel cfg = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
                                                        GridBagConstraints.LINE_START, GridBagConstraints.NONE, kInsets, 0, 0);
        cfg.add(new JLabel("Maximum Width:"), gbc);
        gbc.insets = vInsets;
        cfg.add(maxWidth, gbc);

        gbc.insets = kInsets;
        cfg.add(new JLabel("Current Width:"), gbc);
        gbc.insets = vInsets;
        cfg.add(curWidth, gbc);

        gbc.gridy++;
        gbc.insets = kInsets;
        cfg.add(new JLabel("Maximum Speed:"), gbc);
        gbc.insets = vInsets;
        cfg.add(maxSpeed, gbc);

        gbc.insets = kInsets;
        cfg.add(new JLabel("Current Speed:"), gbc);
        gbc.insets = vInsets;
        cfg.add(curSpeed, gbc);

        // The data card is added first, making it component 0, whose preferred size later message
        // cards copy.
        panel.add("pci", cfg);

        DeviceDriverListener listener = new DeviceDriverListener() {
            // Reads the PCIe properties and rewrites all four labels. A width of 0 or an UNKNOWN
            // rate shows bold "Unknown". A current value that differs from the maximum is shown
            // bold red; for example max x8 with current x4 gives a red bold "x4". Colours are set
            // back to black in every other branch because the same labels are reused across
            // events.
            private void driverChanged() throws IOException {
                PcieProperties pcie = device.getPcieProperties();
                if (pcie.getMaxLinkWidth() != 0)
                    maxWidth.setText("x" + pcie.getMaxLinkWidth());
                else
                    maxWidth.setText("<html><b>Unknown</b></html>");

                if (pcie.getMaxTransferRate() != PciTransferRate.UNKNOWN)
                    maxSpeed.setText(pcie.getMaxTransferRate().toString());
                else
                    maxSpeed.setText("<html><b>Unknown</b></html>");

                if (pcie.getCurLinkWidth() != 0) {
                    String txt = "x" + pcie.getCurLinkWidth();
                    if (pcie.getMaxLinkWidth() != pcie.getCurLinkWidth()) {
                        curWidth.setForeground(Color.RED);
                        txt = "<html><b>" + txt + "</b></html>";
                    } else
                        curWidth.setForeground(Color.BLACK);
                    curWidth.setText(txt);
                } else {
                    curWidth.setText("<html><b>Unknown</b></html>");
                    curWidth.setForeground(Color.BLACK);
                }

                if (pcie.getCurTransferRate() != PciTransferRate.UNKNOWN) {
                    if (pcie.getMaxTransferRate() != pcie.getCurTransferRate()) {
                        curSpeed.setForeground(Color.RED);
                        curSpeed.setText("<html><b>" + pcie.getCurTransferRate() + "</b></html>");
                    } else {
                        curSpeed.setForeground(Color.BLACK);
                        curSpeed.setText(pcie.getCurTransferRate().toString());
                    }
                } else {
                    curSpeed.setForeground(Color.BLACK);
                    curSpeed.setText("<html><b>Unknown</b></html>");
                }

                // Switches back to the data card in case an earlier failure left the message card
                // showing.
                cards.show(panel, "pci");
            }

            public void driverLoaded(DeviceDriverEvent e) {
                try {
                    driverChanged();
                } catch (IOException ioe) {
                    // A null event marks the direct call made while building the panel; a failure
                    // then only shows the no-driver message, while a failure after a real load
                    // event is logged and its own message is shown.
                    if (e != null) {
                        Logger.global.log(Level.WARNING, "Unable to retrieve PCIe info: " + ioe.getMessage(), ioe);
                        showMessage(ioe.getMessage() + ".");
                    } else
                        showMessage(NO_DRIVER_PCIE_MESSAGE);
                }
            }

            // Unloading still tries to read the properties; only if that throws is the no-driver
            // message shown, otherwise the refreshed values stay visible.
            public void driverUnloaded(DeviceDriverEvent e) {
                try {
                    driverChanged();
                } catch (IOException ioe) {
                    showMessage(NO_DRIVER_PCIE_MESSAGE);
                }
            }

            private void showMessage(String message) {
                panel.add("msg", newCardMessage(panel, message));
                cards.show(panel, "msg");
            }
        };

        // Filled once right away, on the constructing thread and before wrapping and registration,
        // so the tab shows current values without waiting for an event.
        listener.driverLoaded(null);
        listener = EventQueueTrampoline.newInstance(listener, DeviceDriverListener.class);
        node.getHandler().addDriverListener((PciDevice) device, listener);
        return panel;
    }

    /**
     * Message cards copy the preferred size of the parent's first component so switching cards
     * does not resize the panel; with an empty parent, the height of a three-line HTML label is
     * used instead.
     */
    private static JComponent newCardMessage(JComponent parent, String msg) {
        JPanel panel = new JPanel(new BorderLayout());
        // Attempt to size this panel equal to the other cards (if any).
        if (parent.getComponentCount() > 0) {
            Dimension d = parent.getComponent(0).getPreferredSize();
            panel.setPreferredSize(d);
        } else {
            Dimension d = new JLabel("<html>1<p>2<p>3<p></html>").getPreferredSize();
            panel.setPreferredSize(d);
        }

        panel.setBorder(new EmptyBorder(8, 20, 10, 20));
        // Wrapping the text in HTML lets the centred label break long messages across lines within
        // the fixed card size.
        panel.add(new JLabel("<html>" + msg + "</html>", SwingConstants.CENTER), BorderLayout.CENTER);
        return panel;
    }
}
