/*
 * Immutable node/port name pair. equals compares both names while hashCode uses only the port,
 * which stays consistent because equal pairs have equal ports.
 */
package com.pelravex.hba.npiv;

import com.pelravex.hba.WWNImpl;
import com.pelravex.system.device.WWN;

public final class NpivNamePair {
    
    private final WWN node, port;
    
    /**
     * Placeholder pair whose node and port are one shared 8-byte WWN; DefaultNpivManager uses it
     * before probe.
     */
    NpivNamePair() {
        WWN empty = new WWNImpl(new byte[8], 0);
        this.node = this.port = empty;
    }
    
    /**
     * Neither name may be null.
     */
    public NpivNamePair(WWN node, WWN port) {
        if (node == null) throw new IllegalArgumentException();
        if (port == null) throw new IllegalArgumentException();
        this.node = node;
        this.port = port;
    }
    
    public WWN getNodeName() {
        return node;
    }
    
    public WWN getPortName() {
        return port;
    }
    
    @Override
    public int hashCode() {
        return port.hashCode();
    }
    
    @Override
    public boolean equals(Object o) {
        if (o instanceof NpivNamePair) {
            NpivNamePair p = (NpivNamePair)o;
            return p.node.equals(node) && p.port.equals(port);
        } else {
            return false;
        }
    }
    
    @Override
    public String toString() {
        return String.format("NpivNamePair [node: %s, port: %s]", node, port);
    }

}
