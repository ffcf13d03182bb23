/*
 * Represents base class 0x00 devices using the caller's ClassCode, so its descriptions come from
 * the base ClassCode methods.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.device.Device;

public class PciPreStandardDevice extends PciDevice
{
    public static final int BASE_CLASS_CODE = 0x00;

    protected PciPreStandardDevice(Device parent, Handle handle, PciDevice.ClassCode classCode,
      Properties properties)
    {
        super(parent, handle, classCode, properties);
        // The base check compares only the class byte; this one also throws
        // IllegalArgumentException when the subclass or interface byte differs from the
        // properties.
        if (this.classCode.cc != properties.getClassCode())
            throw new java.lang.IllegalArgumentException(getClass().getName() +
              " changed the class code.");
    }
    
    @Override
    final int getBaseClassCode()
    {
        return BASE_CLASS_CODE;
    }
}
