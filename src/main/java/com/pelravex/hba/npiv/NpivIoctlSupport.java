/*
 * Supplies the IoctlProvider through which NPIV requests are sent, plus a name and registration
 * for raw driver events delivered as a source, an id and info.
 */
package com.pelravex.hba.npiv;

import com.pelravex.hba.IoctlProvider;

public interface NpivIoctlSupport {
    
    IoctlProvider getNpivProvider();
    
    String getName();
    
    void addNpivEventListener(EventListener l);
    
    void removeNpivEventListener(EventListener l);
    
    static interface EventListener extends java.util.EventListener {
        
        void eventReceived(NpivIoctlSupport source, int id, Object evtInfo);
        
    }
}
