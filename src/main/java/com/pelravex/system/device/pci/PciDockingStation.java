/*
 * Represents base class 0x0A devices and passes its own ClassCode so that descriptions name
 * docking station subclasses.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.device.Device;

public class PciDockingStation extends PciDevice
{
    public static final int BASE_CLASS_CODE = 0x0A;

    protected PciDockingStation(Device parent, Handle handle, Properties properties)
    {
        super(parent, handle, new PciDockingStation.ClassCode(properties.getClassCode()), properties);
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
            return "Docking station";
        }

        @Override
        public String getDeviceType()
        {
            switch (subClass)
            {
                case 0x00:
                    return "Generic docking station";
                case 0x80:
                    return "Other docking station";
                default:
                    // Unlisted subclasses report the full code in unpadded hex, e.g. 0x0A0100
                    // gives "Unknown docking station: 0xa0100".
                    return "Unknown docking station: 0x" + Integer.toHexString(cc);
            }
        }
    }
}
