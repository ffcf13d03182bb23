/*
 * Builds and drives the NVRAM settings form for a CNA adapter. The layout adds one label and
 * control row for each feature the CnaNvRam reports as supported, updateDisplay copies the NVRAM
 * values into those controls, and storeSettings writes the control values back. All three methods
 * use the same supportsX() checks, so a control is only touched when the layout created it. The
 * LLI moderation row sits under low latency interrupts, and one shared item listener sets whether
 * it is enabled from the LLI toggle and the interrupt coalesce choice.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hba.nvram.BootDriver;
import com.pelravex.hba.nvram.CnaNvRam;
import com.pelravex.hba.nvram.DeviceDiscovery;
import com.pelravex.hba.nvram.InterruptCoalesce;
import com.pelravex.hba.nvram.InvalidDataException;
import com.pelravex.hba.nvram.LliModeration;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class CnaNvRamPanel extends NvRamPanel {
    
    /**
     * Kept as the concrete CnaNvRam type, which is also passed to the superclass, so the
     * CNA-specific supports, option, getter and setter calls are available here.
     */
    private final CnaNvRam nvram;
    
    /**
     * Each control stays null when the NVRAM lacks the matching feature; lliModerationCtrl is also
     * null when low latency interrupts are unsupported, even if moderation is supported.
     */
    protected JComboBox bootCtrl;
    protected JComboBox frameSizeCtrl;
    protected JComboBox deviceDiscoveryCtrl;
    protected JComboBox intCoalesceCtrl;
    protected JToggleButton lliCoalesceCtrl;
    protected JComboBox lliModerationCtrl;
    protected JSpinner spinupDelay;
    protected JToggleButton vlanDiscoveryCtrl;
    
    /**
     * Layout runs after both super(nvram) and the field assignment, because doNvRamPanelLayout
     * reads nvram and fills the inherited settingsPanel.
     */
    CnaNvRamPanel(CnaNvRam nvram) {
        super(nvram);
        this.nvram = nvram;
        doNvRamPanelLayout();
    }
    
    private void doNvRamPanelLayout() {
        
        // Lay out the settings as label/control rows
        settingsPanel.setLayout(new GridBagLayout());
        settingsPanel.setBorder(createMainBorder());
        
        // A gridy of -1 is GridBagConstraints.RELATIVE. With gridx set, each component goes to the
        // next free row of its column, so a label added at column 0 and then its control at column
        // 1 share a row. For example, the second supported feature lands on row 1 in both columns.
        GridBagConstraints gbc = new GridBagConstraints(0, -1, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(10, 10, 10, 10), 0, 0);
        
        if (nvram.supportsBootDriver()) {
            gbc.gridx = 0;
            settingsPanel.add(new JLabel("Boot Driver:"), gbc);
            bootCtrl = new JComboBox(nvram.getBootDriverOptions().toArray());
            bootCtrl.setName("Boot driver");
            gbc.gridx = 1;
            settingsPanel.add(bootCtrl, gbc);
        }
        
        if (nvram.supportsMaxFrameSize()) {
            gbc.gridx = 0;
            settingsPanel.add(new JLabel("Frame Size:"), gbc);
            frameSizeCtrl = new JComboBox(nvram.getMaxFrameSizeOptions());
            frameSizeCtrl.setName("Frame size");
            gbc.gridx = 1;
            settingsPanel.add(frameSizeCtrl, gbc);
        }
        
        if (nvram.supportsDeviceDiscovery()) {
            gbc.gridx = 0;
            settingsPanel.add(new JLabel("Device Discovery:"), gbc);
            deviceDiscoveryCtrl = new JComboBox(nvram.getDeviceDiscoveryOptions().toArray());
            deviceDiscoveryCtrl.setName("Device discovery");
            gbc.gridx = 1;
            settingsPanel.add(deviceDiscoveryCtrl, gbc);
        }
        
        if (nvram.supportsInterruptCoalesce()) {
            gbc.gridx = 0;
            settingsPanel.add(new JLabel("Interrupt Coalesce:"), gbc);
            intCoalesceCtrl = new JComboBox(nvram.getInterruptCoalesceOptions().toArray());
            intCoalesceCtrl.setName("Interrupt coalesce");
            gbc.gridx = 1;
            settingsPanel.add(intCoalesceCtrl, gbc);
        }
        
        if (nvram.supportsLowLatencyInterrupts()) {
            gbc.gridx = 0;
            settingsPanel.add(new JLabel("FCoE LLI:"), gbc);
            lliCoalesceCtrl = new JToggleButton("Enabled", "Disabled");
            lliCoalesceCtrl.setName("FCoE LLI");
            lliCoalesceCtrl.setToolTipText("FCoE low latency interrupt coalescing");
            gbc.gridx = 1;
            settingsPanel.add(lliCoalesceCtrl, gbc);
            
            // Moderation is only offered inside the LLI block, which is why updateDisplay and
            // storeSettings also test lliModerationCtrl for null.
            if (nvram.supportsLliModeration()) {
                // The label is final so the listener below can grey it out together with the combo
                // box.
                final JLabel label = new JLabel("LLI Moderation:");
                gbc.gridx = 0;
                settingsPanel.add(label, gbc);
                lliModerationCtrl = new JComboBox(nvram.getLliModerationOptions().toArray());
                lliModerationCtrl.setName("LLI Moderation");
                gbc.gridx = 1;
                settingsPanel.add(lliModerationCtrl, gbc);
                
                ItemListener l = new ItemListener() {

                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        // When the interrupt coalesce control does not exist, intCoal stays null,
                        // which never equals DISABLED, so the LLI toggle alone decides. Otherwise
                        // moderation is enabled only if coalescing is not DISABLED and LLI is
                        // selected.
                        Object intCoal = null;
                        if (intCoalesceCtrl != null) {
                            intCoal = intCoalesceCtrl.getSelectedItem();
                        }
                        boolean enabled = (intCoal != InterruptCoalesce.DISABLED
                                && lliCoalesceCtrl.isSelected());
                        label.setEnabled(enabled);
                        lliModerationCtrl.setEnabled(enabled);
                    }
                };
                // Called once directly with a null event, which the listener never reads, so the
                // initial enabled state is set before any item change arrives.
                l.itemStateChanged(null);

                // The same listener watches both inputs, so a change to either one re-evaluates
                // the moderation row.
                lliCoalesceCtrl.addItemListener(l);
                if (intCoalesceCtrl != null) {
                    intCoalesceCtrl.addItemListener(l);
                }
                
            }
        }
        
        if (nvram.supportsVLanDiscovery()) {
            gbc.gridx = 0;
            settingsPanel.add(new JLabel("FIP VLAN Discovery:"), gbc);
            vlanDiscoveryCtrl = new JToggleButton("Enabled", "Disabled");
            vlanDiscoveryCtrl.setName("FIP VLAN discovery");
            gbc.gridx = 1;
            settingsPanel.add(vlanDiscoveryCtrl, gbc);
        }
        
        // fill the remaining space so the rows stay at the top
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1d;
        // REMAINDER in both directions makes the glue the last cell of its row and of its column.
        gbc.gridheight = GridBagConstraints.REMAINDER;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        // gbc.insets is the Insets object created above; zeroing its top and bottom keeps the glue
        // from adding vertical margin.
        gbc.insets.top = 0;
        gbc.insets.bottom = 0;
        settingsPanel.add(Box.createVerticalGlue(), gbc);
        
    }
    
    @Override
    protected void updateDisplay() {
        // Each guard repeats the layout check, so it relies on supportsX() giving the same answer
        // as when the controls were built; otherwise the matching control would be null here.
        if (nvram.supportsBootDriver()) {
            bootCtrl.setSelectedItem(nvram.getBootDriver());
        }
        if (nvram.supportsMaxFrameSize()) {
            frameSizeCtrl.setSelectedItem(nvram.getMaxFrameSize());
        }
        if (nvram.supportsDeviceDiscovery()) {
            deviceDiscoveryCtrl.setSelectedItem(nvram.getDeviceDiscovery());
        }
        if (nvram.supportsInterruptCoalesce()) {
            intCoalesceCtrl.setSelectedItem(nvram.getInterruptCoalesce());
        }
        if (nvram.supportsLowLatencyInterrupts()) {
            lliCoalesceCtrl.setSelected(nvram.getLowLatencyInterrupts());
        }
        if (nvram.supportsLliModeration() && lliModerationCtrl != null) {
            lliModerationCtrl.setSelectedItem(nvram.getLliModeration());
        }
        if (nvram.supportsVLanDiscovery()) {
            vlanDiscoveryCtrl.setSelected(nvram.getVLanDiscovery());
        }
    }
    
    @Override
    protected void storeSettings() throws InvalidDataException {
        // The casts must match the item types the option lists supplied. An InvalidDataException
        // from any setter propagates at once, so the settings after it are not stored.
        if (nvram.supportsBootDriver()) {
            nvram.setBootDriver((BootDriver) bootCtrl.getSelectedItem());
        }
        if (nvram.supportsMaxFrameSize()) {
            nvram.setMaxFrameSize((Integer) frameSizeCtrl.getSelectedItem());
        }
        if (nvram.supportsDeviceDiscovery()) {
            nvram.setDeviceDiscovery((DeviceDiscovery) deviceDiscoveryCtrl.getSelectedItem());
        }
        if (nvram.supportsInterruptCoalesce()) {
            nvram.setInterruptCoalesce((InterruptCoalesce) intCoalesceCtrl.getSelectedItem());
        }
        if (nvram.supportsLowLatencyInterrupts()) {
            nvram.setLowLatencyInterrupts(lliCoalesceCtrl.isSelected());
        }
        if (nvram.supportsLliModeration() && lliModerationCtrl != null) {
            nvram.setLliModeration((LliModeration) lliModerationCtrl.getSelectedItem());
        }
        if (nvram.supportsVLanDiscovery()) {
            nvram.setVLanDiscovery(vlanDiscoveryCtrl.isSelected());
        }
    }
    
    /**
     * Builds a 10-pixel empty margin around an etched, titled frame; createCompoundBorder puts the
     * empty border outside and the titled one inside.
     */
    private static Border createMainBorder() {
        // create border with title
        Border etched = BorderFactory.createEtchedBorder(Color.WHITE, new Color(134, 134, 134));
        Border titled = new TitledBorder(etched, "NVRAM Configuration");
        Border empty = BorderFactory.createEmptyBorder(10, 10, 10, 10);
        return BorderFactory.createCompoundBorder(empty, titled);
    }
    
}
