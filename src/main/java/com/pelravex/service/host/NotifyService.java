/*
 * A remote service that reads, sets and tests the notification settings as one whole NotifyConfig.
 * setConfiguration returns a NotifyConfig, and both setConfiguration and testConfiguration can
 * reject a config with IllegalArgumentException.
 */
package com.pelravex.service.host;

import com.pelravex.system.remote.CfgdException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.rmi.Remote;

public interface NotifyService extends Remote {
    
    NotifyConfig getConfiguration()
            throws IOException, InterruptedIOException, CfgdException;
    
    NotifyConfig setConfiguration(NotifyConfig config)
            throws IOException, InterruptedIOException, CfgdException,
                   IllegalArgumentException;
    
    void testConfiguration(NotifyConfig config)
            throws IOException, InterruptedIOException, CfgdException,
                   IllegalArgumentException;
}
