/*
 * An InstallationException for an installation that was cut short. The InterruptedException
 * constructor wraps it with a fixed message, and the others pass the message and cause through. No
 * installer output is ever attached.
 */
package com.pelravex.service.host;

public class InterruptedInstallationException
        extends InstallationException {
    
    public InterruptedInstallationException(final InterruptedException ie) {
        super("Installation interrupted", ie);
    }
    
    public InterruptedInstallationException(final String msg) {
        super(msg);
    }
    
    public InterruptedInstallationException(final String msg,
                                            final Throwable cause) {
        super(msg, cause);
    }
}
