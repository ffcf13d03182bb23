/*
 * Represents base class 0x01 devices and passes its own ClassCode so that descriptions name
 * storage subclasses such as SCSI, RAID or SATA.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.device.Device;

public class PciMassStorageController extends PciDevice
{
    public static final int BASE_CLASS_CODE = 0x01;

    protected PciMassStorageController(Device parent, Handle handle, Properties properties)
    {
        super(parent, handle, new PciMassStorageController.ClassCode(properties.getClassCode()), properties);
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
            return "Mass storage controller";
        }

        @Override
        public String getDeviceType()
        {
            // Only the subclass byte is checked, so 0x010601 and 0x010600 both give "SATA
            // controller".
            switch (subClass)
            {
                case 0x00:
                    return "SCSI bus controller";
                case 0x01:
                    return "IDE controller";
                case 0x02:
                    return "Floppy disk controller";
                case 0x03:
                    return "IPI bus controller";
                case 0x04:
                    return "RAID controller";
                case 0x05:
                    return "ATA controller";
                case 0x06:
                    return "SATA controller";
                case 0x07:
                    return "SAS controller";
                case 0x80:
                    return "Other mass storage controller";
                default:
                    // Unlisted subclasses report the full code in unpadded hex, e.g. 0x010900
                    // gives "Unknown mass storage controller: 0x10900".
                    return "Unknown mass storage controller: 0x" + Integer.toHexString(cc);
            }
        }
    }
}
