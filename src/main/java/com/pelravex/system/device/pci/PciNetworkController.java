/*
 * Represents base class 0x02 devices and passes its own ClassCode so that descriptions name
 * network subclasses.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.device.Device;

public class PciNetworkController extends PciDevice
{
    public static final int BASE_CLASS_CODE = 0x02;

    protected PciNetworkController(Device parent, Handle handle, Properties properties)
    {
        super(parent, handle, new PciNetworkController.ClassCode(properties.getClassCode()), properties);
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
            return "Network controller";
        }

        @Override
        public String getDeviceType()
        {
            // Only the subclass byte is checked, so the interface byte never changes the text.
            switch (subClass)
            {
                case 0x00:
                    return "Ethernet controller";
                case 0x01:
                    return "Token Ring controller";
                case 0x02:
                    return "FDDI controller";
                case 0x03:
                    return "ATM controller";
                case 0x80:
                    return "Other network controller";
                default:
                    // Unlisted subclasses report the full code in unpadded hex, e.g. 0x020400
                    // gives "Unknown network controller: 0x20400".
                    return "Unknown network controller: 0x" + Integer.toHexString(cc);
            }
        }
    }
}
