/*
 * Represents base class 0x04 devices and passes its own ClassCode so that descriptions name
 * multimedia subclasses.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.device.Device;

public class PciMultimediaDevice extends PciDevice
{
    public static final int BASE_CLASS_CODE = 0x04;

    protected PciMultimediaDevice(Device parent, Handle handle, Properties properties)
    {
        super(parent, handle, new PciMultimediaDevice.ClassCode(properties.getClassCode()), properties);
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
            return "Multimedia device";
        }

        @Override
        public String getDeviceType()
        {
            switch (subClass)
            {
                case 0x00:
                    return "Video device";
                case 0x01:
                    return "Audio device";
                case 0x80:
                    return "Other multimedia device";
                default:
                    // Unlisted subclasses report the full code in unpadded hex, e.g. 0x040300
                    // gives "Unknown multimedia device: 0x40300".
                    return "Unknown multimedia device: 0x" + Integer.toHexString(cc);
            }
        }
    }
}
