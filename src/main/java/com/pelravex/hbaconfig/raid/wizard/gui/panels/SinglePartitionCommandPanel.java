package com.pelravex.hbaconfig.raid.wizard.gui.panels;

import com.pelravex.hbaconfig.raid.wizard.DataException;
import com.pelravex.hbaconfig.raid.wizard.partition.commands.PartitionCommand;
import com.pelravex.hbaconfig.raid.wizard.partition.commands.SinglePartitionCommand;

import java.awt.GridBagLayout;

/**
 * The <code>SinglePartitionCommandPanel</code> class is a GUI element that is used to input the
 * single partition wizard command (a command which does nothing) to the
 * <code>{@link PartitionWizard}</code> service.
 */
public final class SinglePartitionCommandPanel
    extends PartitionCommandPanel
{
    /**
     * The <code>serialVersionUID</code> is the unique identifier for the class
     * that is used to verify version compatibility between a serialized
     * instance and the current class implementation.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Initializes a new instance of the <code>SinglePartitionCommandPanel</code>
     * class.
     *
     * @param partitionIndex   The index of the partition that the partition
     *                         command will operate upon.
     * @param partitionCapacity
     *                         The partition capacity from the virtual disk
     *                         model that is being used to determine the
     *                         effects of the partition command created by
     *                         this split command panel.
     */
    public SinglePartitionCommandPanel(int partitionIndex, Number partitionCapacity)
    {
        // No child components are added, because this command has no input.
        super(partitionIndex, partitionCapacity, new GridBagLayout());
    }

    /**
     * Gets the <code>SinglePartitionCommand</code> that represents the current input
     * data for this partition command panel.
     *
     * @return The <code>SinglePartitionCommand</code> to generate after the
     *         next call to validate input on this panel.
     *
     * @throws DataException When the data is invalid.
     */
    @Override
    public PartitionCommand getCommand()
        throws DataException
    {
        // Never throws, since the command carries only the partition index.
        return new SinglePartitionCommand(m_partitionIndex);
    }

    /**
     * Sets the input data of this panel to match the <code>SinglePartitionCommand</code>
     * passed to this method.
     *
     * @param command The <code>SinglePartitionCommand</code> that is used to
     * configure this panel's input data.
     */
    @Override public void setCommand(PartitionCommand command)
    {
        // since this command does nothing, there is nothing to do when setting
        // this command
    }

    /**
     * Validate the input of this panel's data.  If the input data is invalid
     * this method will throw a <code>DataException</code> that describes why
     * the data is invalid.
     *
     * @throws DataException When the data is invalid.
     */
    @Override public void validateInput()
        throws DataException
    {
        // the input cannot be invalid for the single partition command
    }

    /**
     * Updates this panels input data and recalculates the result of the
     * partition created using this data.
     */
    @Override protected void update()
    {
        // since this partition command does nothing, we always know what this
        // partition command will do with any partition target
    }
}
