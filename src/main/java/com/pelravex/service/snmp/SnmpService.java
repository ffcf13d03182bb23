/*
 * Remote contract for reading, committing, testing and monitoring an SNMP agent's configuration. A
 * configuration that has been read carries its generation. Passing it back to setSnmpConfiguration
 * lets the agent refuse the commit if the stored configuration changed in between. A caller should
 * therefore read, edit and then commit, and use the returned generation for any later commit.
 */
package com.pelravex.service.snmp;

import java.io.IOException;
import java.rmi.RemoteException;

public interface SnmpService {
    SnmpConfiguration getSnmpConfiguration() throws RemoteException;

    SnmpConfiguration getDefaultSnmpConfiguration() throws RemoteException;

    /**
     * Returns the new generation. Unless override is set, a configuration changed since cfg's
     * generation is refused with SnmpGenerationException.
     */
    int setSnmpConfiguration(SnmpConfiguration cfg, boolean override) throws SnmpException, RemoteException;

    void testSnmpConfiguration(SnmpConfiguration cfg) throws SnmpException, RemoteException;

    ServiceStates getSnmpServiceStates() throws RemoteException;

    /**
     * Returns the agent's MIB files as a zip archive.
     */
    byte[] getCustomMibs() throws IOException;
}
