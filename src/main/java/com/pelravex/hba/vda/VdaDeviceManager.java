/*
 * Keeps the inventory of devices reported by the CLI as dynamic proxies whose state lives in
 * invocation handlers, and offers device-manager, metrics, health and identify operations through
 * a synchronized proxy built in newInstance. refreshDeviceInventory reads device records from the
 * CLI and matches each one to an existing proxy by a key built from its SAS address. It creates
 * proxies for new records, updates the rest, invalidates devices that disappeared and then
 * announces the new ones. Pass-through devices are scanned before back-end devices so that
 * enclosure slots can be resolved against them. An operation that hits
 * ExternalModificationException logs it, rebuilds the inventory and calls itself again.
 */
package com.pelravex.hba.vda;

import com.pelravex.system.device.ata.SmartAttribute;
import com.pelravex.system.device.ata.SmartData;
import com.pelravex.vda.AbstractDeviceManager;
import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.BlockDevice.Usage;
import com.pelravex.vda.Device;
import com.pelravex.vda.DeviceManager;
import com.pelravex.vda.EnclosableDevice;
import com.pelravex.vda.EnclosureDevice;
import com.pelravex.vda.HotSpare;
import com.pelravex.vda.LocalHotSpare;
import com.pelravex.vda.Lun;
import com.pelravex.vda.PassthruDevice;
import com.pelravex.vda.PassthruUsage;
import com.pelravex.vda.RaidMember;
import com.pelravex.vda.RaidOperation;
import com.pelravex.vda.SasDevice;
import com.pelravex.vda.SectorScanData;
import com.pelravex.vda.Unallocated;
import com.pelravex.vda.UnknownUsage;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The set of devices attached to the VDA storage subsystem.
 */
final class VdaDeviceManager extends AbstractDeviceManager implements VdaMetricsManager, VdaDeviceHealthMonitor,
                                                                      Identifiable {
    /**
     * Builds the manager and wraps it in a proxy whose handler is a SynchronizedDelegateHandler
     * over the manager and executor. The proxy always implements DeviceManager and adds the
     * metrics, health and identify interfaces only when the CLI reports the matching capability,
     * so callers can test support with instanceof. The proxy is stored on the manager before
     * returning because getEventSource and installPeriodicProbe both read it.
     */
    static VdaDeviceManager newInstance(BinaryCLIImpl cli, VdaTaskExecutor executor) {
        VdaDeviceManager manager = new VdaDeviceManager(cli);
        SynchronizedDelegateHandler h =
            new SynchronizedDelegateHandler(manager, executor);
        List<Class> ifaceList = new ArrayList<Class>();
        ifaceList.add(DeviceManager.class);
        if (cli.getCapabilities().isSupported(Capability.METRICS)) {
            ifaceList.add(VdaMetricsManager.class);
        }
        if (cli.getCapabilities().isSupported(Capability.DEVICE_HEALTH)) {
            ifaceList.add(VdaDeviceHealthMonitor.class);
        }
        if (cli.getCapabilities().isSupported(Capability.IDENT_ADAPTER)) {
            ifaceList.add(Identifiable.class);
        }
        Class<?>[] ifaces = ifaceList.toArray(new Class[ifaceList.size()]);
        Object proxy = Proxy.newProxyInstance(h.getClass().getClassLoader(), ifaces, h);
        manager.proxy = (DeviceManager)proxy;
        return manager;
    }
    
    /**
     * Recovers the real manager behind a proxy made by newInstance; it assumes the proxy's handler
     * is a SynchronizedDelegateHandler, so a proxy with any other handler fails the cast.
     */
    private static VdaDeviceManager getManagerImpl(DeviceManager manager) {
        Object handler = Proxy.getInvocationHandler(manager);
        return (VdaDeviceManager)((SynchronizedDelegateHandler)handler).
            getDelegate();
    }
    
    /**
     * Callback given to a device together with its usage; when that usage is later replaced,
     * setUsage calls clearDevice so the old usage drops its link to the device.
     * UsageInvocationHandler implements it by nulling its device and group.
     */
    public interface DeviceControl {
        void clearDevice();
    }

    /**
     * A null CLI is rejected at once, since every operation on the manager goes through it.
     */
    private VdaDeviceManager(BinaryCLIImpl cli) {
        if (cli == null)
            throw new IllegalArgumentException();
        this.cli = cli;
    }

    /**
     * Events are fired with the proxy as their source, so listeners see the same object that
     * callers got from newInstance rather than this instance.
     */
    @Override
    protected DeviceManager getEventSource() {
        return getProxy();
    }
    

    DeviceManager getProxy() {
        return proxy;
    }

    /**
     * Turns identification of one device on or off through the CLI, then mirrors the state in the
     * device attributes. A pass-through device takes the CLI's returned record as a pass-through
     * sync, other devices just flip their identifying attribute, and an enclosure also flips each
     * enclosed device it lists. A device already invalidated by a scan is refused before any CLI
     * call.
     */
    @Override
    public void identify(Device device, boolean on) throws IOException {
        DeviceInvocationHandler dih = getProxyHandler(device);
        if (!dih.isValid) {
            throw new 
                IOException(
                    "The device has been removed from the system, and " +
                    "cannot be identified");
        }
        try {
            VdaDevInfo di = cli.identify(device, on);
            if (device instanceof PassthruDevice) {
                sync(di, true);
            } else {
                getProxyHandler(device).setIdentifying(device, on);
            }
            if (device instanceof EnclosureDevice) {
                for (EnclosableDevice ed :
                        ((EnclosureDevice)device).getEnclosedDevices()) {
                    getProxyHandler(ed).setIdentifying(ed, on);
                }
            }
        } catch (ExternalModificationException eme) {
            // After the inventory is rebuilt, the whole call is repeated by recursion, including
            // the validity check, so a device that vanished in the meantime ends in the
            // IOException above.
            logger.log(Level.WARNING,
                "An external modification was detected while identifying a " +
                "device", eme);
            refreshDeviceInventory();
            identify(device, on);
        }
    }
    
    /**
     * Changes the pass-through state of a back-end block device. The checks run in order: the
     * device must still be valid, must not itself be a pass-through device, and its usage must be
     * unallocated or already pass-through. When turning it on with adapter info known, automatic
     * pass-through, active or pending, refuses the call, and so does the adapter's pass-through
     * limit.
     */
    @Override
    public void passthru(BlockDevice device, boolean on) throws IOException {
        DeviceInvocationHandler dih = getProxyHandler(device);
        if (!dih.isValid) {
            throw new 
                IOException(
                    "The device has been removed from the system, and " +
                    "cannot have its pass-through state changed");
        }
        if (device instanceof PassthruDevice) {
            throw new VdaException("The pass-through state can only be changed " +
                                   "on back end devices");
        }
        Usage usage = device.getUsage();
        if (!(usage instanceof Unallocated) &&
            !(usage instanceof PassthruUsage)) {
            throw new VdaException("The pass-through state cannot be " +
                                   "modified with the current device usage");
        }
        // The volatile field is read once into a local so every check below sees the same adapter
        // snapshot; with no adapter info yet, the limit checks are skipped.
        VdaAdapterInfo adapter = this.adapter;
        if (adapter != null && on) {
            if (adapter.isAutoPassthru()) {
                throw new VdaException("The adapter is in automatic " +
                                       "pass-through mode");
            } else if (adapter.isPassthruChangePending()) {
                throw new VdaException("Automatic pass-through mode will " +
                                       "be enabled  after a reboot");
            }
            // Counts back-end block devices already in pass-through use and throws as soon as the
            // count reaches the limit. With a limit of 2, one existing pass-through device lets
            // the call proceed, while two existing ones throw at the second.
            int passthru = 0;
            for (Device dev : devices.values()) {
                if (!(dev instanceof BlockDevice))
                    continue;
                BlockDevice bd = (BlockDevice)dev;
                if (bd.getUsage() instanceof PassthruUsage) {
                    passthru++;
                    if (passthru >= adapter.getMaxPassthruTargets()) {
                        throw new VdaException("The maximum number of " +
                                               "pass-through devices has " +
                                               "been reached");
                    }
                }
            }
        }
        try {
            VdaDevInfo di = cli.passthru(device, on);
            // Only the back-end map is synced with the returned record; if no back-end device has
            // that key, nothing is updated.
            sync(di, false);
        } catch (ExternalModificationException eme) {
            logger.log(Level.WARNING,
                "An external modification was detected while toggling the " +
                "pass-through state of a device", eme);
            refreshDeviceInventory();
            passthru(device, on);
        }
    }
    
    /**
     * Converts the CLI health report into SmartData, or returns null when either the SMART status
     * or the attribute list is missing. The cached flag is passed straight through to the CLI.
     */
    @Override
    public Object getHealthData(Device device, boolean cached)
        throws IOException
    {
        try {
            VdaDhInfo dhInfo = cli.getDeviceHealth(device, cached);
            VdaDhSmart[] smartAttrs = dhInfo.getSmartAttrs();
            Boolean smartStatus = dhInfo.getSmartStatus();
            if (smartStatus == null || smartAttrs == null) {
                return null;
            } else {
                // A TreeMap keeps attributes in ascending ID order; if two attributes share an ID,
                // the later one replaces the earlier.
                TreeMap<Integer,SmartAttribute> attrs =
                    new TreeMap<Integer,SmartAttribute>();
                for (VdaDhSmart attr : smartAttrs) {
                    SmartAttribute sa =
                        new SmartAttribute(
                            attr.getAttributeID(),
                            attr.getCurrentVal(),
                            attr.getWorstVal(),
                            attr.getThreshold(),
                            attr.getRawData(), (short)attr.getStatus());
                    attrs.put(sa.getID(), sa);
                }
                return new SmartData(smartStatus, attrs);
            }
        } catch (ExternalModificationException eme) {
            logger.log(Level.WARNING, 
                "An external modification was detected while obtaining health data",
                eme);
            refreshDeviceInventory();
            return getHealthData(device, cached);
        }
    }

    @Override
    public boolean getHealthEnabled() throws IOException {
        return cli.getDeviceHealthEnabled();
    }

    /**
     * The configuration is saved only after the set succeeds, so an exception from the set leaves
     * nothing saved.
     */
    @Override
    public void setHealthEnabled(boolean enabled) throws IOException {
        cli.setDeviceHealthEnabled(enabled);
        cli.saveConfiguration();
    }

    /**
     * Plain metrics use a test action of 0, while drive tests pass the mode's action byte; both go
     * through the private startMetrics below.
     */
    @Override
    public void startMetrics(Set<MetricsDevice> devices) throws IOException {
        startMetrics(devices, (byte)0);
    }

    @Override
    public void startDriveTest(Set<MetricsDevice> devices, TestMode mode)
        throws IOException
    {
        startMetrics(devices, mode.getAction());
    }
    
    /**
     * Shared start path for metrics and drive tests; the first byte is the start code, distinct
     * from the stop (2) and reset (4) codes used below.
     */
    private void startMetrics(Set<MetricsDevice> devices, byte testAction)
        throws IOException
    {
        try {
            cli.sendMetricsCommand(
                devices, (byte)1, testAction);
        } catch (ExternalModificationException eme) {
            logger.log(Level.WARNING,
                "An external modification was detected while starting metrics",
                eme);
            refreshDeviceInventory();
            startMetrics(devices, testAction);
        }
    }
    
    /**
     * After the stop command succeeds, fetches metrics once more so the handlers hold the last
     * figures. A failure of that fetch is only logged and does not fail the stop. Only an external
     * modification raised by the stop command itself triggers the rebuild and retry here, since
     * updateMetrics handles its own.
     */
    @Override
    public void stopMetrics(Set<MetricsDevice> devices) throws IOException {
        try {
            cli.sendMetricsCommand(
                devices, (byte)2,
                (byte)5);
            try {
                updateMetrics(devices);
            } catch (IOException ioe) {
                logger.log(Level.WARNING, "Unable to fetch the final " +
                    "metrics data on stop", ioe);
            }
        } catch (ExternalModificationException eme) {
            logger.log(Level.WARNING,
                "An external modification was detected while stopping metrics",
                eme);
            refreshDeviceInventory();
            stopMetrics(devices);
        }
    }
    
    /**
     * Stopping a drive test sends the same stop command as stopping metrics.
     */
    @Override
    public void stopDriveTest(Set<MetricsDevice> devices) throws IOException {
        stopMetrics(devices);
    }

    /**
     * Once the reset command succeeds, each device's cached metrics is cleared to null, so
     * getCurrentMetrics returns null until the next update.
     */
    @Override
    public void resetMetrics(Set<MetricsDevice> devices) throws IOException {
        try {
            cli.sendMetricsCommand(
                devices, (byte)4,
                (byte)0);
            for (MetricsDevice dev : devices) {
                getProxyHandler(dev).setMetricsData(null);
            }
        } catch (ExternalModificationException eme) {
            logger.log(Level.WARNING,
                "An external modification was detected while resetting metrics",
                eme);
            refreshDeviceInventory();
            resetMetrics(devices);
        }
    }

    /**
     * Matches each CLI metrics record to a device by comparing the record's device index with the
     * device's block device ID, first match winning. For a device with block ID 3 and records with
     * indexes 1 and 3, the second record is used. Devices with no matching record keep their
     * previous metrics. A null array is taken to mean the reply could not be parsed.
     */
    @Override
    public void updateMetrics(Set<MetricsDevice> devices) throws IOException {
        try {
            VdaMetricsData[] metrics = cli.getMetricsData(devices);
            if (metrics == null) {
                throw new IOException("The format of the metrics reported " +
                                      "is not understood");
            }
            for (MetricsDevice dev : devices) {
                DeviceInvocationHandler dih = getProxyHandler(dev);
                for (VdaMetricsData vmd : metrics) {
                    if (vmd.getDeviceIndex() == dev.getBlockDevID()) {
                        dih.setMetricsData(new VdaMetrics(vmd));
                        break;
                    }
                }
            }
        } catch (ExternalModificationException eme) {
            logger.log(Level.WARNING,
                "An external modification was detected while updating " +
                "metrics", eme);
            refreshDeviceInventory();
            updateMetrics(devices);
        }
    }

    /**
     * Starts an operation, then rereads the device from the CLI. If the reread fails, the record
     * returned by the start call is applied instead, so the device still reflects the change.
     */
    @Override
    public void startOp(Device device, Operation op) throws IOException {
        try {
            VdaDevInfo di = cli.start(device, op);
            try {
                refresh(device);
            } catch (IOException ioe) {
                logger.log(Level.WARNING,
                    "Unable to refresh device " + di.getAddress(), ioe);
                update(device, di);
            }
        } catch (ExternalModificationException eme) {
            logger.log(Level.WARNING,
                "An external modification was detected while starting " +
                "a " + op, eme);
            refreshDeviceInventory();
            startOp(device, op);
        }
    }

    /**
     * Mirrors startOp: after the cancel, the device is reread, falling back to the cancel call's
     * own record if the reread fails.
     */
    @Override
    public void cancelOp(Device device, Operation op) throws IOException {
        try {
            VdaDevInfo di = cli.cancel(device, op);
            try {
                refresh(device);
            } catch (IOException ioe) {
                logger.log(Level.WARNING,
                    "Unable to refresh device " + di.getAddress(), ioe);
                update(device, di);
            }
        } catch (ExternalModificationException eme) {
            logger.log(Level.WARNING,
                "An external modification was detected while cancelling " +
                "a " + op, eme);
            refreshDeviceInventory();
            cancelOp(device, op);
        }
    }
    
    /**
     * Latest adapter info from the CLI, replaced as a whole by sync. It is null until the first
     * sync, and then isIdentifying reports false and passthru skips its adapter checks.
     */
    private volatile VdaAdapterInfo adapter = null;
    
    void sync(VdaAdapterInfo adapter) {
        this.adapter = adapter;
    }

    /**
     * Adapter identification stores the CLI's returned adapter record, so isIdentifying reflects
     * what the adapter reported.
     */
    @Override
    public void identify(boolean on) throws IOException {
        sync(cli.identify(on));
    }

    @Override
    public boolean isIdentifying() {
        VdaAdapterInfo adapter = this.adapter;
        return adapter != null ? adapter.isIdentifying() : false;
    }

    /**
     * After the base class handles the addition, a device that already has an active sector-scan
     * operation and is not a RAID member gets a periodic probe.
     */
    @Override
    protected void processDeviceAdded(Device dev) {
        super.processDeviceAdded(dev);
        if (needsPeriodicProbe(dev)) {
            installPeriodicProbe(dev);
        }
    }

    /**
     * Keeps the enclosure's identifying flag in step with its enclosed devices, and starts or
     * stops the periodic probe when the sector-scan state of a block device changes.
     */
    @Override
    protected void
        processDeviceAttributeChanged(Device device, Device.Attributes old)
    {
        super.processDeviceAttributeChanged(device, old);
        boolean on = device.getAttributes().isIdentifying();
        if (old.isIdentifying() != on && device instanceof EnclosableDevice) {
            EnclosureDevice.Slot slot =
                ((EnclosableDevice)device).getEnclosureSlot();
            if (slot != null) {
                EnclosureDevice enc = slot.getEnclosure();
                boolean encIdent = enc.getAttributes().isIdentifying();
                // The enclosure is marked identifying only when every enclosed device is. With
                // devices in slots A and B, turning on A alone leaves the enclosure off, and
                // turning on B then sets it. Turning any one device off clears the enclosure's
                // flag. Enclosure proxies are created without EnclosableDevice, so setting the
                // enclosure's flag does not re-enter this branch.
                if (!encIdent && on) {
                    encIdent = true;
                    for (Device d :
                            enc.getEnclosedDevices()) {
                        encIdent &= d.getAttributes().isIdentifying();
                    }
                    if (encIdent) 
                        getProxyHandler(enc).setIdentifying(enc, true);
                } else if (encIdent && !on) {
                    
                    getProxyHandler(enc).setIdentifying(enc, false);
                }
            }
        }
        // Probe changes follow sector-scan state only when the CLI supports sector scan. Block
        // devices always carry BlockDevice.Attributes proxies, so the cast of the old snapshot
        // holds. Because needsPeriodicProbe also excludes RAID members, a device that becomes a
        // RAID member mid-scan loses its probe.
        if (cli.getCapabilities().isSupported(Capability.SECTOR_SCAN)) {
            if (device instanceof BlockDevice) {
                BlockDevice bd = (BlockDevice)device;
                BlockDevice.Attributes oldAttrs = (BlockDevice.Attributes)old;
                SectorScanData oldSsd = oldAttrs.getSectorScanData();
                RaidOperation oldOp = (oldSsd != null) ? oldSsd.getOperation() : null;
                boolean wasWorking =
                    oldOp != null && oldOp.getState() == RaidOperation.State.OK;
                boolean isWorking = needsPeriodicProbe(bd);
                if (!wasWorking && isWorking) {
                    installPeriodicProbe(device);
                } else if (wasWorking && !isWorking) {
                    cancelPeriodicProbe(device);
                }
            }
        }
    }
    
    /**
     * The probe is cancelled before the base class announces the removal, so no further refresh is
     * scheduled for the removed device.
     */
    @Override
    protected void processDeviceRemoved(Device device) {
        cancelPeriodicProbe(device);
        super.processDeviceRemoved(device);
    }
    
    private final Logger logger = Logger.global;
    private final BinaryCLIImpl cli;
    
    /**
     * Rebuilds both device maps from the CLI and returns the back-end records. The pass-through
     * scan runs first, when supported, so getEnclosureSlot can find enclosures among them while
     * back-end devices are created or updated. The old maps are captured before update replaces
     * the fields; invalidateMissing then invalidates every old device whose key is absent from the
     * new key set. New devices are announced only after invalidation.
     */
    VdaDevInfo[] refreshDeviceInventory() throws IOException {
        try {
            VdaDevInfo[] backDevs = cli.getAllDevInfo();
            Map<Object, Device> ptDevices = this.ptDevices;
            Map<Object, Device> devices = this.devices;
            if (cli.getCapabilities().isSupported(Capability.VDA_DEV_PT_INFO)) {
                VdaDevInfo[] ptDevs = cli.getAllPassthruDevInfo();
                Map<Device, VdaDevInfo> added = update(ptDevs, true);
                processNew(added.keySet());
            }
            Map<Device, VdaDevInfo> added = update(backDevs, false);
            invalidateMissing(this.devices.keySet(), devices);
            invalidateMissing(this.ptDevices.keySet(), ptDevices);
            processNew(added.keySet());
            return backDevs;
        } catch (ExternalModificationException eme) {
            logger.log(Level.WARNING, "External modification detected during " +
                                      "device scan.  Reprobing.", eme);
            // A modification in the middle of the scan restarts the whole scan by recursion.
            return refreshDeviceInventory();
        }
    }

    /**
     * Looks up a back-end block device by block device ID through the manager behind the proxy.
     * The value -1, which invalidate assigns to removed devices, yields null at once. The search
     * is linear over back-end devices only, and pass-through devices are not searched.
     */
    static BlockDevice getDevice(DeviceManager manager, int blkdev) {
        if (blkdev == -1)
            return null;
        for (Device dev : getManagerImpl(manager).devices.values()) {
            if (dev instanceof BlockDevice && 
                ((BlockDevice)dev).getBlockDevID() == blkdev) {
                return (BlockDevice)dev;
            }
        }
        return null;
    }

    /**
     * Linear search of back-end devices by address equality; returns null when none matches.
     */
    private Device getDevice(Device.Address sasAddr) {
        for (Device dev : devices.values()) {
                if (dev.getAddress().equals(sasAddr))
                    return dev;
        }
        return null;
    }

    /**
     * Set once by newInstance; getEventSource and installPeriodicProbe depend on it being set.
     */
    private DeviceManager proxy = null;
    
    /**
     * Current hot-spare devices. DeviceInvocationHandler.setUsage replaces the set with a new
     * unmodifiable copy whenever a usage change involves a HotSpare, so a set already handed out
     * never changes under its holder. It starts empty.
     */
    Set<BlockDevice> spares = Collections.emptySet();
    
    Set<BlockDevice> getHotSpares() {
        return spares;
    }

    /**
     * Installs a fresh Unallocated usage with an empty display string; the usage's own handler
     * serves as the DeviceControl, so it drops its device when later replaced. If the current
     * usage already has the same device and display text, setUsage leaves it alone.
     */
    static void markUnallocated(BlockDevice device) {
        Usage usage =
            createUsage(device, "", Unallocated.class);
        getProxyHandler(device).setUsage(usage, getProxyHandler(usage));
    }

    /**
     * The pass-through usage shows the PASSTHRU status text as its display string.
     */
    static void markPassthru(BlockDevice device) {
        String display = DeviceStatus.PASSTHRU.toString();
        Usage usage = createUsage(device, display, PassthruUsage.class);
        getProxyHandler(device).setUsage(usage, getProxyHandler(usage));
    }

    /**
     * RAID member usages come from the caller with the caller's control, which is told to clear
     * when the member is later replaced.
     */
    static void markRaidMember(RaidMember member, DeviceControl control) {
        getProxyHandler(member.getDevice()).setUsage(member, control);
    }
    
    /**
     * A non-null group produces a LocalHotSpare shown as "Local Hot Spare", and null a HotSpare
     * shown as "Hot Spare"; the group is returned by the usage's getGroupName.
     */
    static void markHotSpare(BlockDevice device, String group) {
        Class<? extends HotSpare> clazz = HotSpare.class;
        String display = "Hot Spare";
        if (group != null) {
            clazz = LocalHotSpare.class;
            display = "Local Hot Spare";
        }
        Usage usage = createUsage(device, group, display, clazz);
        getProxyHandler(device).setUsage(usage, getProxyHandler(usage));
    }
    
    /**
     * For each new device, in the scan order kept by the LinkedHashMap from update: announces the
     * addition, then places it in its enclosure's device list if it has a slot, then announces a
     * mapped LUN for a pass-through device that has one. Insertion waits until here because
     * createDevice only records the slot.
     */
    private void processNew(Collection<Device> added) {
        for (Device dev : added) {
            processDeviceAdded(dev);
            if (dev instanceof EnclosableDevice) {
                EnclosureDevice.Slot slot =
                    ((EnclosableDevice) dev).getEnclosureSlot();
                if (slot != null) {
                    DeviceInvocationHandler.insertIntoEnclosure((EnclosableDevice)dev);
                }
            }
            if (dev instanceof PassthruDevice) {
                Lun lun = ((PassthruDevice)dev).getLun();
                if (lun != null) {
                    processDeviceMapped(lun);
                }
            }
        }
    }

    /**
     * Invalidates every device of the old map whose key is missing from the current key set. When
     * the two come from the same map, for instance when the pass-through scan was skipped, nothing
     * is invalidated.
     */
    private static void invalidateMissing(Set<Object> current,
                                          Map<Object, Device> old) {
        for (Map.Entry<Object, Device> entry : old.entrySet()) {
            if (!current.contains(entry.getKey())) {
                DeviceInvocationHandler.invalidate(entry.getValue());
            }
        }
    }

    /**
     * Refreshes one back-end device by address. An unknown address is logged and changes nothing.
     * An external modification triggers a full rescan instead of retrying the single read.
     */
    void updateDevice(Device.Address addr) throws IOException {
        try {
            VdaDevInfo di = cli.getDeviceInfo(addr);
            Device dev = getDevice(addr);
            if (dev != null) {
                update(dev, di);
            } else {
                logger.log(Level.SEVERE,
                           "The device {0} could not be found.",
                           addr.toString());
            }
        } catch (ExternalModificationException eme) {
            logger.log(Level.WARNING, "External modification detected during " +
                                      "device scan.  Reprobing.", eme);
            refreshDeviceInventory();
        }
    }
    
    /**
     * Matches records to proxies in the chosen map by getDeviceKey, updating the devices it finds
     * and creating new ones. The new map replaces the field as a whole, so devices missing from
     * the records drop out of it, while the caller still holds the old map for invalidation.
     * Returns the created devices with their records.
     */
    private Map<Device, VdaDevInfo> update(VdaDevInfo[] allDevices,
                                           boolean passthru) {
        Map<Object, Device> devices = passthru ? ptDevices : this.devices;
        final Map<Object, Device> updated = new HashMap();
        final Map<Device, VdaDevInfo> added =
            new LinkedHashMap(allDevices.length);
        for (int i = 0; i < allDevices.length; i++) {
            VdaDevInfo di = allDevices[i];
            // In the pass-through scan, type-0 records are skipped, the same type for which
            // DeviceInvocationHandler builds block-device attributes; such a record that also
            // reports a service enclosure is logged first.
            if (passthru && di.getDeviceType() == 0) {
                if (di.isServiceEnclosure()) {
                    logger.info("Passthrough device " + di.getDeviceID() +
                                   " is a disk that implements SES?");
                }
                continue;
            }
            Object key = getDeviceKey(di);
            Device dev = devices.get(key);
            if (dev == null) {
                dev = createDevice(di, passthru);
                updated.put(key, dev);
                added.put(dev, di);
            } else {
                updated.put(key, dev);
                update(dev, di);
            }
        }
        if (passthru) {
            ptDevices = Collections.unmodifiableMap(updated);
        } else {
            this.devices = Collections.unmodifiableMap(updated);
        }
        return added;
    }

    /**
     * Applies CLI records to existing back-end devices only; a record whose key has no device is
     * ignored and never creates one.
     */
    void sync(VdaDevInfo... devs) {
        for (int i=0; i < devs.length; i++)
            sync(devs[i], false);
    }
    
    private void sync(VdaDevInfo di, boolean passthru) {
        Object key = getDeviceKey(di);
        Map<Object, Device> map = passthru ? ptDevices : devices;
        Device device = map.get(key);
        if (device != null)
            update(device, di);
    }

    /**
     * True when the usage is the UnknownUsage placeholder that updateUsage installs for ASSIGNED
     * status, meaning markRaidMember has not yet given the device a RaidMember usage.
     */
    static boolean isUnlinkedRaidMember(BlockDevice dev) {
        Usage usage = dev.getUsage();
        return usage instanceof UnknownUsage &&
               usage.toString().equals(DeviceStatus.ASSIGNED.toString());
    }

    /**
     * Brings a proxy up to date with a fresh record in this order: device ID, enclosure slot,
     * pass-through LUN, block usage, then attributes. The attribute snapshot is replaced only when
     * the rebuilt map differs from the current one, so an unchanged rescan fires no attribute
     * event.
     */
    private void update(Device dev, VdaDevInfo di) {
        DeviceInvocationHandler h = getProxyHandler(dev);
        h.setDeviceID(di.getDeviceID());
        if (dev instanceof EnclosableDevice) {
            EnclosureDevice.Slot nslot = getEnclosureSlot(di);
            EnclosureDevice.Slot oslot = h.getEnclosureSlot();
            // Null-safe slot comparison. Going from slot 3 to none, the device is only removed
            // from its enclosure, which also clears its slot. Going from none to slot 5, the slot
            // must be stored before insertIntoEnclosure, because insertion reads it back from the
            // handler.
            if (oslot != null ? !oslot.equals(nslot) : nslot != null) {
                if (oslot != null) {
                    DeviceInvocationHandler.removeFromEnclosure((EnclosableDevice)dev);
                }
                if (nslot != null) {
                    h.setEnclosureSlot(nslot);
                    DeviceInvocationHandler.insertIntoEnclosure((EnclosableDevice)dev);
                }
            }
        }
        if (dev instanceof PassthruDevice) {
            h.updateLun((PassthruDevice)dev, di);
        }
        if (dev instanceof BlockDevice) {
            updateUsage((BlockDevice)dev, di, h);
        }

        Map<String, Object> attrs = h.attrs.createUpdatedValueMap(di);
        if (!attrs.equals(h.attrs.values))
            h.setAttributes(dev, attrs);
    }

    /**
     * Chooses the proxy's interfaces from the record. SasDevice replaces Device at index 0 for SAS
     * addresses, while other protocols are logged and keep plain Device. BlockDevice is added when
     * the attribute proxy implements BlockDevice.Attributes. Pass-through devices get
     * PassthruDevice, plus EnclosureDevice for service enclosures. Back-end devices get
     * EnclosableDevice and MetricsDevice only when the matching capability is supported.
     * Serializable is always added.
     */
    private Device createDevice(VdaDevInfo di, boolean passthru) {
        ClassLoader loader = getClass().getClassLoader();
        DeviceInvocationHandler handler =
            new DeviceInvocationHandler(this, di);
        Device.Attributes attrs = handler.getAttributes();
        Device.Address addr = handler.getAddress();
        List<Class<?>> implemented = new ArrayList();
        implemented.add(Device.class);
        if (addr instanceof SasDevice.Address) {
            implemented.set(0, SasDevice.class);
        } else {
            logger.log(Level.WARNING,
                "Unknown device protocol for: " + di.getProduct() + " at " +
                addr.toString());
        }
        if (attrs instanceof BlockDevice.Attributes) {
            implemented.add(BlockDevice.class);
        }
        if (passthru) {
            if (di.isServiceEnclosure()) {
                implemented.add(EnclosureDevice.class);
            }
            implemented.add(PassthruDevice.class);
        } else if (cli.getCapabilities().isSupported(Capability.ENCLOSURES)) {
            implemented.add(EnclosableDevice.class);
        }
        if (cli.getCapabilities().isSupported(Capability.METRICS) &&
                !passthru) {
            implemented.add(MetricsDevice.class);
        }
        implemented.add(Serializable.class);
        Class<?>[] ifaces =
            implemented.toArray(new Class[implemented.size()]);
        Device device =
            (Device)Proxy.newProxyInstance(loader, ifaces, handler);
        // Usage is set after the proxy exists because each usage proxy holds the device proxy
        // itself.
        if (device instanceof BlockDevice) {
            updateUsage((BlockDevice)device, di, handler);
        }
        // A target ID of -1 means no LUN. The LUN is stored here without an event, and processNew
        // announces the mapping later.
        if (passthru && di.getTargetId() != -1) {
            handler.setLun(
                createLun((PassthruDevice)device, di));
        }
        // Only the slot is recorded here; processNew inserts the device into the enclosure's list
        // after announcing it.
        handler.setEnclosureSlot(getEnclosureSlot(di));
        return device;
    }

    /**
     * Resolves a record's SES device ID to a pass-through enclosure proxy with the same device ID,
     * and uses the SES element ID as the slot value. It returns null when enclosures are
     * unsupported, when the ID is 0xffff, or when no enclosure matches, and logs a warning in the
     * last case.
     */
    private EnclosureDevice.Slot getEnclosureSlot(VdaDevInfo di) {
        if (!cli.getCapabilities().isSupported(Capability.ENCLOSURES))
            return null;
        int ptIndex = di.getSesDeviceID();
        if (ptIndex == 0xffff) return null;
        // The passthru devices have been created first
        for (Device dev : ptDevices.values()) {
            if (dev.getDeviceID() == ptIndex &&
                    dev instanceof EnclosureDevice) {
                return new DefaultSlot((EnclosureDevice)dev, di.getSesElementID());
            }
        }
        logger.warning(String.format(
            "Unable to locate the enclosure with SES ID 0x%x", ptIndex));
        return null;
    }

    private Lun createLun(PassthruDevice mapped, VdaDevInfo di) {
        return new DefaultPTLun(this, mapped, di.getTargetId(), di.getLun());
    }

    /**
     * Rereads one device from the CLI; on an external modification it falls back to a full rescan
     * and does not retry the single read.
     */
    private void refresh(Device device) throws IOException {
        try {
            VdaDevInfo di = cli.getDeviceInfo(device);
            update(device, di);
        } catch (ExternalModificationException eme) {
            logger.log(Level.WARNING, "External modification detected while " +
                "updating " + device.getAddress() + ".  Reprobing.", eme);
            refreshDeviceInventory();
        }
    }

    /**
     * Builds the inventory key from the SAS LUN and the port bytes; LUN 0 with port bytes {1, 2}
     * gives "0-[1, 2]". Any other address type throws InternalError, which aborts the scan that
     * asked for the key.
     */
    private static Object getDeviceKey(VdaDevInfo di) {
        Device.Address addr = di.getAddress();
        if (addr instanceof SasDevice.Address) {
            SasDevice.Address sas = (SasDevice.Address)addr;
            return sas.getLun() + "-" + Arrays.toString(sas.getDevPort().getData());
        } else {
            throw new InternalError("Unsupported device address: " + addr);
        }
    }

    /**
     * Convenience form with no group name.
     */
    static private Usage createUsage(BlockDevice device, String display,
                                     Class<? extends Usage> type) {
        return createUsage(device, null, display, type);
    }

    /**
     * Makes a usage proxy implementing the requested usage type plus Serializable, backed by a
     * UsageInvocationHandler that holds the device, group and display text. The loader comes from
     * the device proxy's class.
     */
    static private Usage createUsage(BlockDevice device, String group,
                                     String display,
                                     Class<? extends Usage> type) {
        ClassLoader loader = device.getClass().getClassLoader();
        Class[] ifaces = { type, Serializable.class };
        InvocationHandler h = new UsageInvocationHandler(device, group, display);
        return (Usage)Proxy.newProxyInstance(loader, ifaces, h);
    }

    /**
     * Maps the record's status to a usage. SPARE with a FAULTED member status shows "** Faulted
     * **", and any other SPARE becomes a global hot spare. LOCAL_HS passes the VdaDevInfo2 group
     * name when it is non-empty, otherwise "** Missing **", as the group argument, so getGroupName
     * returns that text and the usage is always a LocalHotSpare.
     */
    private static void
        updateUsage(BlockDevice dev, VdaDevInfo di,
                    DeviceInvocationHandler handler)
    {
        DeviceStatus status = di.getStatus();
        switch (status) {
            case AVAILABLE:
                markUnallocated(dev);
                return;
            case SPARE:
                if (di.getMemberStatus() == RaidMember.Status.FAULTED) {
                    Usage use =
                        createUsage(dev, "** Faulted **", UnknownUsage.class);
                    handler.setUsage(use, getProxyHandler(use));
                } else {
                    markHotSpare(dev, null);
                }
                return;
            case LOCAL_HS:
                String display = "** Missing **";
                if (di instanceof VdaDevInfo2) {
                    String group =
                        ((VdaDevInfo2)di).getHotspareGroup();
                    if (!"".equals(group))
                        display = group;
                }
                markHotSpare(dev, display);
                return;
            case PASSTHRU:
                //Usage gives nice formatting.
                markPassthru(dev);
                return;
            default:
                Usage use = createUsage(dev, status.toString(),
                        UnknownUsage.class);
                // ASSIGNED on a device that already holds a RaidMember usage keeps it, so a rescan
                // does not undo markRaidMember; without this, each scan would swap the member for
                // a placeholder.
                if (status == DeviceStatus.ASSIGNED &&
                        handler.values.get(DeviceInvocationHandler.GET_USAGE)
                            instanceof RaidMember) {
                    // Keep the existing RAID member usage.
                    return;
                }
                handler.setUsage(use, getProxyHandler(use));
                return;
        }
    }

    /**
     * Works only on proxies made by createDevice; any other Device fails the cast.
     */
    private static DeviceInvocationHandler getProxyHandler(Device dev) {
        return (DeviceInvocationHandler)Proxy.getInvocationHandler(dev);
    }

    /**
     * Returns null for any usage not backed by a UsageInvocationHandler; setUsage rejects a null
     * control, so only usages from createUsage can go through the paths that use this.
     */
    private static UsageInvocationHandler getProxyHandler(Usage usage) {
        if (Proxy.isProxyClass(usage.getClass())) {
            InvocationHandler h = Proxy.getInvocationHandler(usage);
            if (h instanceof UsageInvocationHandler)
                return (UsageInvocationHandler)h;
        }
        return null;
    }
    
    /**
     * Cancels without interrupting a refresh already running and clears the field;
     * DeviceRefreshTask.call checks for that null to stop early.
     */
    private static void cancelPeriodicProbe(Device device) {
        DeviceInvocationHandler dih = getProxyHandler(device);
        if (dih.probe != null) {
            dih.probe.cancel(false);
            dih.probe = null;
        }
    }
    
    /**
     * Skipped when the system property com.pelravex.hba.vda.disableProbing is true. Otherwise it
     * schedules a refresh every 10 seconds after a first 10-second delay, on the executor behind
     * the proxy. The task also serves as its own uncaught-exception handler, and the returned
     * future is kept on the device handler for cancellation.
     */
    private void installPeriodicProbe(Device device) {
        if (Boolean.getBoolean("com.pelravex.hba.vda.disableProbing"))
            return;
        DeviceRefreshTask probe = new DeviceRefreshTask(device);
        Object handler = Proxy.getInvocationHandler(proxy);
        // Our proxy will always be a synchronized link back to this class.
        SynchronizedDelegateHandler sdh = (SynchronizedDelegateHandler)handler;
        DeviceInvocationHandler dih = getProxyHandler(device);
        ScheduledExecutor se = ScheduledExecutor.getInstance();
        dih.probe = se.scheduleWithFixedDelay(sdh.getExecutor(), probe, 10, 10,
                                              TimeUnit.SECONDS, probe);
    }
    
    /**
     * True only for a block device whose sector-scan data holds an operation in OK state while the
     * device is not a RAID member. An OK scan on an unallocated disk needs a probe, the same scan
     * on a RAID member does not, and a device with no scan data never does.
     */
    private static boolean needsPeriodicProbe(Device device) {
        if (device instanceof BlockDevice) {
            BlockDevice bd = (BlockDevice)device;
            SectorScanData ssd =
                    bd.getAttributes().getSectorScanData();
            if (ssd != null) {
                RaidOperation op = ssd.getOperation();
                return op != null && op.getState() == RaidOperation.State.OK &&
                        !(bd.getUsage() instanceof RaidMember);
            }
        }
        return false;
    }
    
    /**
     * Scheduled refresh of one device, created by installPeriodicProbe and run at a fixed delay by
     * the scheduled executor.
     */
    private final class DeviceRefreshTask implements Callable<Void>,
                                                     Thread.UncaughtExceptionHandler {
        private final Device device;
        
        DeviceRefreshTask(Device device) {
            this.device = device;
        }
        
        /**
         * Does nothing once the probe is cleared or cancelled. After a refresh, it returns early
         * if the refresh itself cleared the probe, for example through an attribute change or
         * removal. Otherwise it cancels the probe once the device no longer qualifies.
         */
        public Void call() throws IOException {
            DeviceInvocationHandler dih = getProxyHandler(device);
            Future<?> probe = dih.probe;
            if (probe != null && !probe.isCancelled()) {
                logger.info("Refreshing \"" + device.getAddress() + "\" in " +
                            "periodic probe.");
                refresh(device);
                if (dih.probe == null) {
                    return null;
                } else if (!needsPeriodicProbe(device)) {
                    cancelPeriodicProbe(device);
                }
            }
            return null;
        }
        
        /**
         * Failures from a scheduled refresh are logged with the device address instead of
         * propagating.
         */
        public void uncaughtException(Thread t, Throwable e) {
            logger.log(Level.WARNING, 
                       "An exception occurred while refreshing " +
                           device.getAddress(), e);
        }
    }

    /**
     * Backs usage proxies made by createUsage. Object methods use the display string, getDevice
     * and getGroupName return the fields, and DeviceControl calls run on this handler. After
     * clearDevice, getDevice returns null.
     */
    private static class UsageInvocationHandler implements InvocationHandler,
                                                           DeviceControl {
        private volatile BlockDevice dev;
        private volatile String group;
        private final String string;
        UsageInvocationHandler(BlockDevice dev, String group, String string) {
            this.dev = dev;
            this.group = group;
            this.string = string;
        }
        
        /**
         * Stays true until setUsage installs the usage, except for "Detached" usages; finalize
         * warns only for installed usages that still hold a device.
         */
        boolean temp = true;
        
        @Override
        protected void finalize() throws Throwable {
            if (dev != null && !temp) {
                System.err.printf("WARNING: finalizing usage " +
                                      "\"%s\" that still has a device " +
                                      "%s attached (%d)!%n",
                                  string, dev, dev.hashCode());
            }
            super.finalize();
        }

        /**
         * Two usages are equal when both are proxies of the same class with the same device, or
         * both null, and the same display text. hashCode uses only the display text, so equal
         * usages share a hash. Object methods other than these three, unknown methods, and
         * getDevice or getGroupName called with arguments all end in NoSuchMethodError.
         */
        public Object
            invoke(Object proxy, Method method, Object[] args)
            throws Throwable
        {
            String name = method.getName();
            BlockDevice dev = this.dev;
            Class<?> declaring = method.getDeclaringClass();
            if (declaring.equals(Object.class)) {
                if (name.equals("toString")) {
                    return string;
                } else if (name.equals("hashCode")) {
                    return string.hashCode();
                } else if (name.equals("equals")) {
                    Object arg = args[0];
                    if (arg != null && proxy.getClass().equals(arg.getClass())) {
                        InvocationHandler h =
                            Proxy.getInvocationHandler(arg);
                        UsageInvocationHandler uh =
                            (UsageInvocationHandler)h;
                        return (dev != null ? dev.equals(uh.dev) :
                                null == uh.dev) && string.equals(uh.string);
                    } else {
                        return false;
                    }
                }
            } else {
                if (declaring.equals(DeviceControl.class)) {
                    // DeviceControl methods are invoked reflectively on this handler itself.
                    return method.invoke(this, args);
                } else if (name.equals("getDevice") && args == null) {
                    return dev;
                } else if (name.equals("getGroupName") && args == null) {
                    return group;
                }
            }
            throw new NoSuchMethodError(method.toString());
        }

        @Override
        public void clearDevice() {
            dev = null;
            group = null;
        }
    }

    /**
     * Backs each device proxy. The values map answers no-arg getters by method name, and otherwise
     * the current attribute snapshot answers them. It extends NestedManagerClass, whose manager
     * reference and process methods it uses to reach the manager and fire events.
     */
    private static class DeviceInvocationHandler
            extends NestedManagerClass implements InvocationHandler {
        private static final String GET_ADDRESS = "getAddress";
        private static final String GET_ATTRS = "getAttributes";
        private static final String GET_USAGE = "getUsage";
        private static final String GET_BLOCK_DEV_ID = "getBlockDevID";
        private static final String GET_DEVICE_ID = "getDeviceID";
        private static final String GET_STATUS = "getStatus";
        private static final String GET_LUN = "getLun";
        private static final String GET_ENCLOSED_DEVICES =  "getEnclosedDevices";
        private static final String GET_ENCLOSURE_SLOT = "getEnclosureSlot";
        private static final String GET_CURRENT_METRICS = "getCurrentMetrics";

        /**
         * Keys are method names, and each get or put is synchronized by the wrapper.
         */
        private Map<String, Object> values =
            Collections.synchronizedMap(new HashMap<String, Object>());
        private final String string;
        private DeviceControl control;
        /**
         * Cleared by invalidate when a scan no longer reports the device; identify and passthru
         * refuse invalid devices.
         */
        transient boolean isValid = true;
        private transient AttributeHandler attrs;
        /**
         * Future of the periodic probe, or null when none is scheduled.
         */
        transient Future<?> probe = null;

        /**
         * Fills in the identity values from the record and builds the first attribute proxy, which
         * also implements BlockDevice.Attributes for type 0. createDevice relies on that to decide
         * whether the device is a block device. Enclosures start with an empty enclosed set.
         */
        DeviceInvocationHandler(VdaDeviceManager manager, VdaDevInfo di) {
            super(manager);
            string = di.getProduct();
            values.put("getManager", manager.getProxy());
            values.put("getName", di.getProduct());
            values.put("getVendor", di.getVendor());
            values.put("getRevision", di.getRevision());
            values.put("getSerialNumber", di.getSerialNumber());
            values.put("getType", di.getDeviceType());
            values.put(GET_ADDRESS, di.getAddress());
            attrs = new AttributeHandler(di);
            Class<?>[] ifaces;
            switch (di.getDeviceType()) {
                case 0:
                    ifaces = new Class[] { Device.Attributes.class,
                        BlockDevice.Attributes.class, Serializable.class };
                    break;
                default:
                    ifaces = new Class[] { Device.Attributes.class,
                        Serializable.class };
            }
            ClassLoader loader = getClass().getClassLoader();
            values.put(GET_ATTRS,
                        Proxy.newProxyInstance(loader, ifaces, attrs));
            setDeviceID(di.getDeviceID());
            // Explicit null entries make invoke find these keys and return null instead of
            // throwing NoSuchMethodError.
            values.put(GET_LUN, null);
            if (di.isServiceEnclosure()) {
                values.put(GET_ENCLOSED_DEVICES, Collections.emptySet());
            }
            values.put(GET_ENCLOSURE_SLOT, null);
            values.put(GET_CURRENT_METRICS, null);
        }

        /**
         * equals holds only for a proxy of the same class whose handler equals this one, and
         * hashCode and toString come from the handler and the product name. A name found in values
         * wins over the same name in the attributes. Any method with arguments throws.
         */
        public Object
            invoke(Object proxy, Method method, Object[] args)
            throws Throwable
        {
            String name = method.getName();
            Class<?> clazz = method.getDeclaringClass();
            if (clazz.equals(Object.class)) {
                if (name.equals("equals")) {
                    Object arg = args[0];
                    return arg != null && arg.getClass().equals(proxy.getClass()) && 
                        equals(Proxy.getInvocationHandler(arg));
                } else if (name.equals("hashCode")) {
                    return hashCode();
                } else if (name.equals("toString")) {
                    return string;
                }
            } else if (args == null){
                if (values.containsKey(name)) {
                    return values.get(name);
                }
                if (attrs.values.containsKey(name)) {
                    return attrs.values.get(name);
                }
            }
            throw new NoSuchMethodError(method.toString());
        }

        Device.Address getAddress() {
            return (Device.Address)values.get(GET_ADDRESS);
        }

        /**
         * Replaces the usage when it differs from the current one under the usage's equals. The
         * new usage is marked installed, the control and usage are swapped, the old control is
         * told to clear, the spare set is updated, and a change is fired only when there was an
         * old usage. The device for the spare set and the event comes from the new usage; a hot
         * spare becoming unallocated leaves the copied spare set without it.
         */
        void setUsage(Usage usage, DeviceControl control) {
            if (usage == null)
                throw new IllegalArgumentException("usage cannot be null");
            if (control == null)
                throw new IllegalArgumentException("control cannot be null");
            BlockDevice device = usage.getDevice();
            Usage old = (Usage)values.get(GET_USAGE);
            if (!usage.equals(old)) {
                DeviceControl oldControl = this.control;
                if (Proxy.isProxyClass(usage.getClass()) &&
                    Proxy.getInvocationHandler(usage) instanceof UsageInvocationHandler) {
                    // "Detached" usages created by invalidate stay temporary, so their finalize
                    // prints no warning.
                    if (!"Detached".equals(usage.toString()))
                        ((UsageInvocationHandler)Proxy.getInvocationHandler(usage)).temp = false;
                }
                this.control = control;
                values.put(GET_USAGE, usage);
                // oldControl is non-null whenever old is, since both are set together and a null
                // control is rejected above.
                if (old != null)
                    oldControl.clearDevice();
                if (old instanceof HotSpare ||
                    usage instanceof HotSpare) {
                    VdaDeviceManager manager = (VdaDeviceManager)this.manager;
                    Set<BlockDevice> copy =
                        new HashSet<BlockDevice>(manager.spares);
                    if (usage instanceof HotSpare) {
                        copy.add(device);
                    } else {
                        copy.remove(device);
                    }
                    manager.spares = Collections.unmodifiableSet(copy);
                }
                if (old != null) {
                    processBlockDeviceUsageChanged(device, old, usage);
                }
                if (old != null) {
                    System.err.printf("[%d] Firing usage change for %s " +
                                      "from %s to %s%n",
                                      Thread.currentThread().getStackTrace().length,
                                      device.getSerialNumber(), old, usage);
                }
            }
        }
        
        @Override
        protected void finalize() throws Throwable {
            System.err.printf("+++ Discarding disk \"%s\" (%d)%n",
                              string, hashCode());
            super.finalize();
        }

        /**
         * The block device ID and the device ID always hold the same value; invalidate sets both
         * to -1.
         */
        void setDeviceID(int devID) {
            values.put(GET_BLOCK_DEV_ID, devID);
            values.put(GET_DEVICE_ID, devID);
        }

        EnclosureDevice.Slot getEnclosureSlot() {
            return (EnclosureDevice.Slot)values.get(GET_ENCLOSURE_SLOT);
        }

        void setEnclosureSlot(EnclosureDevice.Slot slot) {
            values.put(GET_ENCLOSURE_SLOT, slot);
        }

        void setLun(Lun lun) {
            values.put(GET_LUN, lun);
        }

        /**
         * Converts a RAID member status and replaces the attribute snapshot only when the device
         * status changes. DEGRADED and ONLINE both map to OK, so moving between them fires
         * nothing.
         */
        void setStatus(Device device, RaidMember.Status status) {
            if (status == null)
                throw new IllegalArgumentException("null state");
            Device.Status old = (Device.Status)attrs.values.get(GET_STATUS);
            Device.Status current = getDeviceStatus(status);
            if (!old.equals(current)) {
                Map<String, Object> attrs =
                    new HashMap<String, Object>(this.attrs.values);
                attrs.put(GET_STATUS, current);
                setAttributes(device, attrs);
            }
        }

        /**
         * Replaces the snapshot with a copy that has the flag changed, and only when the stored
         * value is not the same Boolean constant.
         */
        void setIdentifying(Device device, boolean on) {
            Boolean ident = on ? Boolean.TRUE : Boolean.FALSE;
            if (attrs.values.get(AttributeHandler.IS_IDENTIFYING) != ident) {
                Map<String, Object> copy =
                    new HashMap<String, Object>(attrs.values);
                copy.put(AttributeHandler.IS_IDENTIFYING, ident);
                setAttributes(device, copy);
            }
        }

        Device.Attributes getAttributes() {
            return (Device.Attributes)values.get(GET_ATTRS);
        }

        /**
         * Builds the new attribute proxy with the old proxy's loader and interfaces, so block
         * devices keep BlockDevice.Attributes. The handler is swapped before the change event
         * fires with the old snapshot, which stays as it was because each snapshot has its own
         * handler.
         */
        void setAttributes(Device device, Map<String, Object> attrs) {
            AttributeHandler h = new AttributeHandler(attrs);
            Device.Attributes old =
                (Device.Attributes)values.get(GET_ATTRS);
            Class<?> oldClass = old.getClass();
            Object cur = Proxy.newProxyInstance(oldClass.getClassLoader(), 
                                                oldClass.getInterfaces(), h);
            values.put(GET_ATTRS, cur);
            this.attrs = h;
            processDeviceAttributeChanged(device, old);
        }
        
        /**
         * Drops the current LUN when the record is null or its target or LUN number differs, and
         * invalidates it. It then maps a new LUN when the record has a target other than -1. Going
         * from target 2 LUN 0 to target 3 LUN 0 invalidates the old LUN and announces the new one.
         * A null record, as passed by invalidate, only drops.
         */
        void updateLun(PassthruDevice device, VdaDevInfo di) {
            DefaultPTLun current =
                (DefaultPTLun)device.getLun();
            if (current != null) {
                if (di == null ||
                        di.getTargetId() != current.getTarget() ||
                        di.getLun() != current.getValue()) {
                    setLun(null);
                    current.invalidate();
                }
            }
            if (di != null &&  device.getLun() == null) {
                if (di.getTargetId() != -1) {
                    current = 
                        new DefaultPTLun(manager, device,
                                             di.getTargetId(), di.getLun());
                    setLun(current);
                    processDeviceMapped(current);
                }
            }
        }

        void setMetricsData(VdaMetrics metrics) {
            values.put(GET_CURRENT_METRICS, metrics);
        }

        /**
         * Marks the device invalid and sets its IDs to -1, drops any LUN, empties an enclosure and
         * takes the device out of its own enclosure. A block device gets a "Detached" usage, which
         * also removes it from the spare set if it was a spare, and the removal is fired last.
         */
        static void invalidate(Device device) {
            DeviceInvocationHandler dih = getProxyHandler(device);
            dih.isValid = false;
            dih.setDeviceID(-1);
            if (device instanceof PassthruDevice) {
                dih.updateLun((PassthruDevice)device, null);
            }
            if (device instanceof EnclosureDevice) {
                // The loop walks the enclosure's current set; removeFromEnclosure installs a new
                // set instead of changing this one, so iteration is unaffected.
                for (EnclosableDevice e :
                        ((EnclosureDevice)device).getEnclosedDevices()) {
                    getProxyHandler(e);
                    removeFromEnclosure(e);
                }
            }
            if (device instanceof EnclosableDevice) {
                removeFromEnclosure((EnclosableDevice)device);
            }
            if (device instanceof BlockDevice) {
                Usage usage = 
                    createUsage((BlockDevice)device, "Detached",
                            UnknownUsage.class);
                dih.setUsage(usage, getProxyHandler(usage));
            }
            dih.processDeviceRemoved(device);
        }

        /**
         * Rebuilds the enclosure's set in slot order, inserting the device before the first device
         * with a greater slot value. With devices in slots 1 and 4, inserting slot 3 gives 1, 3,
         * 4, and slot 5 is appended. The device's slot must already be set. The enclosure gets a
         * new unmodifiable set, then the slot-filled event fires.
         */
        static void insertIntoEnclosure(EnclosableDevice dev) {
            DeviceInvocationHandler dih = getProxyHandler(dev);
            EnclosureDevice.Slot slot = dih.getEnclosureSlot();
            EnclosureDevice enclosure = slot.getEnclosure();
            DeviceInvocationHandler edih = getProxyHandler(enclosure);
            Set<EnclosableDevice> devs = new LinkedHashSet();
            EnclosureDevice.Slot add = slot;
            for (EnclosableDevice d :
                    enclosure.getEnclosedDevices()) {
                if (add != null) {
                    if (d.getEnclosureSlot().getValue() > slot.getValue()) {
                        devs.add(dev);
                        add = null;
                    }
                }
                devs.add(d);
            }
            if (add != null)
                devs.add(dev);
            edih.values.put(GET_ENCLOSED_DEVICES,
                    Collections.unmodifiableSet(devs));
            dih.processEnclosureSlotFilled(slot, dev);
        }

        /**
         * Does nothing for a device without a slot. Otherwise it installs a copy of the
         * enclosure's set without the device, clears the device's slot and fires slot-cleared from
         * the enclosure's handler. A slotted device missing from the set trips the assertion when
         * assertions are enabled.
         */
        static void removeFromEnclosure(EnclosableDevice dev) {
            DeviceInvocationHandler dih = getProxyHandler(dev);
            EnclosureDevice.Slot slot = dih.getEnclosureSlot();
            if (slot != null) {
                EnclosureDevice enclosure = slot.getEnclosure();
                DeviceInvocationHandler edih =
                        getProxyHandler(enclosure);
                Set<EnclosableDevice> devs =
                    new LinkedHashSet(enclosure.getEnclosedDevices());
                if (devs.remove(dev)) {
                    edih.values.put(GET_ENCLOSED_DEVICES,
                            Collections.unmodifiableSet(devs));
                    dih.setEnclosureSlot(null);
                    edih.processEnclosureSlotCleared(slot, dev);
                } else {
                    assert false : "Enclosed device " + dev.getName() + " not in enclosure";
                }
            }
        }

        /**
         * ONLINE, DEGRADED and UNAVAILABLE count as OK and FAULTED as FAULTED; any other member
         * status becomes ERROR.
         */
        static Device.Status getDeviceStatus(RaidMember.Status status) {
            switch (status) {
                case ONLINE:
                case DEGRADED:
                case UNAVAILABLE:
                    return Device.Status.OK;
                case FAULTED:
                    return Device.Status.FAULTED;
                default:
                    return Device.Status.ERROR;
            }
        }

    }

    /**
     * Immutable snapshot of one device's attributes that answers no-arg getters by name. Two
     * snapshots are equal when their value maps are equal, which lets update skip unchanged scans.
     */
    private static class AttributeHandler implements InvocationHandler {
        static final String IS_IDENTIFYING = "isIdentifying";
        static final String GET_SECTOR_SCAN_DATA = "getSectorScanData";
        static final String GET_ADDRESSES = "getAddresses";
        /**
         * Keys present in every snapshot, possibly null; for records that are not VdaDevInfo2,
         * their values are carried over from the previous snapshot.
         */
        private static final List<String>
                OPTIONAL_ATTRS =
                    Arrays.asList(GET_SECTOR_SCAN_DATA, GET_ADDRESSES);
        final Map<String, Object> values;
        private String string;

        AttributeHandler(VdaDevInfo di) {
            this(newValueMap(di));
        }

        /**
         * The map is wrapped unmodifiable, so callers such as setStatus and setIdentifying copy it
         * before changing a value.
         */
        AttributeHandler(Map<String, Object> attrs) {
            values = Collections.unmodifiableMap(attrs);
        }

        /**
         * Builds a fresh attribute map from a record. HEALTH is enabled only for SATA devices that
         * report health support. Capacity is the record's capacity times the block size, and the
         * optional keys start as null. Only records of version 1 or more are cast to VdaDevInfo2
         * and get sector-scan data.
         */
        private static Map<String,Object> newValueMap(VdaDevInfo di) {
            Map<String, Object> values = new HashMap<String, Object>();
            values.put(IS_IDENTIFYING, di.isIdentifying());
            values.put("getLinkSpeed", di.getLinkSpeed());
            values.put("getStatus",
                    DeviceInvocationHandler.getDeviceStatus(di.getMemberStatus()));
            values.put("isSata", di.isSata());
            values.put("isSsd", di.isSsd());
            Set<Device.Feature> features =
                EnumSet.noneOf(Device.Feature.class);
            if (di.supportsHealth() && di.isSata()) {
                features.add(Device.Feature.HEALTH);
            }
            values.put("getEnabledFeatures",
                    Collections.unmodifiableSet(features));
            values.put("getCapacity", di.getCapacity() * di.getBlockSize());
            values.put("getBlockSize", di.getBlockSize());
            for (String key : OPTIONAL_ATTRS)
                values.put(key, null);
            if (di.getVersion() >= 1) {
                VdaDevInfo2 di2 = (VdaDevInfo2)di;
                RaidOperation op = getScanOperation(di);
                SectorScanData ssd =
                    new SectorScanData(di2.getScanLength(),
                                           di2.getCurrScanned(),
                                           (int)di2.getCurrScanErrs(),
                                           (int)di2.getCurrRecoveredScanErrs(),
                                           (int)di2.getTotalScanErrs(),
                                           (int)di2.getTotalRecoveredScanErrs(),
                                           di2.getScanCount(),
                                           op);
                values.put(GET_SECTOR_SCAN_DATA, ssd);
            }
            Device.Address[] addrs = di.getAddresses();
            values.put(GET_ADDRESSES,
                    Collections.unmodifiableList(Arrays.asList(addrs)));
            return values;
        }

        /**
         * Builds a new map for a fresh record. When the record is not a VdaDevInfo2, the optional
         * values come from the current snapshot, and scan data is rebuilt with the new record's
         * scan operation, so counters persist while the operation state follows the device.
         */
        Map<String, Object> createUpdatedValueMap(VdaDevInfo di) {
            Map<String, Object> values = newValueMap(di);
            if (!(di instanceof VdaDevInfo2)) {
                for (String key : OPTIONAL_ATTRS)
                    values.put(key, this.values.get(key));
                SectorScanData ssd =
                    (SectorScanData)values.get(GET_SECTOR_SCAN_DATA);
                if (ssd != null) {
                    ssd = new SectorScanData(ssd, getScanOperation(di));
                    values.put(GET_SECTOR_SCAN_DATA, ssd);
                }
            }
            return values;
        }

        /**
         * Only sector scan, parity scan and parity fix count as scan operations; any other type,
         * or no operation, yields null.
         */
        private static RaidOperation getScanOperation(VdaDevInfo di) {
            RaidOperation op = di.getOperation();
            if (op != null) {
                RaidOperation.Type type = op.getType();
                if (type == RaidOperation.Type.SECTOR_SCAN || 
                    type == RaidOperation.Type.PARITY_SCAN ||
                    type == RaidOperation.Type.PARITY_FIX) {
                    return op;
                }
            }
            return null;
        }

        /**
         * toString is computed from the map on first use and cached, which holds because the map
         * never changes. Object methods other than these three, and getters called with arguments,
         * throw NoSuchMethodError.
         */
        public Object
            invoke(Object proxy, Method method, Object[] args)
            throws Throwable
        {
            String name = method.getName();
            if (method.getDeclaringClass().equals(Object.class)) {
                if (name.equals("equals")) {
                    Object arg = args[0];
                    return arg != null && arg.getClass().equals(proxy.getClass()) &&
                        values.equals(((AttributeHandler)Proxy.getInvocationHandler(arg)).values);
                } else if (name.equals("hashCode")) {
                    return values.hashCode();
                } else if (name.equals("toString")) {
                    String s = string;
                    if (s == null) {
                        s = values.toString();
                        string = s;
                    }
                    return s;
                }
            } else if (values.containsKey(name) && args == null) {
                return values.get(name);
            }
            throw new NoSuchMethodError(method.toString());
        }
    }
}
