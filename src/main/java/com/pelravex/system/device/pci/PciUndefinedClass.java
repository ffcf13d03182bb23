/*
 * Represents PCI devices in the 0xff base class. Unlike its siblings, it takes a ready-made
 * ClassCode from the caller.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class PciUndefinedClass extends PciDevice
{
    public static final int BASE_CLASS_CODE = 0xff;

    protected PciUndefinedClass(final Device parent, final SystemObject.Handle handle, final ClassCode classCode, final Properties properties)
    {
        super(parent, handle, classCode, properties);
        // Requires that the supplied ClassCode carries exactly the class code in the properties. A
        // mismatch makes the constructor throw IllegalArgumentException.
        if (this.classCode.cc != properties.getClassCode())
        {
            throw new IllegalArgumentException(getClass().getName() + " changed the class code.");
        }
    }

    @Override
    final int getBaseClassCode()
    {
        return BASE_CLASS_CODE;
    }

}
