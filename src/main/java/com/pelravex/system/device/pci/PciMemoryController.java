/*
 * Represents base class 0x05 devices and passes its own ClassCode so that descriptions name memory
 * subclasses.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.device.Device;

public class PciMemoryController extends PciDevice
{
    public static final int BASE_CLASS_CODE = 0x05;

    protected PciMemoryController(Device parent, Handle handle, Properties properties)
    {
        super(parent, handle, new PciMemoryController.ClassCode(properties.getClassCode()), properties);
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
            return "Memory controller";
        }

        @Override
        public String getDeviceType()
        {
            switch (subClass)
            {
                case 0x00:
                    return "RAM controller";
                case 0x01:
                    return "FLASH controller";
                case 0x80:
                    return "Other memory controller";
                default:
                    // Unlisted subclasses report the full code in unpadded hex, e.g. 0x050200
                    // gives "Unknown memory controller: 0x50200".
                    return "Unknown memory controller: 0x" + Integer.toHexString(cc);
            }
        }
    }
}
