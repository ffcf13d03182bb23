/*
 * No-op NpivListener; subclass it and override only the virtual-port callbacks needed.
 */
package com.pelravex.hba.event;

public class NpivAdapter implements NpivListener {
	
    public void portCreated(final NpivEvent event) {
    }

    public void portDestroyed(final NpivEvent event) {
    }
    
    public void pathChanged(final NpivPropertyEvent event) {
    }
}
