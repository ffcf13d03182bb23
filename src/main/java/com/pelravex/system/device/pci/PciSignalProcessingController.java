/*
 * Describes PCI devices whose base class code is 0x11. The constructor wraps the raw class code
 * from the properties in the nested ClassCode and passes it to PciDevice. Unlike the sibling
 * device classes shown here, this constructor is public.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class PciSignalProcessingController extends PciDevice
{
    public static final int BASE_CLASS_CODE = 0x11;

    public PciSignalProcessingController(final Device parent, final SystemObject.Handle handle, final Properties properties)
    {
        super(parent, handle, new ClassCode(properties.getClassCode()), properties);
    }

    @Override
    final int getBaseClassCode()
    {
        return BASE_CLASS_CODE;
    }

    /**
     * Supplies the class and device type text from the inherited subClass and cc fields.
     */
    private static class ClassCode extends PciDevice.ClassCode
    {
        protected ClassCode(final int cc)
        {
            super(cc);
        }

        @Override
        public String getClassDefinition()
        {
            return "Data Aquisition and Signal Processing Controller";
        }

        @Override
        public String getDeviceType()
        {
            // Only sub-classes 0x00 and 0x80 are named. Any other value returns the full class
            // code in hex, for example a cc of 0x110100 prints as "0x110100".
            switch (subClass)
            {
                case 0x00:
                    return "DPIO module";
                case 0x80:
                    return "Other signal processing controller";
                default:
                    return "Unknown signal processing : 0x" + Integer.toHexString(cc);
            }
        }
    }

}
