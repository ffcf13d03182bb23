/*
 * Presents the rows of a delegate TableModel through an index mapping supplied by subclasses.
 * Column count, names and classes pass straight through to the delegate. Cell reads, writes and
 * editability translate only the row, using convertRowIndexToModel. Every change event from the
 * delegate goes to processChange.
 */
package com.pelravex.hbaconfig.raid;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Mapping for a TableModel.
 *
 * Rows of this model are mapped onto rows of a delegate TableModel;
 * change events of the delegate are passed to
 * {@link #processChange(TableModelEvent)}.
 */
public abstract class MappingTableModel extends AbstractTableModel
{

    protected TableModel delegate;


    protected MappingTableModel()
    {
    }

    protected MappingTableModel(TableModel model)
    {
        // setTableModel can be overridden, so a subclass override runs here before the subclass's
        // own field initializers.
        setTableModel(model);
    }

    protected void setTableModel(TableModel model)
    {
        if (model == null) {
            throw new IllegalArgumentException("null");
        }

        delegate = model;
        // Each call registers a new listener on the model it is given.
        delegate.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e)
            {
                processChange(e);
            }
        });
    }

    protected abstract void processChange(TableModelEvent e);

    public final TableModel getModel()
    {
        return delegate;
    }

    /**
     * Returns the first delegate column whose name equals val, where a null name matches a null
     * val. Returns -1 if no column matches.
     */
    public final int findColumn(String val)
    {
        for (int i = 0; i < delegate.getColumnCount(); i++) {
            String name = delegate.getColumnName(i);

            if (name == null) {
                if (val == null) {
                    return i;
                }
            }
            else {
                if (name.equals(val)) {
                    return i;
                }
            }
        }

        return -1;
    }

    public final Class<?> getColumnClass(int col)
    {
        return delegate.getColumnClass(col);
    }

    public final int getColumnCount()
    {
        return delegate.getColumnCount();
    }

    public final String getColumnName(int col)
    {
        return delegate.getColumnName(col);
    }

    public final Object getValueAt(int row, int col)
    {
        // Column indices are used unchanged; only the view row is mapped to a delegate row.
        return delegate.getValueAt(convertRowIndexToModel(row), col);
    }

    public final boolean isCellEditable(int row, int col)
    {
        return delegate.isCellEditable(convertRowIndexToModel(row), col);
    }

    public final void setValueAt(Object val, int row, int col)
    {
        delegate.setValueAt(val, convertRowIndexToModel(row), col);
    }

    abstract public int convertRowIndexToModel(int viewIndex);

    abstract public int convertRowIndexToView(int modelIndex);
}
