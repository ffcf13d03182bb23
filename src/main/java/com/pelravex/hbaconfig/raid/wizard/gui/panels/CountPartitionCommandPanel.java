package com.pelravex.hbaconfig.raid.wizard.gui.panels;

import com.pelravex.hbaconfig.raid.wizard.DataException;
import com.pelravex.hbaconfig.raid.wizard.SplitPartitionModel;
import com.pelravex.hbaconfig.raid.wizard.partition.commands.CountPartitionCommand;
import com.pelravex.hbaconfig.raid.wizard.partition.commands.PartitionCommand;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * The <code>CountPartitionCommandPanel</code> class is a GUI element that is used to input a
 * count split command when using a
 * <code>{@link PartitionWizard}</code>.
 */
public final class CountPartitionCommandPanel
    extends PartitionCommandPanel
{
    /**
     * The default number of field columns that are displayed in controls for
     * the split count command panel.
     */
    private static final int FIELD_COLUMNS = 14;

    /**
     * The <code>serialVersionUID</code> is the unique identifier for the class
     * that is used to verify version compatibility between a serialized
     * instance and the current class implementation.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The maximum number of partitions that this instance of the
     * <code>CountPartitionCommandPanel</code> is configured to split
     * the original partition into.  When the split count exceeds this value
     * the user input data is invalid.
     */
    private final int m_maximumSplitCount;

    /**
     * The minimum number of partitions that this instance of the
     * <code>CountPartitionCommandPanel</code> is configured to split
     * the original partition into.  When the split count is less than this
     * value the user input data is invalid.
     */
    private final int m_minimumSplitCount;

    /**
     * The split capacity field displays the capacity of each new partition
     * that will be split from the original partition.  This value cannot be
     * edited by the user.
     */
    private final JTextField m_splitCapacityField;

    /**
     * The split count control allows the user to enter the number of partitions
     * into which the partition will be split.
     */
    private final JTextField m_splitCountField;

    /**
     * The model used to calculate the outcome of creating partitions using
     * the split count command.
     */
    private final SplitPartitionModel m_splitPartitionModel;

    /**
     * The unused capacity displays the amount of capacity that will be
     * unused when using the current input data.  Unused capacity is
     * capacity that cannot be allocated to any partition.
     */
    private final JTextField m_unusedCapacityField;

    /**
     * Initializes a new instance of the
     * <code>CountPartitionCommandPanel</code> class.
     *
     * @param partitionIndex   The index of the partition that the partition
     *                         command will operate upon.
     * @param partitionCapacity
     *                         The partition capacity from the virtual disk
     *                         model that is being used to determine the
     *                         effects of the partition command created by
     *                         this split command panel.
     * @param minimumPartitionCount
     *                         The minimum number of partitions that are
     *                         created by the partition command.
     * @param maximumPartitionCount
     *                         The maximum number of partitions that are
     *                         created by the partition command.
     */
    public CountPartitionCommandPanel(
        int partitionIndex, Number partitionCapacity, int minimumPartitionCount,
        int maximumPartitionCount)
    {
        // Uses a GridBagLayout because the labels and fields below are placed with
        // GridBagConstraints.
        super(partitionIndex, partitionCapacity, new GridBagLayout());

        // Both limits are inclusive and are used as given; if the minimum exceeds the maximum, no
        // count passes validation.
        m_maximumSplitCount = maximumPartitionCount;
        m_minimumSplitCount = minimumPartitionCount;

        m_splitCapacityField = new JTextField();
        m_splitCapacityField.setToolTipText("Displays the Capacity");
        m_splitCapacityField.setColumns(FIELD_COLUMNS);
        m_splitCapacityField.setEditable(false);
        m_splitCapacityField.setOpaque(false);

        // Starts at the minimum count so the panel opens with a valid count when the limits allow
        // one.
        m_splitCountField = new JTextField(Integer.toString(m_minimumSplitCount));
        m_splitCountField.setToolTipText("Enter the Count");
        m_splitCountField.setColumns(FIELD_COLUMNS);
        // Every insert or remove in the count text, including those from setText, runs update and
        // notifies the data listeners.
        m_splitCountField.getDocument().addDocumentListener(m_dataChangeHandler);

        m_splitPartitionModel = new SplitPartitionModel(partitionCapacity);

        m_unusedCapacityField = new JTextField();
        m_unusedCapacityField.setToolTipText("Displays the unused Capacity");
        m_unusedCapacityField.setColumns(FIELD_COLUMNS);
        m_unusedCapacityField.setEditable(false);
        m_unusedCapacityField.setOpaque(false);

        add(
            new JLabel("Count:"),
            new GridBagConstraints(
                0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        add(
            m_splitCountField,
            new GridBagConstraints(
                1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        add(
            new JLabel("Capacity:"),
            new GridBagConstraints(
                0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        add(
            m_splitCapacityField,
            new GridBagConstraints(
                1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        add(
            new JLabel("Unused:"),
            new GridBagConstraints(
                0, 2, 1, 1, 0.0, 1.0, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        add(
            m_unusedCapacityField,
            new GridBagConstraints(
                1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        // Fills the capacity and unused fields for the initial count.
        update();
    }

    /**
     * Gets the <code>CountPartitionCommand</code> that represents the
     * current input data for this partition command panel.
     *
     * @return The <code>CountPartitionCommand</code> to generate after the
     *         next call to validate input on this panel.
     *
     * @throws DataException When the data is invalid.
     */
    @Override
    public PartitionCommand getCommand()
        throws DataException
    {
        // getSplitCount throws for non-integer or out-of-range text, so an invalid command is
        // never built.
        return new CountPartitionCommand(m_partitionIndex, getSplitCount());
    }

    /**
     * Sets the input data of this panel to match the
     * <code>CountPartitionCommand</code>
     * passed to this method.
     *
     * @param command The <code>CountPartitionCommand</code> that is used
     * to configure this panel's input data.
     */
    @Override
    public void setCommand(PartitionCommand command)
    {
        // validate the command object against the expected class for this partition
        // command
        if (!(command instanceof CountPartitionCommand))
        {
            // A null command also fails the instanceof test, and command.getClass() then throws
            // NullPointerException.
            throw new IllegalArgumentException(
                "Invalid command class of " + command.getClass() +
                ", command must be instance of " + CountPartitionCommand.class +
                ".");
        }
        // setText clears the field and then inserts the new text, so update can run twice, and the
        // pass on the empty text briefly blanks the results.
        m_splitCountField.setText(
            Integer.toString(((CountPartitionCommand)command).getCount()));
    }

    /**
     * Validate the input of this panel's data.  If the input data is invalid
     * this method will throw a <code>DataException</code> that describes why
     * the data is invalid.
     *
     * @throws DataException When the data is invalid.
     */
    @Override
    public void validateInput()
        throws DataException
    {
        // The result is ignored; only the DataException matters here.
        getSplitCount();
    }

    /**
     * Updates this panels input data and recalculates the result of the
     * partition created using this data.
     */
    @Override
    protected void update()
    {
        try
        {
            // The model has to receive the count before the split capacity and unused capacity are
            // read from it.
            m_splitPartitionModel.setSplitCount(getSplitCount());
            m_splitCapacityField.setText(
                CAPACITY_FORMAT.format(m_splitPartitionModel.getSplitCapacity()));
            m_unusedCapacityField.setText(
                CAPACITY_FORMAT.format(m_splitPartitionModel.getUnusedCapacity()));
        }
        catch(DataException exception)
        {
            // Invalid input blanks the results so that outdated figures are not shown.
            m_splitCapacityField.setText("");
            m_unusedCapacityField.setText("");
        }
    }

    /**
     * Gets the split count entered by the user from this panel's controls.
     *
     * @return The number of new partitions that are split from the original
     *         partition that this partition command's will operate upon.
     *
     * @throws DataException When the user has the split count input value
     *                       is invalid.
     */
    private int getSplitCount()
        throws DataException
    {
        try
        {
            // parseInt rejects empty text, surrounding spaces, decimals and values outside the int
            // range, so " 3", "3.0" and "" all become a DataException.
            int splitCount = Integer.parseInt(m_splitCountField.getText());
            // Both limits are inclusive.
            if ((splitCount < m_minimumSplitCount) ||
                (splitCount > m_maximumSplitCount))
            {
                throw new DataException(
                    "The Count of " + splitCount +
                    " is invalid, this value must be between " +
                    m_minimumSplitCount + " and " + m_maximumSplitCount + ".");
            }
            return splitCount;
        }
        catch(NumberFormatException exception)
        {
            throw new DataException(
                "The Count is invalid, this value must be a valid integer.");
        }
    }
}
