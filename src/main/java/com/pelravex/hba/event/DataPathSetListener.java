/*
 * Receives attribute changes of a path set.
 */
package com.pelravex.hba.event;

import java.util.EventListener;

/**
 * Listener for changes to the attributes of a path set.
 */
public interface DataPathSetListener extends EventListener {
    void pathSetChanged(DataPathSetEvent event);
}
