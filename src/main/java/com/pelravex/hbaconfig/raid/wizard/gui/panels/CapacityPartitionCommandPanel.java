package com.pelravex.hbaconfig.raid.wizard.gui.panels;

import com.pelravex.hbaconfig.raid.wizard.DataException;
import com.pelravex.hbaconfig.raid.wizard.SplitPartitionModel;
import com.pelravex.hbaconfig.raid.wizard.gui.components.CapacityControl;
import com.pelravex.hbaconfig.raid.wizard.partition.commands.CapacityPartitionCommand;
import com.pelravex.hbaconfig.raid.wizard.partition.commands.PartitionCommand;
import com.pelravex.hbaconfig.raid.wizard.util.MathUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigInteger;

import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * The <code>CapacityPartitionCommandPanel</code> class is a GUI element that
 * is used to input a capacity split command when using a
 * <code>{@link PartitionWizard}</code>.
 */
public final class CapacityPartitionCommandPanel
    extends PartitionCommandPanel
{
    /**
     * The default number of field columns that are displayed in controls for
     * the split capacity command panel.
     */
    private static final int FIELD_COLUMNS = 14;

    /**
     * The <code>serialVersionUID</code> is the unique identifier for the class
     * that is used to verify version compatibility between a serialized
     * instance and the current class implementation.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The maximum capacity that can be split from the partition.
     */
    private final BigInteger m_maximumSplitCapacity;

    /**
     * The minimum capacity that can be split from the partition.
     */
    private final BigInteger m_minimumSplitCapacity;

    /**
     * The split capacity control allows the user to enter the capacity of
     * each partition that will be created by the partition wizard.
     */
    private final CapacityControl m_splitCapacityControl;

    /**
     * The split count field displays the number of partitions that would be
     * created using using the current input data.
     */
    private final JTextField m_splitCountField;

    /**
     * The model used to calculate the outcome of creating partitions using
     * the split capacity command.
     */
    private final SplitPartitionModel m_splitPartitionModel;

    /**
     * The unused capacity displays the amount of capacity that will be
     * unused when using the current input data.  Unused capacity is
     * capacity that cannot be allocated to any partition.
     */
    private final JTextField m_unusedCapacityField;

    /**
     * Initializes a new instance of the <code>CapacityPartitionCommandPanel</code>
     * class.
     *
     * @param partitionIndex   The index of the partition that the partition
     *                         command will operate upon.
     * @param partitionCapacity
     *                         The partition capacity from the virtual disk
     *                         model that is being used to determine the
     *                         effects of the partition command created by
     *                         this split command panel.
     * @param minimumSplitCapacity
     *                         The minimum capacity of any partition that
     *                         will be created by the partition command.
     * @param maximumSplitCapacity
     *                         The maximum capacity of any partition that
     *                         will be created by this partition command.
     */
    public CapacityPartitionCommandPanel(
        int partitionIndex, Number partitionCapacity,
        Number minimumSplitCapacity, Number maximumSplitCapacity)
    {
        // Uses a GridBagLayout because the labels and fields below are placed with
        // GridBagConstraints.
        super(partitionIndex, partitionCapacity, new GridBagLayout());

        // Kept as BigInteger so the range check in getSplitCapacity compares byte counts exactly.
        m_maximumSplitCapacity = MathUtil.toBigInteger(maximumSplitCapacity);
        m_minimumSplitCapacity = MathUtil.toBigInteger(minimumSplitCapacity);

        // Starts at half of the maximum, rounded down by integer division; a maximum of 7 bytes
        // gives 3.
        m_splitCapacityControl = new CapacityControl(
            m_maximumSplitCapacity.divide(BigInteger.valueOf(2)));
        m_splitCapacityControl.setToolTipText("Enter the Capacity");
        m_splitCapacityControl.setColumns(FIELD_COLUMNS);
        // Listens only to VALUE_PROPERTY, which fires only when the value's string form changes,
        // so the results are not recomputed for edits that leave the value the same.
        m_splitCapacityControl.addPropertyChangeListener(
            CapacityControl.VALUE_PROPERTY, m_dataChangeHandler);

        m_splitCountField = new JTextField();
        m_splitCountField.setToolTipText("Displays the Count");
        m_splitCountField.setColumns(FIELD_COLUMNS);
        // The count and unused fields are output only; making them non-opaque lets the panel
        // background show through.
        m_splitCountField.setEditable(false);
        m_splitCountField.setOpaque(false);

        // The model recalculates the count and unused capacity each time update supplies a split
        // capacity.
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
            m_splitCapacityControl,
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

        // Fills the output fields for the initial value; if that value is outside the allowed
        // range they stay blank.
        update();
    }

    /**
     * Gets the <code>CapacityPartitionCommand</code> that represents the
     * current input data for this partition command panel.
     *
     * @return The <code>CapacityPartitionCommand</code> to generate after the
     *         next call to validate input on this panel.
     *
     * @throws DataException When the data is invalid.
     */
    @Override
    public PartitionCommand getCommand()
        throws DataException
    {
        // getSplitCapacity throws for out-of-range or unconvertible input, so an invalid command
        // is never built.
        return new CapacityPartitionCommand(m_partitionIndex, getSplitCapacity());
    }

    /**
     * Sets the input data of this panel to match the <code>CapacityPartitionCommand</code>
     * passed to this method.
     *
     * @param command The <code>CapacityPartitionCommand</code> that is used
     *                to configure this panel's input data.
     */
    @Override
    public void setCommand(PartitionCommand command)
    {
        // validate the command object against the expected class for this partition
        // command
        if (!(command instanceof CapacityPartitionCommand))
        {
            // A null command also fails the instanceof test, and command.getClass() then throws
            // NullPointerException.
            throw new IllegalArgumentException(
                "Invalid command class of " + command.getClass() +
                ", command must be instance of " + CapacityPartitionCommand.class +
                ".");
        }
        // Updates the control's view; if the value changes, the property change event then drives
        // update and notifies the data listeners.
        m_splitCapacityControl.setValue(
            ((CapacityPartitionCommand)command).getCapacity());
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
        getSplitCapacity();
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
            // The model has to receive the capacity before the count and unused capacity are read
            // from it.
            m_splitPartitionModel.setSplitCapacity(getSplitCapacity());
            m_splitCountField.setText(Integer.toString(m_splitPartitionModel.getSplitCount()));
            m_unusedCapacityField.setText(
                CAPACITY_FORMAT.format(m_splitPartitionModel.getUnusedCapacity()));
        }
        catch(DataException exception)
        {
            // Invalid input blanks the results so that outdated figures are not shown.
            m_splitCountField.setText("");
            m_unusedCapacityField.setText("");
        }
    }

    /**
     * Gets the split capacity entered by the user from this panel's controls.
     *
     * @return The capacity of each new partition that is split from the
     *         original partition that this partition command's will operate
     *         upon.
     *
     * @throws DataException When the user has the split capacity input value
     *                       is invalid.
     */
    private Number getSplitCapacity()
        throws DataException
    {
        try
        {
            // The control reports Double.NaN for unparseable text; a NumberFormatException raised
            // during conversion is reported by the catch below.
            BigInteger splitCapacity =
                MathUtil.toBigInteger(m_splitCapacityControl.getValue());
            // Both limits are inclusive: a value equal to the minimum or maximum is accepted.
            if ((splitCapacity.compareTo(m_minimumSplitCapacity) < 0) ||
                (splitCapacity.compareTo(m_maximumSplitCapacity) > 0))
            {
                throw new DataException(
                    "The Capacity of " + CAPACITY_FORMAT.format(splitCapacity) +
                    " is invalid, the value must be between " +
                    CAPACITY_FORMAT.format(m_minimumSplitCapacity) + " and " +
                    CAPACITY_FORMAT.format(m_maximumSplitCapacity) + ".");
            }
            return splitCapacity;
        }
        catch(NumberFormatException exception)
        {
            throw new DataException(
                "The Capacity is invalid, this value must be a valid number.");
        }
    }
}
