/*
 * Driver object for the Celerity FC adapters; its nested Factory creates one when the operating
 * system reports a driver with one of the names accepted for that system. The constructor narrows
 * the controlled device to AttoSerialBusController and opens an NPIV ioctl channel through the
 * host's BasicIoctlService. NVRAM and flash creation both need that controlled device, and the
 * NVRAM's port and node names feed createDomainAddresses. CommonNvRam supplies the option lists
 * and numeric ranges for these adapters' fibre NVRAM settings. getNpivManager returns a manager
 * only when both the remote channel and the driver's NPIV feature are present.
 */
package com.pelravex.hba;

import com.pelravex.hba.flash.DefaultFlash;
import com.pelravex.hba.flash.FlashData;
import com.pelravex.hba.npiv.DefaultNpivManager;
import com.pelravex.hba.npiv.NpivIoctlSupport;
import com.pelravex.hba.npiv.NpivManager;
import com.pelravex.hba.nvram.FibreNvRam;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.NvRamNotSupportedException;
import com.pelravex.hba.vda.VdaTaskExecutor;
import com.pelravex.service.host.BasicIoctlService;
import com.pelravex.system.EventDispatcher;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.FlashNotSupportedException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PciSerialBusController;
import com.pelravex.system.remote.AsyncIoctlChannel;

import java.io.IOException;
import java.util.EnumMap;

/**
 * Meets NpivIoctlSupport by handing out the provider created at construction; listener
 * registration is accepted but reports nothing.
 */
public class CelerityFC extends AttoHBADriver implements NpivIoctlSupport {

    protected CelerityFC(
        PciDevice parent,
        SystemObject.Handle handle,
        DeviceDriver.Properties properties
    ) {
        super(parent, handle, properties);

        // super.controlledDevice is the base driver's field. This class declares its own field of
        // the same name with the narrower type; it is null for other device types, which makes
        // createNvRam and createFlash throw.
        if (super.controlledDevice instanceof AttoSerialBusController) {
            controlledDevice = (AttoSerialBusController) super.controlledDevice;

        } else {
            controlledDevice = null;
        }

        // Created once here. It is null when the service returns no channel, which getNpivManager
        // reports as a remote service needing an upgrade.
        npivProvider = newNpivProvider();
    }

    /**
     * The controlled device creates the NVRAM only on Windows, macOS or Linux. Whether NVRAM
     * really works then depends on the device class, since the base controller's createNvRam
     * always throws.
     */
    protected NvRam createNvRam() throws NvRamException {

        if (controlledDevice != null) {

            OperatingSystem os = this.getOperatingSystem();
            if (os.isWindows() || os.isMacOSX() || os.isLinux()) {

                return controlledDevice.createNvRam(this);

            } else {

                throw new NvRamNotSupportedException(
                    "This functionality is not supported on "
                    + os.getName());
            }

        } else {

            throw new NvRamNotSupportedException(
                "The adapter does not appear to be an ATTO device");
        }
    }

    /**
     * Flash type is chosen by PCI device ID alone: device IDs 0x0064 and 0x0094 get SCRIPT flash
     * data, and every other device ID gets FMAPI.
     */
    protected Flash createFlash(String id, int script_support)
        throws FlashException
    {
        if (controlledDevice != null) {

            // These two device IDs use script-based flashing;
            // everything else uses FMAPI.
            int did = controlledDevice.properties.getDeviceID();
            if (did == 0x0064 || did == 0x0094) {
                return new DefaultFlash(this, FlashData.Type.SCRIPT, id);
            }

            return new DefaultFlash(this, FlashData.Type.FMAPI, id);

        } else {
            throw new FlashNotSupportedException(
                "The adapter does not appear to be an ATTO device");
        }
    }

    /**
     * Asks the host's BasicIoctlService for an NPIV channel keyed by this driver's handle,
     * narrowed to int; a null channel yields a null provider.
     */
    private IoctlProvider newNpivProvider() {
        BasicIoctlService service =
            getHost().getService(BasicIoctlService.class);
        AsyncIoctlChannel channel =
            service.openNpivChannel((int) getHandle());
        if (channel != null) {
            return new AttoDriver.RemoteIoctlProvider(channel, "com.pelravex.hba.CelerityFC.NpivIoctlProvider");
        }

        return null;
    }

    /**
     * Only the names the NVRAM reports as supported go into the map, so the list may hold both,
     * one or neither. An NvRamException is rethrown as an IOException that carries it as the
     * cause.
     */
    AddressList createDomainAddresses() throws IOException {
        try {
            FibreNvRam nvram = (FibreNvRam) getNvRam();
            // EnumMap keeps the entries in AddressType declaration order.
            EnumMap<AddressType, Object> addrs = new EnumMap<AddressType, Object>(AddressType.class);
            if (nvram.supportsPortName()) {
                addrs.put(AddressType.PORT_NAME, nvram.getPortName());
            }
            if (nvram.supportsNodeName()) {
                addrs.put(AddressType.NODE_NAME, nvram.getNodeName());
            }

            return new AddressList(addrs);

        } catch (NvRamException ne) {

            IOException ioe = new IOException("The WWNs cannot be accessed");
            ioe.initCause(ne);
            throw ioe;
        }
    }

    //
    // NPIV Support
    //
    public IoctlProvider getNpivProvider() {
        return npivProvider;
    }

    public void addNpivEventListener(EventListener l) {
        // No events are reported for this device family.
    }

    public void removeNpivEventListener(EventListener l) {
        // No events are reported for this device family.
    }

    /**
     * Checks run in order: first whether the remote channel exists, then the driver's NPIV feature
     * flag. A manager is built only when both pass.
     */
    public NpivManager getNpivManager() throws IOException {

        if (npivProvider == null)
        {
            // The remote service does not support NPIV.
            throw new IOException("The remote service must" +
                " be upgraded for NPIV support");
        }
        else if (!this.features.contains(HwiHbaGetAdapInfo.Feature.NPIV))
        {
            // The remote service supports NPIV but the driver
            // does not.
            throw new IOException("This version of the" +
                " driver does not support NPIV");
        }
        else
        {

            return DefaultNpivManager.newInstance(
                this, new VdaTaskExecutor() {

                // A task submitted on the event dispatch thread runs at once on the caller's
                // stack; from any other thread it is queued to EventDispatcher instead.
                public final void execute(Runnable task) {
                    if (EventDispatcher.isDispatchThread()) {
                        task.run();
                    } else {
                        EventDispatcher.enqueue(task);
                    }
                }
                public final boolean isExecutorThread() {
                    return EventDispatcher.isDispatchThread();
                }
            });
        }
    }

    /**
     * Package-visible so other classes in this package can reach the ATTO controller; null when
     * the controlled device is of another type.
     */
    final AttoSerialBusController controlledDevice;

    private final IoctlProvider npivProvider;

    /**
     * Shared NVRAM capabilities: every supports method returns true except three that depend on
     * the operating system. The min/max getters give each numeric setting's allowed range, such as
     * execution throttle 1 to 255 and hard address 0 to 125.
     */
    public abstract static class CommonNvRam extends FibreNvRam {

        /**
         * The option getters return these arrays themselves, not copies, so every caller shares
         * them.
         */
        private static final Bios[] BIOS_SUPPORT = {
            Bios.DISABLED,
            Bios.ENABLED,
            Bios.SCAN_ONLY,
        };

        private static final ConnectionMode[] CONNECTION_SUPPORT = {
            ConnectionMode.ARBITRATED_LOOP,
            ConnectionMode.POINT_TO_POINT,
            ConnectionMode.ARBITRATED_LOOP_PREFERRED,
            ConnectionMode.POINT_TO_POINT_PREFERRED,
        };

        private static final DataRate[] DATA_RATE_SUPPORT = {
            DataRate._1_GIG,
            DataRate._2_GIG,
            DataRate.AUTO,
        };

        private static final DeviceDiscovery[] DEV_DISCOVERY_SUPPORT = {
            DeviceDiscovery.NODE_WWN,
            DeviceDiscovery.PORT_WWN,
        };

        private static final Number[] FRAME_SIZE_SUPPORT = {
            FrameSize._512,
            FrameSize._1024,
            FrameSize._2048,
        };

        private static final InterruptCoalesce[] INT_COALESCE_SUPPORT = {
            InterruptCoalesce.NONE,
            InterruptCoalesce.MIN,
            InterruptCoalesce.MID,
            InterruptCoalesce.MAX,
        };

        private static final PciMemoryWrite[] PCI_MEM_WRITE_SUPPORT = {
            PciMemoryWrite.DEFAULT,
            PciMemoryWrite.DISABLED,
        };

        protected CommonNvRam(AttoHBADriver driver) throws NvRamException {
            super(driver);
        }

        public boolean supportsBios() {
            return true;
        }

        public boolean supportsConnectionMode() {
            return true;
        }

        public boolean supportsDataRate() {
            return true;
        }

        public boolean supportsDeviceDiscovery() {
            return true;
        }

        public boolean supportsExecutionThrottle() {
            return true;
        }

        public boolean supportsHardAddress() {
            return true;
        }

        public boolean supportsInterruptCoalesce() {
            return true;
        }

        public boolean supportsMaxFrameSize() {
            return true;
        }

        /**
         * Only the two macOS types named here report support; every other system, including other
         * macOS types, gets false.
         */
        public boolean supportsMaxLunsPerTarg() {
            OperatingSystem.Type ver = os.getType();
            return ver == OperatingSystem.Type.MAC_OSX_2 ||
                ver == OperatingSystem.Type.MAC_OSX_3;
        }

        public boolean supportsNodeName() {
            return true;
        }

        /**
         * PCI latency timer and PCI memory write settings are offered only on Windows and Linux.
         */
        public boolean supportsPciLatencyTimer() {
            return os.isWindows() || os.isLinux();
        }

        public boolean supportsPciMemoryWrite() {
            return os.isWindows() || os.isLinux();
        }

        public boolean supportsPortDownRetryCount() {
            return true;
        }

        public boolean supportsPortDownTimeout() {
            return true;
        }

        public boolean supportsPortName() {
            return true;
        }

        public boolean supportsSpinupDelay() {
            return true;
        }

        public int getExecThrottleMin() {
            return 1;
        }

        public int getExecThrottleMax() {
            return 255;
        }

        public int getHardAddressMin() {
            return 0;
        }

        public int getHardAddressMax() {
            return 125;
        }

        public int getLoopRetryMin() {
            return 0;
        }

        public int getLoopRetryMax() {
            return 255;
        }

        public int getMaxLunsPerTargMin() {
            return 1;
        }

        public int getMaxLunsPerTargMax() {
            return 255;
        }

        public int getPciLatencyTimerMin() {
            return 8;
        }

        public int getPciLatencyTimerMax() {
            return 248;
        }

        public int getPortDownRetryMin() {
            return 0;
        }

        public int getPortDownRetryMax() {
            return 255;
        }

        public int getPortDownTimeoutMin() {
            return 0;
        }

        public int getPortDownTimeoutMax() {
            return 255;
        }

        public int getSpinupDelayMin() {
            return 0;
        }

        public int getSpinupDelayMax() {
            return 255;
        }

        public Bios[] getBiosOptions() {
            return BIOS_SUPPORT;
        }

        public ConnectionMode[] getConnectionModeOptions() {
            return CONNECTION_SUPPORT;
        }

        public DataRate[] getDataRateOptions() {
            return DATA_RATE_SUPPORT;
        }

        public DeviceDiscovery[] getDeviceDiscoveryOptions() {
            return DEV_DISCOVERY_SUPPORT;
        }

        public InterruptCoalesce[] getInterruptCoalesceOptions() {
            return INT_COALESCE_SUPPORT;
        }

        public Number[] getMaxFrameSizeOptions() {
            return FRAME_SIZE_SUPPORT;
        }

        public PciMemoryWrite[] getPciMemoryWriteOptions() {
            return PCI_MEM_WRITE_SUPPORT;
        }

        /**
         * After the base class has processed the stored values, an execution throttle of 0 is
         * replaced by 32, which lies inside the 1 to 255 range from getExecThrottleMin and
         * getExecThrottleMax.
         */
        protected void processData() {
            super.processData();

            if (this.execThrottle.intValue() == 0) {
                this.execThrottle = 32;
            }
        }
    }

    /**
     * Driver factory whose singleton AttoSerialBusController's static block registers.
     */
    static final class Factory extends DeviceDriver.Factory {

        private static final Factory INSTANCE = new Factory();

        public static Factory getInstance() {
            return INSTANCE;
        }

        protected Factory() {
        }

        /**
         * The score adds 4000 for a PCI serial bus controller, 1000 when the driver name is
         * accepted on this system, and 2300 when the vendor name contains "ATTO Technology". An
         * accepted Windows driver from that vendor therefore scores 7300. A name outside the
         * system's list, or a system other than macOS, Windows or Linux, returns null.
         */
        protected final DeviceDriver.Factory.Probe probe(
            Device parent,
            Handle handle,
            DeviceDriver.Properties driverProps)
        {
            String vendor;
            String name = driverProps.getName();
            int score = 0;

            // The controlled device must be a PCI serial bus controller
            if (driverProps.getControlledDevice() instanceof PciSerialBusController) {

                score += 4000;

                OperatingSystem os = parent.getOperatingSystem();
                CelerityFC driver;

                if (os.isMacOSX()) {

                    // macOS names must match exactly, including case; the Windows and Linux checks
                    // below ignore case.
                    if (!"com.ATTO.driver.ATTOCelerityFC".equals(name) &&
                        !"com.ATTO.driver.ATTOCelerityFC2".equals(name) &&
                        !"com.ATTO.driver.ATTOCelerityFC8".equals(name) &&
                        !"com.ATTO.driver.ATTOCelerityFC16".equals(name) &&
                        !"com.ATTO.driver.ATTOThunderLinkFC8".equals(name) &&
                        !"com.ATTO.driver.ATTOThunderLinkFC16".equals(name))
                    {

                        return null;
                    }

                    score += 1000;
                    // macOS and Linux build CelerityFcMp, while Windows builds a plain CelerityFC.
                    driver = new CelerityFcMp((PciDevice) parent, handle, driverProps);

                } else if (os.isWindows()) {

                    if (!"ClrtyFC".equalsIgnoreCase(name) &&
                        !"EpciFc3".equalsIgnoreCase(name) &&
                        !"ClrtyFCa".equalsIgnoreCase(name) &&
                        !"ClrtyFC2".equalsIgnoreCase(name) &&
                        !"Clrty8FC".equalsIgnoreCase(name) &&
                        !"tl8fc".equalsIgnoreCase(name) &&
                        !"Clry16FC".equalsIgnoreCase(name) &&
                        !"tl16fc".equalsIgnoreCase(name))
                    {

                        return null;
                    }
                    score += 1000;
                    driver = new CelerityFC((PciDevice) parent, handle, driverProps);

                } else if (os.isLinux()) {
                    // Linux drivers
                    if ("celerityfc".equalsIgnoreCase(name) ||
                        "attofc".equalsIgnoreCase(name) ||
                        "celerityfc2".equalsIgnoreCase(name)) {

                        // Both Linux name groups add the same 1000 and build the same CelerityFcMp
                        // class.
                        score += 1000;
                        driver = new CelerityFcMp((PciDevice) parent, handle, driverProps);

                    } else if ("celerity8fcmp".equalsIgnoreCase(name) ||
                        "celerity8fc".equalsIgnoreCase(name) ||
                        "celerity16fc".equalsIgnoreCase(name) ||
                        "thunderlink16fc".equalsIgnoreCase(name) ||
                        "celerity16fcmp".equalsIgnoreCase(name) ||
                        "thunderlink16fcmp".equalsIgnoreCase(name)) {

                        score += 1000;
                        driver = new CelerityFcMp((PciDevice) parent, handle, driverProps);

                    } else {

                        return null;
                    }

                } else {

                    return null;
                }

                // The vendor bonus is a substring match, added after the driver object has already
                // been constructed.
                if ((vendor = driverProps.getVendorName()) != null && vendor.indexOf("ATTO Technology") != -1) {
                    score += 2300;
                }

                return new Factory.Probe(driver, score);
            }

            // no match
            return null;
        }
    }
}
