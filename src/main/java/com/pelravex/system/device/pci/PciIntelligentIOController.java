/*
 * Represents base class 0x0E devices and passes its own ClassCode so that descriptions use its own
 * wording.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.device.Device;

public class PciIntelligentIOController extends PciDevice
{
    public static final int BASE_CLASS_CODE = 0x0E;

    protected PciIntelligentIOController(Device parent, Handle handle, Properties properties)
    {
        super(parent, handle, new PciIntelligentIOController.ClassCode(properties.getClassCode()), properties);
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
            return "Intelligent I/O Controller";
        }

        @Override
        public String getDeviceType()
        {
            // Only subclass 0x00 is named; any other subclass gives the unknown text, e.g.
            // 0x0E0100 gives "Unknown intelligent I/O controller: 0xe0100".
            switch (subClass)
            {
                case 0x00:
                    return "Intelligent I/O Controller";
                default:
                    return "Unknown intelligent I/O controller: 0x" + Integer.toHexString(cc);
            }
        }
    }
}
