/*
 * Contract for reading the current or default system configuration and for storing one, optionally
 * as the new default; every call may throw ServiceException.
 */
package com.pelravex.service.syscfg;

import com.pelravex.service.ServiceException;

public interface SysCfgService {
    SystemConfiguration getSystemConfiguration() throws ServiceException;

    SystemConfiguration getSystemConfiguration(final SystemConfiguration defaultConfig) throws ServiceException;

    SystemConfiguration getDefaultSystemConfiguration() throws ServiceException;

    SystemConfiguration setSystemConfiguration(final SystemConfiguration sysconfig, final boolean makeDefault) throws ServiceException;

}
