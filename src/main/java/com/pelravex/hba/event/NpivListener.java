package com.pelravex.hba.event;

import java.util.EventListener;

/**
 * Listener for NPIV (virtual port) events.
 */
public interface NpivListener extends EventListener {
    void portCreated(NpivEvent event);

    void portDestroyed(NpivEvent event);
    
    /**
     * Called with the port's attributes before and after a state change.
     */
    void pathChanged(NpivPropertyEvent event);
}
