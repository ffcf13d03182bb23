/*
 * Builds the controller-wide part of a settings panel for a U320NvRam and copies values between
 * its rows and the NVRAM object. The constructor passes the NVRAM to the superclass, keeps its own
 * typed reference, then lays out only the rows whose include or supports test is true, adding each
 * label and control to the inherited commonNVRAMPanel. updateDisplay and storeSettings repeat
 * those tests, so they only touch controls the layout created, and each ends by calling the
 * superclass version. When target 0 supports a sync rate, a listener on the inherited sync-rate
 * combo box enables the QAS toggle only while every target has IUs enabled.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hba.nvram.InvalidDataException;
import com.pelravex.hba.nvram.ScsiNvRam;
import com.pelravex.hba.nvram.U320NvRam;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/* package */ class Ultra320NvRamPanel extends ScsiNvRamPanel {
    protected JLabel controllerIDLabel = new JLabel("Controller ID:");
    protected JLabel biosLabel = new JLabel("Boot Driver:");
    protected JLabel terminationLabel = new JLabel("Termination:");
    protected JLabel selectionTimeoutLabel = new JLabel("Selection Timeout (ms):");
    protected JLabel minSEPeriodLabel = new JLabel("Fallback Sync Rate (MB/s):");
    protected JLabel resetDelayLabel = new JLabel("Reset Delay (seconds):");
    protected JLabel qasEnabledLabel = new JLabel("QAS Enabled:");

    protected JTextField controllerIDCtrl = new JTextField();
    /**
     * The combo boxes are created only in doNVRAMPanelLayout when their row is included, so they
     * stay null otherwise. Every later use is guarded by the matching test.
     */
    protected JComboBox biosCtrl;
    protected JComboBox terminationCtrl;
    protected JComboBox selectionTimeoutCtrl;
    protected JComboBox minSEPeriodCtrl;
    protected JTextField resetDelayCtrl = new JTextField();
    protected JToggleButton qasEnabledCtrl = new HackToggleButton("Enabled", "Disabled");

    /**
     * This is the object given to the superclass, kept with its U320NvRam type so the U320
     * getters, setters and SyncRate casts need no further cast.
     */
    protected final U320NvRam nvram;

    /**
     * Each int option is boxed into an Integer so storeSettings can cast the selected item
     * straight back to Integer. Values are listed unchanged, e.g. an option of 250 shows as 250.
     */
    protected Object[] getSelectionTimeoutChoices() {
        int[] opts = this.nvram.getSelectionTimeoutOptions();
        Integer[] ret = new Integer[opts.length];
        for (int i = 0; i < opts.length; i++) {
            ret[i] = opts[i];
        }
        return ret;
    }

    protected Object[] getMinSEPeriodChoices() {
        return this.nvram.getMinSEPeriodOptions();
    }

    protected Object[] getTerminationChoices() {
        return this.nvram.getTerminationOptions();
    }

    protected boolean includeControllerID() {
        return this.nvram.supportsControllerID();
    }

    protected boolean includeBios() {
        return this.nvram.supportsBios();
    }

    protected boolean includeTermination() {
        return this.nvram.supportsTermination();
    }

    protected boolean includeSelectionTimeout() {
        return this.nvram.supportsSelectionTimeout();
    }

    /**
     * These four tests return false unconditionally, so this panel never lays out PCI burst rate,
     * reset-bus, wide-ID or parity rows.
     */
    protected boolean includePCIBurstRate() {
        return false;
    }

    protected boolean includeResetBusEnabled() {
        return false;
    }

    protected boolean includeWideIDsEnabled() {
        return false;
    }

    protected boolean includeMinSEPeriod() {
        return this.nvram.supportsMinSEPeriod();
    }

    protected boolean includeResetDelay() {
        return this.nvram.supportsResetDelay();
    }

    protected boolean includeQASEnabled() {
        return this.nvram.supportsQuickArbSupport();
    }

    protected boolean includePartityEnabled() {
        return false;
    }

    /**
     * doNVRAMPanelLayout runs only after this.nvram is assigned, because every row test and option
     * list reads that field.
     */
    public Ultra320NvRamPanel(U320NvRam nvram) {
        super(nvram);
        this.nvram = nvram;
        doNVRAMPanelLayout();
    }

    /**
     * gridy is RELATIVE in every constraint, so each label goes below the last component in column
     * 0 and each control below the last in column 1. This keeps the pairs aligned in the order of
     * these blocks.
     */
    private void doNVRAMPanelLayout() {
        if (includeControllerID()) {
            controllerIDCtrl.setName("Controller ID");
            controllerIDCtrl.setPreferredSize(new Dimension(150, 21));
            commonNVRAMPanel.add(controllerIDLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            commonNVRAMPanel.add(controllerIDCtrl, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        }

        if (this.nvram.supportsBios()) {
            biosCtrl = new JComboBox(this.nvram.getBiosOptions());
            biosCtrl.setName("Boot Driver");
            GridBagConstraints gbc = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);
            commonNVRAMPanel.add(biosLabel, gbc);
            // One constraints object serves both components because GridBagLayout stores a copy
            // when add is called. Only gridx changes to put the combo box in the second column.
            gbc.gridx = 1;
            commonNVRAMPanel.add(biosCtrl, gbc);
        }

        if (includeTermination()) {
            terminationCtrl = new JComboBox(getTerminationChoices());
            terminationCtrl.setName("Termination");
            commonNVRAMPanel.add(terminationLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            commonNVRAMPanel.add(terminationCtrl, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        }

        if (includeSelectionTimeout()) {
            selectionTimeoutCtrl = new JComboBox(getSelectionTimeoutChoices());
            selectionTimeoutCtrl.setName("Selection timeout");
            commonNVRAMPanel.add(selectionTimeoutLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            commonNVRAMPanel.add(selectionTimeoutCtrl, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        }

        if (includeMinSEPeriod()) {
            minSEPeriodCtrl = new JComboBox(getMinSEPeriodChoices());
            minSEPeriodCtrl.setName("Fallback sync rate");
            commonNVRAMPanel.add(minSEPeriodLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            commonNVRAMPanel.add(minSEPeriodCtrl, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        }

        if (includeResetDelay()) {
            // The reset delay row is added disabled: it shows the stored value but cannot be
            // edited here. storeSettings still parses the field and writes it back.
            resetDelayLabel.setEnabled(false);
            resetDelayCtrl.setName("Reset delay");
            resetDelayCtrl.setEnabled(false);
            resetDelayCtrl.setPreferredSize(new Dimension(150, 21));
            commonNVRAMPanel.add(resetDelayLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            commonNVRAMPanel.add(resetDelayCtrl, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        }

        if (includeQASEnabled()) {
            qasEnabledCtrl.setName("QAS enable");
            qasEnabledCtrl.setPreferredSize(new Dimension(130, 21));
            commonNVRAMPanel.add(qasEnabledLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            commonNVRAMPanel.add(qasEnabledCtrl, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        }

        // syncPeriodFactorCtrl and targetComboBox come from the superclass. The listener is
        // attached only when target 0 reports sync-rate support.
        if (this.nvram.supportsSyncRate(0)) {
            // QAS is only allowed while every target has IUs enabled.
            syncPeriodFactorCtrl.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // This starts from the IU flag of the rate just picked for the selected
                    // target, which is not yet stored in the NVRAM. It then checks every other
                    // target's stored rate. For example, with target 3 selected and IUs on, one
                    // other target whose rate has IUs off is enough to turn QAS off.
                    boolean enabled = ((U320NvRam.SyncRate) syncPeriodFactorCtrl.getSelectedItem()).getIUsEnabled();

                    if (enabled) {
                        int target = ((Number) targetComboBox.getSelectedItem()).intValue();
                        for (int i = 0; i < nvram.getTargetCount(); i++) {
                            // The selected target is skipped because its combo box choice, not its
                            // NVRAM value, is what was just changed.
                            if (i != target) {
                                U320NvRam.SyncRate rate = (U320NvRam.SyncRate) nvram.getSyncRate(i);
                                if (!rate.getIUsEnabled()) {
                                    enabled = false;
                                    break;
                                }
                            }
                        }
                    }

                    // Clearing the toggle before disabling it means storeSettings, which reads
                    // isSelected, writes QAS as off instead of keeping a hidden on value.
                    if (!enabled) {
                        qasEnabledCtrl.setSelected(false);
                    }
                    qasEnabledCtrl.setEnabled(enabled);
                    qasEnabledLabel.setEnabled(enabled);
                }
            });
        }
    }

    /**
     * A value that equals no entry in the option list leaves the combo box on its current item,
     * because setSelectedItem on a non-editable JComboBox ignores unknown items.
     */
    @Override
    protected void updateDisplay() {
        if (includeControllerID()) {
            controllerIDCtrl.setText(Integer.toString(nvram.getControllerID()));
        }
        if (includeBios()) {
            biosCtrl.setSelectedItem(this.nvram.getBios());
        }
        if (includeTermination()) {
            terminationCtrl.setSelectedItem(this.nvram.getTermination());
        }
        if (includeSelectionTimeout()) {
            selectionTimeoutCtrl.setSelectedItem(this.nvram.getSelectionTimeout());
        }
        if (includeMinSEPeriod()) {
            minSEPeriodCtrl.setSelectedItem(this.nvram.getMinSEPeriod());
        }
        if (includeResetDelay()) {
            // The NVRAM value is divided by 1000 for the seconds field, and integer division drops
            // the remainder. For example, 2500 shows as 2 and would be stored back as 2000.
            resetDelayCtrl.setText(Integer.toString(this.nvram.getResetDelay() / 1000));
        }
        if (includeQASEnabled()) {
            qasEnabledCtrl.setSelected(this.nvram.getQuickArbSupportEnabled());
        }

        super.updateDisplay();
    }

    @Override
    protected void storeSettings() throws InvalidDataException {
        if (includeControllerID()) {
            try {
                nvram.setControllerID(getNumber(controllerIDCtrl).intValue());
            } catch (InvalidDataException ide) {
                selectText(controllerIDCtrl);
                throw ide;
            }
        }
        if (includeBios()) {
            this.nvram.setBios((ScsiNvRam.Bios) biosCtrl.getSelectedItem());
        }
        if (includeTermination()) {
            this.nvram.setTermination((U320NvRam.Termination) terminationCtrl.getSelectedItem());
        }
        if (includeSelectionTimeout()) {
            this.nvram.setSelectionTimeout((Integer) selectionTimeoutCtrl.getSelectedItem());
        }
        if (includeMinSEPeriod()) {
            this.nvram.setMinSEPeriod((U320NvRam.MinSEPeriod) minSEPeriodCtrl.getSelectedItem());
        }
        if (includeResetDelay()) {
            try {
                // Seconds are multiplied by 1000, the inverse of updateDisplay, e.g. 5 becomes
                // 5000.
                this.nvram.setResetDelay(getNumber(resetDelayCtrl).intValue() * 1000);
            } catch (InvalidDataException ide) {
                selectText(resetDelayCtrl);
                throw ide;
            }
        }
        if (includeQASEnabled()) {
            this.nvram.setQuickArbSupportEnabled(qasEnabledCtrl.isSelected());
        }

        super.storeSettings();
    }
}
