package com.pelravex.attonfcd.session;

import com.pelravex.attonfcd.AttonfcdApp;
import com.pelravex.attonfcd.library.NativeLibraryUser;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

/**
 * A finite state machine that enables the caller to query the session state for the
 * current user and to register for changes to session state. This finite state machine
 * consists of two states:  ACTIVE and INACTIVE.  The triggering event for session state
 * transitions is always a change to the active console session.  Thus, if another user
 * switches to a different session, the current user's session transitions from ACTIVE to
 * INACTIVE.  Conversely, if the current user switches to their session, the session
 * transitions from INACTIVE to ACTIVE.
 * 
 *
 */
public class SessionMonitor extends NativeLibraryUser {

    /**
     * These values double as indexes into SessionState.values(), so they must match the enum's
     * declaration order: ACTIVE at 0, INACTIVE at 1.
     */
    private static final int STATE_ACTIVE   = 0;
    private static final int STATE_INACTIVE = 1;

    /**
     * Eagerly created singleton. The constructor only builds the monitor thread; it neither loads
     * the library nor starts the thread.
     */
    private static final SessionMonitor INSTANCE = new SessionMonitor();

    private int sessionState;
    private final Thread monitorThread;
    private final EventListenerList listeners = new EventListenerList();
    /**
     * Set by init() once the library has been extracted. From then on init() returns true at once,
     * whatever nativeInit returned.
     */
    private volatile boolean initialized = false;

    /**
     * Singleton constructor.  Creates a new instance and sets its session state to Active.
     */
    private SessionMonitor() {
        super("attonfcdsession");
        sessionState = STATE_ACTIVE;
        monitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the monitor thread. A false result is only logged, and the thread then
                // ends.
                if (!nativeRun()) {
                    getLogger().log(Level.WARNING,
                            "An error occurred monitoring for session state changes: "
                            + " " + getErrorMessage(getErrorCode()) + " (Code "
                            + getErrorCode() + ")");
                }
            }
        });
        monitorThread.setName("ATTO Session Monitor");
    }
    
    public static SessionMonitor getInstance() {
        return INSTANCE;
    }

    /**
     * Performs all initialization necessary for this instance to start listening for changes
     * to the state of the user's session.
     * 
     * @return  {@code true} if this monitor was successfully initialized, {@code false} if
     *          a failure occurred during initialization.
     *          
     * @throws IOException
     *          if an error occurs extracting the native library that provides functionality
     *          for monitoring the user's session.
     *          
     * @throws UnsatisfiedLinkError
     *          if the native library cannot be mapped into memory.
     */
    public boolean init() throws IOException, UnsatisfiedLinkError {
        // Repeat calls do not extract the library again or start the thread a second time.
        // Thread.start throws if it is called twice.
        if (initialized)    return true;
        
        // Boolean.getBoolean is true only when this system property holds "true", ignoring case.
        // Any other value, or no value, takes the else branch.
        if (Boolean.getBoolean("com.pelravex.attonfcd.session.SessionMonitor.debug")) {
            super.extractLibrary(true, true);
        }
        else {
            super.extractLibrary(true, false);
        }
        initialized = true;
        
        // Must follow extraction, because the native methods need the library in memory.
        if (!nativeInit()) {
            getLogger().log(Level.WARNING,
                    "An error occurred initializing the native library to monitor for session state changes: "
                    + " " + getErrorMessage(getErrorCode()) + " (Code" + getErrorCode() + ")");
            getLogger().log(Level.INFO,
                    "Detecting user context switches will not be enabled for this session");
            return false;
        }
        
        // Started only after nativeInit succeeds. After a failure, release() still works, since
        // join() on a thread that was never started returns immediately.
        monitorThread.start();
        
        return true;
    }
    
    /**
     * Frees all resources this instance has acquired.
     */
    public void release() {
        if (!initialized) return;
        // If the native loop cannot be stopped, return before join() and nativeRelease.
        if (!nativeStop()) {
            getLogger().log(Level.WARNING,
                    "An error occurred stopping the thread that moniors for session state changes: "
                    + " " + getErrorMessage(getErrorCode()) + " (Code" + getErrorCode() + ")");
            return;
        }
        
        // Join the thread
        try {
            // Wait for nativeRun to return before nativeRelease frees the native resources.
            monitorThread.join();
        }
        catch (InterruptedException ie) {
            // The interrupt is only logged. It is not re-asserted, and release goes on to
            // nativeRelease.
            getLogger().log(Level.WARNING,
                    "An error occurred stopping the thread that monitors for session state changes: "
                    + ie.getMessage(), ie);
        }
        
        if (!nativeRelease()) {
            getLogger().log(Level.WARNING,
                            "An error occurred releasing the native resources for the process that moniors for session state changes: "
                            + " " + getErrorMessage(getErrorCode()) + " (Code "
                            + getErrorCode() + ")");
        }
    }
            
    /**
     * Returns the current state of the session.
     * 
     * @return  the current state of the user's session.
     */
    public SessionState getSessionState() {
        // The int state is used as an ordinal; a value outside 0..1 throws
        // ArrayIndexOutOfBoundsException.
        return SessionState.values()[sessionState];
    }

    /**
     * Adds the input session state listener to the list of listeners for state changes. 
     * 
     * @param listener
     *          the listener to receive notification when the session state changes.
     */
    public synchronized void addSessionListener(SessionListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("The listener instance cannot be null");
        }
        // EventListenerList keeps duplicates, so a listener added twice is notified twice. Each
        // remove drops one registration.
        listeners.add(SessionListener.class, listener);
    }
    
    /**
     * Removes the input session state listener from the list of listeners for state changes. 
     * 
     * @param listener
     *          the listener to receive notification when the session state changes.
     */
    public synchronized void removeSessionListener(SessionListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("The listener instance cannot be null");
        }
        listeners.remove(SessionListener.class, listener);
    }

    /**
     * Invoked from native code.. This is the mechanism by which the registered listeners
     * are informed of changes to the session state.
     * 
     * @param oldState
     *          the old session state.
     * @param newState
     *          the new session state.
     */
    private synchronized void fireSessionChanged(int oldState, int newState) {
        // getListeners returns a snapshot array. The monitor lock is held while listeners run, so
        // add/remove calls from other threads wait until the loop ends. A listener that throws
        // stops delivery to the rest.
        for (SessionListener sl : listeners.getListeners(SessionListener.class)) {
            sl.sessionStateChanged(SessionState.values()[oldState],
                    SessionState.values()[newState]);
        }
    }
    
    /**
     * Logs go to the application's logger, named after AttonfcdApp.
     */
    private Logger getLogger() {
        return Logger.getLogger(AttonfcdApp.class.getName());
    }
    
    private native boolean nativeInit();
    private native boolean nativeRelease();
    private native boolean nativeRun();
    private native boolean nativeStop();
    private native int getErrorCode();
    private native String getErrorMessage(int errorCode);
}
