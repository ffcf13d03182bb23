/*
 * Table model whose rows are the items of its own list, leaving columns to subclasses. Each
 * mutator changes the list and then fires the matching row event. Null items are refused by add
 * and set. getItems hands out a copy.
 */
package com.pelravex.hbaconfig.raid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public abstract class ListTableModel<T> extends AbstractTableModel
{

    protected final List<T> items;

    protected ListTableModel()
    {
        items = new ArrayList<T>();
    }

    protected ListTableModel(List<? extends T> items)
    {
        // The list is copied, so later changes to the caller's list do not affect the rows.
        this.items = new ArrayList<T>(items);
    }

    public final int getRowCount()
    {
        return items.size();
    }

    public final boolean add(T item)
    {
        if (item == null) {
            throw new IllegalArgumentException();
        }

        // The size before adding is the new row's index; with three items the new row is 3.
        int row = items.size();
        items.add(item);
        fireTableRowsInserted(row, row);

        return true;
    }

    public final void add(int row, T item)
    {
        if (item == null) {
            throw new IllegalArgumentException();
        }

        items.add(row, item);
        fireTableRowsInserted(row, row);
    }

    public final boolean addAll(Collection<? extends T> c)
    {
        return addAll(items.size(), c);
    }

    public final boolean addAll(int index, Collection<? extends T> c)
    {
        boolean modified = items.addAll(index, c);

        if (modified) {
            // Adding three items at index 2 fires rows 2 to 4. An empty collection changes nothing
            // and fires no event.
            fireTableRowsInserted(index, index + c.size() - 1);
        }

        return modified;
    }

    public final boolean contains(Object item)
    {
        return items.contains(item);
    }

    public final void clear()
    {
        int count = items.size();

        // Skipping the empty case avoids an event for the range 0 to -1.
        if (count > 0) {
            items.clear();
            fireTableRowsDeleted(0, count - 1);
        }
    }

    public final T get(int index)
    {
        return items.get(index);
    }

    public final void set(int index, T elem)
    {
        if (elem == null) {
            throw new NullPointerException();
        }

        // No event is fired when the new element equals the one it replaces.
        if (!elem.equals(items.set(index, elem))) {
            fireTableRowsUpdated(index, index);
        }
    }

    public final List<T> getItems()
    {
        return new ArrayList<T>(items);
    }

    public final int indexOf(Object item)
    {
        return items.indexOf(item);
    }

    public final boolean remove(Object item)
    {
        boolean modified = false;

        if (item != null) {
            // Walking backward keeps the indices of rows not yet visited valid. Every equal
            // occurrence is removed, and a null argument returns false.
            for (int i = items.size() - 1; i >= 0; i--) {
                if (item.equals(items.get(i))) {
                    modified |= remove(i) != null;
                }
            }
        }

        return modified;
    }

    public final T remove(int index)
    {
        T item = items.remove(index);

        if (item != null) {
            fireTableRowsDeleted(index, index);
        }

        return item;
    }

    public final boolean removeAll(Collection<?> c)
    {
        boolean modified = false;

        // True if any element of c caused at least one row to be removed.
        for (Object o : c) {
            modified |= remove(o);
        }

        return modified;
    }

}
