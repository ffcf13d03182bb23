package com.pelravex.hbaconfig.branding;

import com.pelravex.system.device.Device;

/**
 * An interface that determines whether a Device should be displayed in the list
 */
public interface DeviceFilter
{
    /**
     * @param device The Device to be tested
     * @return true if and only if the Device should be displayed
     */
    public boolean include(Device device);
    
} // End DeviceFilter Interface
