package com.pelravex.hbaconfig.scheduling.table;

import com.pelravex.hba.vda.MediaScanTask;
import com.pelravex.hbaconfig.raid.ListTableModel;
import com.pelravex.vda.ScheduledTask;
import com.pelravex.vda.ScheduledTime;
import com.pelravex.vda.Task;

/**
 * A table model for maintaining a list of scheduled operations.
 */
public class ScheduledTaskTableModel extends ListTableModel<ScheduledTask> {
    
    /**
     * Declaration order sets the model column indices: COLUMNS indexes by position, and
     * ColumnModelFactory maps columns by ordinal, so reordering these constants changes which data
     * each column shows.
     */
    public enum Column {
        /**
         * Names the column in which the operation type is displayed.
         */
        OPERATION {
            @Override
            public String toString() {
                return "Operation";
            }

            @Override
            public Class<?> getColumnClass() {
                return String.class;
            }

            @Override
            public String getValue(ScheduledTask task) {
                // Assumes every scheduled task wraps a non-null task.
                return task.getTask().getDescription();
            }
        },

        /**
         * Names the column in which the target of the operation is displayed.
         */
        TARGET {
            @Override
            public String toString() {
                return "Target";
            }

            @Override
            public Class<?> getColumnClass() {
                return String.class;
            }

            @Override
            public String getValue(ScheduledTask task) {
                Task theTask = task.getTask();
                // Only media scan tasks carry a target group; any other task type shows "Unknown".
                if (theTask instanceof MediaScanTask) {
                    MediaScanTask mst = (MediaScanTask)theTask;
                    return mst.getGroupName();
                }
                else {
                    return "Unknown";
                }
            }
        },

        /**
         * Names the column in which the frequency of the scheduled operation is displayed.
         */
        FREQUENCY {
            @Override
            public String toString() {
                return "Frequency";
            }

            @Override
            public Class<?> getColumnClass() {
                return String.class;
            }

            @Override
            public String getValue(ScheduledTask task) {
                ScheduledTime theTime = task.getTime();
                // A task with no time shows an empty frequency instead of failing.
                return ((theTime == null) ? "" : theTime.getFrequency().toString());
            }
        },
        
        /**
         * Names the column in which the next run time for the operation is displayed.
         */
        TIME {
            @Override
            public String toString() {
                return "Time";
            }

            @Override
            public Class<?> getColumnClass() {
                // The raw ScheduledTime is returned, not text, so the date renderer can format it
                // and mark a null time as INVALID.
                return ScheduledTime.class;
            }

            @Override
            public ScheduledTime getValue(ScheduledTask task) {
                return task.getTime();
            }

        };
        
        /**
         * Returns the name of this column.
         * 
         * @return the name of this column.
         */
        @Override public abstract String toString();
        
        /**
         * Returns the class of all data in this column.
         * 
         * @return the class of all data in this column.
         */
        public abstract Class<?> getColumnClass();
        
        /**
         * Returns the task details to display for this column.
         * 
         * @param task the scheduled task for which the information is requested.
         * 
         * @return the information value for the requested task.
         */
        public abstract Object getValue(ScheduledTask task);
    }

    /**
     * Cached once, since values() returns a new array on every call.
     */
    private static final Column[] COLUMNS = Column.values();

    /**
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    /**
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Both indexes must be in range; an index outside COLUMNS or the item list throws.
        return COLUMNS[columnIndex].getValue(this.items.get(rowIndex));
    }

    /**
     * @see javax.swing.table.TableModel#getColumnClass(int)
     */
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return COLUMNS[columnIndex].getColumnClass();
    }
    
    /**
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    @Override
    public String getColumnName(final int col) {
        return COLUMNS[col].toString();
    }
}
