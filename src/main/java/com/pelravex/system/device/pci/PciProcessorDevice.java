package com.pelravex.system.device.pci;

import com.pelravex.system.device.Device;

/**
 * Represents base class 0x0B devices and passes its own ClassCode so that descriptions name
 * processor subclasses.
 */
public class PciProcessorDevice extends PciDevice
{
    public static final int BASE_CLASS_CODE = 0x0B;

    protected PciProcessorDevice(Device parent, Handle handle, Properties properties)
    {
        super(parent, handle, new PciProcessorDevice.ClassCode(properties.getClassCode()), properties);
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
            return "Processor device";
        }

        @Override
        public String getDeviceType()
        {
            // The named subclass values are not contiguous, so for example 0x03 or 0x30 falls to
            // the default branch.
            switch (subClass)
            {
                case 0x00:
                    return "386 processor";
                case 0x01:
                    return "486 processor";
                case 0x02:
                    return "Pentium processor";
                case 0x10:
                    return "Alpha processor";
                case 0x20:
                    return "PowerPC processor";
                case 0x40:
                    return "Co-processor";
                default:
                    // Unlisted subclasses report the full code in unpadded hex, e.g. 0x0B0300
                    // gives "Unknown processor device: 0xb0300".
                    return "Unknown processor device: 0x" + Integer.toHexString(cc);
            }
        }
    }
}
