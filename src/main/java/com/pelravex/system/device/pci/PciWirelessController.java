/*
 * Describes PCI devices whose base class code is 0x0d. The constructor wraps the raw class code
 * from the properties in the nested ClassCode and passes it to PciDevice. That class maps the
 * sub-class to a wireless controller type.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class PciWirelessController extends PciDevice
{
    public static final int BASE_CLASS_CODE = 0x0d;

    protected PciWirelessController(final Device parent, final SystemObject.Handle handle, final Properties properties)
    {
        super(parent, handle, new ClassCode(properties.getClassCode()), properties);
    }

    @Override
    final int getBaseClassCode()
    {
        return BASE_CLASS_CODE;
    }

    /**
     * Holds no state beyond the cc and subClass fields inherited from PciDevice.ClassCode.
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
            return "Wireless Controller";
        }

        @Override
        public String getDeviceType()
        {
            // Sub-classes 0x00, 0x01, 0x10 and 0x80 are named. Any other sub-class, such as 0x02,
            // gets the fallback text with the full class code printed in hex.
            switch (subClass)
            {
                case 0x00:
                    return "iRDA compatible controller";
                case 0x01:
                    return "Consumer IR controller";
                case 0x10:
                    return "RF controller";
                case 0x80:
                    return "Other wireless controller";
                default:
                    return "Unknown wireless controller: 0x" + Integer.toHexString(cc);
            }
        }
    }

}
