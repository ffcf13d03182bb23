package com.pelravex.hbaconfig.raid.wizard.gui.panels;

import com.pelravex.hbaconfig.raid.CapacityFormat;
import com.pelravex.hbaconfig.raid.wizard.DataException;
import com.pelravex.hbaconfig.raid.wizard.partition.commands.PartitionCommand;
import com.pelravex.hbaconfig.raid.wizard.util.DataListener;

import java.awt.LayoutManager;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;

/**
 * <code>PartitionCommandPanel</code> is a GUI panel that allow the user to
 * enter details about the command being performed using a
 * <code>{@link PartitionWizard}</code>.
 * <p>
 * As the user enters data about this partition command the outcome of the
 * operation for the virtual disk is calculated and the results are shown
 * to the user.
 */
public abstract class PartitionCommandPanel
    extends JPanel
{
    /**
     * This class implements the <code>DataChangeHandler</code>.
     */
    private final class DataChangeHandler
        extends com.pelravex.hbaconfig.raid.wizard.util.DataChangeHandler
    {
        /**
         * This method is called when the data within this partition
         * command panel has changed.  The method will cause the outcome of
         * the partition command represented by this control to be updated.
         *
         * @param evt The event containing details about the change
         *            represented for this control.
         *
         * @see DataChangeHandler#dataChanged(EventObject)
         */
        @Override
        public void dataChanged(EventObject evt)
        {
            // The outputs are recalculated before the listeners are told, so a listener that reads
            // the panel sees current results.
            update();
            fireDataChanged(evt);
        }
    }

    /**
     * The formatter used to display capacity in their displays using the correct
     * units of measures.
     */
    protected static final CapacityFormat CAPACITY_FORMAT = CapacityFormat.getInstance();

    /**
     * The handler used to respond to data change events that are generated from
     * the user editing various components within the partition panel.
     */
    protected final DataChangeHandler m_dataChangeHandler = new DataChangeHandler();
    /**
     * The partition capacity is the current capacity of the <code>VirtualDisk</code>'s
     * partition that will be split into one or more new partitions.
     */
    protected final Number m_partitionCapacity;
    /**
     * The partition index is the index of the partition that will be used as
     * a target of the partition command.  The partition index is a 0 based
     * value, with a value of 0 representing the first partition.
     */
    protected final int m_partitionIndex;

    /**
     * The set of the data listeners that will be notified when the users
     * changes data for this partition command panel.
     */
    private final Set<DataListener> m_dataListeners = new HashSet<DataListener>();

    /**
     * Initialize a new instance of the <code>PartitionCommandPanel</code>
     * class.
     *
     * @param partitionIndex   The index of the partition that is the target of
     *                         the this partition panel's partition command.
     * @param partitionCapacity
     *                         The capacity of the partition that is the
     *                         target of the this partition panel's partition
     *                         command.
     */
    public PartitionCommandPanel(int partitionIndex, Number partitionCapacity)
    {
        // With no layout given, the panel keeps the JPanel default FlowLayout.
        m_partitionIndex = partitionIndex;
        m_partitionCapacity = partitionCapacity;
    }

    /**
     * Initialize a new instance of the <code>PartitionCommandPanel</code>  class.
     *
     * @param partitionIndex   The index of the partition that is the target of
     *                         the this partition panel's partition command.
     * @param partitionCapacity
     *                         The capacity of the partition that is the
     *                         target of the this partition panel's partition
     *                         command.
     * @param layout           The layout for this panel.
     */
    public PartitionCommandPanel(
        int partitionIndex, Number partitionCapacity, LayoutManager layout)
    {
        super(layout);

        // Field initializers, including m_dataChangeHandler, have already run here, so subclass
        // constructors can register that handler on their components.
        m_partitionIndex = partitionIndex;
        m_partitionCapacity = partitionCapacity;
    }

    /**
     * Adds the specified data listener to receive events representing
     * changes to the data for the partion command panel.
     *
     * @param listener The data listener that is added.
     */
    public final void addDataListener(DataListener listener)
    {
        // The listeners are kept in a set, so adding the same listener twice registers it once,
        // and the order in which listeners are notified is not defined.
        synchronized(m_dataListeners)
        {
            m_dataListeners.add(listener);
        }
    }

    /**
     * Gets the partition command that represents the current input
     * data for this partition command panel.  The partition command will be
     * generated based upon the data that is currently entered into the panel
     * and was input into the panel on the last call to
     * {@link #setCommand(PartitionCommand)}.
     *
     * @return The partition command to generate after the next call to
     *         validate input on this panel.
     *
     * @throws DataException When the data is invalid.
     */
    public abstract PartitionCommand getCommand()
        throws DataException;

    /**
     * Gets the capacity of the partition that is the target of the this
     * partition panel's partition command.  The capacity of this this
     * partition is immutable for the instance of this partition panel.
     *
     * @return The capacity of the target partition.
     */
    public final Number getPartitionCapacity()
    {
        return m_partitionCapacity;
    }

    /**
     * Gets the index of the partition that is the target of the this
     * partition panel's partition command.  The index of this partition is
     * immutable for the instance of this partition panel.
     *
     * @return The index of the target partition.
     */
    public final int getPartitionIndex()
    {
        return m_partitionIndex;
    }

    /**
     * Removes the specified data listener so that it no longer receives
     * data changes for this partition command panel.
     *
     * @param listener The data listener that is removed.
     */
    public final void removeDataListener(DataListener listener)
    {
        synchronized(m_dataListeners)
        {
            // Removing a listener that was never added changes nothing.
            m_dataListeners.remove(listener);
        }
    }

    /**
     * Sets the input data of this panel to match the partition command passed
     * to this method.  This method will be called with the command object
     * that was returned from the call to
     * {@link #getCommand()} for this partition command panel.
     *
     * @param command The partition command that is used to define this this
     *                partition panel's input into the partition wizard.
     */
    public abstract void setCommand(PartitionCommand command);

    /**
     * Validate the input of this panel's data.  If the input data is invalid
     * this method will throw a <code>DataException</code> that describes why
     * the data is invalid.
     *
     * @throws DataException When the data is invalid.
     */
    public abstract void validateInput()
        throws DataException;

    /**
     * Updates this panels input data and recalculates the result of the
     * partition created using this data.  The data is the input data expressed
     * as a partition command.
     */
    protected abstract void update();

    /**
     * Notifies the data listeners for this wizard panel that the data
     * represented by this wizard panel has changed.
     *
     * @param evt The event that is communicated to the data listener.
     */
    private void fireDataChanged(EventObject evt)
    {
        // The lock is held while listeners run, so a listener must not add or remove listeners on
        // this panel from within dataChanged, because the set would change during iteration.
        synchronized(m_dataListeners)
        {
            for (DataListener listener : m_dataListeners)
            {
                listener.dataChanged(evt);
            }
        }
    }
}
