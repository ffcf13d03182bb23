/*
 * Event naming the virtual port affected by an NPIV change, with the NpivManager that raised it as
 * source; toString appends the port to EventObject's text.
 */
package com.pelravex.hba.event;

import com.pelravex.hba.npiv.NpivManager;
import com.pelravex.hba.npiv.NpivVirtualPort;

import java.util.EventObject;

public class NpivEvent extends EventObject {
    private final NpivVirtualPort port;


    public NpivEvent(final NpivManager source, final NpivVirtualPort port) {
        super(source);
        this.port = port;
    }

    public NpivVirtualPort getPort() {
        return port;
    }

    @Override
    public String toString() {
        return super.toString() + ", port=" + port;
    }
}
