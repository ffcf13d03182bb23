/*
 * Empty implementations of every DataPathListener callback, so subclasses override only the
 * data-path events they handle.
 */
package com.pelravex.hba.event;

public abstract class DataPathAdapter implements DataPathListener {
    protected DataPathAdapter() {
    }

    public void pathAdded(final DataPathEvent event) {
    }

    public void pathRemoved(final DataPathEvent event) {
    }

    public void pathChanged(DataPathPropertyEvent event) {
    }
}
