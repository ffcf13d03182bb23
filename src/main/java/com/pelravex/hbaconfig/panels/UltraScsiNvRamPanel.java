/*
 * Builds the controller-wide part of a settings panel for a SymbiosNvRam and copies values between
 * its rows and the NVRAM object. Each row is laid out, filled by updateDisplay and written by
 * storeSettings only when its include test, backed by a supports query on the NVRAM, is true, and
 * both methods end by calling the superclass. Selection timeouts are shown divided by 1000 and
 * stored multiplied back. The wide-IDs toggle drives fixTargetList, which grows or shrinks the
 * inherited target combo box between 8 entries and getTargetCount() entries. When wide IDs are
 * switched off, it first saves and leaves any selected target of 8 or above.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hba.nvram.InvalidDataException;
import com.pelravex.hba.nvram.ScsiNvRam;
import com.pelravex.hba.nvram.SymbiosNvRam;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/* package */ class UltraScsiNvRamPanel extends ScsiNvRamPanel {
    protected JLabel controllerIDLabel = new JLabel("Controller ID:");
    protected JLabel terminationLabel = new JLabel("Termination:");
    protected JLabel selectionTimeoutLabel = new JLabel("Selection Timeout (ms):");
    protected JLabel minSEPeriodLabel = new JLabel("Fallback Sync Rate (MB/s):");
    protected JLabel pciBurstRateLabel = new JLabel("PCI Burst Rate (bytes):");
    protected JLabel resetBusEnabledLabel = new JLabel("Reset Bus on Startup:");
    protected JLabel wideIDsEnabledLabel = new JLabel("Wide IDs:");

    protected JTextField controllerIDCtrl = new JTextField();
    /**
     * The combo boxes exist only if doNVRAMPanelLayout included their row and are null otherwise.
     * Each use in updateDisplay and storeSettings is guarded by the same test.
     */
    protected JComboBox terminationCtrl;
    protected JComboBox selectionTimeoutCtrl;
    protected JComboBox minSEPeriodCtrl;
    protected JComboBox pciBurstRateCtrl;
    protected JToggleButton resetBusEnabledCtrl = new HackToggleButton("Enabled", "Disabled");
    protected JToggleButton wideIDsEnabledCtrl = new HackToggleButton("Enabled", "Disabled");

    /**
     * This is the object given to the superclass, kept with its SymbiosNvRam type for the
     * Symbios-specific getters and setters.
     */
    protected final SymbiosNvRam nvram;

    protected boolean includeControllerID() {
        return this.nvram.supportsControllerID();
    }

    protected boolean includeTermination() {
        return this.nvram.supportsTermination();
    }

    protected boolean includeSelectionTimeout() {
        return this.nvram.supportsSelectionTimeout();
    }

    protected boolean includePciBurstRate() {
        return this.nvram.supportsPciBurstRate();
    }

    protected boolean includeResetBusEnabled() {
        return this.nvram.supportsResetBusOnStartup();
    }

    protected boolean includeWideIDsEnabled() {
        return this.nvram.supportsWideIDs();
    }

    protected boolean includeMinSEPeriod() {
        return this.nvram.supportsMinSEPeriod();
    }

    /**
     * Layout must follow the assignment of this.nvram, since every row test, option list and the
     * initial fixTargetList call read it.
     */
    public UltraScsiNvRamPanel(SymbiosNvRam nvram) {
        super(nvram);
        this.nvram = nvram;
        doNVRAMPanelLayout();
    }

    /**
     * Options are divided by 1000 for display, dropping any remainder. For example, 250000 is
     * listed as 250 and storeSettings writes back 250000, but 1500 would be listed as 1 and
     * written as 1000.
     */
    protected Object[] getSelectionTimeoutChoices() {
        int[] opts = this.nvram.getSelectionTimeoutOptions();
        Integer[] ret = new Integer[opts.length];
        for (int i = 0; i < opts.length; i++) {
            ret[i] = opts[i] / 1000;
        }
        return ret;
    }

    /**
     * The ints are boxed so the items compare equal to the boxed value updateDisplay selects and
     * can be read back through Number in storeSettings.
     */
    protected Object[] getPCIBurstRateChoices() {
        int[] opts = this.nvram.getPciBurstRateOptions();
        Integer[] ret = new Integer[opts.length];
        for (int i = 0; i < opts.length; i++) {
            ret[i] = opts[i];
        }
        return ret;
    }

    /**
     * gridy is RELATIVE throughout, so labels stack in column 0 and controls in column 1. Rows
     * appear in the order of these blocks, which differs from the order storeSettings writes them.
     */
    private void doNVRAMPanelLayout() {
        if (includeControllerID()) {
            controllerIDCtrl.setName("Controller ID");
            controllerIDCtrl.setPreferredSize(new Dimension(150, 21));
            commonNVRAMPanel.add(controllerIDLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            commonNVRAMPanel.add(controllerIDCtrl, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        }

        if (includeTermination()) {
            terminationCtrl = new JComboBox(this.nvram.getTerminationOptions());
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

        if (includePciBurstRate()) {
            pciBurstRateCtrl = new JComboBox(getPCIBurstRateChoices());
            pciBurstRateCtrl.setName("PCI burst rate");
            commonNVRAMPanel.add(pciBurstRateLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            commonNVRAMPanel.add(pciBurstRateCtrl, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        }

        if (includeResetBusEnabled()) {
            // The reset-bus row is added disabled, so the user sees but cannot change it here.
            // storeSettings still writes the toggle's state back.
            resetBusEnabledLabel.setEnabled(false);
            resetBusEnabledCtrl.setEnabled(false);
            resetBusEnabledCtrl.setPreferredSize(new Dimension(130, 21));
            commonNVRAMPanel.add(resetBusEnabledLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            commonNVRAMPanel.add(resetBusEnabledCtrl, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        }

        if (includeWideIDsEnabled()) {
            wideIDsEnabledCtrl.setPreferredSize(new Dimension(130, 21));
            wideIDsEnabledCtrl.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // When the toggle turns to Disabled with target 8 or above selected, that
                    // target's pending edits are saved first and selection moves to target 0, so
                    // no entry about to be removed stays selected. If saving fails, the toggle is
                    // set back to Enabled and the method returns before fixTargetList, so the list
                    // keeps its wide entries.
                    if (wideIDsEnabledCtrl.getState() == "Disabled") {
                        if (selectedTarget >= 8) {
                            try {
                                storeTargetSettings(selectedTarget);
                                STATUS.severe("Target " + selectedTarget + " was disabled.");
                                targetComboBox.setSelectedIndex(0);
                            } catch (InvalidDataException ide) {
                                wideIDsEnabledCtrl.setState("Enabled");
                                // STATUS, selectedTarget and storeTargetSettings are inherited.
                                // The message tells the user the target's invalid value blocks the
                                // change.
                                STATUS.log(Level.SEVERE, ide.getMessage() + ". This must be fixed before the target is changed.", ide);
                                return;
                            }
                        }
                        fixTargetList(false);
                    } else {
                        fixTargetList(true);
                    }
                }
            });
            commonNVRAMPanel.add(wideIDsEnabledLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            commonNVRAMPanel.add(wideIDsEnabledCtrl, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

            // This call makes the target list match the stored wide-IDs flag from the start,
            // independent of the toggle's initial state.
            fixTargetList(this.nvram.getWideIDsEnabled());
        }

        if (includeMinSEPeriod()) {
            minSEPeriodCtrl = new JComboBox(this.nvram.getMinSEPeriodOptions());
            minSEPeriodCtrl.setName("Fallback sync rate");
            commonNVRAMPanel.add(minSEPeriodLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            commonNVRAMPanel.add(minSEPeriodCtrl, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        }
    }

    @Override
    protected void updateDisplay() {
        if (includeControllerID()) {
            controllerIDCtrl.setText(Integer.toString(this.nvram.getControllerID()));
        }
        if (includeTermination()) {
            terminationCtrl.setSelectedItem(this.nvram.getTermination());
        }
        if (includeSelectionTimeout()) {
            // The stored value is divided by 1000 to match the listed choices, e.g. 250000 selects
            // the entry 250.
            selectionTimeoutCtrl.setSelectedItem(this.nvram.getSelectionTimeout() / 1000);
        }
        if (includePciBurstRate()) {
            pciBurstRateCtrl.setSelectedItem(this.nvram.getPciBurstRate());
        }
        if (includeResetBusEnabled()) {
            resetBusEnabledCtrl.setSelected(this.nvram.getResetBusOnStartup());
        }
        if (includeWideIDsEnabled()) {
            wideIDsEnabledCtrl.setSelected(this.nvram.getWideIDsEnabled());
        }
        if (includeMinSEPeriod()) {
            minSEPeriodCtrl.setSelectedItem(this.nvram.getMinSEPeriod());
        }

        super.updateDisplay();
    }

    @Override
    protected void storeSettings() throws InvalidDataException {
        if (includeControllerID()) {
            try {
                this.nvram.setControllerID(getNumber(controllerIDCtrl).intValue());
            } catch (InvalidDataException ide) {
                selectText(controllerIDCtrl);
                throw ide;
            }
        }
        if (includeTermination()) {
            this.nvram.setTermination((ScsiNvRam.Termination) terminationCtrl.getSelectedItem());
        }
        if (includeSelectionTimeout()) {
            // The displayed value is multiplied by 1000, reversing the division in
            // getSelectionTimeoutChoices.
            this.nvram.setSelectionTimeout(((Integer) selectionTimeoutCtrl.getSelectedItem()).intValue() * 1000);
        }
        if (includeMinSEPeriod()) {
            this.nvram.setMinSEPeriod((ScsiNvRam.MinSEPeriod) minSEPeriodCtrl.getSelectedItem());
        }
        if (includePciBurstRate()) {
            // The item is read as Number because getPCIBurstRateChoices fills the box with
            // Integers.
            this.nvram.setPciBurstRate(((Number) pciBurstRateCtrl.getSelectedItem()).intValue());
        }
        if (includeResetBusEnabled()) {
            this.nvram.setResetBusOnStartup(resetBusEnabledCtrl.getState() == "Enabled");
        }
        if (includeWideIDsEnabled()) {
            this.nvram.setWideIDsEnabled(wideIDsEnabledCtrl.getState() == "Enabled");
        }
        super.storeSettings();
    }

    // Targets 8 and above are only listed while wide IDs are enabled.
    private void fixTargetList(boolean expandedList) {
        if (expandedList) {
            // The list grows only from exactly 8 entries and shrinks only from exactly
            // getTargetCount() entries, so a repeated call with the same flag changes nothing. For
            // example, with 16 targets, enabling appends 8 through 15, and disabling removes
            // indices 15 down to 8.
            if (targetComboBox.getItemCount() == 8) {
                for (int i = 8; i < this.nvram.getTargetCount(); i++) {
                    // With 8 entries present, inserting i at index i appends it, so each entry's
                    // position equals its target number.
                    targetComboBox.insertItemAt(i, i);
                }
            }
        } else {
            if (targetComboBox.getItemCount() == this.nvram.getTargetCount()) {
                for (int i = this.nvram.getTargetCount(); i > 8; i--) {
                    // Entries are removed from the end so the indices still to be removed stay
                    // valid as the list shortens.
                    targetComboBox.removeItemAt(i - 1);
                }
            }
        }
    }
}
