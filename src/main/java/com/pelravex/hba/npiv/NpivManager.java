/*
 * Operations on one adapter's NPIV virtual ports, the problem state read from the driver, and
 * listener registration; DefaultNpivManager implements it.
 */
package com.pelravex.hba.npiv;

import com.pelravex.hba.event.NpivListener;
import com.pelravex.system.device.scsi.ScsiDevice;

import java.io.IOException;
import java.util.EnumSet;

public interface NpivManager {
    
    EnumSet<Problem> getProblems();
    
    int getProblemCode();
    
    int getMaxPorts();
    
    NpivVirtualPort createVirtualPort(NpivNamePair vPortID) throws IOException;
    
    void deleteVirtualPort(NpivVirtualPort port) throws IOException;
    
    NpivNamePair generatePortNames() throws IOException;
    
    NpivVirtualPortList getVirtualPorts();
    
    NpivPortMapping getPort(ScsiDevice device) throws IOException;
    
    void probe() throws IOException;
    
    void addNpivListener(NpivListener l);

    void removeNpivListener(NpivListener l);
    
    /**
     * Declaration order matters: DefaultNpivManager.probe maps each constant except UNKNOWN to bit
     * 1 << ordinal of the driver status, and UNKNOWN marks any other set bit.
     */
    enum Problem {
        
        REGISTRY,
        LINK_DOWN,
        TOPOLOGY,
        FABRIC,
        UNKNOWN
        
    }

}
