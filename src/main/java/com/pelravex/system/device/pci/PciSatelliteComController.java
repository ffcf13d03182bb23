/*
 * Describes PCI devices whose base class code is 0x0f. The constructor wraps the raw class code
 * from the supplied properties in the nested ClassCode and passes it to PciDevice. That nested
 * class turns the inherited sub-class field into readable text. getBaseClassCode reports the fixed
 * base class code for this family.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class PciSatelliteComController extends PciDevice
{
    public static final int BASE_CLASS_CODE = 0x0f;

    protected PciSatelliteComController(final Device parent, final SystemObject.Handle handle, final Properties properties)
    {
        super(parent, handle, new ClassCode(properties.getClassCode()), properties);
    }

    @Override
    final int getBaseClassCode()
    {
        return BASE_CLASS_CODE;
    }

    /**
     * Reuses the cc and subClass fields of PciDevice.ClassCode and overrides only the two text
     * methods.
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
            return "Satellite Communication Controller";
        }

        @Override
        public String getDeviceType()
        {
            // Only sub-classes 0x01 to 0x04 have names. The fallback prints the whole class code
            // through Integer.toHexString, which drops leading zeros, so a cc of 0x0f0500 prints
            // as "0xf0500".
            switch (subClass)
            {
                case 0x01:
                    return "TV satellite communication controller";
                case 0x02:
                    return "Audio satellite communication controller";
                case 0x03:
                    return "Voice satellite communication controller";
                case 0x04:
                    return "Data satellite communication controller";
                default:
                    return "Unknown satellite communication controller: 0x" + Integer.toHexString(cc);
            }
        }
    }

}
