/*
 * Describes PCI devices whose base class code is 0x0c. The constructor builds the nested ClassCode
 * from the raw class code in the properties and passes it to PciDevice. That class maps the
 * sub-class, and for some sub-classes also the programming interface, to a device type string.
 * getBaseClassCode is final, so every instance reports 0x0c.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class PciSerialBusController extends PciDevice
{
    public static final int BASE_CLASS_CODE = 0x0c;

    protected PciSerialBusController(final Device parent, final SystemObject.Handle handle, final Properties properties)
    {
        super(parent, handle, new ClassCode(properties.getClassCode()), properties);
    }

    @Override
    final int getBaseClassCode()
    {
        return BASE_CLASS_CODE;
    }

    /**
     * Reads the inherited subClass, iface and cc fields; it adds no state of its own.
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
            return "Serial bus controller";
        }

        @Override
        public String getDeviceType()
        {
            // Sub-classes 0x00, 0x03 and 0x07 switch again on the iface field, because their names
            // depend on the programming interface. The other listed sub-classes are named by
            // sub-class alone.
            switch (subClass)
            {
                case 0x00:
                    // Every inner branch returns, including the default, so nothing falls through
                    // into the next outer case. An unlisted interface under a known sub-class
                    // therefore gets that sub-class's own "Unknown" text rather than the generic
                    // one at the end.
                    switch (iface)
                    {
                        case 0x00:
                            return "FireWire (IEEE 1394) Controller";
                        case 0x10:
                            return "FireWire (IEEE 1394) OpenHCI Controller";
                        default:
                            return "Unknown FireWire controller: 0x" + Integer.toHexString(cc);
                    }
                case 0x01:
                    return "ACCESS bus";
                case 0x02:
                    return "SSA";
                case 0x03:
                    // Interface 0x80 gets the plain "USB Controller" name. Any interface other
                    // than 0x00, 0x10 and 0x80 reaches the inner default.
                    switch (iface)
                    {
                        case 0x00:
                            return "USB Universal Host Controller";
                        case 0x10:
                            return "USB Open Host Controller";
                        case 0x80:
                            return "USB Controller";
                        default:
                            return "Unknown USB controller: 0x" + Integer.toHexString(cc);
                    }
                case 0x04:
                    return "Fibre Channel Controller";
                case 0x05:
                    return "SMBus (System Management Bus)";
                case 0x06:
                    return "InfiniBand Controller";
                case 0x07:
                    switch (iface)
                    {
                        case 0x00:
                            return "IPMI SMIC Interface";
                        case 0x01:
                            return "IPMI Kybd Controller Style Interface";
                        case 0x02:
                            return "IPMI Block Transfer Interface";
                        default:
                            return "Unknown IMPI interface: 0x" + Integer.toHexString(cc);
                    }
                case 0x08:
                    return "SERCOS Interface";
                case 0x09:
                    return "CANbus";
                default:
                    // Reached for any sub-class outside 0x00 to 0x09. It prints the full class
                    // code in hex without leading zeros.
                    return "Unknown serial bus controller: 0x" + Integer.toHexString(cc);
            }
        }
    }

}
