/*
 * A checked exception for driver installation failures that can carry the installer's text output
 * alongside the message and cause.
 */
package com.pelravex.service.host;

public class InstallationException extends Exception {
    /**
     * This is null when the exception is built by either constructor that takes no output string,
     * so callers of getInstallerOutput must allow for null.
     */
    private final String installerOutput;
    
    public InstallationException(String msg) {
        super(msg);
        this.installerOutput = null;
    }
    
    public InstallationException(String msg, Throwable cause) {
        super(msg, cause);
        this.installerOutput = null;
    }
    
    public InstallationException(String msg, String out) {
        super(msg);
        this.installerOutput = out;
    }
    
    public InstallationException(String msg, String out, Throwable cause) {
        super(msg, cause);
        this.installerOutput = out;
    }
    
    public String getInstallerOutput() {
        return installerOutput;
    }
}
