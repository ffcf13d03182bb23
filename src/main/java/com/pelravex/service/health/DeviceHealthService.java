/*
 * A remote entry point that opens a HealthProfile at a path and registers a callback that hears of
 * added records.
 */
package com.pelravex.service.health;

import com.pelravex.system.remote.CfgdException;

import java.io.IOException;
import java.rmi.Remote;

public interface DeviceHealthService extends Remote {
    
    HealthProfile open(String path, DeviceHealthCallback callback)
            throws IOException, CfgdException;
}
