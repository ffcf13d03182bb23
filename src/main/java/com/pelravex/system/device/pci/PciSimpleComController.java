/*
 * Describes PCI devices whose base class code is 0x07. The constructor builds the nested ClassCode
 * from the raw class code in the properties and hands it to PciDevice. That class turns the
 * sub-class into a short device type name.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class PciSimpleComController extends PciDevice
{
    public static final int BASE_CLASS_CODE = 0x07;

    protected PciSimpleComController(final Device parent, final SystemObject.Handle handle, final Properties properties)
    {
        super(parent, handle, new ClassCode(properties.getClassCode()), properties);
    }

    @Override
    final int getBaseClassCode()
    {
        return BASE_CLASS_CODE;
    }

    /**
     * Adds no state; it reads the subClass and cc fields inherited from PciDevice.ClassCode.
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
            return "Simple communication controller";
        }

        @Override
        public String getDeviceType()
        {
            // Sub-classes 0x00, 0x01 and 0x80 are named. Any other value falls to default, which
            // prints the whole class code in hex so the unmatched value can still be seen.
            switch (subClass)
            {
                case 0x00:
                    return "Serial controller";
                case 0x01:
                    return "Parallel port";
                case 0x80:
                    return "Other communication device";
                default:
                    return "Unknown communication device: 0x" + Integer.toHexString(cc);
            }
        }
    }

}
