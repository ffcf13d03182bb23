/*
 * Drives a PCI RAID controller: beyond the NVRAM, flash and SAS address support it shares with the
 * HBA driver, it opens a VDA ioctl channel, wraps it in a CLI and builds a RaidManager on that
 * CLI. getCli lazily creates the VdaIoctlProvider and the vda adapter together; the RaidManager
 * and subclass sensors reach the adapter through that CLI. The EventDispatcher feeds WMI, IOKit
 * and Linux adapter events into the same vda adapter once it exists. Work given to the RAID layer
 * runs through EXECUTOR on the shared event-dispatch thread. The factory probes driver names per
 * OS and may choose ExpressSasRaid2 either by name or through an OEM configuration entry.
 */
package com.pelravex.hba;

import com.pelravex.hba.flash.DefaultFlash;
import com.pelravex.hba.flash.FlashData;
import com.pelravex.hba.nvram.InvalidDataException;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.NvRamNotSupportedException;
import com.pelravex.hba.nvram.SasNvRam;
import com.pelravex.hba.vda.BinaryCLIImpl;
import com.pelravex.hba.vda.CLI;
import com.pelravex.hba.vda.RaidSupport;
import com.pelravex.hba.vda.VdaRaidManager;
import com.pelravex.hba.vda.VdaTaskExecutor;
import com.pelravex.service.host.BasicIoctlService;
import com.pelravex.system.BinaryEventDispatcher;
import com.pelravex.system.IONotificationDispatcher;
import com.pelravex.system.OemConfig;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.SystemObject;
import com.pelravex.system.WmiEventDispatcher;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.FlashNotSupportedException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PciMassStorageController;
import com.pelravex.system.remote.AsyncIoctlChannel;
import com.pelravex.vda.RaidManager;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Implementation of a {@code DeviceDriver} associated with
 * ExpressSAS RAID adapters.
 */
public class ExpressSasRaid extends AttoHBADriver {

    /**
     * Typed as Object and returned from getEventDispatcher; the instance implements three
     * dispatcher interfaces, one per event source.
     */
    private final Object eventDispatcher;

    protected ExpressSasRaid(final PciDevice parent, final SystemObject.Handle handle, final Properties properties) {
        super(parent, handle, properties);
        // The dispatcher reads the vda field, which stays null until getCli runs, so events
        // arriving earlier are declined.
        this.eventDispatcher = new EventDispatcher();
    }

    @Override
    @SuppressWarnings("cast")
    protected NvRam createNvRam() throws NvRamException {
        if (!(controlledDevice instanceof AttoMassStorageController)) {
            throw new NvRamNotSupportedException("The adapter does not appear to be an ATTO device");
        }

        OperatingSystem os = getOperatingSystem();
        if (os.isWindows() || os.isMacOSX() || os.isLinux()) {
            return ((AttoMassStorageController) controlledDevice).createNvRam(this);
        }

        throw new NvRamNotSupportedException("This functionality is not supported on " + os.getName());
    }

    @Override
    @SuppressWarnings("cast")
    protected Flash createFlash(final String id, final int length) throws FlashException {
        if (!(controlledDevice instanceof AttoMassStorageController)) {
            throw new FlashNotSupportedException("The adapter does not appear to be an ATTO device");
        }

        // Always the SCRIPT flash format, unlike the HBA driver, which picks by device ID.
        return new DefaultFlash(this, FlashData.Type.SCRIPT, id);
    }

    @Override
    AddressList createDomainAddresses() throws IOException {
        try {
            // Same path as the HBA driver: an NVRAM failure while reading the SAS address becomes
            // an IOException carrying the cause.
            SasNvRam nvram = (SasNvRam) getNvRam();
            EnumMap<AddressType, Object> addrs = new EnumMap<AddressType, Object>(AddressType.class);
            addrs.put(AddressType.SAS_ADDRESS, nvram.getSasAddress());
            return new AddressList(addrs);
        }
        catch (NvRamException ne) {
            IOException ioe = new IOException("The SAS address cannot be accessed");
            ioe.initCause(ne);
            throw ioe;
        }
    }

    @Override
    protected Object getEventDispatcher() {
        return this.eventDispatcher;
    }

    /**
     * Each dispatch overload returns true only after handing an event to vda, and false in every
     * other case.
     */
    protected class EventDispatcher implements IONotificationDispatcher, WmiEventDispatcher, BinaryEventDispatcher {

        /**
         * Code compared with the numeric event on the IOKit path.
         */
        private final int IOKIT_VDA_MESSAGE = 0xe3ff8000;
        /**
         * Value required in the first four bytes of a Linux event buffer.
         */
        private final int LINUX_VDA_MESSAGE = 0x4154544f;

        @Override
        public boolean dispatch(final WbemProxy proxy) {
            try {
                // WMI path: only WMI_HWVDAAE_V1 events whose Data property is a byte array are
                // passed on; an IntrospectionException while reading the proxy is printed and the
                // event declined.
                if ( ! "WMI_HWVDAAE_V1".equals(proxy.getClassName())) { return false; }
                Object event = proxy.getArray("Data");
                if ( ! (event instanceof byte[]) || vda == null) { return false; }
                vda.processEvent((byte[]) event);
                return true;
            }
            catch (IntrospectionException ie) {
                ie.printStackTrace();
                return false;
            }
        }

        @Override
        public boolean dispatch(final Number event, Object arg) {
            switch (event.intValue()) {
                case IOKIT_VDA_MESSAGE: {
                    // A numeric argument is packed into 4 bytes in native order, so an int 1
                    // becomes 01 00 00 00 on a little-endian host, then handled like a byte
                    // payload.
                    if (arg instanceof Number) {
                        byte[] data = new byte[4];
                        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
                        b.putInt(((Number) arg).intValue());
                        arg = data;
                    }

                    if (arg instanceof byte[] && vda != null) {
                        vda.processEvent((byte[]) arg);
                        return true;
                    }

                    return false;
                }
                default:
                    return false;
            }
        }

        @Override
        public boolean dispatch(final int type, final ByteBuffer event) {
            // Linux path: type must be 0, the int at absolute offset 0 must equal the marker, and
            // vda must exist; getInt(0) ignores the buffer's position.
            if (type != 0 || event.getInt(0) != LINUX_VDA_MESSAGE || vda == null) { return false; }

            PciDevice.Properties prop = ((PciDevice) controlledDevice).properties;
            // Packs the device number above the 3-bit function number, for example device 2
            // function 1 gives (2 << 3) | 1 = 17, the form stored in byte 5.
            int devfn = (prop.getDeviceNumber() << 3) | prop.getFunctionNumber();

            // Bytes 4 and 5 carry the bus and devfn of the source adapter; masking with 0xFF reads
            // them unsigned, so an event for another adapter is declined.
            if (prop.getBusNumber() != (event.get(4) & 0xFF)) { return false; }
            if (devfn != (event.get(5) & 0xFF)) { return false; }

            // The VDA event payload follows an 8-byte header.
            byte[] data = event.array();
            // Requires an array-backed buffer whose array starts at the header and whose limit is
            // at least 8; a limit of 40, for example, yields a 32-byte payload copied from offset
            // 8.
            byte[] vdaEvent = new byte[event.limit() - 8];
            System.arraycopy(data, 8, vdaEvent, 0, vdaEvent.length);

            vda.processEvent(vdaEvent);
            return true;
        }

    }

    /**
     * Sends each VDA request over an asynchronous channel opened for this driver's handle; there
     * is no locking, so lockImpl returns 0L and unlockImpl does nothing.
     */
    private final class VdaIoctlProvider extends AbstractIoctlProvider {

        /**
         * Field initializers run in order, so the service is looked up before the channel is
         * opened; both happen when the provider is constructed inside getCli.
         */
        private BasicIoctlService service = getHost().getService(BasicIoctlService.class);
        private final AsyncIoctlChannel channel = service.openVdaChannel((int) getHandle());
        private final int sysobj;

        VdaIoctlProvider() {
            this.sysobj = (int) getHandle();
        }

        /**
         * Accessible only while the driver is not dead.
         */
        public boolean isAccessible() { return (isDead()) ? false : true; }

        public boolean isLocked() { return false; }

        protected Object lockImpl(final int length) { return 0L; }

        protected void unlockImpl(final Object lock) { }

        protected void executeImpl(final Object lock, final HwIoctl ioctl) throws IOException {
            ByteBuffer data = ioctl.getBytes();
            // The limit is cut to the struct length so only the request structure is sent; the
            // result of asyncIoctl is passed straight to asyncComplete within this call.
            data.limit(ioctl.getStructLength());
            channel.asyncComplete(channel.asyncIoctl(data));
        }

    }

    /**
     * Read by EventDispatcher and by ExpressSasRaid2; null until getCli first runs.
     */
    AttoHBADriver.VdaProviderAdapter vda = null;
    private CLI cli = null;

    /**
     * Synchronized lazy creation: the first call builds the provider and vda adapter, logging
     * under a per-device name such as com.pelravex.hba.ExpressSasRaid.<device name>.vda, then the
     * CLI. Without RaidSupport it throws after vda is set, leaving cli null, so each later call
     * builds a new provider and throws again.
     */
    public synchronized CLI getCli() throws IOException {
        if (cli == null) {
             AbstractIoctlProvider provider = new VdaIoctlProvider();
            String unique = getControlledDevice().getName();
            Logger parent = Logger.getLogger("com.pelravex.hba.ExpressSasRaid." + unique);
            this.vda = new VdaProviderAdapter(provider, Logger.getLogger(parent.getName() + ".vda"));

            if (this.controlledDevice instanceof RaidSupport) {
                this.cli = new BinaryCLIImpl(this.vda, (RaidSupport) this.controlledDevice);
            }
            else {
                throw new IOException("RAID functionality is not supported on this adapter");
            }
        }
        return this.cli;
    }

    /**
     * Runs the task inline when already on the event-dispatch thread and otherwise enqueues it
     * there, so tasks execute on the dispatch thread.
     */
    static final VdaTaskExecutor EXECUTOR = new VdaTaskExecutor() {
        public final void execute(final Runnable task) {
            if (com.pelravex.system.EventDispatcher.isDispatchThread()) {
                task.run();
            }
            else {
                com.pelravex.system.EventDispatcher.enqueue(task);
            }
        }

        public final boolean isExecutorThread() { return com.pelravex.system.EventDispatcher.isDispatchThread(); }
    };

    private RaidManager manager = null;

    /**
     * Synchronized lazy getter; if createRaidManager throws, manager stays null and the next call
     * tries again.
     */
    public synchronized RaidManager getRaidManager() throws IOException {
        if (manager == null) { manager = createRaidManager(); }
        return manager;
    }

    /**
     * Overridden by ExpressSasRaid2 to pass _6GB instead of _3GB. The cast holds because getCli
     * only ever assigns a BinaryCLIImpl.
     */
    RaidManager createRaidManager() throws IOException {
        return VdaRaidManager.newInstance((BinaryCLIImpl) this.getCli()
            , VdaRaidManager.AdapterType._3GB, EXECUTOR);
    }

    /**
     * Implementation of {@code NvRam} for the ExpressSAS RAID adapters.
     */
    public static class CommonNvRam extends SasNvRam {

        protected CommonNvRam(final AttoHBADriver driver) throws NvRamException {
            super(driver, 0x100);
        }

        @Override
        public boolean supportsBootDriver() { return true; }

        /**
         * Adds per-LUN command throttling to the settings the HBA NVRAM supports.
         */
        @Override
        public boolean supportsCommandThrottlePerLunEnabled() { return true; }

        @Override
        public boolean supportsHeartbeatEnabled() { return true; }

        @Override
        public boolean supportsNcqEnabled() { return true; }

        @Override
        public boolean supportsDevWaitTime() { return true; }

        @Override
        public boolean supportsDevWaitCount() { return true; }

        @Override
        public boolean supportsSpinupDelay() { return true; }

        /**
         * No phy reports a configurable speed, whatever index is passed.
         */
        @Override
        public boolean supportsPhySpeed(int phy) { return false; }

        @Override
        public BootDriver[] getBootDriverOptions() {
            return new BootDriver[]{BootDriver.DISABLED, BootDriver.ENABLED, BootDriver.SCAN_ONLY};
        }

        @Override
        public InterruptCoalesce[] getInterruptCoalesceOptions() {
            return new InterruptCoalesce[]{InterruptCoalesce.NONE, InterruptCoalesce.MIN, InterruptCoalesce.MID, InterruptCoalesce.MAX};
        }

        /**
         * Throttle values range from 0 to 255 inclusive.
         */
        @Override
        public int getCommandThrottleMin() { return 0x00; }

        @Override
        public int getCommandThrottleMax() { return 0xFF; }

        @Override
        public Set<VirtualSesMode> getVirtualSesModeOptions() {
            // DISABLED is not offered here, unlike in the HBA NVRAM.
            return EnumSet.of(VirtualSesMode.I2C, VirtualSesMode.SGPIO);
        }

        @Override
        protected final byte getVirtualSesMode(final VirtualSesMode mode) throws InvalidDataException {
            // The byte codes differ from the HBA mapping: SGPIO is 0 and I2C is 1; DISABLED and
            // any other mode throw InvalidDataException.
            switch (mode) {
                case SGPIO: {
                    return 0;
                }
                case I2C: {
                    return 1;
                }
            default: {
                throw new InvalidDataException("Unrecognized virtual SES mode setting: " + mode);
            }
            }
        }

        @Override
        protected final VirtualSesMode getVirtualSesMode(final byte mode) {
            // Any unknown byte, for example 2, decodes to SGPIO, the same as 0.
            switch (mode) {
                case 0: {
                    return VirtualSesMode.SGPIO;
                }
                case 1: {
                    return VirtualSesMode.I2C;
                }
            }

            return VirtualSesMode.SGPIO;
        }

    }

    protected static final class Factory extends DeviceDriver.Factory {

        private static final Factory INSTANCE = new Factory();

        public static Factory getInstance() {
            return INSTANCE;
        }

        @Override
        protected Factory.Probe probe(final Device parent, final Handle handle, final Properties driverProps) {
            String name = driverProps.getName();
            int score = 0;

            if (!(driverProps.getControlledDevice() instanceof PciMassStorageController)) { return null; }

            score += 4000;

            ExpressSasRaid driver = null;

            // OEM configuration is checked first: if it maps this name to ExpressSasRaid2, that
            // driver returns at once with 4000 + 2300 = 6300, skipping the OS name lists and the
            // vendor check.
            OemConfig oem = OemConfig.getInstance();
            if (oem != null) {
                OemConfig.DriverInfo info = oem.getDriverInfo(name);
                if (info != null && info.getDriverClass().equals(ExpressSasRaid2.class)) {
                    driver = new ExpressSasRaid2((PciDevice) parent, handle, driverProps);
                    score += 2300;
                    return new DeviceDriver.Factory.Probe(driver, score);
                }
            }

            OperatingSystem os = parent.getOperatingSystem();
            if (os.isMacOSX()) {
                // The 1000 is added before the name test, but an unmatched name returns null
                // anyway. On each OS only the first listed name creates this base class and the
                // rest create ExpressSasRaid2; matching is exact on macOS and ignores case on
                // Windows and Linux.
                score += 1000;

                if ("com.ATTO.driver.ATTOExpressSASRAID".equals(name)) {
                    driver = new ExpressSasRaid((PciDevice) parent, handle, driverProps);
                }
                else if ("com.ATTO.driver.ATTOExpressSASRAID2".equals(name)) {
                    driver = new ExpressSasRaid2((PciDevice) parent, handle, driverProps);
                }
                else if ("com.ATTO.driver.ATTOThunderStreamSASRAID2".equals(name)) {
                    driver = new ExpressSasRaid2((PciDevice) parent, handle, driverProps);
                }
                else if ("com.ATTO.driver.ATTOThunderLinkSASHBA".equals(name)) {
                    driver = new ExpressSasRaid2((PciDevice) parent, handle, driverProps);
                }
                else {
                    return null;
                }
            }
            else if (os.isWindows()) {
                score += 1000;

                if ("ESasRaid".equalsIgnoreCase(name)) {
                    driver = new ExpressSasRaid((PciDevice) parent, handle, driverProps);
                }
                else if ("esas2rad".equalsIgnoreCase(name)) {
                    driver = new ExpressSasRaid2((PciDevice) parent, handle, driverProps);
                }
                else if ("tssas2r".equalsIgnoreCase(name)) {
                    driver = new ExpressSasRaid2((PciDevice) parent, handle, driverProps);
                }
                else if ("tlsash".equalsIgnoreCase(name)) {
                    driver = new ExpressSasRaid2((PciDevice) parent, handle, driverProps);
                }
                else {
                    return null;
                }
            }
            else if (os.isLinux()) {
                score += 1000;

                if ("ESasRaid".equalsIgnoreCase(name)) {
                    driver = new ExpressSasRaid((PciDevice) parent, handle, driverProps);
                }
                else if ("ESas2Raid".equalsIgnoreCase(name)) {
                    driver = new ExpressSasRaid2((PciDevice) parent, handle, driverProps);
                }
                else if ("tlsashba".equalsIgnoreCase(name)) {
                    driver = new ExpressSasRaid2((PciDevice) parent, handle, driverProps);
                }
                else {
                    return null;
                }
            }
            else {
                return null;
            }

            // As in the HBA factory, a matching vendor adds 2300, so a named match scores 7300, or
            // 5000 without the vendor.
            String vendor = driverProps.getVendorName();
            if ((vendor != null) && vendor.indexOf("ATTO Technology") != -1) {
                score += 2300;
            }

            return new DeviceDriver.Factory.Probe(driver, score);
        }

    }

}
