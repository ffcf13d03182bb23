package com.pelravex.system.remote;

/**
 * Base interface for AsyncIoctlTask. This interface is extended by library specific subinterface.
 * An implementing class would need to keep track of the IOCTL and any data
 * associated with the IOCTL to enable it to complete any required,
 * send back the status of the IOCTL and any data that is to be returned.
 */
public interface AsyncIoctlTask
{
}
