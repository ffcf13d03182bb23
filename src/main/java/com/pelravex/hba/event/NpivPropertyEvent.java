package com.pelravex.hba.event;

import com.pelravex.hba.npiv.NpivManager;
import com.pelravex.hba.npiv.NpivVirtualPort;

/**
 * Event indicating a change in the state of a virtual port.
 */
public class NpivPropertyEvent extends NpivEvent {
    private final NpivVirtualPort.Attributes previous;
    private final NpivVirtualPort.Attributes current;

    /**
     * The new state is read from the port here, so build the event after the change is applied;
     * the caller supplies the earlier snapshot.
     */
    public NpivPropertyEvent(final NpivManager source, final NpivVirtualPort port, final NpivVirtualPort.Attributes previous) {
        super(source, port);
        this.current = port.getAttributes();
        this.previous = previous;
    }
    
    /**
     * Retrieves the changed state of the source port.
     * @return the current state (after the change)
     */
    public NpivVirtualPort.Attributes getNewState() {
        return current;
    }
    
    /**
     * Retrieves the previous state of the source port.
     * @return the state before the change
     */
    public NpivVirtualPort.Attributes getPreviousState() {
        return previous;
    }
}
