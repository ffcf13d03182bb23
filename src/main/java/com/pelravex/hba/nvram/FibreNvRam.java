package com.pelravex.hba.nvram;

import com.pelravex.hba.AttoHBADriver;

/**
 * The abstract base class for the chip-specific Fibre Channel NVRAM layouts. Subclasses enable the settings
 * they support by overriding the <code>supports...()</code> methods and the matching option and range methods.
 */
public abstract class FibreNvRam extends NvRam {
    /** Constant for the start of control block. */
    protected static final int INIT_CB_OFFSET = 6;
    /** Constant for the start of boot parameters. */
    protected static final int BOOT_PARMS_OFFSET = 70;
    /** Option bit that enables the hard address. */
    private static final short CBO_HARD_ADDRESS = (short)0x0001;

    /** The available frame size options. */
    public static final class FrameSize {
        /** 512 bytes. */
        public static final Number _512 = Integer.valueOf(512);
        /** 1024 bytes. */
        public static final Number _1024 = Integer.valueOf(1024);
        /** 2048 bytes. */
        public static final Number _2048 = Integer.valueOf(2048);
    }

    /**
     * How devices are identified during discovery.
     */
    public static final class DeviceDiscovery extends Setting {
        /**
         * APF_USE_PORT. Use the port WWN during discovery.
         */
        protected static final short APF_USE_PORT = 0x0400;

        /** A device is discovered based upon the port WWN. */
        public static final DeviceDiscovery PORT_WWN = new DeviceDiscovery("Port WWN");
        /** A device is discovered based upon the node WWN. */
        public static final DeviceDiscovery NODE_WWN = new DeviceDiscovery("Node WWN");

        /** Private constructor. */
        protected DeviceDiscovery(String description) {
            // APF_USE_PORT lives in micb_CbAttoFlags; set means PORT_WWN and clear means NODE_WWN.
            super(description);
        }
    }

    /**
     * The class of service and its ACK mode.
     */
    public static final class ClassOfService extends Setting {
        /** Enable Class 2. */
        protected static final short CBXO_CLASS2 = 0x0100;
        /** Enable the ACK0 capability. */
        protected static final short CBX0_ACK0 = 0x0200;

        /** Class of service is disabled. */
        public static final ClassOfService DISABLED = new ClassOfService("Disabled");
        /** Class 2 is enabled and ACK0 capable. */
        public static final ClassOfService CLASS_2_ACK0 = new ClassOfService("ACK_0 Capable");
        /** Class 2 is enabled and uses ACK1 only. */
        public static final ClassOfService CLASS_2_ACK1 = new ClassOfService("ACK_1 Only");

        /** Private constructor. */
        protected ClassOfService(String description) {
            // Both bits live in micb_ExtOptions. CBXO_CLASS2 alone is CLASS_2_ACK1, both bits
            // together are CLASS_2_ACK0, and any other pattern reads as DISABLED.
            super(description);
        }
    }

    /** The connection mode. */
    public static class ConnectionMode extends Setting {
        /** Loop only. */
        protected static final int CBXO_TOP_LOOP = 0x0000;
        /** Point-to-point only. */
        protected static final int CBXO_TOP_P2P = 0x0010;
        /** Loop preferred, then point-to-point. */
        protected static final int CBXO_TOP_LOOP_P2P = 0x0020;
        /** Point-to-point preferred, then loop. */
        protected static final int CBXO_TOP_P2P_LOOP = 0x0030;

        /** Arbitrated loop only. */
        public static final ConnectionMode ARBITRATED_LOOP = new ConnectionMode("Arbitrated Loop(AL)");
        /** Point-to-point only. */
        public static final ConnectionMode POINT_TO_POINT = new ConnectionMode("Point-to-Point(PTP)");
        /** Try AL first and if that fails try PTP. */
        public static final ConnectionMode ARBITRATED_LOOP_PREFERRED = new ConnectionMode("AL Preferred");
        /** Try PTP first and if that fails try AL. */
        public static final ConnectionMode POINT_TO_POINT_PREFERRED = new ConnectionMode("PTP Preferred");
        /** AL and point to point are both valid. Try AL first, then PTP. */
        public static final ConnectionMode AUTO = new ConnectionMode("Auto");

        /** Private constructor. */
        protected ConnectionMode(String description) {
            // The topology values are two bits of micb_ExtOptions (mask 0x0030). AUTO has no
            // pattern of its own.
            super(description);
        }
    }

    /** The available data rate options (for Fibre only). */
    public static final class DataRate extends Setting {
        /** Mask for the data rate bits. */
        static final short CBX2_RATE_MASK = (short)0xE000;

        /** Force 1GB data rate (CBX2_RATE_1G). */
        protected static final short CBX2_RATE_1G = (short)0x0000;
        /** Force 2GB data rate (CBX2_RATE_2G). */
        protected static final short CBX2_RATE_2G = (short)0x4000;
        /** Allow any data rate (CBX2_RATE_AUTO). */
        protected static final short CBX2_RATE_AUTO = (short)0x8000;
        /** Force 4GB data rate (CBX2_RATE_4G). */
        protected static final short CBX2_RATE_4G = (short)0xC000;
        /** Force 8GB data rate (CBX2_RATE_8G). */
        protected static final short CBX2_RATE_8G = (short)0x2000;
        /** Force 16GB data rate (CBX2_RATE_16G). */
        protected static final short CBX2_RATE_16G = (short)0x6000;
        /** Force 32GB data rate (CBX2_RATE_32G). */
        protected static final short CBX2_RATE_32G = (short) 0xA000;

        /** 1 gigabit data rate. */
        public static final DataRate _1_GIG = new DataRate("1 Gb/sec");

        /** 2 gigabit data rate. */
        public static final DataRate _2_GIG = new DataRate("2 Gb/sec");

        /** 4 gigabit data rate. */
        public static final DataRate _4_GIG = new DataRate("4 Gb/sec");

        /** 8 gigabit data rate. */
        public static final DataRate _8_GIG = new DataRate("8 Gb/sec");

        /** 16 gigabit data rate. */
        public static final DataRate _16_GIG = new DataRate("16 Gb/sec");

        /** 32 gigabit data rate. */
        public static final DataRate _32_GIG = new DataRate("32 Gb/sec");

        /** Automatic data rate detection. */
        public static final DataRate AUTO = new DataRate("Auto");

        /** Private constructor. */
        protected DataRate(String description) {
            // The rate occupies bits 13 to 15 of micb_ExtOptions2 (mask 0xE000). Seven patterns
            // are named; the eighth, 0xE000, reads back as AUTO just as CBX2_RATE_AUTO does.
            super(description);
        }
    }

    /** The bios setting. */
    public static final class Bios extends Setting {
        /** Automatic scan only. */
        protected static final short APF_DO_SCAN = (short)0x8000;
        /** BIOS disabled. */
        protected static final short BPF_BIOS_DISABLE = 0x0002;

        /** BIOS enabled. */
        public static final Bios ENABLED = new Bios("Enabled");
        /** BIOS scan only. */
        public static final Bios SCAN_ONLY = new Bios("Scan Only");
        /** BIOS disabled. */
        public static final Bios DISABLED = new Bios("Disabled");

        /** Private constructor. */
        protected Bios(String description) {
            // BPF_BIOS_DISABLE is in bp_Flags and APF_DO_SCAN is in micb_CbAttoFlags. While the
            // disable bit is clear the BIOS reads as ENABLED and APF_DO_SCAN is not consulted.
            super(description);
        }
    }

    /**
     * The world wide name.
     */
    public static final class WorldWideName {
        /** The formatted text. */
        private final String text;

        /**
         * Constructor.
         * @param wwn the raw bytes for the name.
         */
        protected WorldWideName(byte[] wwn) {
            // Each byte becomes two lowercase hex digits joined by colons, so eight bytes give 23
            // characters, e.g. 0x20, 0x01, 0xAB gives "20:01:ab". The text is fixed here, so later
            // changes to the array do not affect it.
            StringBuffer buffer = new StringBuffer(32);
            for (int i = 0; i < wwn.length; i++) {
                // The "& 0xff" keeps bytes 0x80 to 0xFF positive; without it 0xAB would print as
                // "ffffffab".
                String s = Integer.toHexString(wwn[i] & 0xff);
                // Pads single-digit values so that 0x05 prints as "05".
                if (s.length() == 1) {
                    buffer.append('0');
                }
                buffer.append(s);
                // No separator goes after the last byte.
                if (i != wwn.length - 1) {
                    buffer.append(':');
                }
            }
            text = buffer.toString();
        }

        /** @see Object#toString() */
        @Override
        public String toString() {
            return text;
        }
    }

    /** Whether to enable LUNs. */
    public static final class EnableLuns extends Setting {
        /** Disables LUNs when set. */
        protected static final short BPF_LUN_DISABLE = 0x0004;

        /** Enable LUNs. */
        public static final EnableLuns YES = new EnableLuns("Yes");
        /** Disable LUNs. */
        public static final EnableLuns NO = new EnableLuns("No");

        /** Private constructor. */
        protected EnableLuns(String description) {
            // BPF_LUN_DISABLE lives in bp_Flags and is stored inverted: set means NO.
            super(description);
        }
    }

    /** Interrupt coalescing. */
    public static final class InterruptCoalesce extends Setting {
        /** Interrupt coalescing is turned off. */
        protected static final byte NVR_COAL_NONE = 0;
        /** Interrupt coalescing is at low setting. */
        protected static final byte NVR_COAL_MIN = 1;
        /** Interrupt coalescing is at medium setting. */
        protected static final byte NVR_COAL_MID = 2;
        /** Interrupt coalescing is at maximum. */
        protected static final byte NVR_COAL_MAX = 3;

        /** Interrupt coalescing is off. */
        public static final InterruptCoalesce NONE = new InterruptCoalesce("None");
        /** Interrupt coalescing is at low setting. */
        public static final InterruptCoalesce MIN = new InterruptCoalesce("Low");
        /** Interrupt coalescing is at medium setting. */
        public static final InterruptCoalesce MID = new InterruptCoalesce("Medium");
        /** Interrupt coalescing is set to maximum. */
        public static final InterruptCoalesce MAX = new InterruptCoalesce("High");

        /** Private constructor. */
        protected InterruptCoalesce(String description) {
            // The NVR_COAL_ values are the raw byte at offset 86.
            super(description);
        }
    }

    /** Duplexing modes. */
    public static final class Duplexing extends Setting {
        /** Enable full duplex. */
        protected static final short CBO_FULL_DUPLEX = 0x0004;
        /** Full duplex. */
        public static final Duplexing FULL = new Duplexing("Full");
        /** Half duplex. */
        public static final Duplexing HALF = new Duplexing("Half");

        /** Private constructor. */
        protected Duplexing(String description) {
            // CBO_FULL_DUPLEX shares micb_Options with CBO_FAIRNESS and CBO_HARD_ADDRESS. Each
            // setter touches only its own bit.
            super(description);
        }
    }

    /** Fairness. */
    public static final class Fairness extends Setting {
        /** Enable fairness. */
        protected static final short CBO_FAIRNESS = 0x0002;
        /** Fairness is enabled. */
        public static final Fairness ENABLED = new Fairness("Enabled");
        /** Fairness is disabled. */
        public static final Fairness DISABLED = new Fairness("Disabled");

        /** Private constructor. */
        protected Fairness(String description) {
            super(description);
        }
    }

    /** PCI memory write/invalidate mode. */
    public static final class PciMemoryWrite extends Setting {
        /** Disable memory write/invalidate. */
        protected static final short APF_MWI_DISABLE = 0x0800;
        /** Memory write/invalidate uses the default behaviour. */
        public static final PciMemoryWrite DEFAULT = new PciMemoryWrite("Default");
        /** Memory write/invalidate is disabled. */
        public static final PciMemoryWrite DISABLED = new PciMemoryWrite("Disabled");

        /** Private constructor. */
        protected PciMemoryWrite(String description) {
            // APF_MWI_DISABLE shares micb_CbAttoFlags with APF_USE_PORT and APF_DO_SCAN.
            super(description);
        }
    }

    /** T10-PI option. */
    public static final class T10_PI extends Setting {
        /** Disables T10DIF when set. */
        protected static final byte NVF2_T10DIF_DIS = 0x01;

        /** T10-PI is enabled. */
        public static final T10_PI ENABLED = new T10_PI("Enabled");

        /** T10-PI is disabled. */
        public static final T10_PI DISABLED = new T10_PI("Disabled");

        /** Private constructor. */
        protected T10_PI(String description) {
            // NVF2_T10DIF_DIS is bit 0 of flags2, the byte at offset 89; set means DISABLED.
            super(description);
        }
    }

    /**
     * Raw byte at offset 86.
     */
    protected byte intCoalescing = 0;

    /**
     * Word at offset 8 (INIT_CB_OFFSET + 2), holding the hard-address, fairness and duplex bits.
     */
    protected short micb_Options = 0;

    /**
     * Unsigned word at offset 10.
     */
    protected Number maxFrameLen;

    /**
     * Unsigned word at offset 12, exposed as the IOCB allocation.
     */
    protected Number maxResource;

    /**
     * Unsigned word at offset 14.
     */
    protected Number execThrottle;

    /**
     * Unsigned byte at offset 16.
     */
    protected Number retryCount;

    /**
     * Eight bytes at offset 18. The value from the first read is kept, and it is never written
     * back.
     */
    protected WorldWideName portName;

    /**
     * Unsigned word at offset 26. Whether it is used is controlled by the separate
     * CBO_HARD_ADDRESS bit.
     */
    protected Number hardAddress;

    /**
     * Eight bytes at offset 30, kept from the first read like portName.
     */
    protected WorldWideName nodeName;

    /**
     * Word at offset 38, holding APF_DO_SCAN, APF_USE_PORT and APF_MWI_DISABLE.
     */
    protected short micb_CbAttoFlags = 0;

    /**
     * Word at offset 40, holding the topology and class-of-service bits.
     */
    protected short micb_ExtOptions = 0;

    /**
     * Word at offset 42, holding the data rate bits.
     */
    protected short micb_ExtOptions2 = 0;

    /**
     * Unsigned byte at offset 44; 0 turns the timer off.
     */
    protected Number latencyTimer;

    /**
     * Word at offset 70, which is BOOT_PARMS_OFFSET.
     */
    protected short bp_Flags = 0;

    /**
     * Unsigned byte at offset 81.
     */
    protected Number resetDelay;

    /**
     * Unsigned byte at offset 82.
     */
    protected Number portDwnRetryCnt;

    /**
     * Unsigned byte at offset 83.
     */
    protected Number portDwnTimeout;

    /**
     * Unsigned byte at offset 87.
     */
    protected Number spinupDelay;

    /**
     * Byte at offset 89.
     */
    protected byte flags2 = 0;

    /**
     * Unsigned word at offset 84; a stored 0 is read as 8.
     */
    protected Number maxLunsPerTarg;

    /**
     * Constructor.
     * @param driver the driver.
     * @throws NvRamException if failures occur.
     */
    protected FibreNvRam(AttoHBADriver driver) throws NvRamException {
        super(driver, 256);

        // Both revision fields must be 1 before anything is parsed. Every fixed offset in
        // readBuffer and updateBuffer assumes that layout, so any other value fails construction
        // with InvalidDataException.
        short nvramRev = nvram.getShort(4);
        byte initRev = nvram.get(INIT_CB_OFFSET);
        if (nvramRev != 1) {
            throw new InvalidDataException("The layout of NVRAM is unexpected: " + nvramRev);
        }
        if (initRev != 1) {
            throw new InvalidDataException("The internal structure of NVRAM is unexpected: " + initRev);
        }
        // This runs after this class's field initializers, so the values read here are not reset
        // to the "= 0" defaults of the fields above.
        readBuffer();
    }

    /**
     * Every supports method returns false here. A subclass that returns true must also override
     * the matching options or min/max methods. Otherwise the setter fails with
     * RuntimeException("Unsupported") from error() instead of InvalidDataException.
     */
    public boolean supportsBios() {
        return false;
    }

    public boolean supportsClassOfService() {
        return false;
    }

    public boolean supportsConnectionMode() {
        return false;
    }

    public boolean supportsDataRate() {
        return false;
    }

    public boolean supportsDeviceDiscovery() {
        return false;
    }

    public boolean supportsDuplexing() {
        return false;
    }

    public boolean supportsEnableLuns() {
        return false;
    }

    public boolean supportsExecutionThrottle() {
        return false;
    }

    public boolean supportsFairness() {
        return false;
    }

    public boolean supportsHardAddress() {
        return false;
    }

    public boolean supportsInterruptCoalesce() {
        return false;
    }

    public boolean supportsIOCBAlloc() {
        return false;
    }

    public boolean supportsLoopResetDelay() {
        return false;
    }

    public boolean supportsLoopRetryCount() {
        return false;
    }

    public boolean supportsMaxFrameSize() {
        return false;
    }

    public boolean supportsMaxLunsPerTarg() {
        return false;
    }

    public boolean supportsNodeName() {
        return false;
    }

    public boolean supportsPciLatencyTimer() {
        return false;
    }

    public boolean supportsPciMemoryWrite() {
        return false;
    }

    public boolean supportsPortDownRetryCount() {
        return false;
    }

    public boolean supportsPortDownTimeout() {
        return false;
    }

    public boolean supportsPortName() {
        return false;
    }

    public boolean supportsSpinupDelay() {
        return false;
    }

    public boolean supportsT10_PI() {
        return false;
    }

    public boolean supportsWWN() {
        return false;
    }

    public int getExecThrottleMin() {
        // All range bounds are inclusive. The stubs only fail, and the return after error() is
        // never reached.
        error();
        return -1;
    }

    public int getExecThrottleMax() {
        error();
        return -1;
    }

    public int getHardAddressMin() {
        error();
        return -1;
    }

    public int getHardAddressMax() {
        error();
        return -1;
    }

    public int getIOCBAllocationMin() {
        error();
        return -1;
    }

    public int getIOCBAllocationMax() {
        error();
        return -1;
    }

    public int getLoopResetDelayMin() {
        error();
        return -1;
    }

    public int getLoopResetDelayMax() {
        error();
        return -1;
    }

    public int getLoopRetryMin() {
        error();
        return -1;
    }

    public int getLoopRetryMax() {
        error();
        return -1;
    }

    public int getMaxLunsPerTargMin() {
        error();
        return -1;
    }

    public int getMaxLunsPerTargMax() {
        error();
        return -1;
    }

    public int getPciLatencyTimerMin() {
        error();
        return -1;
    }

    public int getPciLatencyTimerMax() {
        error();
        return -1;
    }

    public int getPortDownRetryMin() {
        error();
        return -1;
    }

    public int getPortDownRetryMax() {
        error();
        return -1;
    }

    public int getPortDownTimeoutMin() {
        error();
        return -1;
    }

    public int getPortDownTimeoutMax() {
        error();
        return -1;
    }

    public int getSpinupDelayMin() {
        error();
        return -1;
    }

    public int getSpinupDelayMax() {
        error();
        return -1;
    }

    /** Throws a runtime error for unsupported settings. */
    private static void error() {
        // This is unchecked, so it passes through the verify methods' throws clauses.
        throw new RuntimeException("Unsupported");
    }

    /** @return an array of all possible bios settings. */
    public Bios[] getBiosOptions() {
        // Subclasses return the values their chip accepts; the matching verify method checks
        // against this array.
        error();
        return null;
    }

    /** @see #getClassOfService() */
    public ClassOfService[] getClassOfServiceOptions() {
        error();
        return null;
    }

    /** @see #getConnectionMode() */
    public ConnectionMode[] getConnectionModeOptions() {
        error();
        return null;
    }

    /** @see #getDataRate() */
    public DataRate[] getDataRateOptions() {
        error();
        return null;
    }

    /** @see #getDeviceDiscovery() */
    public DeviceDiscovery[] getDeviceDiscoveryOptions() {
        error();
        return null;
    }

    /** @see #getDuplexing() */
    public Duplexing[] getDuplexingOptions() {
        error();
        return null;
    }

    /** @see #getEnableLUNs() */
    public EnableLuns[] getEnableLUNsOptions() {
        error();
        return null;
    }

    /** @see #getFairness() */
    public Fairness[] getFairnessOptions() {
        error();
        return null;
    }

    /** @see #getInterruptCoalesce() */
    public InterruptCoalesce[] getInterruptCoalesceOptions() {
        error();
        return null;
    }

    /** @see #getMaxFrameSize() */
    public Number[] getMaxFrameSizeOptions() {
        error();
        return null;
    }

    /** @see #getPciMemoryWrite() */
    public PciMemoryWrite[] getPciMemoryWriteOptions() {
        error();
        return null;
    }

    public T10_PI[] getT10_PI_Options() {
        // Unlike the other option lists this one is not stubbed: both values are always offered,
        // in a new array on each call.
        return new T10_PI[] { T10_PI.ENABLED, T10_PI.DISABLED };
    }

    /**
     * @see #setBios(Bios)
     * @param bios the BIOS setting.
     * @throws InvalidDataException if the BIOS setting is invalid.
     */
    protected void verifyBios(Bios bios) throws InvalidDataException {
        // Each verify runs before any bit is changed, so a rejected value leaves the settings as
        // they were.
        if (!bios.isOneOf(getBiosOptions())) {
            throw new InvalidDataException("Illegal BIOS setting: " + bios);
        }
    }

    /**
     * @see #setClassOfService(ClassOfService)
     * @param cos the class of service setting.
     * @throws InvalidDataException if the class of service setting is invalid.
     */
    protected void verifyClassOfService(ClassOfService cos) throws InvalidDataException {
        if (!cos.isOneOf(getClassOfServiceOptions())) {
            throw new InvalidDataException("Illegal class of service: " + cos);
        }
    }

    /**
     * @see #setConnectionMode(ConnectionMode)
     * @param mode the connection mode.
     * @throws InvalidDataException if the connection mode setting is invalid.
     */
    protected void verifyConnectionMode(ConnectionMode mode) throws InvalidDataException {
        if (!mode.isOneOf(getConnectionModeOptions())) {
            throw new InvalidDataException("Illegal connection mode: " + mode);
        }
    }

    /**
     * @see #setDataRate(DataRate)
     * @param rate the data rate.
     * @throws InvalidDataException if the data rate setting is invalid.
     */
    protected void verifyDataRate(DataRate rate) throws InvalidDataException {
        if (!rate.isOneOf(getDataRateOptions())) {
            throw new InvalidDataException("Illegal data rate: " + rate);
        }
    }

    /**
     * @see #setDeviceDiscovery(DeviceDiscovery)
     * @param discovery the discovery mode.
     * @throws InvalidDataException if the discovery setting is invalid.
     */
    protected void verifyDeviceDiscovery(DeviceDiscovery discovery) throws InvalidDataException {
        if (!discovery.isOneOf(getDeviceDiscoveryOptions())) {
            throw new InvalidDataException("Illegal discovery mode: " + discovery);
        }
    }

    /**
     * @see #setDuplexing(Duplexing)
     * @param duplexing the duplexing setting.
     * @throws InvalidDataException if the duplexing setting is invalid.
     */
    protected void verifyDuplexing(Duplexing duplexing) throws InvalidDataException {
        if (!duplexing.isOneOf(getDuplexingOptions())) {
            throw new InvalidDataException("Illegal duplexing mode: " + duplexing);
        }
    }

    /**
     * @see #setEnableLUNs(EnableLuns)
     * @param enableLUNs the enable LUNs setting.
     * @throws InvalidDataException if the enable LUNs setting is invalid.
     */
    protected void verifyEnableLUNs(EnableLuns enableLUNs) throws InvalidDataException {
        if (!enableLUNs.isOneOf(getEnableLUNsOptions())) {
            throw new InvalidDataException("Illegal enableLUNs mode: " + enableLUNs);
        }
    }

    /**
     * @see #setExecutionThrottle(java.lang.Number)
     * @param executionThrottle the execution throttle setting.
     * @throws InvalidDataException if the execution throttle setting is invalid.
     */
    protected void verifyExecThrottle(Number executionThrottle) throws InvalidDataException {
        // Bounds are inclusive, so min and max themselves pass. The value is compared as an int,
        // so a fractional Number is truncated first, e.g. 7.9 checks as 7.
        int execThrottle = executionThrottle.intValue();
        int min = getExecThrottleMin();
        int max = getExecThrottleMax();
        if (execThrottle < min) {
            throw new InvalidDataException("Execution Throttle is less than the minimum allowable value of " + min);
        }
        if (execThrottle > max) {
            throw new InvalidDataException("Execution Throttle is greater than the maximum allowable value of " + max);
        }
    }

    /**
     * @see #setFairness(Fairness)
     * @param fairness the fairness setting.
     * @throws InvalidDataException if the fairness setting is invalid.
     */
    protected void verifyFairness(Fairness fairness) throws InvalidDataException {
        if (!fairness.isOneOf(getFairnessOptions())) {
            throw new InvalidDataException("Illegal fairness setting: " + fairness);
        }
    }

    /**
     * @see #setHardAddress(java.lang.Number)
     * @param address the hard address.
     * @throws InvalidDataException if the hard address is invalid.
     */
    protected void verifyHardAddress(Number address) throws InvalidDataException {
        int hardAddress = address.intValue();
        int min = getHardAddressMin();
        int max = getHardAddressMax();
        if (hardAddress < min) {
            throw new InvalidDataException("Hard Address is less than the minimum allowable value of " + min);
        }
        if (hardAddress > max) {
            throw new InvalidDataException("Hard Address is greater than the maximum allowable value of " + max);
        }
    }

    /**
     * @see #setInterruptCoalesce(InterruptCoalesce)
     * @param coalesce the interrupt coalesce setting.
     * @throws InvalidDataException if the coalesce setting is invalid.
     */
    protected void verifyInterruptCoalesce(InterruptCoalesce coalesce) throws InvalidDataException {
        if (!coalesce.isOneOf(getInterruptCoalesceOptions())) {
            throw new InvalidDataException("Illegal interrupt coalesce: " + coalesce);
        }
    }

    /**
     * @see #setIOCBAllocation(java.lang.Number)
     * @param iocbAlloc the IOCB allocation.
     * @throws InvalidDataException if the IOCB allocation is invalid.
     */
    protected void verifyIOCBAllocation(Number iocbAlloc) throws InvalidDataException {
        int alloc = iocbAlloc.intValue();
        int min = getIOCBAllocationMin();
        int max = getIOCBAllocationMax();
        if (alloc < min) {
            throw new InvalidDataException("IOCB allocation value is less than the minimum allowable value of " + min);
        }
        if (alloc > max) {
            throw new InvalidDataException("IOCB allocation value is greater than the maximum allowable value of " + max);
        }
    }

    /**
     * @see #setLoopResetDelay(java.lang.Number)
     * @param delay the loop reset delay.
     * @throws InvalidDataException if the loop reset delay is invalid.
     */
    protected void verifyLoopResetDelay(Number delay) throws InvalidDataException {
        int resetDelay = delay.intValue();
        int min = getLoopResetDelayMin();
        int max = getLoopResetDelayMax();
        if (resetDelay < min) {
            throw new InvalidDataException("Loop reset delay is less than the minimum allowable value of " + min);
        }
        if (resetDelay > max) {
            throw new InvalidDataException("Loop reset delay is greater than the maximum allowable value of " + max);
        }
    }

    /**
     * @see #setLoopRetryCount(java.lang.Number)
     * @param retry the loop retry count.
     * @throws InvalidDataException if the loop retry count is invalid.
     */
    protected void verifyLoopRetryCount(Number retry) throws InvalidDataException {
        // This value is narrowed to short before the range check; the other counts use intValue.
        short retryCount = retry.shortValue();
        int min = getLoopRetryMin();
        int max = getLoopRetryMax();
        if (retryCount < min) {
            throw new InvalidDataException("Loop retry count is less than the minimum allowable value of " + min);
        }
        if (retryCount > max) {
            throw new InvalidDataException("Loop retry count is greater than the maximum allowable value of " + max);
        }
    }

    /**
     * @see #setMaxFrameSize(java.lang.Number)
     * @param frameSize the frame size.
     * @throws InvalidDataException if the frame size is invalid.
     */
    protected void verifyMaxFrameSize(Number frameSize) throws InvalidDataException {
        // Sizes are compared by intValue, so an Integer 1024 and a Long 1024 both match _1024. The
        // caller's own Number object is what gets stored.
        int size = frameSize.intValue();
        Number[] supported = getMaxFrameSizeOptions();
        // An empty options array rejects every size.
        for (int i = 0; i < supported.length; i++) {
            if (size == supported[i].intValue()) {
                return;
            }
        }

        throw new InvalidDataException("Illegal frame size: " + frameSize);
    }

    /**
     * @see #setMaxLunsPerTarg(java.lang.Number)
     * @param maxLuns the maximum LUNs per target.
     * @throws InvalidDataException if the maximum LUNs per target is invalid.
     */
    protected void verifyMaxLunsPerTarg(Number maxLuns) throws InvalidDataException {
        int maxLunsPerTarg = maxLuns.intValue();
        int min = getMaxLunsPerTargMin();
        int max = getMaxLunsPerTargMax();
        if (maxLunsPerTarg < min) {
            throw new InvalidDataException("Max LUNs per Target is less than the minimum allowable value of " + min);
        }
        if (maxLunsPerTarg > max) {
            throw new InvalidDataException("Max LUNs per Target is greater than the maximum allowable value of " + max);
        }
    }

    /**
     * @see #setPciLatencyTimer(java.lang.Number)
     * @param timer the PCI latency timer.
     * @throws InvalidDataException if the latency timer is invalid.
     */
    protected void verifyPciLatencyTimer(Number timer) throws InvalidDataException {
        int latencyTimer = timer.intValue();
        int min = getPciLatencyTimerMin();
        int max = getPciLatencyTimerMax();
        // 0 is accepted before the range check, even when min is above 0, because it switches the
        // timer off.
        if (latencyTimer == 0) {
            return;
        }
        if (latencyTimer > max) {
            throw new InvalidDataException("Latency timer is greater than the allowed maximum of " + max);
        }
        if (latencyTimer < min) {
            throw new InvalidDataException("Latency timer is less than the allowed minimum of " + min);
        }
        // Non-zero values must also be multiples of 8, e.g. 64 passes and 68 fails even inside the
        // range.
        if (latencyTimer % 8 != 0) {
            throw new InvalidDataException("Invalid latency timer value: " + timer);
        }
    }

    /**
     * @see #setPciMemoryWrite(PciMemoryWrite)
     * @param write the memory write setting.
     * @throws InvalidDataException if the memory write setting is invalid.
     */
    protected void verifyPciMemoryWrite(PciMemoryWrite write) throws InvalidDataException {
        if (!write.isOneOf(getPciMemoryWriteOptions())) {
            throw new InvalidDataException("Illegal PCI memory write mode: " + write);
        }
    }

    /**
     * @see #setPortDownRetryCount(java.lang.Number)
     * @param retry the port down retry count.
     * @throws InvalidDataException if the retry count is invalid.
     */
    protected void verifyPortDownRetryCount(Number retry) throws InvalidDataException {
        int val = retry.intValue();
        int min = getPortDownRetryMin();
        int max = getPortDownRetryMax();
        if (val > max) {
            throw new InvalidDataException("Port down retry count is greater than the allowed maximum of " + max);
        }
        if (val < min) {
            throw new InvalidDataException("Port down retry count is less than the allowed minimum of " + min);
        }
    }

    /**
     * @see #setPortDownTimeout(java.lang.Number)
     * @param timeout the port down timeout.
     * @throws InvalidDataException if the timeout setting is invalid.
     */
    protected void verifyPortDownTimeout(Number timeout) throws InvalidDataException {
        int val = timeout.intValue();
        int min = getPortDownTimeoutMin();
        int max = getPortDownTimeoutMax();
        if (val > max) {
            throw new InvalidDataException("Port down timeout is greater than the allowed maximum of " + max);
        }
        if (val < min) {
            throw new InvalidDataException("Port down timeout is less than the allowed minimum of " + min);
        }
    }

    /**
     * @see #setSpinupDelay(java.lang.Number)
     * @param delay the spinup delay.
     * @throws InvalidDataException if the delay is invalid.
     */
    protected void verifySpinupDelay(Number delay) throws InvalidDataException {
        int del = delay.intValue();
        int min = getSpinupDelayMin();
        int max = getSpinupDelayMax();
        if (del < min) {
            throw new InvalidDataException("Spinup delay is less than the minimum allowable value of " + min);
        }
        if (del > max) {
            throw new InvalidDataException("Spinup delay is greater than the maximum allowable value of " + max);
        }
    }

    protected void verifyT10_PI(T10_PI t10) throws InvalidDataException {
        if (!t10.isOneOf(getT10_PI_Options())) {
            throw new InvalidDataException("Illegal T10-PI mode: " + t10);
        }
    }

    /** @see NvRam#processData() */
    @Override
    protected void processData() {
        // Re-parses the whole buffer, except portName and nodeName, which stay as first read.
        readBuffer();
    }

    /** Initialize attributes from data already in the buffer. */
    private void readBuffer() {
        byte[] wwn = new byte[8];

        // A stored value of 0 means the default of 8 LUNs per target.
        int luns = nvram.getShort(84) & 0xffff;
        maxLunsPerTarg = luns == 0 ? 8 : luns;

        intCoalescing = nvram.get(86);
        micb_Options = nvram.getShort(8);
        // The "& 0xffff" reads these words as unsigned, e.g. a stored 0xFFFF gives 65535 rather
        // than -1.
        maxFrameLen = nvram.getShort(10) & 0xffff;
        maxResource = nvram.getShort(12) & 0xffff;
        execThrottle = nvram.getShort(14) & 0xffff;
        // Bytes are read the same way: 0xC8 gives 200 rather than -56.
        retryCount = nvram.get(16) & 0xff;
        // The same wwn array is reused for both names. WorldWideName formats the bytes in its
        // constructor, so overwriting the array for nodeName leaves portName's text unchanged.
        System.arraycopy(nvram.array(), 18, wwn, 0, wwn.length);
        // Only the first read sets the name; later calls to readBuffer keep it.
        if (portName == null) {
            portName = new WorldWideName(wwn);
        }
        hardAddress = nvram.getShort(26) & 0xffff;
        System.arraycopy(nvram.array(), 30, wwn, 0, wwn.length);
        if (nodeName == null) {
            nodeName = new WorldWideName(wwn);
        }
        micb_CbAttoFlags = nvram.getShort(38);
        micb_ExtOptions = nvram.getShort(40);
        micb_ExtOptions2 = nvram.getShort(42);
        latencyTimer = nvram.get(44) & 0xff;
        bp_Flags = nvram.getShort(BOOT_PARMS_OFFSET);
        resetDelay = nvram.get(81) & 0xff;
        portDwnRetryCnt = nvram.get(82) & 0xff;
        portDwnTimeout = nvram.get(83) & 0xff;
        spinupDelay = nvram.get(87) & 0xff;
        flags2 = nvram.get(89);
    }

    /** Update the buffer with the current attribute data. */
    @Override
    protected void updateBuffer() {
        // shortValue keeps the low 16 bits, so 65535 is stored as 0xFFFF and reads back as 65535.
        // A maxLunsPerTarg that came from a stored 0 is written back as 8.
        nvram.putShort(84, maxLunsPerTarg.shortValue());
        nvram.put(86, intCoalescing);
        nvram.putShort(8, micb_Options);
        nvram.putShort(10, maxFrameLen.shortValue());
        nvram.putShort(12, maxResource.shortValue());
        // execThrottle and retryCount are written together, and only while execThrottle is
        // non-null. readBuffer always sets it, so this matters only if a subclass clears it;
        // retryCount must then be non-null too.
        if (execThrottle != null) {
            nvram.putShort(14, execThrottle.shortValue());
            nvram.put(16, retryCount.byteValue());
        }
        // portName and nodeName are never written back; both stay as stored.
        nvram.putShort(26, hardAddress.shortValue());
        nvram.putShort(38, micb_CbAttoFlags);
        nvram.putShort(40, micb_ExtOptions);
        nvram.putShort(42, micb_ExtOptions2);
        // A null here leaves the stored byte as it was read. The same holds for resetDelay below.
        if (latencyTimer != null) {
            nvram.put(44, latencyTimer.byteValue());
        }
        nvram.putShort(BOOT_PARMS_OFFSET, bp_Flags);
        if (resetDelay != null) {
            nvram.put(81, resetDelay.byteValue());
        }
        nvram.put(82, portDwnRetryCnt.byteValue());
        nvram.put(83, portDwnTimeout.byteValue());
        nvram.put(87, spinupDelay.byteValue());
        nvram.put(89, flags2);
    }

    /**
     * @return the BIOS mode.
     * @throws UnsupportedFieldException if BIOS is not supported.
     */
    public Bios getBios() throws UnsupportedFieldException {
        if (supportsBios()) {
            // BPF_BIOS_DISABLE is set for both SCAN_ONLY and DISABLED; APF_DO_SCAN tells them
            // apart.
            if ((bp_Flags & Bios.BPF_BIOS_DISABLE) == Bios.BPF_BIOS_DISABLE) {
                // micb_CbAttoFlags is a short and sign-extends to int. With bit 15 set, 0x8000
                // becomes 0xffff8000, and "& ~0x7fff" leaves 0xffff8000, which gives SCAN_ONLY.
                // With bit 15 clear the result is 0, which gives DISABLED.
                return ((micb_CbAttoFlags & (~0x7fff)) == 0xffff8000) ? Bios.SCAN_ONLY : Bios.DISABLED;
            }
            return Bios.ENABLED;
        }
        throw new UnsupportedFieldException("BIOS is not supported");
    }

    /**
     * Sets the BIOS mode.
     * @param bios the new mode.
     * @throws UnsupportedFieldException if BIOS is not supported.
     * @throws InvalidDataException if <tt>bios</tt> is not one of acceptable settings.
     */
    public void setBios(Bios bios) throws UnsupportedFieldException, InvalidDataException {
        if (supportsBios()) {
            verifyBios(bios);
            // Each branch sets both words, so switching between any two modes leaves no stale bit
            // behind.
            if (bios == Bios.DISABLED) {
                bp_Flags |= Bios.BPF_BIOS_DISABLE;
                // "~APF_DO_SCAN" is the int 0x00007fff. The compound assignment narrows it back to
                // short, so only bit 15 is cleared.
                micb_CbAttoFlags &= (~Bios.APF_DO_SCAN);
            } else if (bios == Bios.SCAN_ONLY) {
                bp_Flags |= Bios.BPF_BIOS_DISABLE;
                micb_CbAttoFlags |= Bios.APF_DO_SCAN;
            } else if (bios == Bios.ENABLED) {
                bp_Flags &= ~Bios.BPF_BIOS_DISABLE;
                micb_CbAttoFlags &= (~Bios.APF_DO_SCAN);
            } else {
                throw new InvalidDataException("Unrecognized BIOS setting: " + bios);
            }
        } else {
            throw new UnsupportedFieldException("BIOS is not supported");
        }
    }

    /**
     * @return the class of service.
     * @throws UnsupportedFieldException if the class of service is not supported.
     */
    public ClassOfService getClassOfService() throws UnsupportedFieldException {
        if (supportsClassOfService()) {
            // Only the two class bits are compared, so other bits of micb_ExtOptions do not affect
            // the result. CBX0_ACK0 without CBXO_CLASS2 falls through to DISABLED.
            switch (micb_ExtOptions & (ClassOfService.CBXO_CLASS2 | ClassOfService.CBX0_ACK0)) {
            case ClassOfService.CBXO_CLASS2:
                return ClassOfService.CLASS_2_ACK1;
            case ClassOfService.CBXO_CLASS2 | ClassOfService.CBX0_ACK0:
                return ClassOfService.CLASS_2_ACK0;
            }
            return ClassOfService.DISABLED;
        }
        throw new UnsupportedFieldException("Class of service is not supported");
    }

    /**
     * Sets the class of service.
     * @param classOfService the new mode.
     * @throws UnsupportedFieldException if the class of service is not supported.
     * @throws InvalidDataException if <tt>classOfService</tt> is not one of acceptable settings.
     */
    public void setClassOfService(ClassOfService classOfService) throws UnsupportedFieldException,
            InvalidDataException {
        if (supportsClassOfService()) {
            verifyClassOfService(classOfService);
            // Both bits are cleared first, so moving from CLASS_2_ACK0 to CLASS_2_ACK1 drops ACK0.
            micb_ExtOptions &= ~(ClassOfService.CBXO_CLASS2 | ClassOfService.CBX0_ACK0);

            if (classOfService == ClassOfService.DISABLED) {
                // nothing to do.
            } else if (classOfService == ClassOfService.CLASS_2_ACK0) {
                micb_ExtOptions |= (ClassOfService.CBXO_CLASS2 | ClassOfService.CBX0_ACK0);
            } else if (classOfService == ClassOfService.CLASS_2_ACK1) {
                micb_ExtOptions |= ClassOfService.CBXO_CLASS2;
            } else {
                throw new InvalidDataException("Unrecognized class of service setting: " + classOfService);
            }
        } else {
            throw new UnsupportedFieldException("Class of service is not supported");
        }
    }

    /**
     * @return the connection mode.
     * @throws UnsupportedFieldException if the connection mode is not supported.
     */
    public ConnectionMode getConnectionMode() throws UnsupportedFieldException {
        if (supportsConnectionMode()) {
            // 0x0030 must be tested first because it contains both 0x0020 and 0x0010. Testing
            // either of those first would report a P2P-preferred field as one of the other modes.
            if ((micb_ExtOptions & ConnectionMode.CBXO_TOP_P2P_LOOP) == ConnectionMode.CBXO_TOP_P2P_LOOP) {
                return ConnectionMode.POINT_TO_POINT_PREFERRED;
            }
            if ((micb_ExtOptions & ConnectionMode.CBXO_TOP_LOOP_P2P) == ConnectionMode.CBXO_TOP_LOOP_P2P) {
                return ConnectionMode.ARBITRATED_LOOP_PREFERRED;
            }
            if ((micb_ExtOptions & ConnectionMode.CBXO_TOP_P2P) == ConnectionMode.CBXO_TOP_P2P) {
                return ConnectionMode.POINT_TO_POINT;
            }
            // CBXO_TOP_LOOP is 0, so this test always passes. A field with both topology bits
            // clear therefore reads as ARBITRATED_LOOP here.
            if ((micb_ExtOptions & ConnectionMode.CBXO_TOP_LOOP) == ConnectionMode.CBXO_TOP_LOOP) {
                return ConnectionMode.ARBITRATED_LOOP;
            }
            return ConnectionMode.ARBITRATED_LOOP; // default
        }
        throw new UnsupportedFieldException("Connection mode is not supported");
    }

    /**
     * Sets the connection mode.
     * @param connectionMode the new mode.
     * @throws UnsupportedFieldException if the connection mode is not supported.
     * @throws InvalidDataException if <tt>connectionMode</tt> is not one of acceptable settings.
     */
    public void setConnectionMode(ConnectionMode connectionMode) throws UnsupportedFieldException, InvalidDataException {
        if (supportsConnectionMode()) {
            verifyConnectionMode(connectionMode);
            // Clears bits 4 and 5 (~0x0030 & 0xffff is 0xffcf) and keeps the rest of
            // micb_ExtOptions.
            micb_ExtOptions &= ~ConnectionMode.CBXO_TOP_P2P_LOOP & 0xffff;

            if (connectionMode == ConnectionMode.POINT_TO_POINT) {
                micb_ExtOptions |= ConnectionMode.CBXO_TOP_P2P;
            } else if (connectionMode == ConnectionMode.ARBITRATED_LOOP_PREFERRED
                    || connectionMode == ConnectionMode.AUTO) {
                // AUTO shares the loop-preferred pattern, so a later getConnectionMode reports
                // ARBITRATED_LOOP_PREFERRED, not AUTO.
                micb_ExtOptions |= ConnectionMode.CBXO_TOP_LOOP_P2P;// force both valid if auto
            } else if (connectionMode == ConnectionMode.POINT_TO_POINT_PREFERRED) {
                micb_ExtOptions |= ConnectionMode.CBXO_TOP_P2P_LOOP;
            } else if (connectionMode == ConnectionMode.ARBITRATED_LOOP) {
                // Arbitrated loop is the all-clear pattern, which the clear above has already
                // left.
                micb_ExtOptions |= 0;
            } else {
                throw new InvalidDataException("Unrecognized connection mode: " + connectionMode);
            }
        } else {
            throw new UnsupportedFieldException("Connection mode is not supported");
        }
    }

    /**
     * @return the data rate setting.
     * @throws UnsupportedFieldException if the data rate is not supported.
     */
    public DataRate getDataRate() throws UnsupportedFieldException {
        if (supportsDataRate()) {
            // Both operands are shorts promoted with sign extension. For example, a stored 0xC000
            // masks to 0xffffc000, which equals the promoted CBX2_RATE_4G. The case labels must
            // stay short constants so that patterns 0x8000 to 0xE000 still match.
            switch (micb_ExtOptions2 & DataRate.CBX2_RATE_MASK) {
                case DataRate.CBX2_RATE_1G:
                    return DataRate._1_GIG;
                case DataRate.CBX2_RATE_2G:
                    return DataRate._2_GIG;
                case DataRate.CBX2_RATE_4G:
                    return DataRate._4_GIG;
                case DataRate.CBX2_RATE_8G:
                    return DataRate._8_GIG;
                case DataRate.CBX2_RATE_16G:
                    return DataRate._16_GIG;
                case DataRate.CBX2_RATE_32G:
                        return DataRate._32_GIG;
                // Covers CBX2_RATE_AUTO (0x8000) and the unnamed 0xE000 pattern. The stored bits
                // stay unchanged until setDataRate is called.
                default:
                    return DataRate.AUTO;
            }
        }
        throw new UnsupportedFieldException("Data rate is not supported");
    }

    /**
     * Sets the data rate setting.
     * @param dataRate the new data rate setting.
     * @throws UnsupportedFieldException if the data rate is not supported.
     * @throws InvalidDataException if <tt>dataRate</tt> is not one of acceptable settings.
     */
    public void setDataRate(DataRate dataRate) throws UnsupportedFieldException, InvalidDataException {
        if (supportsDataRate()) {
            verifyDataRate(dataRate);
            // Clears bits 13 to 15 only: ~0xE000 & 0xffff is 0x1fff, so the other bits of
            // micb_ExtOptions2 are kept.
            micb_ExtOptions2 &= ~DataRate.CBX2_RATE_MASK & 0xffff;
            if (dataRate == DataRate.AUTO) {
                // The "& 0xffff" does not change the stored bits, since the compound assignment
                // keeps the low 16 bits either way.
                micb_ExtOptions2 |= DataRate.CBX2_RATE_AUTO & 0xffff;
            } else if (dataRate == DataRate._2_GIG) {
                micb_ExtOptions2 |= DataRate.CBX2_RATE_2G & 0xffff;
            } else if (dataRate == DataRate._1_GIG) {
                micb_ExtOptions2 |= DataRate.CBX2_RATE_1G;
            } else if (dataRate == DataRate._4_GIG) {
                micb_ExtOptions2 |= DataRate.CBX2_RATE_4G & 0xffff;
            } else if(dataRate == DataRate._8_GIG) {
                micb_ExtOptions2 |= DataRate.CBX2_RATE_8G;
            } else if(dataRate == DataRate._16_GIG) {
                micb_ExtOptions2 |= DataRate.CBX2_RATE_16G;
            } else if(dataRate == DataRate._32_GIG) {
                micb_ExtOptions2 |= DataRate.CBX2_RATE_32G & 0xffff;
            } else {
                throw new InvalidDataException("Unrecognized data rate: " + dataRate);
            }
        } else {
            throw new UnsupportedFieldException("Data rate is not supported");
        }
    }

    /**
     * @return the discovery mode.
     * @throws UnsupportedFieldException if device discovery is not supported.
     */
    public DeviceDiscovery getDeviceDiscovery() throws UnsupportedFieldException {
        if (supportsDeviceDiscovery()) {
            if ((micb_CbAttoFlags & DeviceDiscovery.APF_USE_PORT) == DeviceDiscovery.APF_USE_PORT) {
                return DeviceDiscovery.PORT_WWN;
            }
            return DeviceDiscovery.NODE_WWN;
        }
        throw new UnsupportedFieldException("Device discovery is not supported");
    }

    /**
     * Sets the discovery mode.
     * @param deviceDiscovery the new discovery mode.
     * @throws UnsupportedFieldException if device discovery is not supported.
     * @throws InvalidDataException if <tt>deviceDiscovery</tt> is not one of acceptable settings.
     */
    public void setDeviceDiscovery(DeviceDiscovery deviceDiscovery) throws UnsupportedFieldException,
            InvalidDataException {
        if (supportsDeviceDiscovery()) {
            verifyDeviceDiscovery(deviceDiscovery);
            // Only APF_USE_PORT changes; other flags in micb_CbAttoFlags, such as APF_DO_SCAN from
            // setBios, are kept.
            if (deviceDiscovery == DeviceDiscovery.PORT_WWN) {
                micb_CbAttoFlags |= DeviceDiscovery.APF_USE_PORT;
            } else if (deviceDiscovery == DeviceDiscovery.NODE_WWN) {
                micb_CbAttoFlags &= ~DeviceDiscovery.APF_USE_PORT;
            } else {
                throw new InvalidDataException("Unrecognized discovery mode: " + deviceDiscovery);
            }
        } else {
            throw new UnsupportedFieldException("Device discovery is not supported");
        }
    }

    /**
     * @return the duplexing setting.
     * @throws UnsupportedFieldException if duplexing is not supported.
     */
    public Duplexing getDuplexing() throws UnsupportedFieldException {
        if (supportsDuplexing()) {
            if ((micb_Options & Duplexing.CBO_FULL_DUPLEX) == Duplexing.CBO_FULL_DUPLEX) {
                return Duplexing.FULL;
            }
            return Duplexing.HALF;
        }
        throw new UnsupportedFieldException("Duplexing is not supported");
    }

    /**
     * Sets the duplexing setting.
     * @param duplexing the new duplexing setting.
     * @throws UnsupportedFieldException if duplexing is not supported.
     * @throws InvalidDataException if <tt>duplexing</tt> is not one of acceptable settings.
     */
    public void setDuplexing(Duplexing duplexing) throws UnsupportedFieldException, InvalidDataException {
        if (supportsDuplexing()) {
            verifyDuplexing(duplexing);
            if (duplexing == Duplexing.FULL) {
                micb_Options |= Duplexing.CBO_FULL_DUPLEX;
            } else if (duplexing == Duplexing.HALF) {
                micb_Options &= ~Duplexing.CBO_FULL_DUPLEX;
            } else {
                throw new InvalidDataException("Unrecognized duplexing option: " + duplexing);
            }
        } else {
            throw new UnsupportedFieldException("Duplexing is not supported");
        }
    }

    /**
     * @return the enable LUN setting.
     * @throws UnsupportedFieldException if enabling LUNs is not supported.
     */
    public EnableLuns getEnableLUNs() throws UnsupportedFieldException {
        if (supportsEnableLuns()) {
            if ((bp_Flags & EnableLuns.BPF_LUN_DISABLE) == EnableLuns.BPF_LUN_DISABLE) {
                return EnableLuns.NO;
            }
            return EnableLuns.YES;
        }
        throw new UnsupportedFieldException("Enable LUNs is not supported");
    }

    /**
     * Sets the enable LUN setting.
     * @param enableLUNs determine whether or not to enable LUNs.
     * @throws UnsupportedFieldException if enabling LUNs is not supported.
     * @throws InvalidDataException if <tt>enableLUNs</tt> is not one of acceptable settings.
     */
    public void setEnableLUNs(EnableLuns enableLUNs) throws UnsupportedFieldException, InvalidDataException {
        if (supportsEnableLuns()) {
            verifyEnableLUNs(enableLUNs);
            // YES clears the disable bit and NO sets it.
            if (enableLUNs == EnableLuns.YES) {
                bp_Flags &= ~EnableLuns.BPF_LUN_DISABLE;
            } else if (enableLUNs == EnableLuns.NO) {
                bp_Flags |= EnableLuns.BPF_LUN_DISABLE;
            } else {
                throw new InvalidDataException("Unrecognized enable LUNs setting: " + enableLUNs);
            }
        } else {
            throw new UnsupportedFieldException("Enable LUNs is not supported");
        }
    }

    /**
     * @return the execution throttle.
     * @throws UnsupportedFieldException if the execution throttle is unsupported.
     */
    public Number getExecutionThrottle() throws UnsupportedFieldException {
        if (supportsExecutionThrottle()) {
            return execThrottle;
        }
        throw new UnsupportedFieldException("Execution Throttle is not supported");
    }

    /**
     * Sets the execution throttle.
     * @param executionThrottle the execution throttle value.
     * @throws UnsupportedFieldException if the execution throttle is not supported.
     * @throws InvalidDataException if <tt>executionThrottle</tt> is invalid.
     * @see #getExecThrottleMin()
     * @see #getExecThrottleMax()
     */
    public void setExecutionThrottle(Number executionThrottle) throws UnsupportedFieldException, InvalidDataException {
        if (supportsExecutionThrottle()) {
            verifyExecThrottle(executionThrottle);
            // The caller's Number is stored as is; updateBuffer later narrows it with shortValue.
            execThrottle = executionThrottle;
        } else {
            throw new UnsupportedFieldException("Execution Throttle is not supported");
        }
    }

    /**
     * @return the fairness setting.
     * @throws UnsupportedFieldException if fairness is not supported.
     */
    public Fairness getFairness() throws UnsupportedFieldException {
        if (supportsFairness()) {
            if ((micb_Options & Fairness.CBO_FAIRNESS) == Fairness.CBO_FAIRNESS) {
                return Fairness.ENABLED;
            }
            return Fairness.DISABLED;
        }
        throw new UnsupportedFieldException("Fairness is not supported");
    }

    /**
     * Sets the fairness setting.
     * @param fairness the new fairness setting.
     * @throws UnsupportedFieldException if fairness is not supported.
     * @throws InvalidDataException if <tt>fairness</tt> is not one of acceptable settings.
     */
    public void setFairness(Fairness fairness) throws UnsupportedFieldException, InvalidDataException {
        if (supportsFairness()) {
            verifyFairness(fairness);
            if (fairness == Fairness.ENABLED) {
                micb_Options |= Fairness.CBO_FAIRNESS;
            } else if (fairness == Fairness.DISABLED) {
                micb_Options &= ~Fairness.CBO_FAIRNESS;
            } else {
                throw new InvalidDataException("Unrecognized fairness setting: " + fairness);
            }
        } else {
            throw new UnsupportedFieldException("Fairness is not supported");
        }
    }

    /**
     * @return the maximum frame size.
     * @throws UnsupportedFieldException if the frame size is not supported.
     */
    public Number getMaxFrameSize() throws UnsupportedFieldException {
        if (supportsMaxFrameSize()) {
            return maxFrameLen;
        }
        throw new UnsupportedFieldException("Frame size is not supported");
    }

    /**
     * Sets the maximum frame size.
     * @param frameSize the new frame size (512, 1024, 2048).
     * @throws UnsupportedFieldException if the frame size is not supported.
     * @throws InvalidDataException if <tt>frameSize</tt> is not one of acceptable settings.
     */
    public void setMaxFrameSize(Number frameSize) throws UnsupportedFieldException, InvalidDataException {
        if (supportsMaxFrameSize()) {
            verifyMaxFrameSize(frameSize);
            maxFrameLen = frameSize;
        } else {
            throw new UnsupportedFieldException("Frame size is not supported");
        }
    }

    /**
     * @return <code>true</code> if the hard address is enabled.
     * @throws UnsupportedFieldException if hard addresses are not supported.
     */
    public boolean getHardAddressEnabled() throws UnsupportedFieldException {
        if (supportsHardAddress()) {
            // Reports only the enable bit. The address is held in hardAddress and is kept whether
            // or not the bit is set.
            return (micb_Options & CBO_HARD_ADDRESS) == CBO_HARD_ADDRESS;
        }
        throw new UnsupportedFieldException("Hard address enable is not supported");
    }

    /**
     * Sets whether the hard address is enabled.
     * @param enabled <code>true</code> to enable.
     * @throws UnsupportedFieldException if hard addresses are not supported.
     * @throws InvalidDataException if <tt>enabled</tt> is not one of acceptable settings.
     */
    public void setHardAddressEnabled(boolean enabled) throws UnsupportedFieldException, InvalidDataException {
        if (supportsHardAddress()) {
            // No verification is needed, since a boolean has only the two valid states.
            if (enabled) {
                micb_Options |= CBO_HARD_ADDRESS;
            } else {
                micb_Options &= ~CBO_HARD_ADDRESS;
            }
        } else {
            throw new UnsupportedFieldException("Hard address enable is not supported");
        }
    }

    /**
     * @return the hard address.
     * @throws UnsupportedFieldException if hard addresses are not supported.
     */
    public Number getHardAddress() throws UnsupportedFieldException {
        if (supportsHardAddress()) {
            return hardAddress;
        }
        throw new UnsupportedFieldException("Hard address is not supported");
    }

    /**
     * Sets the hard address.
     * @param address the hard address.
     * @throws UnsupportedFieldException if hard addresses are not supported.
     * @throws InvalidDataException if <tt>address</tt> is not one of acceptable settings.
     * @see #setHardAddressEnabled(boolean)
     * @see #getHardAddressMin()
     * @see #getHardAddressMax()
     */
    public void setHardAddress(Number address) throws UnsupportedFieldException, InvalidDataException {
        if (supportsHardAddress()) {
            verifyHardAddress(address);
            // Setting the address does not enable it; see setHardAddressEnabled.
            hardAddress = address;
        } else {
            throw new UnsupportedFieldException("Hard address is not supported");
        }
    }

    /**
     * @return the interrupt coalescing setting.
     * @throws UnsupportedFieldException if the interrupt coalescing setting is not supported.
     */
    public InterruptCoalesce getInterruptCoalesce() throws UnsupportedFieldException {
        if (supportsInterruptCoalesce()) {
            // Unknown stored bytes read as NONE. intCoalescing itself keeps the raw value until a
            // setter replaces it.
            switch (intCoalescing) {
                case InterruptCoalesce.NVR_COAL_NONE:
                    return InterruptCoalesce.NONE;
                case InterruptCoalesce.NVR_COAL_MIN:
                    return InterruptCoalesce.MIN;
                case InterruptCoalesce.NVR_COAL_MID:
                    return InterruptCoalesce.MID;
                case InterruptCoalesce.NVR_COAL_MAX:
                    return InterruptCoalesce.MAX;
                default:
                    return InterruptCoalesce.NONE;
            }
        }
        throw new UnsupportedFieldException("Interrupt coalesce is not supported");
    }

    /**
     * Sets the interrupt coalescing setting.
     * @param interruptCoalesce the new interrupt coalesce setting.
     * @throws UnsupportedFieldException if the interrupt coalescing setting is not supported.
     * @throws InvalidDataException if <tt>interruptCoalesce</tt> is not one of acceptable settings.
     */
    public void setInterruptCoalesce(InterruptCoalesce interruptCoalesce) throws UnsupportedFieldException,
            InvalidDataException {
        if (supportsInterruptCoalesce()) {
            verifyInterruptCoalesce(interruptCoalesce);
            if (interruptCoalesce == InterruptCoalesce.NONE) {
                intCoalescing = InterruptCoalesce.NVR_COAL_NONE;
            } else if (interruptCoalesce == InterruptCoalesce.MIN) {
                intCoalescing = InterruptCoalesce.NVR_COAL_MIN;
            } else if (interruptCoalesce == InterruptCoalesce.MID) {
                intCoalescing = InterruptCoalesce.NVR_COAL_MID;
            } else if (interruptCoalesce == InterruptCoalesce.MAX) {
                intCoalescing = InterruptCoalesce.NVR_COAL_MAX;
            } else {
                throw new InvalidDataException("Unrecognized interrupt coalesce setting: " + interruptCoalesce);
            }
        } else {
            throw new UnsupportedFieldException("Interrupt coalesce is not supported");
        }
    }

    /**
     * @return the IOCB allocation value.
     * @throws UnsupportedFieldException if IOCB allocation is not supported.
     */
    public Number getIOCBAllocation() throws UnsupportedFieldException {
        if (supportsIOCBAlloc()) {
            return maxResource;
        }
        throw new UnsupportedFieldException("IOCB Allocation Per Target is not supported");
    }

    /**
     * Sets the IOCB allocation value.
     * @param iocbAllocation the IOCB allocation.
     * @throws UnsupportedFieldException if IOCB allocation is not supported.
     * @throws InvalidDataException if <tt>iocbAllocation</tt> is invalid.
     * @see #getIOCBAllocationMin()
     * @see #getIOCBAllocationMax()
     */
    public void setIOCBAllocation(Number iocbAllocation) throws UnsupportedFieldException, InvalidDataException {
        if (supportsIOCBAlloc()) {
            verifyIOCBAllocation(iocbAllocation);
            // maxResource is the field behind the IOCB allocation, stored at offset 12.
            maxResource = iocbAllocation;
        } else {
            throw new UnsupportedFieldException("IOCB Allocation Per Target is not supported");
        }
    }

    /**
     * @return the loop reset delay value.
     * @throws UnsupportedFieldException if loop reset delay is not supported.
     */
    public Number getLoopResetDelay() throws UnsupportedFieldException {
        if (supportsLoopResetDelay()) {
            return resetDelay;
        }
        throw new UnsupportedFieldException("Loop Reset Delay is not supported");
    }

    /**
     * Sets the loop reset delay value.
     * @param loopResetDelay the loop reset delay value.
     * @throws UnsupportedFieldException if loop reset delay is not supported.
     * @throws InvalidDataException if <tt>loopResetDelay</tt> is invalid.
     * @see #getLoopResetDelayMin()
     * @see #getLoopResetDelayMax()
     */
    public void setLoopResetDelay(Number loopResetDelay) throws UnsupportedFieldException, InvalidDataException {
        if (supportsLoopResetDelay()) {
            verifyLoopResetDelay(loopResetDelay);
            resetDelay = loopResetDelay;
        } else {
            throw new UnsupportedFieldException("Loop Reset Delay is not supported");
        }
    }

    /**
     * @return the loop retry count.
     * @throws UnsupportedFieldException if loop retry count is not supported.
     */
    public Number getLoopRetryCount() throws UnsupportedFieldException {
        if (supportsLoopRetryCount()) {
            return retryCount;
        }
        throw new UnsupportedFieldException("Loop Retry Count is not supported");
    }

    /**
     * Sets the loop retry count.
     * @param loopRetryCount the loop retry count.
     * @throws UnsupportedFieldException if loop retry count is not supported.
     * @throws InvalidDataException if <tt>loopRetryCount</tt> is invalid.
     * @see #getLoopRetryMin()
     * @see #getLoopRetryMax()
     */
    public void setLoopRetryCount(Number loopRetryCount) throws UnsupportedFieldException, InvalidDataException {
        if (supportsLoopRetryCount()) {
            verifyLoopRetryCount(loopRetryCount);
            // retryCount reaches the buffer only while execThrottle is non-null.
            retryCount = loopRetryCount;
        } else {
            throw new UnsupportedFieldException("Loop Retry Count is not supported");
        }
    }

    /**
     * @return the maximum LUNs per target.
     * @throws UnsupportedFieldException if the maximum number of LUs per target is not supported.
     */
    public Number getMaxLunsPerTarg() throws UnsupportedFieldException {
        if (supportsMaxLunsPerTarg()) {
            return maxLunsPerTarg;
        }
        throw new UnsupportedFieldException("Max LUNs per Target is not supported");
    }

    /**
     * Sets the maximum LUNs per target.
     * @param maxLuns the maximum LUNs per target.
     * @throws UnsupportedFieldException if the maximum number of LUs per target is not supported.
     * @throws InvalidDataException if <tt>maxLuns</tt> is invalid.
     * @see #getMaxLunsPerTargMin()
     * @see #getMaxLunsPerTargMax()
     */
    public void setMaxLunsPerTarg(Number maxLuns) throws UnsupportedFieldException, InvalidDataException {
        if (supportsMaxLunsPerTarg()) {
            verifyMaxLunsPerTarg(maxLuns);
            maxLunsPerTarg = maxLuns;
        } else {
            throw new UnsupportedFieldException("Max LUNs per Target is not supported");
        }
    }

    /**
     * @return the node name.
     * @throws UnsupportedFieldException if the node name is not supported.
     */
    public WorldWideName getNodeName() throws UnsupportedFieldException {
        if (supportsNodeName()) {
            // The node name is read-only: there is no setter, and updateBuffer never writes offset
            // 30.
            return nodeName;
        }
        throw new UnsupportedFieldException("Node name is not supported");
    }

    /**
     * @return the PCI latency timer.
     * @throws UnsupportedFieldException if the latency timer is not supported.
     */
    public Number getPciLatencyTimer() throws UnsupportedFieldException {
        if (supportsPciLatencyTimer()) {
            return latencyTimer;
        }
        throw new UnsupportedFieldException("PCI Latency Timer is not supported");
    }

    /**
     * Sets the PCI latency timer.
     * @param pciLatencyTimer the PCI latency timer. Non-zero values must be a multiple of 8 within the
     * supported range. A setting of 0 turns off the latency timer.
     * @throws UnsupportedFieldException if the latency timer is not supported.
     * @throws InvalidDataException if <tt>pciLatencyTimer</tt> is invalid.
     * @see #getPciLatencyTimerMin()
     * @see #getPciLatencyTimerMax()
     */
    public void setPciLatencyTimer(Number pciLatencyTimer) throws UnsupportedFieldException, InvalidDataException {
        if (supportsPciLatencyTimer()) {
            verifyPciLatencyTimer(pciLatencyTimer);
            // A 0 is stored as 0 and so switches the timer off.
            latencyTimer = pciLatencyTimer;
        } else {
            throw new UnsupportedFieldException("PCI Latency Timer is not supported");
        }
    }

    /**
     * @return the PCI memory write setting.
     * @throws UnsupportedFieldException if PCI memory write is not supported.
     */
    public PciMemoryWrite getPciMemoryWrite() throws UnsupportedFieldException {
        if (supportsPciMemoryWrite()) {
            if ((micb_CbAttoFlags & PciMemoryWrite.APF_MWI_DISABLE) == PciMemoryWrite.APF_MWI_DISABLE) {
                return PciMemoryWrite.DISABLED;
            }
            return PciMemoryWrite.DEFAULT;
        }
        throw new UnsupportedFieldException("PCI Memory Write/Invalidate is not supported");
    }

    /**
     * Sets the PCI memory write setting.
     * @param pciMemoryWrite the PCI memory write setting.
     * @throws UnsupportedFieldException if PCI memory write is not supported.
     * @throws InvalidDataException if <tt>pciMemoryWrite</tt> is not one of acceptable settings.
     */
    public void setPciMemoryWrite(PciMemoryWrite pciMemoryWrite) throws UnsupportedFieldException, InvalidDataException {
        if (supportsPciMemoryWrite()) {
            verifyPciMemoryWrite(pciMemoryWrite);
            if (pciMemoryWrite == PciMemoryWrite.DEFAULT) {
                micb_CbAttoFlags &= ~PciMemoryWrite.APF_MWI_DISABLE;
            } else if (pciMemoryWrite == PciMemoryWrite.DISABLED) {
                micb_CbAttoFlags |= PciMemoryWrite.APF_MWI_DISABLE;
            } else {
                throw new InvalidDataException("Unrecognized PCI memory write setting: " + pciMemoryWrite);
            }
        } else {
            throw new UnsupportedFieldException("PCI Memory Write/Invalidate is not supported");
        }
    }

    /**
     * @return the port down retry count.
     * @throws UnsupportedFieldException if the retry count is not supported.
     */
    public Number getPortDownRetryCount() throws UnsupportedFieldException {
        if (supportsPortDownRetryCount()) {
            return portDwnRetryCnt;
        }
        throw new UnsupportedFieldException("Port Down Retry Count is not supported");
    }

    /**
     * Sets the port down retry count.
     * @param retry the port down retry count.
     * @throws UnsupportedFieldException if the retry count is not supported.
     * @throws InvalidDataException if <tt>retry</tt> is invalid.
     * @see #getPortDownRetryMin()
     * @see #getPortDownRetryMax()
     */
    public void setPortDownRetryCount(Number retry) throws UnsupportedFieldException, InvalidDataException {
        if (supportsPortDownRetryCount()) {
            verifyPortDownRetryCount(retry);
            portDwnRetryCnt = retry;
        } else {
            throw new UnsupportedFieldException("Port Down Retry Count is not supported");
        }
    }

    /**
     * @return the port down timeout.
     * @throws UnsupportedFieldException if the timeout is not supported.
     */
    public Number getPortDownTimeout() throws UnsupportedFieldException {
        if (supportsPortDownTimeout()) {
            return portDwnTimeout;
        }
        throw new UnsupportedFieldException("Port Down Timeout is not supported");
    }

    /**
     * Sets the port down timeout.
     * @param timeout the new timeout value.
     * @throws UnsupportedFieldException if the timeout is not supported.
     * @throws InvalidDataException if <tt>timeout</tt> is invalid.
     * @see #getPortDownTimeoutMin()
     * @see #getPortDownTimeoutMax()
     */
    public void setPortDownTimeout(Number timeout) throws UnsupportedFieldException, InvalidDataException {
        if (supportsPortDownTimeout()) {
            verifyPortDownTimeout(timeout);
            portDwnTimeout = timeout;
        } else {
            throw new UnsupportedFieldException("Port Down Timeout is not supported");
        }
    }

    /**
     * @return the spinup delay.
     * @throws UnsupportedFieldException if the spinup delay is not supported.
     */
    public Number getSpinupDelay() throws UnsupportedFieldException {
        if (supportsSpinupDelay()) {
            return spinupDelay;
        }
        throw new UnsupportedFieldException("Spinup delay is not supported");
    }

    /**
     * Sets the spinup delay value.
     * @param delay the spinup delay.
     * @throws UnsupportedFieldException if the spinup delay is not supported.
     * @throws InvalidDataException if <tt>delay</tt> is invalid.
     * @see #getSpinupDelayMin()
     * @see #getSpinupDelayMax()
     */
    public void setSpinupDelay(Number delay) throws UnsupportedFieldException, InvalidDataException {
        if (supportsSpinupDelay()) {
            verifySpinupDelay(delay);
            spinupDelay = delay;
        } else {
            throw new UnsupportedFieldException("Spinup delay is not supported");
        }
    }

    public T10_PI getT10_PI() throws UnsupportedFieldException {
        if (supportsT10_PI()) {
            // Reports DISABLED whenever bit 0 of flags2 is set. The other bits of flags2 are
            // ignored here and kept by the setter.
            return ((flags2 & T10_PI.NVF2_T10DIF_DIS) != 0) ?  T10_PI.DISABLED: T10_PI.ENABLED;
        }
        throw new UnsupportedFieldException("T10-PI is not supported");
    }

    public void setT10_PI(T10_PI t10pi) throws UnsupportedFieldException, InvalidDataException {
        if (supportsT10_PI()) {
            verifyT10_PI(t10pi);

            if (t10pi == T10_PI.DISABLED) {
                flags2 |= T10_PI.NVF2_T10DIF_DIS;
            } else {
                // "~0x01" is the int 0xfffffffe; the compound assignment narrows it to the byte
                // 0xfe, which clears only bit 0.
                flags2 &= ~T10_PI.NVF2_T10DIF_DIS;
            }
            
        } else {
            throw new UnsupportedFieldException("T10-PI is not supported");
        }
    }

    /**
     * @return the port name.
     * @throws UnsupportedFieldException if the port name is not supported.
     */
    public WorldWideName getPortName() throws UnsupportedFieldException {
        if (supportsPortName()) {
            return portName;
        }
        throw new UnsupportedFieldException("Port name is not supported");
    }

    /**
     * @return the world wide port name.
     * @throws UnsupportedFieldException if the world wide name is not supported.
     */
    public WorldWideName getWorldWideName() throws UnsupportedFieldException {
        if (supportsWWN()) {
            // Returns the same object as getPortName; the two differ only in which supports method
            // gates them.
            return portName;
        }
        throw new UnsupportedFieldException("World Wide Name is not supported");
    }

    /** @return a description of this NVRAM. */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder(4096);
        buffer.append("Fibre NVRAM settings:\n");
        // Each getter is called only after its supports check, so none of them throws here. T10-PI
        // and the hard-address enable bit are not listed.
        if (supportsBios()) {
            buffer.append("  BIOS: ").append(getBios()).append('\n');
        }
        if (supportsClassOfService()) {
            buffer.append("  Class: ").append(getClassOfService()).append('\n');
        }
        if (supportsConnectionMode()) {
            buffer.append("  Connection: ").append(getConnectionMode()).append('\n');
        }
        if (supportsDataRate()) {
            buffer.append("  Data rate: ").append(getDataRate()).append('\n');
        }
        if (supportsDeviceDiscovery()) {
            buffer.append("  Discovery: ").append(getDeviceDiscovery()).append('\n');
        }
        if (supportsDuplexing()) {
            buffer.append("  Duplexing: ").append(getDuplexing()).append('\n');
        }
        if (supportsEnableLuns()) {
            buffer.append("  Enable LUNs: ").append(getEnableLUNs()).append('\n');
        }
        if (supportsExecutionThrottle()) {
            buffer.append("  Exec Throttle: ").append(getExecutionThrottle()).append('\n');
        }
        if (supportsFairness()) {
            buffer.append("  Fairness: ").append(getFairness()).append('\n');
        }
        if (supportsHardAddress()) {
            buffer.append("  Hard address: ").append(getHardAddress()).append('\n');
        }
        if (supportsInterruptCoalesce()) {
            buffer.append("  IntCoalesce: ").append(getInterruptCoalesce()).append('\n');
        }
        if (supportsIOCBAlloc()) {
            buffer.append("  IOCB alloc: ").append(getIOCBAllocation()).append('\n');
        }
        if (supportsLoopResetDelay()) {
            buffer.append("  Reset delay: ").append(getLoopResetDelay()).append('\n');
        }
        if (supportsLoopRetryCount()) {
            buffer.append("  Loop retry: ").append(getLoopRetryCount()).append('\n');
        }
        if (supportsMaxFrameSize()) {
            buffer.append("  Max frame size: ").append(getMaxFrameSize()).append('\n');
        }
        if (supportsMaxLunsPerTarg()) {
            buffer.append("  Max LUNs: ").append(getMaxLunsPerTarg()).append('\n');
        }
        if (supportsNodeName()) {
            buffer.append("  Node name: ").append(getNodeName()).append('\n');
        }
        if (supportsPciLatencyTimer()) {
            buffer.append("  Latency timer: ").append(getPciLatencyTimer()).append('\n');
        }
        if (supportsPciMemoryWrite()) {
            buffer.append("  Memory write: ").append(getPciMemoryWrite()).append('\n');
        }
        if (supportsPortName()) {
            buffer.append("  Port name: ").append(getPortName()).append('\n');
        }
        if (supportsWWN()) {
            buffer.append("  WWN: ").append(getWorldWideName()).append('\n');
        }
        return buffer.toString();
    }
}
