package com.pelravex.system.device;

import com.pelravex.system.SystemObject;
import com.pelravex.system.event.DeviceDriverEvent;
import com.pelravex.system.event.DeviceDriverListener;
import com.pelravex.system.event.DeviceEvent;
import com.pelravex.system.event.SystemEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A generic representation of a hardware device.
 */
public abstract class Device
        extends SystemObject {

    /**
     * Volatile so getDriver can read it without the lock. Only dispatchEvent assigns it, on LOADED
     * and UNLOADED events.
     */
    private volatile DeviceDriver driver = null;

    /**
     * A device may be managed by another device.  For instance, SCSI devices
     * are managed by a controller device.  We construct a parent hierarchy
     * to deal with these managed devices so that all devices in a system
     * appear as a top level device (instead of hiding child devices behind
     * their managed devices).
     *
     * <p>This virtualParent is a "pointer" to the controlling device.  If
     * is null if the device has no controlling device.
     */
    private volatile Device virtualParent = null;


    protected Device(Device parent, SystemObject.Handle handle,
                     String name, Properties properties) {

        super (parent, handle, name, properties);
    }

    @Override
    public String getName() {
        return super.getName();
    }

    public abstract String getVendorName();

    public abstract String getRevision();

    /**
     * Identifies the device electronics' format.  Most hardware devices
     * do not map directly to a bare OS device and this interface type
     * identifies the interface to the next layer in the I/O hierarchy
     * (e.g. SCSI crossing a PCI bus).
     */
    public abstract String getInterfaceType();

    /**
     * A human readable string identifying the class of the device.
     */
    public abstract String getDeviceType();


    /**
     * Describes how the device is managed by the system.  For instance, this
     * string might show a device attached to a hub device such as
     * {@code something like Hub3:Port2:Slot14}.  This description
     * should never be used programmatically but is rather meant to be
     * a human-readable translation of the device location and hierarchy.
     */
    public abstract String getLocation();


    /**
     * Get the driver of the device if one is loaded.  This reference may be
     * null if no driver is loaded.
     *
     * @return the driver that controls the device.
     */
    public final DeviceDriver getDriver() {
        return driver;
    }


    /**
     * Get the parent device that controls the device.
     *
     * @return  the device that controls the device.
     */
    public final Device getVirtualParent() {
        return virtualParent;
    }

    /**
     * Copy-on-write: add and remove install a new list rather than changing the old one, so
     * fireDriverEvent can iterate a snapshot without holding the lock. Null means no listeners.
     */
    private List<DeviceDriverListener> driverListeners = null;

    /**
     * Register a listener for driver events. If the device already has a
     * loaded driver, the <tt>DeviceDriverListener</tt> will be fired
     * immediately with the loaded driver.
     *
     * @param l The <tt>DeviceDriverListener</tt>.
     */
    public synchronized void addDriverListener(DeviceDriverListener l) {
        if (l == null) return;

        if (driverListeners == null) {
            driverListeners = new ArrayList<DeviceDriverListener>();
        }
        else {
            // Copy before adding so a snapshot held by fireDriverEvent never changes under it.
            // Duplicates are not rejected.
            driverListeners = new ArrayList<DeviceDriverListener>(driverListeners);
        }

        driverListeners.add(l);
        // Read the volatile field once so the null check and the event use the same driver. This
        // callback runs while this device's lock is held.
        DeviceDriver driver = this.driver;

        if (driver != null) {
            l.driverLoaded(new DeviceDriverEvent(driver, DeviceDriverEvent.Type.LOADED));
        }
    }

    /**
     * Remove a driver listener from the device.
     *
     * @param l The <tt>DeviceDriverListener</tt> to be removed from the device.
     */
    public synchronized void removeDriverListener(DeviceDriverListener l) {
        if (l == null || driverListeners == null) return;

        // Matches by equals and removes only the first occurrence of a listener added more than
        // once.
        int index = driverListeners.indexOf(l);

        if (index == -1) return;

        // Removing the last listener resets the field to null rather than leaving an empty list.
        if (driverListeners.size() == 1) {
            driverListeners = null;
        }
        else {
            driverListeners = new ArrayList<DeviceDriverListener>(driverListeners);
            driverListeners.remove(index);
        }
    }

    /**
     * Callbacks run outside the lock on the snapshot taken here, so listeners added or removed
     * meanwhile do not see this event.
     */
    private void fireDriverEvent(DeviceDriverEvent e) {
        final List<DeviceDriverListener> listeners;

        synchronized (this) {
            listeners = driverListeners;
        }

        if (listeners == null) return;

        for (int i = 0; i < listeners.size(); i++) {
            switch (e.getType()) {
                case LOADED:
                    listeners.get(i).driverLoaded(e);
                    break;
                case UNLOADED:
                    listeners.get(i).driverUnloaded(e);
                    break;
                default:
                    // impossible case
            }
        }
    }

    /**
     * Fired to a device when an event fires.  This method is called after
     * each subclass has had a chance to process the event and should not
     * be overriden.  Instead, each subclass should handle events normally
     * (by processing all expected events) and pass on any events that it
     * does not process.
     */
    @Override
    protected final void dispatchEvent(SystemEvent event) {
        if (event instanceof DeviceEvent) {
            final DeviceEvent de = (DeviceEvent)event;

            switch (de.getType()) {
                case ADDED:
                    Device dev = de.getDevice();
                    // The source of an ADDED event becomes the added device's virtual parent. It
                    // is set before processDeviceEvent, so subclasses already see it.
                    dev.virtualParent = (Device)de.getSource();

                    // processed in processDeviceEvent

                    break;
            }

            // This event belongs to the device.  It needs to be processed by
            // each subclass before the device acts on the event itself.
            processDeviceEvent(de);
        }
        else if (event instanceof DeviceDriverEvent) {
            DeviceDriverEvent dde = (DeviceDriverEvent)event;

            switch (dde.getType()) {
                case LOADED:
                    // A second LOADED while a driver is set is logged and dropped. Neither the
                    // listeners nor processDriverEvent see it.
                    if (driver != null) {
                        getHost().getLogger().warning(
                                "A driver is already loaded for " +
                                this.getName());
                        return;
                    }
                    // The field is set before listeners fire, so getDriver called inside a
                    // callback returns the new driver.
                    driver = dde.getDriver();
                    fireDriverEvent(dde);
                    break;
                case UNLOADED:
                    // Compared by reference. An UNLOADED for any driver other than the current one
                    // is logged and dropped.
                    if (driver != dde.getDriver()) {
                        getHost().getLogger().warning("The driver unloaded from " +
                                this.getName() + " does not match the existing driver");
                        return;
                    }
                    driver = null;
                    fireDriverEvent(dde);
                default:
            }

            // This event belongs to the device driver.  Process it normally
            // but allow the subclass indirectly handle the event.
            processDriverEvent(dde);
        }
        else {
            super.dispatchEvent(event);
        }
    }

    /**
     * Process a <tt>DeviceEvent</tt>.
     *
     * @param event The <tt>DeviceEvent</tt> that has fired.
     */
    protected void processDeviceEvent(DeviceEvent event) {
        // Passing an unhandled event here forwards it to SystemObject's dispatch.
        super.dispatchEvent(event);
    }

    /**
     * Process a <tt>DeviceDriverEvent</tt>.
     *
     * @param event The <tt>DeviceDriverEvent</tt> that has fired.
     */
    protected void processDriverEvent(DeviceDriverEvent event) {
        super.dispatchEvent(event);
    }

    /**
     * returns a string that uniquely identifies this device.  The method
     * may be useful for determining with physical device a particular OS
     * device corresponds to.
     */
    @Override
    public String toString() {
        // Calls every abstract getter. A null value, such as a missing vendor, appears as "null"
        // in the text.
        return super.toString()+" {Device= name: "+getName()+ ", revision: "+
            getRevision()+", type: "+getDeviceType()+", interface: "+
            getInterfaceType()+", manufactured by: "+getVendorName()+
            ", located at: "+getLocation()+ "}";
    }
}
