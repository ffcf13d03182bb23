package com.pelravex.hbaconfig.npiv;

import com.pelravex.hba.WWNImpl;
import com.pelravex.system.device.WWN;

import java.text.ParseException;

/**
 * Wraps a WWN for display; shows all zeros when no valid WWN is held.
 */
public class WwnProxy {
    private final WWN wwn;
    
    public WwnProxy(WWN wwn) {
        this.wwn = wwn;
    }
    
    public WwnProxy(String value) {
        WWN wwn = null;
        
        // An unparseable string leaves wwn null. getWwn then returns null, and toString shows all
        // zeros.
        try {
            wwn = new WWNImpl(value);
        } catch(ParseException pe) {
            wwn = null;
        }
        
        this.wwn = wwn;
    }
    
    public WWN getWwn() {
        return wwn;
    }
    
    @Override
    public String toString() {
        return (wwn != null) ? wwn.toString() : "00:00:00:00:00:00:00:00";
    }
}
