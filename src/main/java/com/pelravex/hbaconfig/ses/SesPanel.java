/*
 * Shows the SES status of one enclosure device: summary labels for power supplies, fans and
 * temperatures above tabbed tables, each backed by one SesTableModel. probe sends RECEIVE
 * DIAGNOSTIC RESULTS for page 1, cached in page1, and then page 2; updateAll splits page 2 into
 * element lists per model through PageOneStatus. Hierarchy events trigger a probe the first time
 * the panel shows, and they start or stop a 500 ms timer that refreshes the selected tab's Status
 * column. The Refresh button probes again, and a reported power-on reset drops the cached page 1
 * so it is read again.
 */
package com.pelravex.hbaconfig.ses;

import com.pelravex.hbaconfig.raid.JTable;
import com.pelravex.hbaconfig.swing.NonScrollingPanel;
import com.pelravex.system.device.scsi.ScsiCommandResult;
import com.pelravex.system.device.scsi.ScsiEnclosureServicesDevice;
import com.pelravex.system.device.scsi.SenseData;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumnModel;

@SuppressWarnings("serial")
public class SesPanel extends NonScrollingPanel {
    private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");
    private static final Logger LOG    = Logger.getLogger("com.pelravex.hbaconfig.ses");

    /**
     * Bounds the outer probe loop, the inner page 1 loop and the length corrections in
     * sendDiagCommand, where retry runs from 0 to 5, so one call can send up to six commands.
     */
    private static final int MAX_CMD_RETRIES      = 5;
    /**
     * Byte offsets: the page code and big-endian allocation length in the 6-byte CDB, then the
     * page code and page length in the returned diagnostic page.
     */
    private static final int CDB_PAGE_CODE_OFFSET = 2;
    private static final int CDB_DATA_LEN_OFFSET  = 3;
    private static final int DIAG_PAGE_CODE_OFFSET = 0;
    private static final int DIAG_PAGE_LEN_OFFSET  = 2;
    /**
     * First allocation length requested; sendDiagCommand then learns the real page length from the
     * reply and asks again with it.
     */
    private static final int MIN_DATA_LENGTH       = 12;
    private static final int MAX_DATA_LENGTH       = 65535;

    private final JLabel                  overallPower = new JLabel("Unknown");
    private final JLabel                  overallFan = new JLabel("Unknown");
    private final JLabel                  overallTemp = new JLabel("Unknown");
    /**
     * Order matches the tab order, because the status timer indexes this array by the selected
     * tab; device and array models are probed and filled even when their tabs are not added.
     */
    private final SesTableModel<ElementStatus>[] models;
    private final ScsiEnclosureServicesDevice     device;
    /**
     * Parsed page 1, reused across probes; null means it must be read again, which happens after a
     * power-on reset or a generation code mismatch.
     */
    private       PageOneStatus           page1 = null;
    private final Timer                   statusTimer;

    @SuppressWarnings("unchecked")
    public SesPanel(ScsiEnclosureServicesDevice device) {
        super(new GridBagLayout());

        this.device = device;
        JPanel info  = new JPanel(new GridBagLayout());
        Insets kInsets = new Insets(5, 5, 5, 4);
        Insets vInsets = new Insets(5, 4, 5, 15);

        GridBagConstraints constraints =
            new GridBagConstraints(
                    0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, 0, kInsets, 0, 0
            );

        info.add(new JLabel("Power Supplies:"), constraints);

        constraints.gridx  = 1;
        constraints.insets = vInsets;
        info.add(overallPower, constraints);

        constraints.gridx           = 2;
        constraints.insets          = kInsets;
        // This changes the shared kInsets object, so the Temperatures label also gets a left gap
        // of 15; the Power Supplies label keeps 5 because GridBagLayout stores a clone of the
        // constraints on add.
        constraints.insets.left     = 15;
        info.add(new JLabel("Fans:"), constraints);

        constraints.gridx  = 3;
        constraints.insets = vInsets;
        info.add(overallFan, constraints);

        constraints.gridx  = 4;
        constraints.insets = kInsets;
        info.add(new JLabel("Temperatures:"), constraints);

        constraints.gridx  = 5;
        constraints.insets = vInsets;
        info.add(overallTemp, constraints);

        JLabel etch = new JLabel();

        etch.setBorder(BorderFactory.createEtchedBorder());
        etch.setPreferredSize(new Dimension(10, 4));

        add(
            info,
            new GridBagConstraints(
                0, 0, 1,                                1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(15, 15, 12, 15),             0, 0
            )
        );

        add(
            etch,
            new GridBagConstraints(
                0, 1, 1,                            1, 1.0, 0.0,
                GridBagConstraints.CENTER,          GridBagConstraints.HORIZONTAL,
                new Insets(5, 10, 5, 10),           0, 0
            )
        );

        JTabbedPane opts = new JTabbedPane();

        add(
            opts,
            new GridBagConstraints(
                0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(15, 15, 12, 15), 0, 0
            )
        );

        add(
            new JButton(
                new AbstractAction("Refresh") {
                    public void actionPerformed(ActionEvent e) {
                        try {
                            probe();
                            STATUS.info("SES data refreshed.");
                        }
                        catch(Exception ex) {
                            STATUS.log(
                                Level.SEVERE, "Unable to refresh SES data: " + ex.getMessage(), ex
                            );
                        }
                    }
                }
            ),
            new GridBagConstraints(
                0, 3, 1,                              1, 0.0, 0.0,
                GridBagConstraints.CENTER,            GridBagConstraints.NONE,
                new Insets(15, 15, 12, 15),           0, 0
            )
        );

        ColumnModelFactory              cmf         = ColumnModelFactory.getInstance();
        SesTableModel                   powerModel  =
            new SesTableModel<>(PowerSupplyTableColumn.class, PowerSupplyStatus.ELEMENT_TYPE);
        SesTableModel                   fanModel    =
            new SesTableModel<>(CoolingDeviceTableColumn.class, CoolingStatus.ELEMENT_TYPE);
        SesTableModel                   tempModel   =
            new SesTableModel<>(TemperatureTableColumn.class, TempStatus.ELEMENT_TYPE);
        SesTableModel                   deviceModel =
            new SesTableModel<>(DeviceTableColumn.class, DeviceStatus.ELEMENT_TYPE);
        SesTableModel                   arrayModel  =
            new SesTableModel<>(ArrayTableColumn.class, ArrayStatus.ELEMENT_TYPE);

        models = new SesTableModel[] { powerModel, fanModel, tempModel, deviceModel, arrayModel };

        opts.addTab(
            "Power Supplies", null, createPanel(powerModel, cmf.newPowerSupplyModel()),
            "Displays the status reported for the power supplies"
        );

        opts.addTab(
            "Fans", null, createPanel(fanModel, cmf.newCoolingModel()),
            "Displays the status reported for the fans"
        );

        opts.addTab(
            "Temperatures", null, createPanel(tempModel, cmf.newTemperatureModel()),
            "Displays the status reported for the temperatures"
        );

        // device and array tabs are only shown when the showall property is set
        if(Boolean.getBoolean("com.pelravex.hbaconfig.ses.showall")) {
            opts.addTab(
                "Devices", null, createPanel(deviceModel, cmf.newDeviceModel()),
                "Displays the status reported for the devices"
            );

            opts.addTab(
                "Arrays", null, createPanel(arrayModel, cmf.newArrayModel()),
                "Displays the status reported for the arrays"
            );
        }

        // Every 500 ms, fires an update event covering the Status column of the selected tab's
        // model so those cells repaint; no data is fetched.
        statusTimer = new Timer(500, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int idx = opts.getSelectedIndex();

                if (idx == -1) {
                    return;
                }

                SesTableModel<?> model = SesPanel.this.models[idx];
                int column = model.getColumnIndex(SesTableModel.StandardColumn.STATUS);
                TableModelEvent te = new TableModelEvent(
                        model, 0, model.getRowCount(), column, 0
                );
                model.fireTableChanged(te);
            }
        });

        // Without this mask, processHierarchyEvent is not called, since no HierarchyListener is
        // registered.
        enableEvents(AWTEvent.HIERARCHY_EVENT_MASK);
    }

    /**
     * initialDisplay makes panelFirstShown run once; validData turns false when the device reports
     * no SES data, and then the timer never starts.
     */
    private boolean initialDisplay = true;
    private boolean validData = true;

    @SuppressWarnings("unchecked")
    protected void panelFirstShown() {
        try {
            probe();

            ElementCondition highest = ElementCondition.UNSUPPORTED;

            for (SesTableModel<?> m : models) {
                int col = m.getColumnIndex(SesTableModel.StandardColumn.STATUS);

                for (int i = 0; i < m.getRowCount(); i++) {
                    highest = highest.rank((ElementCondition) m.getValueAt(i, col));
                }
            }

            if (highest == ElementCondition.UNSUPPORTED) {
                validData = false;
                removeAll();

                GridBagConstraints gbc = new GridBagConstraints(
                        0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0
                 );

                JLabel msg = new JLabel(
                        "No SES information is reported by this device.");

                msg.setHorizontalAlignment(SwingConstants.CENTER);
                add(msg, gbc);
            }

        } catch (Throwable th) {
            STATUS.log(Level.SEVERE,
                    "Unable to probe enclosure: " + th.getMessage(), th);
        }
    }

    protected void panelShown() {
        if (validData) {
            statusTimer.start();
        }
    }

    protected void panelHidden() {
        statusTimer.stop();
    }

    /**
     * Acts only on a real change of showing state; on the first show the probe runs before
     * panelShown, so validData is settled before the timer may start.
     */
    private void processShowingChange(boolean nowShowing) {
        if (nowShowing != this.nowShowing) {
            this.nowShowing = nowShowing;
            if (this.nowShowing) {
                if (initialDisplay) {
                    initialDisplay = false;
                    panelFirstShown();
                }
                panelShown();
            } else {
                panelHidden();
            }
        }
    }

    private boolean nowShowing = false;

    @Override
    protected void processHierarchyEvent(HierarchyEvent he) {
        // A change carrying only SHOWING_CHANGED is handled either way; when other flags come with
        // it, only becoming hidden is handled here.
        if (he.getID() == HierarchyEvent.HIERARCHY_CHANGED) {
            long flags = he.getChangeFlags();
            if (flags == HierarchyEvent.SHOWING_CHANGED) {
                processShowingChange(isShowing());
            } else { // SHOWING_CHANGED combined with other flags
                if ((flags & HierarchyEvent.SHOWING_CHANGED) != 0) {
                    boolean nowShowing = isShowing();
                    if (!nowShowing) { // if no longer showing just process immediately
                        processShowingChange(nowShowing);
                    }
                }
            }
        }
        super.processHierarchyEvent(he);
    }

    /**
     * Builds the RECEIVE DIAGNOSTIC RESULTS CDB once and rewrites its page code and allocation
     * length in place. Returns normally after a full update or a short page 2, and throws
     * IOException when resets or generation mismatches interrupt all five passes.
     */
    private void probe() throws IOException {
        ByteBuffer cmd = ByteBuffer.allocate(6);
        ByteBuffer data = ByteBuffer.allocate(MAX_DATA_LENGTH);

        // The first request asks for only 12 bytes; sendDiagCommand enlarges the limit to the
        // reported page length.
        data.limit(MIN_DATA_LENGTH);

        cmd
            .put((byte) 0x1C) // RECEIVE DIAGNOSTIC RESULTS
            .put((byte) 0x01)
            .put((byte) 0x01);
        // The allocation length comes from the data limit, here 12, followed by the control byte;
        // flip leaves the 6 CDB bytes ready to send.
        cmd.putShort((short)data.limit()).put((byte)0).flip();

        // Each pass makes sure page 1 is present and then reads page 2; a reset during page 2 or a
        // generation code mismatch clears page1 and starts the next pass.
        for (int i = 0; i < MAX_CMD_RETRIES; i++) {

            if (page1 == null) {
                cmd.put(CDB_PAGE_CODE_OFFSET, (byte) 0x01);

                // Page 1 is retried only while sendDiagCommand reports a power-on reset; any other
                // failure throws out of probe.
                for (int j = 0; j < MAX_CMD_RETRIES && page1 == null; j++) {

                    if (sendDiagCommand(cmd, data, "DIAGNOSTIC PAGE 1", 0)) {
                        page1 = new PageOneStatus(data);

                    } else {
                        LOG.info("Detected POR for " + device.getName());
                    }

                    // Restores the 12-byte limit and the CDB allocation length, since
                    // sendDiagCommand may have changed both to fit the page just read.
                    data.clear().limit(MIN_DATA_LENGTH);
                    cmd.putShort(CDB_DATA_LEN_OFFSET, (short) data.limit()).flip();
                }

                if (page1 == null) {
                    break;
                }
            }

            cmd.put(CDB_PAGE_CODE_OFFSET, (byte)0x02);

            if (!sendDiagCommand(cmd, data, "DIAGNOSTIC PAGE 2", 0)) {
                LOG.info("Detected POR for " + device.getName());
                page1 = null;

            } else {
                // A page 2 shorter than 4 bytes, or one whose length field is below 4, leaves the
                // models untouched, and probe still returns normally.
                if (data.remaining() < 4 || data.getShort(DIAG_PAGE_LEN_OFFSET) < 4) {
                    LOG.warning(
                        "Detected a short DIAGNOSTIC PAGE 2 for " + device.getName()
                    );

                    return;

                } else {
                    // updateAll returns false after clearing page1 on a generation code mismatch,
                    // so the next pass reads page 1 again.
                    if(updateAll(data)) {
                        return;
                    }
                }
            }

            data.clear();
            cmd.flip();
        }

        throw new IOException("An excessive number of power on resets occurred");
    }

    /**
     * For each model, gets the elements of its type from page 2 through page1, stores them, and
     * ranks their conditions from NOT_INSTALLED to set the matching summary label. Returns false
     * on the first null list, leaving the models before it already updated.
     */
    private boolean updateAll(ByteBuffer page2) {

        for (SesTableModel<ElementStatus> model : models) {
            byte type = (byte) model.getElementType();
            List<ElementStatus> elements = page1.getElementStatus(page2, type);

            if (elements == null) {
                LOG.info("SES generation code mismatch on " + device.getName());
                page1 = null;
                return false;
            }

            model.setElements(elements);
            ElementCondition ec = ElementCondition.NOT_INSTALLED;
            for (ElementStatus se : elements) {
                ec = ec.rank(se.getCondition());
            }
            // Only temperature, power supply and cooling types have a summary label; device and
            // array results only fill their tables.
            if(type == TempStatus.ELEMENT_TYPE) {
                overallTemp.setText(ec.toString());
            }
            else if(type == PowerSupplyStatus.ELEMENT_TYPE) {
                overallPower.setText(ec.toString());
            }
            else if(type == CoolingStatus.ELEMENT_TYPE) {
                overallFan.setText(ec.toString());
            }
        }
        return true;
    }

    /**
     * Returns true when the status is GOOD and the returned page exactly fills the data limit, and
     * false for a check condition with sense key 0x06 and ASC 0x29, which callers log as a
     * power-on reset; anything else throws IOException.
     */
    private boolean sendDiagCommand(
        ByteBuffer cdb, ByteBuffer data, String type, int retry
    ) throws IOException {
        ScsiCommandResult result = device.sendCommand(cdb, data, Boolean.FALSE, 10000);
        int sr = result.getServiceResponse();

        // Any service response other than 2 aborts; the mask prints it as unsigned hex.
        if(sr != 2) {
            throw new IOException(
                "Unable to receive " + type + ": 0x" + Long.toHexString(sr&0xFFFFFFFFL)
            );
        }

        byte status = result.getStatus();

        if(status == 0x02) { //CHECK CONDITION
            SenseData sense = result.getSenseData();

            if (sense == null || !sense.isValid()) {
                throw new IOException("A CHECK condition occurred for " + type);

            }
            else if (sense.getSenseKey() == 0x06 &&
                    sense.getASC() == 0x29) {

                return false;
            } else {
                throw new IOException("A CHECK condition occurred for " + type + " (" + sense + ")");
            }
        }
        else if(status == 0x00) { //GOOD
            // The page length is read as an unsigned 16-bit value at bytes 2 and 3, plus the 4
            // header bytes up to and including it.
            final int length =
                (data.getShort(DIAG_PAGE_LEN_OFFSET)&0xFFFF) +
                (DIAG_PAGE_LEN_OFFSET + Short.SIZE/Byte.SIZE);

            // Example: with limit 12 and page length 48, length is 52, so the limit and the CDB
            // allocation length become 52 and the command is sent again; a matching reply then
            // returns true. A limit larger than the page shrinks the same way.
            if (data.limit() != length) {

                if (retry == MAX_CMD_RETRIES) {
                    throw new IOException(
                            device.getName() + " is returning inconsistent SES data");
                }

                data.clear().limit(length);
                cdb.putShort(CDB_DATA_LEN_OFFSET, (short) data.limit()).flip();

                return sendDiagCommand(cdb, data, type, retry + 1);
            }

            return true;

        }
        else {
            throw new IOException(
                "Unknown SCSI status for " + type + ": " + Integer.toHexString(status&0xFF)
            );
        }
    }

    /**
     * Shows the table with the given column model, scrolling vertically only.
     */
    private static JPanel createPanel(
        SesTableModel model, TableColumnModel columns
    ) {
        JScrollPane scroll = new JScrollPane(
                new JTable(model, columns),
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        );
        JPanel panel  = new JPanel(new GridBagLayout());

        panel.add(
                scroll,
                new GridBagConstraints(
                        0, 0, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(10, 20, 20, 20), 0, 0
                )
        );

        return panel;
    }
}
