/*
 * Carries the path that a path-set change concerns, and adds it to EventObject's text in toString.
 */
package com.pelravex.hba.event;

import com.pelravex.hba.mp.DataPath;
import com.pelravex.hba.mp.DataPathSet;

import java.util.EventObject;

/**
 * Names the path affected; the source is always the DataPathSet holding it.
 */
public class DataPathEvent extends EventObject {
    /**
     * The path may differ from anything still held by the set after a removal.
     */
    private final DataPath path;


    public DataPathEvent(final DataPathSet source, final DataPath path) {
        super(source);
        this.path = path;
    }

    public DataPath getPath() {
        return path;
    }

    @Override
    public String toString() {
        return super.toString() + ", path=" + path;
    }
}
