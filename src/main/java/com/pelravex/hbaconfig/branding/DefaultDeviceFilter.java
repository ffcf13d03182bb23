/*
 * Accepts ATTO adapters, virtual buses and SCSI targets outright, PCI devices only by class code,
 * and SCSI devices unless they are phantom or unknown. Every other device is rejected.
 */
package com.pelravex.hbaconfig.branding;

import com.pelravex.hba.AttoHBA;
import com.pelravex.hba.vbus.AttoVirtualBus;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.scsi.ScsiDevice;
import com.pelravex.system.device.scsi.ScsiTarget;
import com.pelravex.system.device.scsi.ScsiUnknownDevice;

/**
 * A DeviceFilter that works with all ATTO Adapters
 */
public final class DefaultDeviceFilter implements DeviceFilter
{
    @Override
    public boolean include(Device device)
    {
        // Tested before the PCI branch, so an AttoHBA is accepted whatever its class code.
        if (device instanceof AttoHBA)
        {
            return true;
        }
        else if (device instanceof PciDevice)
        {
            PciDevice pci = (PciDevice) device;
            PciDevice.ClassCode cc = pci.getClassCode();
            // Each of the four codes is compared with the mask 0xFFFF00, whose low byte is zero
            // like each code's.
            return cc.matches(0x0C0400, 0xFFFF00)
                    || cc.matches(0x010000, 0xFFFF00)
                    || cc.matches(0x010400, 0xFFFF00)
                    || cc.matches(0x010700, 0xFFFF00);
        }
        else if (device instanceof ScsiDevice)
        {
            return !device.getName().equals("PHANTOM_DEVICE")
                    && !(device instanceof ScsiUnknownDevice);
        }
        else if (device instanceof ScsiTarget || device instanceof AttoVirtualBus)
        {
            return true;
        }
        return false;
    } // End include(Device) method

} // End DefaultDeviceFilter Class
