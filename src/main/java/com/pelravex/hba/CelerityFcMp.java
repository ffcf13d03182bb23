/*
 * Adds multipath support to the CelerityFC adapter driver. The constructor decides, per operating
 * system, whether to build a native event dispatcher and an MP ioctl provider. The inner
 * dispatcher turns matching native notifications into MP events, fired through the shared
 * MpEventSupport instance. Listeners register with that same instance through the add/remove
 * methods. On macOS the IOKit path matches a numeric message code, and on Linux the binary path
 * matches a marker plus this adapter's PCI bus and devfn.
 */
package com.pelravex.hba;

import com.pelravex.hba.mp.MpEventSupport;
import com.pelravex.hba.mp.MpIoctlSupport;
import com.pelravex.system.BinaryEventDispatcher;
import com.pelravex.system.IONotificationDispatcher;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.pci.PciDevice;

import java.nio.ByteBuffer;

/**
 * Implementation of the multi-path support interface for the IoctlProvider
 * supplied by this class' parent interface.
 */
class CelerityFcMp extends CelerityFC
    implements MpIoctlSupport
{
    private final EventDispatcher eventDispatcher;
    private final IoctlProvider mpProvider;

    private final MpEventSupport mpEvents = new MpEventSupport(this);


    /**
     * Sole constructor taking the usual suspects.
     * 
     * @param parent the parent device
     * @param handle the parent device handle
     * @param properties the driver properties
     */
    CelerityFcMp(
        PciDevice parent,
        SystemObject.Handle handle,
        DeviceDriver.Properties properties)
    {
        super(parent, handle, properties);
        final OperatingSystem os = parent.getOperatingSystem();
        // A dispatcher is built only when there is a controlled device, because the Linux dispatch
        // path reads that device's PCI bus, device and function numbers; otherwise the field stays
        // null.
        if (null != controlledDevice) {
            if (!os.isMacOSX() && !os.isLinux()) {
                eventDispatcher = null;
            } else {
                eventDispatcher = new EventDispatcher();
            }
        } else {
            eventDispatcher = null;
        }

        // On Linux the provider exists only when the adapter reports the MP feature or the driver
        // name ends in "mp" in any case, so a name like "xyzMP" qualifies.
        if (parent.getOperatingSystem().isLinux()) {
            // Without the MP feature, fall back to checking the driver name.
            if (features.contains(HwiHbaGetAdapInfo.Feature.MP)
                || properties.getName().toLowerCase().endsWith("mp"))
            {
                mpProvider = newMpIoctlProvider("CelerityFcMp",
                    "MP");
            } else {
                mpProvider = null;
            }
        } else {
            // Every non-Linux system gets a provider with no feature or name check.
            mpProvider =
                newMpIoctlProvider("CelerityFcMp", "MP");
        }
    }


    /**
     * Null when the OS is neither macOS nor Linux, or when there is no controlled device.
     */
    @Override
    protected Object getEventDispatcher()
    {
        return eventDispatcher;
    }


    // MpIoctlSupport interface


    @Override
    public IoctlProvider getMpProvider()
    {
        // Null only on Linux when neither the MP feature nor the "mp" name suffix was present.
        return mpProvider;
    }


    @Override
    public void addMpEventListener(MpIoctlSupport.EventListener l)
    {
        // Both dispatch paths fire through this same mpEvents instance, so a listener added here
        // receives events from either platform.
        mpEvents.addMpEventListener(l);
    }


    @Override
    public void removeMpEventListener(MpIoctlSupport.EventListener l)
    {
        mpEvents.removeMpEventListener(l);
    }

    // Implementation class


    private class EventDispatcher
        implements IONotificationDispatcher,
                   BinaryEventDispatcher
    {
        // IOKit specific event dispatcher


        private final int IOKIT_MP_MESSAGE = 0xE3FF8001;


        @Override
        public boolean dispatch(
            Number event,
            Object arg)
        {
            // Only the one IOKit message code is handled; any other code returns false without
            // firing.
            switch (event.intValue()) {
            case IOKIT_MP_MESSAGE:
                // The notification argument is passed to listeners unchanged.
                mpEvents.fireMpEvent(0, arg);
                return true;

            default:
                return false;
            }
        }

        // Linux specific event dispatcher


        private final int LINUX_MP_MESSAGE = 0x4F545441;


        @Override
        public boolean dispatch(
            int type,
            ByteBuffer event)
        {
            // Both checks must pass: type 0, and the first four bytes, read in the buffer's byte
            // order, equal the marker; the absolute getInt leaves the buffer position unchanged.
            if (type != 0 || event.getInt(0) != LINUX_MP_MESSAGE) {
                return false;
            }
            // Only events addressed to this adapter's bus and devfn are handled.
            final PciDevice.Properties prop = controlledDevice.properties;
            // Packs device and function into one devfn byte, for example device 2 and function 1
            // give (2 << 3) | 1 = 17.
            final int devfn =
                (prop.getDeviceNumber() << 3) | prop.getFunctionNumber();
            // Masking with 0xFF reads the bytes as unsigned, so a stored 0xFF compares as 255
            // rather than -1.
            if (prop.getBusNumber() != (0xFF & event.get(4))
                || devfn != (0xFF & event.get(5)))
            {
                return false;
            }
            // Unlike the IOKit path, this path passes no payload to listeners.
            CelerityFcMp.this.mpEvents.fireMpEvent(0, null);
            return true;
        }
    }
}
