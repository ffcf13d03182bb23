/*
 * A remote handle on an opened health profile. update returns an int, records are fetched by
 * index, and close releases the handle. Both update and getRecord can fail with
 * MonitoringDisabledException.
 */
package com.pelravex.service.health;

import com.pelravex.system.remote.CfgdException;

import java.io.IOException;
import java.rmi.Remote;

public interface HealthProfile extends Remote {

    DeviceHealthService getService();

    HealthRecord getRecord(int index)
            throws IOException, CfgdException, MonitoringDisabledException,
            IndexOutOfBoundsException;

    int update()
            throws IOException, CfgdException, MonitoringDisabledException;

    void close() throws IOException, CfgdException;
}
