package com.pelravex.hbaconfig.raid.wizard.create;

import com.pelravex.hbaconfig.raid.CapacityFormat;
import com.pelravex.hbaconfig.raid.RaidGroupInitPanel;
import com.pelravex.hbaconfig.raid.wizard.DataException;
import com.pelravex.hbaconfig.raid.wizard.RaidWizardPage;
import com.pelravex.hbaconfig.raid.wizard.util.LengthRestrictedDocument;
import com.pelravex.vda.RaidGeometryBuilder;
import com.pelravex.vda.RaidGeometryException;
import com.pelravex.vda.RaidGroup;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.basic.BasicWizardPanel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * The configuration page for the {@code create} wizard.
 * This page is used to choose options for the new RAID Group,
 * such as name, RAID level, interleave, etc.
 */
public final class ConfigurationPage
                        extends RaidWizardPage<Context> {

    /**
     * Class {@code InterleaveRenderer} is used to render interleave
     * values in a ComboBox control.
     */
    private static final class InterleaveRenderer
            extends DefaultListCellRenderer {

        /**
         * A formatter instance that will be used to format capacity values.
         */
        private static final Format CAPACITY_FORMAT;

        static {
            CAPACITY_FORMAT = CapacityFormat.getInstance();
        }

        /**
         * Suppresses compiler warnings for serialization issues.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Default constructor.
         */
        public InterleaveRenderer() {
            super();
        }

        /**
         * Get the ListCellRenderer component for the specified list.
         *
         * @param  list          The list that this renderer is attached to.
         * @param  value         The current model value.
         * @param  index         The current model value index.
         * @param  isSelected    True if the value is currently selected.
         * @param  cellHasFocus  True if the value has the focus.
         *
         * @return The renderer component.
         */
        @Override
        public Component getListCellRendererComponent(final JList list,
                                                      final Object value,
                                                      final int index,
                                                      final boolean isSelected,
                                                      final boolean cellHasFocus) {

            // If the model value is not null, format it as a capacity.
            final Object preparedValue
                = (null != value) ? InterleaveRenderer.CAPACITY_FORMAT
                                        .format(value)
                                    : null;
            return super.getListCellRendererComponent(list,
                                                      preparedValue,
                                                      index,
                                                      isSelected,
                                                      cellHasFocus);
        }
    }

    /**
     * Class {@code DimensionModelChangeHandler} is a
     * {@link PropertyChangeListener} that is used to enable or disable
     * the dimension control (i.e., {@link #dimensionControl}) by looking for
     * model property change notifications from that control.
     */
    private final class DimensionModelChangeHandler
            implements PropertyChangeListener {

        /**
         * This method handles {@link PropertyChangeEvent}s.
         *
         * @param  evt  The current {@code PropertyChangeEvent}.
         */
        @Override
        public void propertyChange(final PropertyChangeEvent evt) {

            if (evt.getPropertyName().equals(ConfigurationPage.MODEL_PROPERTY_NAME)) {
                // The control is enabled only when there is a real choice. A model with one entry
                // (min equal to max) leaves it disabled.
                ConfigurationPage.this.dimensionControl
                    .setEnabled(((ConfigurationPage.this.dimensionControl.getModel().getSize()) > 1) ? true : false);
            }
        }
    }

    /**
     * Class {@code RaidTypeChangeHandler} is an {@link ActionListener}
     * that is used to update the 'dimension' control (e.g., {@link
     * #dimensionControl}) when the selected RAID Group type (e.g., {@link
     * #m_raidTypeControl}) changes.
     */
    private final class RaidTypeChangeHandler
            implements ActionListener {

        /**
         * This method handles the selection events from the RAID Group type
         * attribute ComboBox (i.e., {@link #m_raidTypeControl}).
         *
         * @param  e  An {@code ActionEvent}.
         */
        @Override
        public void actionPerformed(final ActionEvent e) {

            // Building either dimension model calls setType on the shared geometry builder. So
            // changing the selected level changes the builder's type right away, not only in
            // saveData.
            final RaidGroup.Type type =
                        (RaidGroup.Type) ConfigurationPage.this
                                            .m_raidTypeControl
                                                .getSelectedItem();
            if (type.hasAxles()) {
                //dimension represents axle depth
                ConfigurationPage.this.dimensionLabel
                                        .setText("Axle Depth:");
                ConfigurationPage.this.dimensionControl
                                        .setToolTipText(
                                                "Select the number of Axles");
                ConfigurationPage.this.dimensionControl
                                        .setModel(getAxleCountModel(type));
            } else {
                //dimension represents mirror depth
                ConfigurationPage.this.dimensionLabel
                                        .setText("Mirror Count:");
                ConfigurationPage.this.dimensionControl
                                        .setToolTipText(
                                                "Select the number of Mirrors");
                ConfigurationPage.this.dimensionControl
                                        .setModel(getMirrorCountModel(type));
            }
        }
    }

    /**
     * Panel to allow the user to choose between optimizing for
     * capacity or performance on an SSD device.  This panel
     * displays a container with two radio button fields.
     */
    private final class SsdTuningPanel extends JPanel {
        private final JRadioButton byCapacity =
            new JRadioButton("Capacity");
        private final JRadioButton byPerformance =
            new JRadioButton("Performance");
        private final ButtonGroup group = new ButtonGroup();

        SsdTuningPanel() {
            super(new GridBagLayout());

            group.add(byCapacity);
            group.add(byPerformance);

            setBorder(BorderFactory.createTitledBorder("Tune For:"));

            GridBagConstraints gbc =
                new GridBagConstraints(0, GridBagConstraints.RELATIVE,
                        1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 5, 5, 5),
                        0, 0);
            add(byCapacity, gbc);
            add(byPerformance, gbc);

            // Radio clicks go to the same data-change handler that listens to the name field's
            // document.
            byCapacity.addActionListener(m_dataChangeHandler);
            byPerformance.addActionListener(m_dataChangeHandler);

            byCapacity.setToolTipText
                ("Uses the full drive capacity for storage");
            byPerformance.setToolTipText
                ("Reduces storage capacity but improves SSD "
                 + "performance and endurance");
        }

        /**
         * Returns the over-provision percentage to use, based
         * on the state of the two radio button controls.
         */
        public int getOverProvision() {
            if (byCapacity.isSelected())
                return 0;
            // Capacity gives 0%. Any other state returns the configured default percentage.
            // validateData rejects the state where neither button is selected.
            return context.getParameters().getDefaults()
                    .getDefaultOverprovision();
        }
    }




    /**
     * Name of the combo box model property.
     */
    private static final String MODEL_PROPERTY_NAME = "model";

    /**
     * The maximum string length for a RAID group name.
     */
    private static final int MAXIMUM_RAID_GROUP_NAME_LENGTH = 14;

    /**
     * The dimension label.
     */
    private final JLabel dimensionLabel = new JLabel();
    /**
     * The dimension control (the label's target).
     */
    private final JComboBox dimensionControl;
    /**
     * The name UI control.
     */
    private final JTextField m_nameField;
    /**
     * The RAID level UI control.
     */
    private final JComboBox m_raidTypeControl;
    /**
     * The interleave UI control.
     */
    private final JComboBox m_interleaveControl;
    /**
     * The initialization panel.
     */
    private final RaidGroupInitPanel m_initializationPanel;
    /**
     * The SSD tuning panel.  This is only initialized and
     * displayed for SSD RAID groups.  It is null for ordinary
     * HDD RAID groups.
     */
    private final SsdTuningPanel tuningPanel;

    /**
     * Construct a {@code ConfigurationPage} for the specified {@code Context}.
     *
     * @param  owner    The owner of this wizard page.
     * @param  context  The current wizard context.
     * @param  title    The panel title.
     * @param  icon     The panel icon.
     */
    public ConfigurationPage(final Wizard<Context> owner,
                             final Context context,
                             final String title,
                             final Icon icon) {
        super(owner,
              context,
              new BasicWizardPanel(title,
                                   icon,
                                   "Select options to configure the new "
                                       + "RAID Group."),
              "This page is used to select options for the create wizard.");
        final RaidGroup.Type type = context.getGeometryBuilder().getType();

        this.m_initializationPanel = new RaidGroupInitPanel(
                                            context.getRaidManager(), type);
        m_initializationPanel.setVisible(!context.isSsdMedia());

        // The interleave UI control.
        this.m_interleaveControl =
            new JComboBox<>(context.getParameters().getSupportedInterleaves(type));
        this.m_interleaveControl.setToolTipText("Select the Interleave");
        this.m_interleaveControl.setRenderer(new InterleaveRenderer());

        this.dimensionControl = new JComboBox<>();
        // This listener watches only the "model" property, which setModel in RaidTypeChangeHandler
        // changes. The enabled state therefore follows every model swap.
        this.dimensionControl.addPropertyChangeListener(
            ConfigurationPage.MODEL_PROPERTY_NAME,
            new DimensionModelChangeHandler());

        // The name UI control.
        this.m_nameField = new JTextField();
        this.m_nameField.setToolTipText("Enter the Name");
        this.m_nameField.setColumns(
                ConfigurationPage.MAXIMUM_RAID_GROUP_NAME_LENGTH);
        // The document enforces the 14-character limit. setColumns above only sizes the field.
        this.m_nameField.setDocument(
            new LengthRestrictedDocument(
                ConfigurationPage.MAXIMUM_RAID_GROUP_NAME_LENGTH, true));
        this.m_nameField.getDocument()
                            .addDocumentListener(this.m_dataChangeHandler);

        // The RAID level UI control.
        Collection<?> types = context.getParameters().getSupportedTypes();

        // For SSD media, RAID4 and RAID40 are not offered.
        if (context.isSsdMedia()) {
            // The list is copied before removing entries, so the collection returned by
            // getParameters() is never modified.
            types = new ArrayList<>(types);
            types.remove(RaidGroup.Type.RAID4);
            types.remove(RaidGroup.Type.RAID40);
        }
        this.m_raidTypeControl = new JComboBox<>(types.toArray());
        this.m_raidTypeControl.setToolTipText("Select the RAID Level");
        // The handler must be registered before the selection below. That selection fires an
        // action event, and the handler then fills dimensionControl and sets the geometry
        // builder's type to the first entry.
        this.m_raidTypeControl.addActionListener(new RaidTypeChangeHandler());

        //this must be done after handler added
        this.m_raidTypeControl.setSelectedIndex(0);

        //now actually place panels
        final BasicWizardPanel wizardPanel = getWizardPanel();
        JPanel column2Panel = new JPanel(new GridBagLayout());

        //boxes
        //interleave label/field
        column2Panel.add(new JLabel("Interleave:"), new GridBagConstraints(0,
                0,
                1,
                1,
                0.0,
                0.0,
                GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5),
                0,
                0));
        column2Panel.add(this.m_interleaveControl, new GridBagConstraints(1,
                0,
                1,
                1,
                0.0,
                0.0,
                GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5),
                0,
                0));
        //mirror count or axle depth label/field
        column2Panel.add(this.dimensionLabel, new GridBagConstraints(0,
                1,
                1,
                1,
                0.0,
                0.0,
                GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5),
                0,
                0));
        column2Panel.add(this.dimensionControl, new GridBagConstraints(1,
                1,
                1,
                1,
                0.0,
                0.0,
                GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5),
                0,
                0));

        //layout
        wizardPanel.setCenterLayout(new GridBagLayout());
        wizardPanel.setInitialFocus(this.m_nameField);
        wizardPanel.addToCenter(new JLabel("Name:"), new GridBagConstraints(0,
                0,
                1,
                1,
                0.0,
                0.0,
                GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5),
                0,
                0));
        wizardPanel.addToCenter(this.m_nameField, new GridBagConstraints(1,
                0,
                1,
                1,
                0.5,
                0.0,
                GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5),
                0,
                0));
        wizardPanel.addToCenter(new JLabel("Level:"), new GridBagConstraints(0,
                1,
                1,
                1,
                0.0,
                1.0,
                GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5),
                0,
                0));
        wizardPanel.addToCenter(this.m_raidTypeControl, new GridBagConstraints(1,
                1,
                1,
                1,
                0.5,
                1.0,
                GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5),
                0,
                0));

        // A gridheight of 0 is GridBagConstraints.REMAINDER, so this column spans all remaining
        // rows beside the name and level rows.
        wizardPanel.addToCenter(column2Panel, new GridBagConstraints(2,
                0,
                1,
                0,
                0.5,
                1.0,
                GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0),
                0,
                0));

        JPanel ssdPanel;

        // Column 3 holds the tuning panel for SSD media and the initialization panel otherwise.
        // The initialization panel is still created and read in saveData for both media types.
        if (context.isSsdMedia()) {
            tuningPanel = new SsdTuningPanel();
            ssdPanel = tuningPanel;
        }
        else {
            tuningPanel = null;
            ssdPanel = this.m_initializationPanel;
        }

        wizardPanel.addToCenter(ssdPanel, new GridBagConstraints(3,
                0,
                1,
                0,
                0.5,
                1.0,
                GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0),
                0,
                0));
        setButtonEnable(Wizard.ButtonType.EXIT, true);
    }

    @Override
    protected void loadData() {
        final RaidGroup.Initialization initialization = (RaidGroup.Initialization)
                this.context.getDataValue(Context.INITIALIZATION_KEY);
        if ( null != initialization ) {
            this.m_initializationPanel.setSelectedType(initialization);
        }
        RaidGeometryBuilder gb = this.context.getGeometryBuilder();
        this.m_interleaveControl.setSelectedItem(
                gb.getInterleave());

        this.m_nameField.setText(
                this.context.getStringDataValue(Context.NAME_KEY));

        this.m_nameField.selectAll();

        // The type must be selected before the dimension value. The resulting action event
        // rebuilds the dimension model, and the saved count can only be selected once it is in
        // that model.
        this.m_raidTypeControl.setSelectedItem(gb.getType());
        // dimension represents axle depth
        if (gb.getType().hasAxles()) {
            this.dimensionControl.setSelectedItem(gb.getAxleCount());
        } else {
            // dimension represents mirror count
            this.dimensionControl.setSelectedItem(gb.getMirrorCount());
        }
    }

    @Override
    protected void saveData() throws DataException {
        final RaidGeometryBuilder gb =
                this.context.getGeometryBuilder();

        try {
            this.context.setDataValue(Context.INITIALIZATION_KEY,
                    this.m_initializationPanel.getSelectedType());
            gb.setInterleave(((Number) this.m_interleaveControl
                    .getSelectedItem()).intValue());
            final int dimension = ((Number) this.dimensionControl.getSelectedItem()).intValue();
            // The single dimension value is stored as either the axle count or the mirror count,
            // depending on the level currently selected.
            if (((RaidGroup.Type)this.m_raidTypeControl.getSelectedItem()).hasAxles()) {
                gb.setAxleCount(dimension);
            } else {
                gb.setMirrorCount(dimension);
            }
            this.context.setDataValue(Context.NAME_KEY,
                    this.m_nameField.getText());
            gb.setType((RaidGroup.Type)this.m_raidTypeControl.getSelectedItem());

            // tuningPanel is non-null only for SSD media, so both tests agree. HDD groups keep the
            // builder's over-provision unchanged.
            if (context.isSsdMedia() && tuningPanel != null) {
                gb.setOverProvision(tuningPanel.getOverProvision());
            }
        } catch (final RaidGeometryException rge) {
            // Any builder rejection, such as a bad interleave or count, is reported as a
            // DataException carrying the builder's message.
            throw new DataException(rge.getMessage(), rge);
        }

        //this allows the wizard to calculate the features to be passed to the RaidManager
        final RaidGroup.Type type = context.getGeometryBuilder().getType();
        context.setGroupFeatures(
                context.getDefaults().getDefaultFeatures(type));
    }

    @Override
    protected void saveDefaults() {
        // After a reset, the features are recomputed from the default type, replacing any feature
        // set chosen earlier.
        this.context.setDataValueToDefault(Context.INITIALIZATION_KEY);
        this.context.setDataValueToDefault(Context.NAME_KEY);
        this.context.getGeometryBuilder()
                            .resetType()
                            .resetInterleave()
                            .resetMirrorCount()
                            .resetAxleCount();

        //this allows the wizard to calculate the features to be passed to the RaidManager
        final RaidGroup.Type type = context.getGeometryBuilder().getType();
        context.setGroupFeatures(
                context.getDefaults().getDefaultFeatures(type));
    }

    @Override
    protected void updateButtonsEnable(final boolean forwardAllowed) {
        setButtonEnable(Wizard.ButtonType.FORWARD, forwardAllowed);
    }

    @Override
    protected void validateData() throws DataException {
        try {
            // checkGroupName signals a bad name with IllegalArgumentException, which the catch
            // below turns into a DataException.
            this.context.getParameters().checkGroupName(
                    this.m_nameField.getText());

            // The ButtonGroup starts with no selection, so the user must pick a tuning option
            // before moving on. This DataException is not an IllegalArgumentException, so it
            // escapes the catch below without the "Invalid name" prefix.
            if (tuningPanel != null &&
                tuningPanel.group.getSelection() == null) {
                throw new DataException(
                    "An SSD tuning option must be selected");
            }

        } catch (final IllegalArgumentException exception) {
            throw new DataException("Invalid name: " +
                                    exception.getMessage(), exception);
        }
    }


    /**
     * Get the mirror count ComboBoxModel (e.g., {@link
     * #dimensionControl}) values.
     *
     * @param  type  The RAID type to use for this model.
     *
     * @return The model.
     */
    private ComboBoxModel getMirrorCountModel(final RaidGroup.Type type) {
        try {
            // The type is set first because the min/max bounds below are read from the builder and
            // depend on it. A rejected type is ignored, so the bounds then come from the builder's
            // previous type.
            this.context.getGeometryBuilder().setType(type);
        } catch ( final RaidGeometryException ige ) {
            //unexpected
        }
        final int min = this.context.getGeometryBuilder().getMinMirrorCount();
        final int max = this.context.getGeometryBuilder().getMaxMirrorCount();
        // The list holds every count from min to max inclusive, boxed as Integer. For example, min
        // 2 and max 4 give {2, 3, 4}. saveData reads the selection back through Number.
        final Object[] values = new Object[max - min + 1];
        for ( int i = min; i <= max; i++ ) {
            values[i - min] = i;
        }
        return new DefaultComboBoxModel<>(values);
    }

    /**
     * Get the axle depth ComboBoxModel (e.g., {@link
     * #dimensionControl}) values.
     *
     * @param  type  The RAID type to use for this model.
     *
     * @return The model.
     */
    private ComboBoxModel getAxleCountModel(final RaidGroup.Type type) {
        try {
            this.context.getGeometryBuilder().setType(type);
        } catch ( final RaidGeometryException ige ) {
            //unexpected
        }
        final int min = this.context.getGeometryBuilder().getMinAxleDepth();
        final int max = this.context.getGeometryBuilder().getMaxAxleDepth();
        // Same layout as the mirror model. For example, min 1 and max 3 give {1, 2, 3}.
        final Object[] values = new Object[max - min + 1];
        for ( int i = min; i <= max; i++ ) {
            values[i - min] = i;
        }
        return new DefaultComboBoxModel<>(values);
    }

}
