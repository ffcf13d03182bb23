/*
 * Represents base class 0x09 devices and passes its own ClassCode so that descriptions name input
 * subclasses.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.device.Device;

public class PciInputDevice extends PciDevice
{
    public static final int BASE_CLASS_CODE = 0x09;
    
    protected PciInputDevice(Device parent, Handle handle, Properties properties)
    {
        super(parent, handle, new PciInputDevice.ClassCode(properties.getClassCode()), properties);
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

    private static class ClassCode extends PciDevice.ClassCode
    {
        protected ClassCode(int cc)
        {
            super(cc);
        }

        @Override
        public String getClassDefinition()
        {
            return "Input device";
        }

        @Override
        public String getDeviceType()
        {
            // Only the subclass byte is checked, so the interface byte never changes the text.
            switch (subClass)
            {
                case 0x00:
                    return "Keyboard controller";
                case 0x01:
                    return "Digitizer";
                case 0x02:
                    return "Mouse controller";
                case 0x03:
                    return "Scanner controller";
                case 0x04:
                    return "Gameport controller";
                case 0x80:
                    return "Other input controller";
                default:
                    // Unlisted subclasses report the full code in unpadded hex, e.g. 0x090500
                    // gives "Unknown input controller: 0x90500".
                    return "Unknown input controller: 0x" + Integer.toHexString(cc);
            }
        }
    }
}
