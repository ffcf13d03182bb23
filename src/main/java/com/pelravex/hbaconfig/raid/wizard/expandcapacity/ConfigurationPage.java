package com.pelravex.hbaconfig.raid.wizard.expandcapacity;

import com.pelravex.hbaconfig.raid.RaidGroupInitPanel;
import com.pelravex.hbaconfig.raid.wizard.DataException;
import com.pelravex.hbaconfig.raid.wizard.RaidWizardPage;
import com.pelravex.vda.RaidGeometryException;
import com.pelravex.vda.RaidGroup;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.basic.BasicWizardPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * The Wizard page used to select optional build values for the Expand Capacity
 * wizard.
 */
public final class ConfigurationPage
    extends RaidWizardPage<Context> {

    /**
     * The control container element used to view and optionally allow a user to
     * configure the initialization of the RAID Group.
     */
    private final RaidGroupInitPanel m_initializationPanel;

    /**
     * The combo box allowing selection of the new value for Total Mirror Count
     * to add to the RAID Group.
     */
    private final JComboBox m_mirrorCountControl;

    /**
     * Displays some information about how to use this wizard page.
     */
    private final JLabel m_notesLabel;

    /**
     * Constructs a {@link ConfigurationPage} with the specified parameters.
     * 
     * @param owner The owning wizard.
     * @param context The context to use during wizard operations.
     * @param icon The wizard icon.
     * @param title The title of the page.
     */
    public ConfigurationPage(
        Wizard<Context> owner, Context context, String title, Icon icon) {

        super(
            owner, context, new BasicWizardPanel(
                title, icon, "Select options to configure the RAID Group."),
            "This page is used to select options for the expand capacity wizard.");

        ComboBoxModel mirrorCountModel =
            getMirrorCountModel(context.getRaidGroup());

        // The combo is enabled only when the range offers more than one value. For example, min 2
        // and max 2 gives a single item and a disabled control.
        boolean mirrorCountEnabled = mirrorCountModel.getSize() > 1;

        m_initializationPanel =
            new RaidGroupInitPanel(context.getRaidGroup());

        m_initializationPanel.setToolTipText(
            "Select the initialization option");

        m_mirrorCountControl = new JComboBox(mirrorCountModel);
        m_mirrorCountControl.setToolTipText(
            "Select the RAID Group Mirror Count");

        m_mirrorCountControl.setEnabled(mirrorCountEnabled);
        m_mirrorCountControl.setMinimumSize(
            m_mirrorCountControl.getPreferredSize());

        // Item 0 is the minimum mirror count, because the model is built in ascending order from
        // the minimum. The note names that value as a plain expansion and higher values as adding
        // mirrors.
        int mirrorCount = (Integer) mirrorCountModel.getElementAt(0);
        String notesLabelText = "<html><b>Description:</b> A RAID Group " +
            "Mirror Count of " + mirrorCount + " will expand the capacity " +
            "of the RAID Group, a value higher than " + mirrorCount + " " +
            "will add more mirrors to the RAID Group.</html>";
        m_notesLabel = new JLabel(notesLabelText);

        // A fixed preferred size gives the HTML note a width to wrap within. Top alignment keeps
        // the text level with the controls in the same row.
        m_notesLabel.setPreferredSize(new Dimension(300, 300));
        m_notesLabel.setVerticalAlignment(SwingConstants.TOP);

        BasicWizardPanel wizardPanel = getWizardPanel();
        wizardPanel.setCenterLayout(new GridBagLayout());
        // Focus starts on the combo only when it can be changed. Otherwise it starts on the
        // initialization panel.
        wizardPanel.setInitialFocus(mirrorCountEnabled ?
            m_mirrorCountControl : m_initializationPanel);
        // All controls share row 0 in four columns. The weights 0, 0.2, 0.2 and 0.6 give the notes
        // label most of the spare width, and only the label fills its cell.
        wizardPanel.addToCenter(
            new JLabel("RAID Group Mirror Count:"),
            new GridBagConstraints(
                0, 0, 1, 1, 0.0D, 1.0D, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        wizardPanel.addToCenter(
            m_mirrorCountControl,
            new GridBagConstraints(
                1, 0, 1, 1, 0.2D, 1.0D, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        wizardPanel.addToCenter(
            m_initializationPanel,
            new GridBagConstraints(
                2, 0, 1, 1, 0.2D, 1.0D, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        wizardPanel.addToCenter(
            m_notesLabel,
            new GridBagConstraints(
                3, 0, 1, 1, 0.6D, 1.0D, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        // SSD groups hide the initialization panel. saveData still stores the panel's selected
        // type for them.
        if (context.getRaidGroup().getAttributes().isSsdMedia()) {
             m_initializationPanel.setVisible(false);
        }

        setButtonEnable(Wizard.ButtonType.EXIT, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadData() {

        RaidGroup.Initialization initialization =
            (RaidGroup.Initialization) context.getDataValue(
                Context.INITIALIZATION_KEY);

        // A null stored value leaves the panel on its own current selection.
        if (null != initialization) {
            m_initializationPanel.setSelectedType(initialization);
        }

        // The builder's count autoboxes to an Integer, matching the model's Integer items. A
        // non-editable JComboBox ignores a value that is not in its list.
        m_mirrorCountControl.setSelectedItem(
            context.getGeometryBuilder().getMirrorCount());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveData()
        throws DataException {

        context
            .setDataValue(
                Context.INITIALIZATION_KEY,
                m_initializationPanel.getSelectedType());

        // Items are the Integers from getMirrorCountModel, so the cast to Number holds.
        int mirrors = ((Number) m_mirrorCountControl.getSelectedItem())
            .intValue();

        try {
            context.getGeometryBuilder().setMirrorCount(mirrors);
        } catch (RaidGeometryException rge) {
            // The geometry error is rethrown as a DataException carrying the same message, which
            // is the only checked type saveData declares.
            throw new DataException(rge.getMessage(), rge);
        }
    }

    /**
     * Validates the current values of the controls within this page ensuring
     * that those values will be complete and in accordance with all rules.
     * 
     * @throws DataException Thrown if a required value is missing or will be
     *         incompatible.
     */
    @Override
    protected void validateData()
        throws DataException {
        // Since this page doesn't have any text fields that could result in
        // invalid data, there is nothing to process here.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveDefaults() {

        // Both values this page owns are reset: the initialization entry and the builder's mirror
        // count.
        context.setDataValueToDefault(Context.INITIALIZATION_KEY);

        context.getGeometryBuilder().resetMirrorCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void updateButtonsEnable(boolean forwardAllowed) {

        setButtonEnable(Wizard.ButtonType.FORWARD, forwardAllowed);
    }

    /**
     * Determines the Mirror Count values that will be selectable when adding
     * capacity to the provided RAID Group.
     * 
     * @param raidGroup The RAID Group whose Mirror Count values are required.
     * 
     * @return {@code ComboBoxModel} of selectable Mirror Count values.
     */
    private ComboBoxModel getMirrorCountModel(RaidGroup raidGroup) {

        Set<Number> items = new LinkedHashSet<Number>();

        // The range is inclusive, so min 1 and max 3 yields 1, 2, 3. LinkedHashSet keeps that
        // ascending order and drops repeats.
        for (int i = context.getGeometryBuilder().getMinMirrorCount(), limit =
            context.getGeometryBuilder().getMaxMirrorCount(); i <= limit; ++i) {

            items.add(new Integer(i));
        }

        return new DefaultComboBoxModel(items.toArray());
    }
}
