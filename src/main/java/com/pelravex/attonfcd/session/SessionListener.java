package com.pelravex.attonfcd.session;

import java.util.EventListener;

/**
 * A class that implements this interface can register with the {@link SessionMonitor} to
 * receive notification of changes to session activity.  A session is considered to be
 * "inactive" if a user switches to another login session and considered "active" when a user
 * switches back to this session (or logs on for the first time).
 * 
 *
 */
public interface SessionListener extends EventListener {
    
    /**
     * Called when session's state transitions from one state to another.
     * 
     * @param previousState
     *          the session's previous state.
     *          
     * @param newState
     *          the session's new state.
     */
    void sessionStateChanged(SessionState previousState, SessionState newState);
}
