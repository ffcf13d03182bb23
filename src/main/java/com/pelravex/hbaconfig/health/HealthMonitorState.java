package com.pelravex.hbaconfig.health;

import javax.swing.event.ChangeListener;

/**
 * This indirection is used by the health profile panel to abstract away the source of changing monitor states.
 */
public interface HealthMonitorState
{
    /**
     * Sets the monitoring state.
     * @param enabled the monitoring state
     */
    public void setMonitoringEnabled(boolean enabled);

    /**
     * Returns true if the monitoring state is enabled; false otherwise.
     * @return the monitoring state
     */
    public boolean getMonitoringEnabled();
    
    /**
     * Returns true when the monitoring state is in transition. The health profile panel
     * will take cues from the {@link ChangeListener}
     * @return true while the monitoring state is changing
     */
    public boolean isChanging();

    // Listeners are notified when the monitoring state is changed, or when it is done changing.
    public void addChangeListener(ChangeListener l);
    /**
     * The panel removes the same listener it added, when it leaves the display hierarchy.
     */
    public void removeChangeListener(ChangeListener l);
}
