/*
 * Shows read-only device and driver details for one tree node and keeps them current as the driver
 * loads and unloads. jbInit builds a device panel and a driver panel. For devices with CacheAssure
 * support it also builds a CacheAssure panel, whose CardLayout switches between live sensor data
 * and a message card. The initial driver state is applied at the end of jbInit. After that, the
 * listener registered in the constructor hands driverLoaded and driverUnloaded to the event
 * dispatch thread. Both methods share the card bookkeeping, so the CacheAssure panel holds its
 * data card plus at most one message card.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hbaconfig.raid.EventQueueTrampoline;
import com.pelravex.hbaconfig.tree.DeviceNode;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.scsi.ScsiDevice;
import com.pelravex.system.event.DeviceDriverEvent;
import com.pelravex.system.event.DeviceDriverListener;
import com.pelravex.vda.event.CacheAssureEvent;
import com.pelravex.vda.event.CacheAssureListener;
import com.pelravex.vda.sensor.CacheAssure;
import com.pelravex.vda.sensor.CacheAssureData;
import com.pelravex.vda.sensor.CacheAssureSupport;
import com.pelravex.vda.sensor.SensorUnavailableException;
import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class DeviceTabPanel extends TabPanel {

    /**
     * Card names for the CacheAssure CardLayout: the data card and the message card. The message
     * card is used both for an unloaded driver and for an unavailable sensor.
     */
    private static final String DRIVER_LOADED_CARDNAME = "driver loaded";
    private static final String NO_DRIVER_CARDNAME = "no driver";

    private final DeviceNode node;
    private final Device device;

    private final JPanel deviceInfoPanel = new JPanel(new GridBagLayout());
    private final JPanel driverInfoPanel = new JPanel(new GridBagLayout());

    /**
     * Created only when the device implements CacheAssureSupport and null otherwise; driverLoaded
     * and driverUnloaded check it before touching any CacheAssure component.
     */
    private JPanel cacheAssurePanel;

    private final JTextField nameField = new JTextField();
    private final JTextField driverNameField = new JTextField();
    private final JTextField driverVersionField = new JTextField();

    /**
     * Created together with cacheAssurePanel, so they are non-null whenever that panel exists.
     */
    private JTextField powerModule;
    private JTextField memoryCard;

    public DeviceTabPanel(DeviceNode node) {
        super("Basic Info", "Displays basic device and driver information");
        this.node = node;
        this.device = node.getDevice();

        jbInit();

        // Registered after jbInit has applied the current driver state. Each callback is re-posted
        // with invokeLater, so the Swing updates run on the event dispatch thread whatever thread
        // the event came on.
        node.getHandler().addDriverListener(device, new DeviceDriverListener() {
            public void driverLoaded(final DeviceDriverEvent e) {
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        DeviceTabPanel.this.driverLoaded(e.getDriver());
                    }
                });
            }
            public void driverUnloaded(DeviceDriverEvent e) {
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        DeviceTabPanel.this.driverUnloaded();
                    }
                });
            }
        });
    }

    private void jbInit() {
        // PCI devices show their slot instead of the generic location; a null from either source
        // becomes Unknown.
        String location = device instanceof PciDevice
                ? ((PciDevice)device).properties.getSlot()
                : device.getLocation();
        if (location == null)
            location = "Unknown";

        // create GUI objects
        JLabel nameLabel = new JLabel("Name:");
        JLabel deviceTypeLabel = new JLabel("Device Type:");
        JLabel busTypeLabel = new JLabel("Bus Type:");
        JLabel locationLabel = new JLabel("Location:");
        JLabel serialNumLabel = null;

        JTextField deviceTypeField = new JTextField(device.getDeviceType());
        JTextField busTypeField = new JTextField(device.getInterfaceType());
        JTextField locationField = new JTextField(location);
        JTextField serialNumField = null;

        setReadOnly(nameField, 250);

        setReadOnly(deviceTypeField, 250);
        setReadOnly(busTypeField, 250);
        setReadOnly(locationField, 250);

        // Only SCSI devices get a serial number row, and a blank serial is shown as Not Available.
        if (device instanceof ScsiDevice) {
            String serial = ((ScsiDevice)device).properties.getSerialNumber();
            if ("".equals(serial))
                serial = "Not Available";

            serialNumLabel = new JLabel("Serial Number:");
            serialNumField = new JTextField(serial);
            setReadOnly(serialNumField, 250);
        }

        // fill in values
        nameField.setText(device.getName());

        // create GUI objects for driver
        JLabel driverNameLabel = new JLabel("Driver Name:");
        JLabel driverVersionLabel = new JLabel("Driver Version:");
        setReadOnly(driverNameField, 250);
        setReadOnly(driverVersionField, 250);

        // create constraint objects
        Insets left = new Insets(6, 20, 12, 5);
        Insets right = new Insets(6, 5, 12, 20);

        // create panel for device info
        deviceInfoPanel.setBorder(new TitledBorder(
                BorderFactory.createEtchedBorder(Color.WHITE, new Color(148, 145, 140)),
                "Device Information"));

        deviceInfoPanel.add(nameLabel, new GridBagConstraints(
                0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, left, 0, 0));
        deviceInfoPanel.add(deviceTypeLabel, new GridBagConstraints(
                0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, left, 0, 0));
        deviceInfoPanel.add(busTypeLabel, new GridBagConstraints(
                0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, left, 0, 0));
        deviceInfoPanel.add(locationLabel, new GridBagConstraints(
                0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, left, 0, 0));

        // Field cells have weightx 1 and label cells 0, so all extra width goes to the fields.
        deviceInfoPanel.add(nameField, new GridBagConstraints(1, 0, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, right, 0, 0));
        deviceInfoPanel.add(deviceTypeField, new GridBagConstraints(1, 1, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, right, 0, 0));
        deviceInfoPanel.add(busTypeField, new GridBagConstraints(1, 2, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, right, 0, 0));
        deviceInfoPanel.add(locationField, new GridBagConstraints(1, 3, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, right, 0, 0));

        // serialNumLabel and serialNumField are set together, so testing one covers both; the pair
        // takes row 4, under the location row.
        if (serialNumField != null) {
            deviceInfoPanel.add(serialNumLabel, new GridBagConstraints(
                    0, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, left, 0, 0));
            deviceInfoPanel.add(serialNumField, new GridBagConstraints(
                    1, 4, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, right, 0, 0));
        }

        // create panel for driver info
        driverInfoPanel.setBorder(new TitledBorder(
                BorderFactory.createEtchedBorder(Color.WHITE, new Color(148, 145, 140)),
                "Driver Information"));

        driverInfoPanel.add(driverNameLabel, new GridBagConstraints(
                0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, left, 0, 0));
        driverInfoPanel.add(driverNameField, new GridBagConstraints(
                1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, right, 0, 0));
        driverInfoPanel.add(driverVersionLabel, new GridBagConstraints(
                0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, left, 0, 0));
        driverInfoPanel.add(driverVersionField, new GridBagConstraints(
                1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, right, 0, 0));

        // add panels to main panel
        mainPanel.setLayout(new VerticalFlowLayout(0,
                10, 10, true, false));
        mainPanel.add(deviceInfoPanel);
        mainPanel.add(driverInfoPanel);

        if (device instanceof CacheAssureSupport) {
            powerModule = new JTextField();
            memoryCard = new JTextField();

            setReadOnly(powerModule);
            setReadOnly(memoryCard);

            cacheAssurePanel = new JPanel(new CardLayout());

            cacheAssurePanel.setBorder(new TitledBorder(
                BorderFactory.createEtchedBorder(Color.WHITE, new Color(148, 145, 140)),
                "CacheAssure"));

            // With gridy RELATIVE, each component goes below the last one in its column. Both
            // labels fill rows 0 and 1 of column 0, and after gridx++ the two fields fill rows 0
            // and 1 of column 1 beside them.
            GridBagConstraints gbc = new GridBagConstraints(0, -1, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, left, 0, 0);
            JPanel dataPanel = new JPanel(new GridBagLayout());

            dataPanel.add(new JLabel("Power Module:"), gbc);
            dataPanel.add(new JLabel("NV Memory Card:"), gbc);

            gbc.gridx++;
            gbc.insets = right;
            gbc.weightx = 1.0;
            dataPanel.add(powerModule, gbc);
            dataPanel.add(memoryCard, gbc);

            // The data card sits at index 0. Message cards are always inserted at index 1, and
            // newCacheAssureMessage takes its size from index 0.
            cacheAssurePanel.add(dataPanel, DRIVER_LOADED_CARDNAME, 0);

            mainPanel.add(cacheAssurePanel);
        }

        // Seeds the panel with the driver state at construction time, through the same methods the
        // listener later calls.
        DeviceDriver driver = device.getDriver();
        if (driver != null)
            driverLoaded(driver);
        else
            driverUnloaded();
    }

    /**
     * Falls back to the driver name when no file name is known, and to a fixed text when no
     * version is known.
     */
    private void driverLoaded(DeviceDriver driver) {
        String driverFileName = driver.getFileName();
        if (driverFileName == null)
            driverFileName = driver.getName();

        String driverVersion = driver.getVersion();
        if (driverVersion == null)
            driverVersion = "Unknown: version info not found.";

        if (cacheAssurePanel != null) {
            // Any SensorUnavailableException from this block shows the message card instead of the
            // data card.
            try {
                CacheAssure ca = ((CacheAssureSupport)device).getCacheAssureSensor();
                updateCacheAssure(ca);
                ((CardLayout)cacheAssurePanel.getLayout()).show(
                        cacheAssurePanel, DRIVER_LOADED_CARDNAME);

                // With at most one message card present at index 1, this loop removes it and
                // leaves only the data card.
                for (int i = 1; i < cacheAssurePanel.getComponentCount(); i++)
                    cacheAssurePanel.remove(i);

                // The listener refreshes the two fields on each CacheAssureEvent. It is wrapped by
                // EventQueueTrampoline.newInstance for the CacheAssureListener interface before
                // being added to the sensor.
                CacheAssureListener l = EventQueueTrampoline.newInstance(
                        new CacheAssureListener() {
                    public void cacheAssureDataChanged(CacheAssureEvent e) {
                        updateCacheAssure(e.getCacheAssure());
                    }
                }, CacheAssureListener.class);

                ca.addCacheAssureListener(l);
            } catch (SensorUnavailableException sue) {
                sue.printStackTrace();
                // The new message goes in at index 1 and pushes any older message to index 2,
                // where the loop below removes it.
                cacheAssurePanel.add(newCacheAssureMessage(sue.getMessage()),
                        NO_DRIVER_CARDNAME, 1);
                ((CardLayout)cacheAssurePanel.getLayout()).show(
                        cacheAssurePanel, NO_DRIVER_CARDNAME);

                for (int i = 2; i < cacheAssurePanel.getComponentCount(); i++)
                    cacheAssurePanel.remove(i);
            }
        }

        nameField.setText(device.getName());
        driverNameField.setText(driverFileName);
        // Tooltips repeat the text, so a value too long for the field can still be read.
        driverNameField.setToolTipText(driverFileName);
        driverVersionField.setText(driverVersion);
        driverVersionField.setToolTipText(driverVersion);
    }

    private void driverUnloaded() {
        if (cacheAssurePanel != null) {
            String msg  = "The controller driver must be loaded"
                        + " to monitor CacheAssure.";
            // Same card bookkeeping as the failure path in driverLoaded. For example, with the
            // data card and an old message present, the new message becomes index 1, the old one
            // moves to index 2 and is removed, which leaves two cards.
            cacheAssurePanel.add(newCacheAssureMessage(msg), NO_DRIVER_CARDNAME, 1);
            ((CardLayout)cacheAssurePanel.getLayout()).show(cacheAssurePanel,
                                                            NO_DRIVER_CARDNAME);

            for (int i = 2; i < cacheAssurePanel.getComponentCount(); i++)
                cacheAssurePanel.remove(i);
        }

        nameField.setText(device.getName());
        driverNameField.setText("Unknown: driver not loaded.");
        driverNameField.setToolTipText("Unknown: driver not loaded.");
        driverVersionField.setText("Unknown: driver not loaded.");
        driverVersionField.setToolTipText("Unknown: driver not loaded.");
    }

    /**
     * Only reached when cacheAssurePanel exists, so powerModule and memoryCard are set. The power
     * module field shows the super-cap value and the memory card field shows the NV cache value,
     * each through toString.
     */
    private void updateCacheAssure(CacheAssure ca) {
        CacheAssureData data = ca.getCacheAssureData();

        powerModule.setText(data.getSuperCap().toString());
        memoryCard.setText(data.getNvCache().toString());
    }

    private Component newCacheAssureMessage(String msg) {
        // Copying the data card's preferred size keeps the CacheAssure panel the same size
        // whichever card is shown.
        Dimension d = cacheAssurePanel.getComponent(0).getPreferredSize();
        JPanel panel = new JPanel(new BorderLayout());

        panel.setPreferredSize(d);
        panel.setBorder(new EmptyBorder(10, 20, 10, 20));
        // Wrapping the text in html lets the label break a long message over several lines.
        panel.add(new JLabel("<html>" + msg + "</html>", SwingConstants.CENTER),
                BorderLayout.CENTER);

        return panel;
    }
}
