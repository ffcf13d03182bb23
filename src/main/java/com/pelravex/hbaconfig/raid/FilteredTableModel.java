package com.pelravex.hbaconfig.raid;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * Updatable TableModel which filters its contents of another
 * TableModel.
 *
 * This TableModel is only <b>partially</b> updatable, please see
 * {@link #include(int)} for details on dynamic inclusion.
 */
public abstract class FilteredTableModel extends MappingTableModel {

    /**
     * View row i shows delegate row delegateIndices.get(i), in ascending delegate order. The
     * no-argument constructor leaves this null until setTableModel runs.
     */
    protected List<Integer> delegateIndices;

    protected FilteredTableModel(TableModel model)
    {
        super(model);
    }

    protected FilteredTableModel()
    {
    }

    public final int getRowCount()
    {
        return delegateIndices.size();
    }

    /**
     * determines if a row should be included in the view TableModel.
     *
     * Inclusion is re-evaluated for all rows whenever the delegate
     * TableModel fires a change event.
     *
     * @param row index in the delegate TableModel.
     * @return <code>true</code> if the row should be displayed.
     */
    protected abstract boolean include(int row);

    /**
     * Note that the model filter is updated when the delegate is set.
     * @param model the delegate <code>TableModel</code>
     */
    @Override
    protected void setTableModel(TableModel model)
    {
        super.setTableModel(model);

        // The delegate listener is registered before the first filter pass.
        updateIndices();
    }

    /**
     * Refilter the delegate view.
     *
     * @return The old list of indices, so you can fire the right type of event
     */
    protected final List<Integer> updateIndices()
    {
        // The old list is null on the first call.
        List<Integer> old = delegateIndices;

        delegateIndices = new ArrayList<Integer>();

        for (int i = 0; i < delegate.getRowCount(); i++) {
            if (include(i)) {
                delegateIndices.add(i);
            }
        }

        return old;
    }

    protected final void processChange(TableModelEvent e)
    {
        // A last row of -1 marks a structure change. It is refiltered and then forwarded.
        if (e.getLastRow() == -1) {
            // Structure changed, pass it on.
            updateIndices();
            fireTableChanged(new TableModelEvent(this, -1, -1,
                                                 e.getColumn(), e.getType()));
        }
        else if (e.getType() == TableModelEvent.INSERT) {
            // Refilter first so the inserted rows already have view indices. The clamp turns an
            // open-ended last row into a real one, e.g. Integer.MAX_VALUE with 5 delegate rows
            // becomes 4.
            updateIndices();

            int[] view = getViewRange(e.getFirstRow(), Math.min(e.getLastRow(),
                                                                delegate.getRowCount() - 1));

            if (view != null) {
                fireTableChanged(new TableModelEvent(this,
                                                     view[0], view[1],
                                                     e.getColumn(),
                                                     TableModelEvent.INSERT));
            }
        }
        else if (e.getType() == TableModelEvent.DELETE) {
            // Without any included rows the range lookup below would
            // throw IndexOutOfBoundsException
            if (delegateIndices.size() == 0) {
                return;
            }

            // The range is taken before refiltering because the deleted rows can only be found in
            // the old indices. It is clamped to the last included delegate row.
            int[] view = getViewRange(e.getFirstRow(), Math.min(e.getLastRow(),
                                                                convertRowIndexToModel(delegateIndices.size() - 1)));

            updateIndices();

            if (view != null) {
                fireTableChanged(new TableModelEvent(this,
                                                     view[0], view[1],
                                                     e.getColumn(),
                                                     TableModelEvent.DELETE));
            }
        }
        else {
            int[] view = getViewRange(e.getFirstRow(), Math.min(e.getLastRow(),
                                                                delegate.getRowCount() - 1));

            // The first range came from the old indices. If none of the changed rows were included
            // before, the retry finds rows that the refilter has just included.
            List<Integer> oldIndices = updateIndices();

            if (view == null) {
                // New range, update (if there is one)
                view = getViewRange(e.getFirstRow(), Math.min(
                        e.getLastRow(),
                        delegate.getRowCount() - 1));
            }

            if (view != null) {
                // Keeps the "to the end of the table" marker the delegate sent.
                if (e.getLastRow() == Integer.MAX_VALUE) {
                    // handle case where last row is Integer.MAX_VALUE
                    view[1] = Integer.MAX_VALUE;
                }

                fireTableChanged(new TableModelEvent(this,
                                                     view[0], view[1],
                                                     TableModelEvent.ALL_COLUMNS,
                                                     e.getType()));
            }

            // A change in size is reported at the end of the view, e.g. 3 rows growing to 5 fires
            // an insert of rows 3..4.
            if (oldIndices.size() < delegateIndices.size()) {
                fireTableRowsInserted(oldIndices.size(), delegateIndices.size() - 1);
            }
            else if (oldIndices.size() > delegateIndices.size()) {
                fireTableRowsDeleted(delegateIndices.size(), oldIndices.size() - 1);
            }
        }
    }


    public final int convertRowIndexToModel(int viewIndex) throws IndexOutOfBoundsException
    {
        return delegateIndices.get(viewIndex).intValue();
    }

    public final int convertRowIndexToView(int modelIndex)
    {
        // -1 maps to -1; delegate rows that are not included also give -1.
        return (modelIndex == -1) ? -1 : delegateIndices.indexOf(modelIndex);
    }

    /**
     * Returns the first and last view rows whose delegate rows lie in [modelStart, modelEnd], or
     * null if none do. Example: indices [1, 4, 7] and range 2..7 give {1, 2}.
     */
    private int[] getViewRange(int modelStart, int modelEnd)
    {
        int start = -1;
        int end = -1;

        for (int i = modelStart; start == -1 && i <= modelEnd; i++) {
            start = convertRowIndexToView(i);
        }

        if (start != -1) {
            if (modelStart == modelEnd) {
                end = start;
            }

            for (int i = modelEnd; i > modelStart && end == -1; i--) {
                end = convertRowIndexToView(i);
            }

            if (end == -1) {
                end = start;
            }

            return new int[]{start, end};
        }
        else {
            return null;
        }
    }
}
