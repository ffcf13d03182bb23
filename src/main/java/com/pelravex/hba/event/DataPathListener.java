/*
 * Lets a listener hear of paths added to, removed from or changed within a path set.
 */
package com.pelravex.hba.event;

import java.util.EventListener;

/**
 * Listener for changes to the paths of a path set.
 */
public interface DataPathListener extends EventListener {
    void pathAdded(DataPathEvent event);

    void pathRemoved(DataPathEvent event);

    /**
     * Called with the path's or its controller's attributes before the change.
     */
    void pathChanged(DataPathPropertyEvent event);
}
