/*
 * Keeps the physical device tree of a Host as Node objects indexed by integer device handle, with
 * the host's root device at handle 0, and turns additions and removals into device and driver
 * events. addDevice links a new device under its parent's node; for SCSI LUNs, when a multipath
 * target factory could be loaded, it first inserts or reuses a shared ScsiTarget node between
 * them. Removal walks children depth first, fires driver-unloaded and device-removed events to the
 * parent device, and drops a target once its last LUN is gone. dispatchEvent fans events out to
 * the registered device and driver listeners.
 */
package com.pelravex.system;

import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.scsi.ScsiDevice;
import com.pelravex.system.device.scsi.ScsiTarget;
import com.pelravex.system.event.DeviceDriverEvent;
import com.pelravex.system.event.DeviceDriverListener;
import com.pelravex.system.event.DeviceEvent;
import com.pelravex.system.event.DeviceListener;
import com.pelravex.system.event.SystemEvent;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This tracks the attached devices on the system by keeping a concurrent hash
 * map of the physical tree. Although the logical and physical SCSI trees will
 * be separate, their relationship to devices is maintained for simplicity of
 * handling events.
 */
final class DeviceTree {
    protected static final Logger LOG;
    static {
        // The empty name selects the root logger, so these messages follow the global logging
        // configuration.
        LOG = Logger.getLogger("");
    }

    /* System properties that disable creation of multipath targets */
    private static final boolean INHIBIT_MP_TARGETS = Boolean.getBoolean("com.pelravex.system.skipTargets")
            || Boolean.getBoolean("com.pelravex.system.classic");
    /**
     * Stays null when either system property is true or the factory class cannot be loaded and
     * instantiated; every multipath branch below checks for null.
     */
    private static final SystemObject.Factory MP_TARGET_FACTORY;
    static {
        if (!INHIBIT_MP_TARGETS) {
            SystemObject.Factory sf = null;
            try {
                // The factory is found by name through reflection, and setAccessible lets its
                // no-argument constructor be called even if it is not public.
                Class<?> cl = Class.forName("com.pelravex.hba.mp.MpScsiTarget$Factory");
                Constructor ctor = cl.getDeclaredConstructor();
                ctor.setAccessible(true);
                sf = (com.pelravex.system.SystemObject.Factory) ctor.newInstance();
            } catch (Exception e) {
                // Any failure here only disables multipath targets: the warning is logged and
                // devices are still linked directly under their parents.
                LOG.log(Level.WARNING, "Multipathed targets cannot be created", e);
            }
            MP_TARGET_FACTORY = sf;
        } else {
            MP_TARGET_FACTORY = null;
        }
    }

    private final Host host;
    /**
     * Indexes every registered node by its handle cast to int; being concurrent, it can be read
     * from other threads while the tree changes.
     */
    private final Map<Integer, Node> physTreeNodes = new ConcurrentHashMap();
    private final Node rootNode;
    /**
     * Maps each multipath target to its node so later LUNs of the same target reuse it; it is
     * allocated only when the factory exists, so it is null exactly when MP_TARGET_FACTORY is.
     * Target nodes are kept here, not in physTreeNodes.
     */
    private final Map<ScsiTarget, Node> scsiTargets;

    public DeviceTree(Host host) {
        this.host = host;
        // The root node has no parent and is registered under handle 0, which removeDevice refuses
        // to remove.
        rootNode = new Node(null, host.rootDevice);
        physTreeNodes.put(0, rootNode);
        if (MP_TARGET_FACTORY != null) {
            scsiTargets = new HashMap();
        } else {
            scsiTargets = null;
        }
    }

    /**
     * Retrieves a Device from the map.
     */
    public Device getDevice(int handle) {
        Node node = physTreeNodes.get(handle);
        if (node != null)
            return node.device;
        return null;
    }

    /**
     * Adds the driver and dispatches an event for it.
     */
    public void addDriver(DeviceDriver driver) {
        DeviceDriverEvent event = new DeviceDriverEvent(driver, DeviceDriverEvent.Type.LOADED);
        SystemObject device = driver.getControlledDevice();
        // The LOADED event is handed to the controlled device's dispatchEvent rather than straight
        // to this tree's listeners.
        device.dispatchEvent(event);
    }

    /**
     * Removes the driver for the device with the given handle and dispatches
     * event for it.
     */
    public void removeDriver(int handle) {
        Node node = physTreeNodes.get(handle);
        if (node != null) {
            removeDriver(node.device.getDriver());
        } else {
            LOG.log(Level.WARNING, "Device {0} not found to unload driver", handle);
        }
    }

    /**
     * Marks the driver dead before dispatching UNLOADED, so handlers receive a driver that is
     * already marked.
     */
    private void removeDriver(DeviceDriver driver) {
        ((SystemObject) driver).markDead();
        System.err.printf("%nDriver unloaded: %s%n", driver);
        DeviceDriverEvent event = new DeviceDriverEvent(driver, DeviceDriverEvent.Type.UNLOADED);
        SystemObject device = driver.getControlledDevice();
        device.dispatchEvent(event);
    }

    /**
     * Adds a device to the device tree and fires a device added event.
     */
    public void addDevice(Device device) {
        // A handle already in the map is only logged, so adding the same device twice neither
        // replaces its node nor fires a second event.
        if (!physTreeNodes.containsKey((int) device.getHandle())) {
            Device parentDev = (Device) device.getPhysicalParent();
            // The parent must already be registered; otherwise only a SEVERE message is logged and
            // the device is not added, so parents have to be added before their children.
            Node parentNode = physTreeNodes.get((int) parentDev.getHandle());
            if (parentNode != null) {
                if (device instanceof ScsiDevice && MP_TARGET_FACTORY != null) {
                    /* Properties of the new LUN */
                    ScsiDevice.Properties sp = (ScsiDevice.Properties) device.properties;
                    /* Get the multipath target */
                    ScsiTarget.Properties stprops = new ScsiTargetProperties(sp);
                    // The factory probes for a target built from the LUN's bus, target ID, vendor,
                    // product and revision, under a handle of -1; the scsiTargets lookup finds an
                    // existing node only if the returned target equals one already stored.
                    ScsiTarget target = (ScsiTarget) MP_TARGET_FACTORY.probe(parentDev, new SystemObject.Handle(-1L, null, "MP target for " + device.getHandle()), stprops);
                    if (target != null) {
                        Node targetNode = scsiTargets.get(target);
                        // First LUN of a target: the target node is created under the original
                        // parent and announced before the LUN itself.
                        if (targetNode == null) {
                            // add it
                            targetNode = new Node(parentNode, (Device) target);
                            scsiTargets.put(target, targetNode);
                            parentNode.addChild(targetNode);
                            dispatchDeviceAdded(parentDev, (Device) target);
                        }
                        // reparent
                        parentNode = targetNode;
                        // From here the LUN is attached under the target, and its ADDED event goes
                        // to the target device instead of the original parent; two LUNs on bus 0,
                        // target 3 thus become siblings under one target node that was added once.
                        parentDev = (Device) target;
                    }
                }
                Node thisNode = new Node(parentNode, device);
                // Only the device's own node enters physTreeNodes, and it is registered before the
                // event fires, so getDevice called while handling the event already finds it.
                physTreeNodes.put((int) device.getHandle(), thisNode);
                parentNode.addChild(thisNode);
                dispatchDeviceAdded(parentDev, device);
            } else {
                LOG.log(Level.SEVERE, "No parent node {0} found for {1}:{2}.", new Object[]{parentDev.getHandle(), device.getName(),
                            device.getHandle()});
            }
        } else {
            LOG.log(Level.WARNING, "New device {0} already exists as {1}", new Object[]{device.getHandle(),
                        physTreeNodes.get((int) device.getHandle())});
        }
    }

    /**
     * Removes a device from the device tree and fires a device removed event.
     *
     * @param handle identifies the device to remove.
     */
    public void removeDevice(int handle) {
        if (handle == 0) /* the root device itself cannot be added or removed */ {
            return;
        }
        // The node leaves the handle map first; removeNodeAndChildren then detaches it and its
        // whole subtree.
        Node node = physTreeNodes.remove(handle);
        if (node != null) {
            removeNodeAndChildren(node);
        } else {
            LOG.log(Level.WARNING, "No device {0} found to be removed.", handle);
        }
    }

    private void removeNodeAndChildren(Node node) {
        if (node == rootNode) {
            return;
        }

        // The local reference keeps pointing at the same list even after removeChild sets the
        // node's field to null, so the loop ends when the last child is gone; always taking
        // element 0 works because each removal shrinks that list.
        List<Node> children = node.children;
        if (children != null) {
            while (!children.isEmpty()) {
                removeNodeAndChildren(children.get(0));
            }
        }

        // A target node is already gone once its last LUN has been removed.
        if (node.parent.children == null || !node.parent.children.contains(node)) {
            return;
        }
        removeLeafDevice(node);
    }

    /**
     * Detaches one node, marks its device dead, unloads its driver, and only then fires REMOVED to
     * the parent device, so listeners see the device already gone from the tree.
     */
    private void removeLeafDevice(Node node) {
        Node parentNode = node.parent;

        Device device = node.device;
        Device parent = parentNode.device;

        parentNode.removeChild(node);
        // A second removal of the same handle has no effect when removeDevice already took it out.
        physTreeNodes.remove((int) node.device.getHandle());
        ((SystemObject) device).markDead();

        /* dispatch driver removal and device removal events */
        DeviceDriver driver = device.getDriver();
        if (driver != null) {
            removeDriver(driver);
        }
        dispatchDeviceRemoved(parent, device);

        /* Remove orphaned scsi targets */
        if (parent instanceof ScsiTarget) {
            ScsiTarget target = (ScsiTarget) parent;
            List<ScsiDevice> luns = target.getLuns();
            // When target.getLuns() reports no LUNs left, the target is dropped from scsiTargets
            // and removed the same way, one level up; deleting the last of two LUNs also removes
            // their shared target.
            if (luns.isEmpty()) {
                scsiTargets.remove(target);
                removeLeafDevice(parentNode);
            }
        }
    }

    /**
     * Removes every device below the root, then forces the maps back to their just-constructed
     * state, logging a warning for anything the recursive removal left behind.
     */
    public void purge() {
        List<Node> children = rootNode.children;
        if (children != null) {
            while (!children.isEmpty()) {
                removeNodeAndChildren(children.get(0));
            }
        }

        // verify initial conditions
        if (!physTreeNodes.containsValue(rootNode) || physTreeNodes.size() > 1) {
            LOG.log(Level.WARNING, "{0} physical tree nodes remain after purge.", physTreeNodes.size());
            // Drops every entry whose node is not the root, working through the map's values view.
            physTreeNodes.values().retainAll(Collections.singleton(rootNode));
        }

        if (scsiTargets != null && !scsiTargets.isEmpty()) {
            LOG.log(Level.WARNING, "{0} SCSI target nodes remain after purge.", scsiTargets.size());
            scsiTargets.clear();
        }

        if (rootNode.children != null && !rootNode.children.isEmpty()) {
            LOG.log(Level.WARNING, "Root node still has {0} children after purge.", rootNode.children.size());
            rootNode.children.clear();
        }
    }

    /**
     * Handles a driver event for the device with the given handle; a stack
     * trace is printed when the device has a driver.
     */
    public void dispatchDriverEvent(int handle, ByteBuffer data) {
        Node node = physTreeNodes.get(handle);
        if (node != null) {
            DeviceDriver driver = node.device.getDriver();
            if (driver != null) {
                Thread.dumpStack();
            }
        } else {
            LOG.log(Level.WARNING, "Missing device {0} for event processing.", handle);
        }
    }

    /**
     * Dispatches an event to the parent device of the new device being added.
     */
    private static void dispatchDeviceAdded(Device parent, Device device) {
        DeviceEvent de = new DeviceEvent(parent, device, DeviceEvent.Type.ADDED);
        SystemObject dev = parent;
        dev.dispatchEvent(de);
    }

    /**
     * Dispatches an event to the parent device of the device being removed.
     */
    private static void dispatchDeviceRemoved(Device parent, Device device) {
        System.err.printf("%nRemoved device: %s%n", device);
        DeviceEvent de = new DeviceEvent(parent, device, DeviceEvent.Type.REMOVED);
        SystemObject dev = parent;
        dev.dispatchEvent(de);
    }

    // -- Event Dispatcher
    void dispatchEvent(SystemEvent e) {
        // Events of any other class, and types not listed in the switches, are ignored.
        if (e instanceof DeviceEvent) {
            DeviceEvent de = (DeviceEvent) e;
            switch (de.getType()) {
                case ADDED:
                    fireDeviceAdded(de);
                    break;
                case REMOVED:
                    fireDeviceRemoved(de);
                    break;
            }
        } else if (e instanceof DeviceDriverEvent) {
            DeviceDriverEvent dde = (DeviceDriverEvent) e;
            switch (dde.getType()) {
                case LOADED:
                    fireDriverLoaded(dde);
                    break;
                case UNLOADED:
                    fireDriverUnloaded(dde);
                    break;
            }
        }
    }

    // -- Device Listeners
    private final List<DeviceListener> deviceListeners = new CopyOnWriteArrayList();

    /**
     * Null is ignored; the same listener added twice is kept twice and notified twice.
     */
    public void addDeviceListener(DeviceListener l) {
        if (l != null) {
            deviceListeners.add(l);
        }
    }

    public void removeDeviceListener(DeviceListener l) {
        if (l != null) {
            deviceListeners.remove(l);
        }
    }

    private void fireDeviceAdded(DeviceEvent e) {
        if (deviceListeners.size() == 0) {
            return;
        }
        // Each fire loop iterates a snapshot of the copy-on-write list, so listeners may add or
        // remove listeners during notification.
        for (DeviceListener l : deviceListeners) {
            l.deviceConnected(e);
        }
    }

    private void fireDeviceRemoved(DeviceEvent e) {
        if (deviceListeners.size() == 0) {
            return;
        }
        for (DeviceListener l : deviceListeners) {
            l.deviceDisconnected(e);
        }
    }

    // -- Driver Listeners
    private final List<DeviceDriverListener> driverListeners = new CopyOnWriteArrayList();

    public void addDeviceDriverListener(DeviceDriverListener l) {
        if (l != null) {
            driverListeners.add(l);
        }
    }

    public void removeDeviceDriverListener(DeviceDriverListener l) {
        if (l != null) {
            driverListeners.remove(l);
        }
    }

    private void fireDriverLoaded(DeviceDriverEvent event) {
        if (driverListeners.size() == 0) {
            return;
        }
        for (DeviceDriverListener l : driverListeners) {
            l.driverLoaded(event);
        }
    }

    private void fireDriverUnloaded(DeviceDriverEvent event) {
        if (driverListeners.size() == 0) {
            return;
        }
        for (DeviceDriverListener l : driverListeners) {
            l.driverUnloaded(event);
        }
    }

    /**
     * Links a device to its parent node and child nodes; children is null while the node has none,
     * so every reader tests for null first.
     */
    private static final class Node {

        private final Device device;
        private final Node parent;
        private List<Node> children;

        Node(Node parent, Device device) {
            if (device == null) {
                throw new NullPointerException();
            }
            this.parent = parent;
            this.device = device;
        }

        private void addChild(Node child) {
            if (children == null) {
                // The child list is created on the first addChild call.
                children = new LinkedList();
            }
            children.add(child);
        }

        private void removeChild(Node child) {
            if (children != null) {
                children.remove(child);
                // An emptied list is replaced by null, which removeNodeAndChildren treats as the
                // parent no longer holding the child.
                if (children.size() == 0) {
                    children = null;
                }
            }
        }
    }

    /**
     * Target properties copied from a LUN's properties for the factory probe; the raw property map
     * is always empty.
     */
    private static final class ScsiTargetProperties implements ScsiTarget.Properties {
        private final int bus;
        private final int target;
        private final String product;
        private final String vendor;
        private final String rev;

        ScsiTargetProperties(ScsiDevice.Properties lunProps) {
            product = lunProps.getProductId();
            vendor = lunProps.getVendorId();
            rev = lunProps.getRevision();
            bus = lunProps.getBusNumber();
            // The LUN's target ID is narrowed to int.
            target = (int) lunProps.getTargetID();
        }

        @Override
        public Map<?, ?> getRawProperties() {
            return Collections.EMPTY_MAP;
        }

        @Override
        public int getBusNumber() {
            return bus;
        }

        @Override
        public int getTargetID() {
            return target;
        }

        @Override
        public String getProductID() {
            return product;
        }

        @Override
        public String getVendorID() {
            return vendor;
        }

        @Override
        public String getRevision() {
            return rev;
        }
    }
}
