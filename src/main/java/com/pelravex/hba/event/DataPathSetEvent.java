/*
 * Carries a path set's previous attributes, so a listener can compare them with the current state.
 */
package com.pelravex.hba.event;

import com.pelravex.hba.mp.DataPathSet;

import java.util.EventObject;

/**
 * Event indicating a change in the state of a path set; the source is the DataPathSet.
 */
public class DataPathSetEvent extends EventObject {
    /**
     * This stays null on the set's first update, so listeners must handle a missing previous
     * state.
     */
    private final DataPathSet.Attributes previous;

    public DataPathSetEvent(final DataPathSet source, final DataPathSet.Attributes previous) {
        super(source);
        this.previous = previous;
    }

    /**
     * Retrieves the previous state of the source path set.
     * @return the state before the change (null on the first update)
     */
    public DataPathSet.Attributes getPreviousState() {
        return previous;
    }
}
