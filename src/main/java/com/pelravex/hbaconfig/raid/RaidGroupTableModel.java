/*
 * Presents a list of RAID groups as table rows: each group is one row, held in the inherited items
 * list, and each enum constant below is one column that supplies its header, its value class and
 * the cell value read from a group. The table methods look up a column by indexing the cached
 * COLUMNS array, so column order is the enum's declaration order. The manager constructor
 * registers a listener that adds, removes or refreshes rows as groups are created, deleted or
 * reconfigured. The listener is first passed through EventQueueTrampoline.newInstance, and the
 * returned object is what gets registered.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.RaidOperation;
import com.pelravex.vda.event.RaidGroupAdapter;
import com.pelravex.vda.event.RaidGroupEvent;
import com.pelravex.vda.event.RaidGroupListener;
import com.pelravex.vda.event.RaidGroupPropertyEvent;

/**
 * The {@code RaidGroupTableModel} is the implementation of the
 * {@code TableModel} representing RAID Groups in a {@code JTable}.
 */
public class RaidGroupTableModel extends ListTableModel<RaidGroup> {

    /**
     * Columns for the table.
     */
    public enum Column {
        /**
         * Each constant overrides all three abstract methods. Its position here is its column
         * index; for example, MEMBERS is fourth, so it answers for column 3.
         */
        NAME {
            @Override
            public String toString() {
                return "Name";
            }

            @Override
            public Class<?> getColumnClass() {
                return String.class;
            }

            @Override
            public String getValue(RaidGroup group) {
                return group.getName();
            }
        },
        TYPE {
            @Override
            public String toString() {
                return "Level";
            }

            @Override
            public Class<?> getColumnClass() {
                return RaidGroup.Type.class;
            }

            @Override
            public RaidGroup.Type getValue(RaidGroup group) {
                return group.getAttributes().getType();
            }
        },
        CAPACITY {
            @Override
            public String toString() {
                return "Capacity";
            }

            @Override
            public Class<?> getColumnClass() {
                return Number.class;
            }

            @Override
            public Number getValue(RaidGroup group) {
                return group.getAttributes().getCapacity();
            }
        },
        MEMBERS {
            @Override
            public String toString() {
                return "Members";
            }

            @Override
            public Class<?> getColumnClass() {
                return Number.class;
            }

            @Override
            public Number getValue(RaidGroup group) {
                // The member count is read from the group each time the cell is asked for, so it
                // is never stored in the model.
                return group.getMembers().size();
            }
        },
        STATUS {
            @Override
            public String toString() {
                return "Status";
            }

            @Override
            public Class<?> getColumnClass() {
                return RaidGroup.Status.class;
            }

            @Override
            public RaidGroup.Status getValue(RaidGroup group) {
                return group.getAttributes().getStatus();
            }
        },
        REBUILD {
            @Override
            public String toString() {
                return "Rebuild";
            }

            @Override
            public Class<?> getColumnClass() {
                return RaidOperation.class;
            }

            @Override
            public RaidOperation getValue(RaidGroup group) {
                return group.getAttributes().getOperation();
            }
        },
        ATTRIBUTES {
            @Override
            public String toString() {
                return "Attributes";
            }

            @Override
            public Class<?> getColumnClass() {
                return RaidGroup.Attributes.class;
            }

            @Override
            public RaidGroup.Attributes getValue(RaidGroup group) {
                // The cell holds the whole attributes object. JTable chooses a default renderer by
                // the column class, so a renderer registered for RaidGroup.Attributes would be
                // used for this column.
                return group.getAttributes();
            }
        };

        public abstract Object getValue(RaidGroup group);
        public abstract Class<?> getColumnClass();
        /**
         * Declaring toString abstract makes every constant supply its own header text, which
         * getColumnName returns.
         */
        public abstract String toString();
    }

    /**
     * values() builds a new array on every call, so it is called once here rather than on every
     * cell lookup.
     */
    private static final Column[] COLUMNS = Column.values();

    /**
     * Default constructor.
     */
    public RaidGroupTableModel() {}

    /**
     * Creates a RAID Group table model for the specified manager.  This form
     * uses a {@code RaidGroupListener} to automatically synchronize the
     * contents with the {@code RaidManager}.
     *
     * @param manager manager of RAID Groups
     */
    public RaidGroupTableModel(RaidManager manager) {
        RaidGroupListener spy = new RaidGroupAdapter() {
            @Override
            public void groupCreated(RaidGroupEvent rge) {
                add(rge.getGroup());
            }
            @Override
            public void groupDeleted(RaidGroupEvent rge) {
                remove(rge.getGroup());
            }
            @Override
            public void groupReconfigured(RaidGroupPropertyEvent rgpe) {
                // The row index is looked up when the event arrives, because earlier add and
                // remove calls can shift rows. Only that one row is marked as updated.
                int row = indexOf(rgpe.getGroup());
                fireTableRowsUpdated(row, row);
            }
        };

        spy = (RaidGroupListener)EventQueueTrampoline.newInstance(spy, RaidGroupListener.class);
        manager.addRaidGroupListener(spy);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValueAt(int row, int col) {
        // Both indexes are used without checks. For example, col 2 selects CAPACITY, and an index
        // outside 0 to 6 makes the array access throw.
        return COLUMNS[col].getValue(items.get(row));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getColumnClass(int col) {
        return COLUMNS[col].getColumnClass();
    }

    /**
     * Returns the number of columns.
     *
     * @return number of columns
     */
    @Override
    public int getColumnCount() {
        // This is always 7, one per Column constant.
        return COLUMNS.length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getColumnName(int col) {
        return COLUMNS[col].toString();
    }
}
