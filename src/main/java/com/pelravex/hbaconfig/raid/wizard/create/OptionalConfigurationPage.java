/*
 * Builds the create wizard's optional settings page, where the user picks a sector size, RAID
 * group features and, for SSD groups only, an over-provision value. The constructor fills the
 * controls' choices from the context's geometry builder, parameters and RAID manager. loadData
 * copies the context's current values into the controls. saveData writes them back to the builder
 * and context and then rebuilds the geometry, reporting a geometry failure as a DataException. All
 * four navigation buttons stay enabled, and nothing here is validated, so the page can always be
 * left as it is.
 */
package com.pelravex.hbaconfig.raid.wizard.create;

import com.pelravex.hbaconfig.raid.CapacityFormat;
import com.pelravex.hbaconfig.raid.RaidGroupFeaturePanel;
import com.pelravex.hbaconfig.raid.wizard.DataException;
import com.pelravex.hbaconfig.raid.wizard.RaidWizardPage;
import com.pelravex.vda.RaidGeometryBuilder;
import com.pelravex.vda.RaidGeometryException;
import com.pelravex.vda.RaidGroup;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.basic.BasicWizardPanel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.Format;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The page is responsible for additional configuration options of new RAID group including:
 * RAID group features and block size.
 *
 */
public final class OptionalConfigurationPage extends RaidWizardPage<Context> {

    /**
     * Shows each block size as formatted capacity text, while the combo box items stay as the raw
     * numbers that saveData casts to Number.
     */
    private static final class BlockSizeRenderer extends DefaultListCellRenderer {
        private static final Format CAPACITY_FORMAT = CapacityFormat.getInstance();

        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // A null value stays null, so the default renderer shows empty text for it instead of
            // passing null to the formatter.
            value = null != value ? CAPACITY_FORMAT.format(value) : null;
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }

    /**
     * The control used to select the block size of the new RAID group.
     */
    private final JComboBox m_blockSizeControl;
    /**
     * This panel allows selecting the RAID group features.
     */
    private final RaidGroupFeaturePanel m_featuresPanel;
    /**
     * Built in the constructor whether or not the media is SSD, so loadData and saveData always
     * read and write over-provision, even when no spinner is on screen.
     */
    private final SpinnerNumberModel overprovisionModel;
    
    /**
     * Wizard page has the following controls:
     * <pre>
     * block size -------+------------------------+ feature selector
     *                   +------------------------+
     *
     * block size combo -+------------------------+ feature tree
     *                   +------------------------+
     * </pre>
     *
     * @param owner the wizard this page is belongs to.
     */
    public OptionalConfigurationPage(Wizard<Context> owner, Context data, String title, Icon icon) {
        
        super(owner, data, new BasicWizardPanel(title, icon,
            "Select options to configure the new RAID Group"),
            "This page is used to select options for the create wizard.");

        m_blockSizeControl = new JComboBox(data.getGeometryBuilder().getSupportedBlockSizes());
        m_blockSizeControl.setToolTipText("<html>512 bytes is the default size for most operating systems.<br>Use 4K sectors to enable large volume support<br>(greater than 2TB) in Windows&reg; XP (32 bit).</html>");
        m_blockSizeControl.setRenderer(new BlockSizeRenderer());
        // Setting the minimum size to the preferred size stops GridBagLayout from shrinking the
        // combo box below its natural width when space is tight.
        m_blockSizeControl.setMinimumSize(m_blockSizeControl.getPreferredSize());

        m_featuresPanel = new RaidGroupFeaturePanel(data.getRaidManager());
        // The spinner starts at the builder's current over-provision, bounded by the manager's
        // minimum and maximum, and steps by 1. SpinnerNumberModel throws IllegalArgumentException
        // if the starting value lies outside those bounds.
        overprovisionModel = new SpinnerNumberModel(data.getGeometryBuilder().getOverProvision(),
            data.getParameters().getMinOverprovision(),
            data.getParameters().getMaxOverprovision(), 1);
        
        final JPanel column1Panel = new JPanel(new GridBagLayout());

        column1Panel.add(new JLabel("Sector Size: "), new GridBagConstraints(0, 0,
            1, 1, 0D, 0D, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
            new Insets(7, 5, 7, 5), 0, 0));
        column1Panel.add(m_blockSizeControl, new GridBagConstraints(1, 0,
            1, 1, 0D, 0D, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
            new Insets(7, 5, 7, 10), 0, 0));
        
        // The over-provision row goes in grid row 1, under the sector size row, and is added only
        // for SSD media.
        if (data.isSsdMedia()) {
            JSpinner overprov = new JSpinner(overprovisionModel);
            
            column1Panel.add(new JLabel("Over-Provision:"), new GridBagConstraints(0, 1,
                1, 1, 0D, 0D, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                new Insets(7, 5, 7, 5), 0, 0));
            column1Panel.add(overprov, new GridBagConstraints(1, 1,
                1, 1, 0D, 0D, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                new Insets(7, 5, 7, 10), 0, 0));
        }
        
        final BasicWizardPanel wizardPanel = getWizardPanel();
        wizardPanel.setCenterLayout(new GridBagLayout());
        // Two side-by-side cells: the sector size and over-provision column at x 0, and the
        // features panel at x 1.
        wizardPanel.addToCenter(column1Panel, new GridBagConstraints(0, 0,
            1, 1, 0D, 0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
        wizardPanel.addToCenter(m_featuresPanel, new GridBagConstraints(1, 0,
            1, 1, 0D, 0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
        wizardPanel.setCenterBorder(BorderFactory.createEmptyBorder());

        // Enabled once here and never changed later, because updateButtonsEnable does nothing.
        setButtonEnable(Wizard.ButtonType.BACKWARD, true);
        setButtonEnable(Wizard.ButtonType.FORWARD, true);
        setButtonEnable(Wizard.ButtonType.FINISH, true);
        setButtonEnable(Wizard.ButtonType.EXIT, true);

    }

    @Override
    protected void loadData() {
        // The builder's block size has to be one of the supported sizes the combo box was built
        // with, or else the selection does not change.
        m_blockSizeControl.setSelectedItem(context.getGeometryBuilder().getBlockSize());
        m_featuresPanel.setFeatures(this.context.getGroupFeatures());
        overprovisionModel.setValue(context.getGeometryBuilder().getOverProvision());
    }

    @Override
    protected void saveData() throws DataException {
        // All three values go to the builder and context before makeGeometry, so the geometry is
        // built from this page's choices.
        final RaidGeometryBuilder gb = context.getGeometryBuilder();
        try {
            gb.setBlockSize(((Number) m_blockSizeControl.getSelectedItem()).intValue());
            this.context.setGroupFeatures(m_featuresPanel.getFeatures());
            gb.setOverProvision(overprovisionModel.getNumber().intValue());
            context.makeGeometry();
        } catch (RaidGeometryException rge) {
            // The geometry message is kept so the wizard can show why the settings were rejected.
            throw new DataException(rge.getMessage(), rge);
        }
    }

    @Override
    protected void saveDefaults() {
        // Over-provision is not reset here, so only the block size and the features for the
        // builder's RAID type go back to their defaults.
        context.getGeometryBuilder().resetBlockSize();
        final RaidGroup.Type type = context.getGeometryBuilder().getType();

        this.context.setGroupFeatures(context.getDefaults().getDefaultFeatures(type));
    }

    @Override
    protected void updateButtonsEnable(boolean forwardAllowed) {
        //All buttons are always enabled, there is no need to disable
    }

    @Override
    protected void validateData() throws DataException {
       // nothing to validate
    }

}
