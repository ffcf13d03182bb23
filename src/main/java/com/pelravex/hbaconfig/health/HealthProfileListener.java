package com.pelravex.hbaconfig.health;

import java.util.EventListener;

/**
 * A listener for a {@link HealthProfileProxy}'s records being added.
 */
public interface HealthProfileListener extends EventListener
{
    /**
     * Invoked when a new health record is added.
     * 
     * @param e
     *            the event with the record's sequence number
     */
    public void recordAdded(HealthProfileEvent e);
}
