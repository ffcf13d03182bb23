package com.pelravex.hbaconfig.raid.wizard.create;

import com.pelravex.hbaconfig.raid.CapacityFormat;
import com.pelravex.hbaconfig.raid.wizard.DataException;
import com.pelravex.hbaconfig.raid.wizard.RaidWizardPage;
import com.pelravex.hbaconfig.raid.wizard.gui.panels.CapacityPartitionCommandPanel;
import com.pelravex.hbaconfig.raid.wizard.gui.panels.CountPartitionCommandPanel;
import com.pelravex.hbaconfig.raid.wizard.gui.panels.PartitionCommandPanel;
import com.pelravex.hbaconfig.raid.wizard.gui.panels.SinglePartitionCommandPanel;
import com.pelravex.hbaconfig.raid.wizard.partition.commands.CapacityPartitionCommand;
import com.pelravex.hbaconfig.raid.wizard.partition.commands.CountPartitionCommand;
import com.pelravex.hbaconfig.raid.wizard.partition.commands.PartitionCommand;
import com.pelravex.hbaconfig.raid.wizard.partition.commands.SinglePartitionCommand;
import com.pelravex.vda.RaidGeometry;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.basic.BasicWizardPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The page is responsible for partition configuration.
 *
 */
public final class PartitionOptionsPage extends RaidWizardPage<Context> {

    /**
     * The enumeration of supported partitioning options.
     *
     */
    private static enum PartitionOption {

        /**
         * toString returns these names, so they are the labels shown in the option combo.
         */
        SINGLE("Single"),
        SPLIT_BY_CAPACITY("Split by capacity"),
        SPLIT_BY_COUNT("Split by count");

        /**
         * Returns the PartitionOption corresponding to the given PartitionCommand subclass.
         *
         * @param partitionCommandClass the PartitionCommand subclass whose PartitionOption counterpart
         *                              should be returned.
         *
         * @return the PartitionOption corresponding to the given PartitionCommand subclass.
         */
        @SuppressWarnings("synthetic-access")
        public static final PartitionOption valueOf(Class<? extends PartitionCommand> partitionCommandClass) {
            if (null == partitionCommandClass) {
                throw new IllegalArgumentException("Null partitionCommandClass argument.");
            }

            // Lookup is by exact class, so a subclass of one of the command classes has no entry
            // and is rejected below.
            PartitionOption constant = m_classToConstantMap.get(partitionCommandClass);
            if (null == constant) {
                throw new IllegalArgumentException("No PartitionOption for " + partitionCommandClass + " class.");
            }

            return constant;
        }

        /**
         * Maps PartitionCommand classes to their PartitionOption counterparts.
         */
        private static final Map<Class<? extends PartitionCommand>, PartitionOption> m_classToConstantMap;


        static {
            // Enum constants are initialized before this static block runs, so the values put here
            // are never null. Capacity 4 holds the three entries without a rehash.
            m_classToConstantMap = new HashMap<Class<? extends PartitionCommand>, PartitionOption>(4);
            m_classToConstantMap.put(SinglePartitionCommand.class, SINGLE);
            m_classToConstantMap.put(CapacityPartitionCommand.class, SPLIT_BY_CAPACITY);
            m_classToConstantMap.put(CountPartitionCommand.class, SPLIT_BY_COUNT);
        }

        private PartitionOption(String friendlyName) {
            m_friendlyName = friendlyName;
        }

        public String toString() {
            return m_friendlyName;
        }

        private final String m_friendlyName;
    }

    
    protected static final CapacityFormat CAPACITY_FORMAT = CapacityFormat.getInstance();

    /**
     * The minimum number of partitions.
     */
    private static final int MINIMUM_NUMBER_OF_PARTITIONS = 2;

    /**
     * Returns the smallest partition capacity to be used to calculate the partition capacity offerings.
     * @return the smallest partition capacity to be used to calculate the partition capacity offerings.
     * This is the maximum capacity based on the maximum partition count.
     */
    private static BigDecimal getSmallestMaximumPartitionCapacity(Context context) {
        final RaidManager.Parameters raidManagerParameters = context.getParameters();
        final Number capacity = context.getGeometry().getCapacity();

        // Return the capacity of smallest partition when the number of partitions is at its maximum.

        int pc = raidManagerParameters.getMaxPartitionCount();
        // Capacity goes through toString so any Number type keeps its full value. The division
        // rounds down to the capacity's scale: a capacity of 1000 with a maximum count of 8 gives 125.
        return new BigDecimal(capacity.toString()).divide(new BigDecimal(pc), RoundingMode.DOWN);
    }

    /**
     * The maximum partition capacity value.
     */
    private Number m_partitionCapacity;

    private final JLabel m_partitionCapacityField;

    /**
     * A panel for displaying the partition capabilities on.
     */
    private final JPanel m_partitionCommandPanelHolder;

    /**
     * The map of PartitionOption to its respective PartitionCommandPanel.
     */
    private final Map<PartitionOption, PartitionCommandPanel> m_partitionCommandPanels;

    /**
     * A control which allows selecting a partition command.
     */
    private final JComboBox m_partitionOptionControl;

    /**
     * Wizard page has the following controls:
     * <pre>
     *                   +--------------------+
     * capacity --->     | maximum capac      |
     *                   +--------------------+
     *                   +--------------------+ +--------------------+ 
     * partition count   | count combobox     | | capacity text      |
     *                   +--------------------+ +--------------------+
     *                   +---------------------+  
     * option box -->    | option list         |
     *                   +---------------------+
     *
     * </pre>
     *
     * @param owner   the wizard this page is belongs to.
     * @param context the context to create this page in.
     * @param title       the title of the wizard.
     * @param icon        the icon of the wizard.
     */
    public PartitionOptionsPage(Wizard<Context> owner, Context context, String title, Icon icon) {
        super(owner, context, new BasicWizardPanel(title, icon,
            "Select the partition option(s) for the new RAID Group"),
            "This page is used to select the partition options for the create wizard.");

        m_partitionCapacityField = new JLabel();
        m_partitionCapacityField.setToolTipText("Displays the planned RAID Group capacity.");

        m_partitionOptionControl = new JComboBox(PartitionOption.values());
        m_partitionOptionControl.setToolTipText("Select the Partition Option");
        m_partitionOptionControl.addItemListener(m_dataChangeHandler);
        m_partitionOptionControl.setMinimumSize(m_partitionOptionControl.getPreferredSize());

        m_partitionCommandPanelHolder = new JPanel(new BorderLayout());
        m_partitionCommandPanels = new EnumMap<PartitionOption, PartitionCommandPanel>(PartitionOption.class);

        //Do the layout
        final BasicWizardPanel wizardPanel = getWizardPanel();
        wizardPanel.setCenterLayout(new GridBagLayout());
        wizardPanel.setInitialFocus(m_partitionOptionControl);
        
        wizardPanel.addToCenter(new JLabel("Capacity: "), new GridBagConstraints(0, 0, 1, 1, 0D, 0D,
            GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        wizardPanel.addToCenter(m_partitionCapacityField, new GridBagConstraints(1, 0, 1, 1, 0.4D, 0D,
            GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        
        wizardPanel.addToCenter(new JLabel("Option:"), new GridBagConstraints(0, 1, 1, 1, 0D, 1D,
            GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        wizardPanel.addToCenter(m_partitionOptionControl, new GridBagConstraints(1, 1, 1, 1, 0.4D, 1D,
            GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        
        wizardPanel.addToCenter(m_partitionCommandPanelHolder, new GridBagConstraints(2, 0, 1, 2, 0.6D, 1D,
            GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        
        // Setting buttons 
        setButtonEnable(Wizard.ButtonType.BACKWARD, true);
        // FORWARD is not enabled because this is the last page.
        setButtonEnable(Wizard.ButtonType.FINISH, true);
        setButtonEnable(Wizard.ButtonType.EXIT, true);
    }

    @Override
    protected void loadData() {
        // This is the raw capacity; it is rounded down to the stripe alignment below before any
        // use.
        m_partitionCapacity = context.getGeometry().getCapacity();
        
        final RaidGeometry geometry = context.getGeometry();
        final Number interleave = geometry.getInterleave();
        int members = geometry.getNewMembers().size();
        
        // Parity members hold no data: RAID4 and RAID5 drop one member and RAID6 drops two,
        // leaving the data member count.
        if (geometry.getType() == RaidGroup.Type.RAID4 || geometry.getType() == RaidGroup.Type.RAID5) {
            members -= 1;
        }
        if (geometry.getType() == RaidGroup.Type.RAID6) {
            members -= 2;
        }
        
        // calculate partition alignment
        final long stripe = (long) interleave.intValue() * members;
        // The capacity is rounded down to a multiple of the stripe, with stripe = interleave * data
        // members. For interleave 128 and 4 data members the stripe is 512, and 10000 becomes 9728.
        m_partitionCapacity = Long.valueOf((m_partitionCapacity.longValue() / stripe) * stripe);
        
        m_partitionCapacityField.setText(CAPACITY_FORMAT.format(m_partitionCapacity));

        // Cached panels were built with the previous capacity; clearing them makes the next lookup
        // create panels with the new bounds.
        m_partitionCommandPanels.clear();

        // The command under this key chooses the option; valueOf throws IllegalArgumentException
        // for a command class with no option.
        final PartitionCommand partitionCommand = (PartitionCommand) context.getDataValue("PARTITION_COMMAND_KEY");
        final PartitionOption partitionOption = PartitionOption.valueOf(partitionCommand.getClass());

        // Configure the partition option control.
        m_partitionOptionControl.setSelectedItem(partitionOption);

        // Configure the partition command panel.
        final PartitionCommandPanel partitionCommandPanel = getPartitionCommandPanel(partitionOption);
        // The panel is loaded with the current command before it is displayed.
        partitionCommandPanel.setCommand(partitionCommand);

        showPartitionCommandPanel(partitionCommandPanel);
    }

    @Override
    protected void saveData() throws DataException {
        // Only the panel of the currently selected option supplies the saved command; panels for
        // other options are ignored.
        PartitionOption partitionOption = (PartitionOption) m_partitionOptionControl.getSelectedItem();
        PartitionCommandPanel partitionCommandPanel = getPartitionCommandPanel(partitionOption);
        context.setDataValue("PARTITION_COMMAND_KEY", partitionCommandPanel.getCommand());
    }

    @Override
    protected void saveDefaults() {
        context.setDataValueToDefault("PARTITION_COMMAND_KEY");
    }

    @Override
    protected void updateButtonsEnable(boolean forwardAllowed) {
        // This is the last page. Only the Finish button depends on the input.
        setButtonEnable(Wizard.ButtonType.FINISH, forwardAllowed);
    }

    @Override
    protected void updateRelatedData() {
        // Called on data changes, so choosing another option swaps in that option's panel.
        showPartitionCommandPanel(getPartitionCommandPanel((PartitionOption) m_partitionOptionControl.getSelectedItem()));
    }

    @Override
    protected void validateData() throws DataException {
        PartitionCommandPanel partitionCommandPanel = getPartitionCommandPanel((PartitionOption) m_partitionOptionControl.getSelectedItem());
        partitionCommandPanel.validateInput();
    }

    /**
     * Creates a panel for entering data for the specified partition option type.
     *
     * @param partitionOption the partition option type to create a panel for.
     *
     * @return Returns a panel for entering data for the specified partition command type.
     */
    private PartitionCommandPanel createPartitionCommandPanel(PartitionOption partitionOption) {
        PartitionCommandPanel panel;

        switch (partitionOption) {
        case SINGLE:
            // The single-partition panel gets the aligned capacity.
            panel = new SinglePartitionCommandPanel(0, m_partitionCapacity);
            break;
        case SPLIT_BY_CAPACITY:
            // Capacity splitting is bounded by the per-partition capacity at the maximum partition
            // count and the full aligned capacity.
            panel = new CapacityPartitionCommandPanel(0,
                m_partitionCapacity,
                getSmallestMaximumPartitionCapacity(context),
                m_partitionCapacity);

            break;
        case SPLIT_BY_COUNT:
            // Count splitting ranges from MINIMUM_NUMBER_OF_PARTITIONS to the manager's maximum
            // partition count.
            panel = new CountPartitionCommandPanel(0,
                m_partitionCapacity,
                MINIMUM_NUMBER_OF_PARTITIONS,
                context.getParameters().getMaxPartitionCount());

            break;
        default:
            // Reached only if a new PartitionOption constant is added without a case here.
            throw new IllegalArgumentException("Unsupported PartitionOption type of " + partitionOption + ".");
        }

        return panel;
    }

    private PartitionCommandPanel getPartitionCommandPanel(PartitionOption partitionOption) {
        PartitionCommandPanel partitionCommandPanel = m_partitionCommandPanels.get(partitionOption);

        // Panels are created lazily and cached per option, so the data listener is registered only
        // once per panel.
        if (null == partitionCommandPanel) {
            partitionCommandPanel = createPartitionCommandPanel(partitionOption);
            partitionCommandPanel.addDataListener(m_dataChangeHandler);
            m_partitionCommandPanels.put(partitionOption, partitionCommandPanel);
        }

        return partitionCommandPanel;
    }

    private void showPartitionCommandPanel(PartitionCommandPanel partitionCommandPanel) {
        Component currentPanel = m_partitionCommandPanelHolder.getComponentCount() > 0
            ? m_partitionCommandPanelHolder.getComponent(0)
            : null;

        // The panel is swapped only when it changes. It is added at index 0 so getComponent(0)
        // finds it next time, and revalidate and repaint are needed after changing a displayed
        // container's children.
        if (currentPanel != partitionCommandPanel) {
            m_partitionCommandPanelHolder.removeAll();
            m_partitionCommandPanelHolder.add(partitionCommandPanel, BorderLayout.CENTER, 0);
            m_partitionCommandPanelHolder.revalidate();
            m_partitionCommandPanelHolder.repaint();
        }
    }
}
