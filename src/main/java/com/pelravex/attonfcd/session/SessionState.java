package com.pelravex.attonfcd.session;

/**
 * This is a finite state machine that consists of two states:  ACTIVE and INACTIVE.
 * All transitions between states are triggered by changes to the active console session.
 * If a user other than the current user takes control of the console, the state of the
 * current user's session transitions from ACTIVE to INACTIVE.  Conversely, if the current
 * user switches to their session, the session transitions from INACTIVE to ACTIVE.
 * 
 *
 */
public enum SessionState {
    
    /**
     * Declaration order is the mapping for SessionMonitor's int states: ACTIVE is 0, INACTIVE is
     * 1. Reordering changes what those ints mean.
     */
    ACTIVE("Active"),
    INACTIVE("Inactive");
    
    private final String description;
    
    private SessionState(String description) {
        this.description = description;
    }
    
    /**
     * Returns the display text, not the constant name, so the result cannot be passed to valueOf.
     */
    @Override
    public String toString() {
        return description;
    }
}
