/*
 * Event that carries the sequence number of a newly added health record, with the firing
 * HealthProfileProxy as its source. Only this package can construct it.
 */
package com.pelravex.hbaconfig.health;

import java.util.EventObject;

public class HealthProfileEvent extends EventObject
{
    private static final long serialVersionUID = -48775618573525205L;
    private final int sn;

    HealthProfileEvent(HealthProfileProxy source, int sn)
    {
        super(source);
        this.sn = sn;
    }
    
    @Override
    public HealthProfileProxy getSource()
    {
        return (HealthProfileProxy) source;
    }
    
    public int getSequenceNumber()
    {
        return sn;
    }
}
