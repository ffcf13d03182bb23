/*
 * Abstract Swing panel that edits per-target SCSI NVRAM settings held in a ScsiNvRam object. The
 * constructor builds a target selector plus one label/control row for each feature the NVRAM
 * reports as supported for target 0. updateDisplay and storeSettings copy values for the target in
 * selectedTarget between the controls and the NVRAM. Choosing another target first stores the old
 * target's values; if that store fails, the selection is put back and the error is logged.
 * Listeners on the controls keep related fields consistent: the sync toggle greys the offset and
 * rate fields, and a DT rate forces wide transfers on.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hba.nvram.InvalidDataException;
import com.pelravex.hba.nvram.ScsiNvRam;
import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

abstract class ScsiNvRamPanel extends NvRamPanel {

    /**
     * Same object passed to the superclass, kept with its SCSI type so the SCSI-specific getters
     * and setters can be called without a cast.
     */
    protected final ScsiNvRam nvram;

    protected JLabel                 targetLabel                     = new JLabel("Specified Target:");
    protected JComboBox              targetComboBox                  = new JComboBox();
    protected JPanel                 commonNVRAMPanel                = new JPanel(new GridBagLayout());
    protected JPanel                 targetNVRAMPanel                = new JPanel(new GridBagLayout());

    /**
     * Index of the target whose values the controls currently show. It starts at 0 to match the
     * initial combo selection and changes only after the previous target has been stored without
     * error.
     */
    protected int                    selectedTarget                  = 0;

    /**
     * Sets how many entries the target combo gets. It is called from the constructor during
     * layout, so an override runs before any subclass fields are initialized.
     */
    protected int getTargetsPerChannel() {
        return nvram.getTargetCount();
    }

    JLabel                           lunsToLabel                     = new JLabel("LUNs:");
    JLabel                           disconnectPrivilegeEnabledLabel = new JLabel("Allow Disconnect:");
    JLabel                           taggedCommandsEnabledLabel      = new JLabel("Tag Command Queuing:");
    JLabel                           syncEnabledLabel                = new JLabel("Sync Enabled for this ID:");
    JLabel                           syncOffsetLabel                 = new JLabel("Sync Offset:");
    JLabel                           syncPeriodFactorLabel           = new JLabel("Sync Rate (MB/s):");
    JLabel                           wideTransfersEnabledLabel       = new JLabel("Wide Transfers:");

    /**
     * Created only when target 0 supports LUN ranges; otherwise it stays null.
     */
    JComboBox                        lunsToCtrl;
    JToggleButton                    disconnectPrivilegeEnabledCtrl  = new HackToggleButton("Enabled", "Disabled");
    JToggleButton                    taggedCommandsEnabledCtrl       = new HackToggleButton("Enabled", "Disabled");
    JToggleButton                    syncEnabledCtrl                 = new HackToggleButton("Enabled", "Disabled");
    JTextField                       syncOffsetCtrl                  = new JTextField();
    /**
     * Created only when target 0 supports sync rates; otherwise it stays null, which is why the
     * sync listener checks it before use.
     */
    JComboBox                        syncPeriodFactorCtrl;
    JToggleButton                    wideTransfersEnabledCtrl        = new HackToggleButton("Enabled", "Disabled");

    public ScsiNvRamPanel(ScsiNvRam nvram) {
        super(nvram);
        this.nvram = nvram;
        // Layout queries nvram, so it must run after the field is assigned.
        doNVRAMPanelLayout();
    }

    private void doNVRAMPanelLayout() {
        commonNVRAMPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.WHITE, new Color(134, 134, 134)), "Common NVRAM Configuration"));
        targetNVRAMPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.WHITE, new Color(134, 134, 134)), "SCSI Target NVRAM Configuration"));

        // Measure the combo box with a two-digit entry, then fill in the real targets
        targetComboBox.insertItemAt(20, 0);
        Dimension preferredSize = targetComboBox.getPreferredSize();
        targetComboBox.removeItemAt(0);
        for (int i = 0; i < getTargetsPerChannel(); i++) {
            targetComboBox.insertItemAt(i, i);
        }
        // This selection is made before the listener is attached, so it does not trigger a store.
        // It needs at least one target, because with no entries index 0 is out of range for
        // JComboBox.
        targetComboBox.setSelectedIndex(0);

        // Add listener
        targetComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                targetComboBox_actionPerformed(e);
            }
        });
        targetComboBox.setPreferredSize(preferredSize);
        // Every row uses a RELATIVE gridy, so rows stack in the order they are added, with labels
        // in column 0 and controls in column 1.
        targetNVRAMPanel.add(targetLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        targetNVRAMPanel.add(targetComboBox, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        // Which rows exist is decided from target 0 alone, so the same set of controls is shown
        // for every target.
        if(nvram.supportsLunRange(0)) {
            lunsToCtrl = new JComboBox(nvram.getLunRangeOptions());
            lunsToCtrl.setName("LUNs");
            targetNVRAMPanel.add(lunsToLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                    5, 5, 5, 5), 0, 0));
            targetNVRAMPanel.add(lunsToCtrl, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5,
                    5, 5), 0, 0));
        }
        if (nvram.supportsDisconnect(0)) {
            disconnectPrivilegeEnabledCtrl.setName("Disconnect privilege");
            disconnectPrivilegeEnabledCtrl.setPreferredSize(new Dimension(130, 21));
            targetNVRAMPanel.add(disconnectPrivilegeEnabledLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(5, 5, 5, 5), 0, 0));
            targetNVRAMPanel.add(disconnectPrivilegeEnabledCtrl, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(5, 5, 5, 5), 0, 0));
        }
        if (nvram.supportsTaggedCmds(0)) {
            taggedCommandsEnabledCtrl.setName("Tag command queuing");
            taggedCommandsEnabledCtrl.setPreferredSize(new Dimension(130, 21));
            targetNVRAMPanel.add(taggedCommandsEnabledLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(5, 5, 5, 5), 0, 0));
            targetNVRAMPanel.add(taggedCommandsEnabledCtrl, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(5, 5, 5, 5), 0, 0));
        }
        if (nvram.supportsSync(0)) {
            syncEnabledCtrl.setName("Sync enable");
            syncEnabledCtrl.setPreferredSize(new Dimension(130, 21));
            // This listener runs on user clicks and keeps the offset and rate fields enabled only
            // while sync is on.
            syncEnabledCtrl.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    boolean enabled = syncEnabledCtrl.isSelected();
                    syncOffsetLabel.setEnabled(enabled);
                    syncOffsetCtrl.setEnabled(enabled);
                    syncPeriodFactorLabel.setEnabled(enabled);
                    if (syncPeriodFactorCtrl != null) {
                        syncPeriodFactorCtrl.setEnabled(enabled);
                    }
                }
            });
            targetNVRAMPanel.add(syncEnabledLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,
                    5, 5, 5), 0, 0));
            targetNVRAMPanel.add(syncEnabledCtrl, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,
                    5, 5, 5), 0, 0));
        }
        if (nvram.supportsSyncOffset(0)) {
            syncOffsetCtrl.setName("Sync offset");
            syncOffsetCtrl.setPreferredSize(new Dimension(150, 21));
            targetNVRAMPanel.add(syncOffsetLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5,
                    5, 5), 0, 0));
            targetNVRAMPanel.add(syncOffsetCtrl, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,
                    5, 5, 5), 0, 0));
        }
        if (nvram.supportsSyncRate(0)) {
            syncPeriodFactorCtrl = new JComboBox(nvram.getSyncRateOptions());
            syncPeriodFactorCtrl.setName("Sync rate");
            // When the chosen rate has DT enabled, wide transfers are selected and the wide
            // control is greyed out. Choosing a non-DT rate makes the wide control editable again
            // but leaves its current selection unchanged. A null item means nothing is selected,
            // and nothing is changed.
            syncPeriodFactorCtrl.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    ScsiNvRam.SyncRate rate = (ScsiNvRam.SyncRate)syncPeriodFactorCtrl.getSelectedItem();
                    if(rate == null) {
                        return;
                    }
                    boolean wideEnabled = !rate.getDtEnabled();
                    wideTransfersEnabledLabel.setEnabled(wideEnabled);
                    wideTransfersEnabledCtrl.setEnabled(wideEnabled);
                    if(!wideEnabled) {
                        wideTransfersEnabledCtrl.setSelected(true);
                    }
                }
            });
            targetNVRAMPanel.add(syncPeriodFactorLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                    5, 5, 5, 5), 0, 0));
            targetNVRAMPanel.add(syncPeriodFactorCtrl, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                    5, 5, 5, 5), 0, 0));
        }
        if (nvram.supportsWideTransfers(0)) {
            wideTransfersEnabledCtrl.setName("Wide transfers");
            wideTransfersEnabledCtrl.setPreferredSize(new Dimension(130, 21));
            targetNVRAMPanel.add(wideTransfersEnabledLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(5, 5, 5, 5), 0, 0));
            targetNVRAMPanel.add(wideTransfersEnabledCtrl, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(5, 5, 5, 5), 0, 0));
        }
        // The common section is placed above the per-target section. This class adds no rows to
        // the common section.
        settingsPanel.setLayout(new VerticalFlowLayout(0, 10, 10, true, false));
        settingsPanel.add(commonNVRAMPanel);
        settingsPanel.add(targetNVRAMPanel);
    }

    /**
     * Refreshes only the controls for the target currently chosen in the combo.
     */
    protected void updateDisplay() {
        updateTargetDisplay(selectedTarget);
    }

    /**
     * Writes only the currently chosen target; other targets were already stored when the user
     * switched away from them.
     */
    protected void storeSettings() throws InvalidDataException {
        storeTargetSettings(selectedTarget);
    }

    /**
     * Loads one target's values into the controls, checking support for this target before each
     * field is touched.
     */
    protected void updateTargetDisplay(int target) {
        if(nvram.supportsLunRange(target)) {
            lunsToCtrl.setSelectedItem(nvram.getLunRange(target));
        }
        if (nvram.supportsDisconnect(target)) {
            disconnectPrivilegeEnabledCtrl.setSelected(nvram.getDisconnectEnabled(target));
        }
        if (nvram.supportsTaggedCmds(target)) {
            taggedCommandsEnabledCtrl.setSelected(nvram.getTaggedCmdsEnabled(target));
        }
        if (nvram.supportsSync(target)) {
            syncEnabledCtrl.setSelected(nvram.getSyncEnabled(target));
        }
        // Enablement follows the stored flag, or stays on when there is none, and is set
        // explicitly, because setSelected above does not run the sync toggle's ActionListener.
        boolean enabled = !nvram.supportsSync(target) || nvram.getSyncEnabled(target);
        if (nvram.supportsSyncOffset(target)) {
            syncOffsetLabel.setEnabled(enabled);
            syncOffsetCtrl.setEnabled(enabled);
            // The offset is shown as decimal text and is parsed back in storeTargetSettings.
            syncOffsetCtrl.setText(Integer.toString(nvram.getSyncOffset(target)));
        }
        if (nvram.supportsSyncRate(target)) {
            syncPeriodFactorCtrl.setEnabled(enabled);
            syncPeriodFactorLabel.setEnabled(enabled);
            // Selecting a rate can run the rate listener, which may force wide selected. Setting
            // the wide flag afterwards makes sure the stored value is the one shown.
            syncPeriodFactorCtrl.setSelectedItem(nvram.getSyncRate(target));
        }
        if (nvram.supportsWideTransfers(target)) {
            wideTransfersEnabledCtrl.setSelected(nvram.getWideTransferEnabled(target));
        }
    }

    /**
     * Writes the controls into the NVRAM in a fixed order. If the offset is rejected, the LUN
     * range, disconnect, tagged-command and sync-enable values have already been written, but the
     * rate and wide flag have not.
     */
    protected void storeTargetSettings(int target) throws InvalidDataException {
        if (nvram.supportsLunRange(target)) {
            nvram.setLunRange(target, (ScsiNvRam.LunRange) lunsToCtrl.getSelectedItem());
        }
        if (nvram.supportsDisconnect(target)) {
            nvram.setDisconnectEnabled(target, disconnectPrivilegeEnabledCtrl.isSelected());
        }
        if (nvram.supportsTaggedCmds(target)) {
            nvram.setTaggedCmdsEnabled(target, taggedCommandsEnabledCtrl.isSelected());
        }
        if (nvram.supportsSync(target)) {
            nvram.setSyncEnabled(target, syncEnabledCtrl.isSelected());
        }
        try {
            if (nvram.supportsSyncOffset(target)) {
                // Either parsing the text or the setter can raise InvalidDataException. The field
                // text is selected before rethrowing, so the user sees which entry failed.
                nvram.setSyncOffset(target, getNumber(syncOffsetCtrl).intValue());
            }
        } catch(InvalidDataException ide) {
            selectText(syncOffsetCtrl);
            throw ide;
        }
        if (nvram.supportsSyncRate(target)) {
            nvram.setSyncRate(target, (ScsiNvRam.SyncRate)syncPeriodFactorCtrl.getSelectedItem());
        }
        if (nvram.supportsWideTransfers(target)) {
            nvram.setWideTransferEnabled(target, wideTransfersEnabledCtrl.isSelected());
        }
    }

    /**
     * Stores the old target before reading the new index. For example, moving from target 3 to 5
     * stores 3, sets selectedTarget to 5 and loads 5. If storing 3 fails, selectedTarget is still
     * 3, so the combo is put back to 3 and the error is logged as SEVERE to the status logger.
     */
    private final void targetComboBox_actionPerformed(ActionEvent e) {
        try {
            storeTargetSettings(selectedTarget);
            selectedTarget = targetComboBox.getSelectedIndex();
            updateTargetDisplay(selectedTarget);
        } catch (InvalidDataException ide) {
            targetComboBox.setSelectedIndex(selectedTarget);
            STATUS.log(Level.SEVERE, ide.getMessage() + ". This must be fixed before changing targets.", ide);
        }
    }
}
