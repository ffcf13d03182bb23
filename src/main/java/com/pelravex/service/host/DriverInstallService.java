/*
 * Installs a driver from a zip file and returns an InstallationStatus, or throws
 * InstallationException.
 */
package com.pelravex.service.host;

import java.io.File;

public interface DriverInstallService {
    InstallationStatus installDriver(File zipFile)
            throws InstallationException;
}
