/*
 * Represents base class 0x03 devices and passes its own ClassCode so that descriptions name
 * display subclasses.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.device.Device;

public class PciDisplayController extends PciDevice
{
    public static final int BASE_CLASS_CODE = 0x03;

    protected PciDisplayController(Device parent, Handle handle, Properties properties)
    {
        super(parent, handle, new PciDisplayController.ClassCode(properties.getClassCode()), properties);
    }
    
    /**
     * Must equal the base class byte of the properties' code, or the PciDevice constructor throws
     * IllegalStateException.
     */
    @Override
    final int getBaseClassCode()
    {
        return BASE_CLASS_CODE;
    }

    /**
     * Private nested type seen only as PciDevice.ClassCode; equals and hashCode still compare the
     * raw code.
     */
    private static class ClassCode extends PciDevice.ClassCode
    {
        protected ClassCode(int cc)
        {
            super(cc);
        }

        @Override
        public String getClassDefinition()
        {
            return "Display controller";
        }

        @Override
        public String getDeviceType()
        {
            switch (subClass)
            {
                case 0x00:
                    return "VGA compatible controller";
                case 0x01:
                    return "XGA compatible controller";
                case 0x80:
                    return "Other display controller";
                default:
                    // Unlisted subclasses report the full code in unpadded hex, e.g. 0x030200
                    // gives "Unknown display controller: 0x30200".
                    return "Unknown display controller: 0x" + Integer.toHexString(cc);
            }
        }
    }
}
