/*
 * Describes PCI devices whose base class code is 0x08. The constructor wraps the properties' raw
 * class code in the nested ClassCode and passes it to PciDevice. That class maps the sub-class to
 * names such as timer or DMA controller.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class PciSystemPeripheralDevice extends PciDevice
{
    public static final int BASE_CLASS_CODE = 0x08;

    protected PciSystemPeripheralDevice(final Device parent, final SystemObject.Handle handle, final Properties properties)
    {
        super(parent, handle, new ClassCode(properties.getClassCode()), properties);
    }

    @Override
    final int getBaseClassCode()
    {
        return BASE_CLASS_CODE;
    }

    /**
     * Reuses the inherited cc and subClass fields and overrides only the description methods.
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
            return "Base system peripheral";
        }

        @Override
        public String getDeviceType()
        {
            // Sub-classes 0x00 to 0x03 and 0x80 are named. Values from 0x04 to 0x7f and above 0x80
            // reach default, which prints the raw class code via Integer.toHexString.
            switch (subClass)
            {
                case 0x00:
                    return "PIC device";
                case 0x01:
                    return "DMA controller";
                case 0x02:
                    return "System timer";
                case 0x03:
                    return "RTC controller";
                case 0x80:
                    return "Other system peripheral";
                default:
                    return "Unknown system peripheral: 0x" + Integer.toHexString(cc);
            }
        }
    }

}
