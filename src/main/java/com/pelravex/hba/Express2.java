/*
 * Driver support for adapters run by the Express2 driver, in three pieces. The singleton Factory
 * scores a probed device on macOS, Windows or Linux. CommonNvRam is an abstract U320NvRam base
 * with fixed capability flags and option tables, including BIOS, sync rate and minimum SE period
 * choices. The driver gates NVRAM and flash access on the operating system and the exact driver
 * version string, rejecting known old or unsupported versions. Windows 1.x and 2.x drivers get a
 * distinct flash variant, and no asynchronous hardware ioctl channel is offered.
 */
package com.pelravex.hba;

import com.pelravex.hba.flash.DefaultFlash;
import com.pelravex.hba.flash.FlashData;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.NvRamNotSupportedException;
import com.pelravex.hba.nvram.U320NvRam;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.FlashNotSupportedException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PciMassStorageController;
import com.pelravex.system.remote.AsyncIoctlChannel;

/**
 * The AttoHBADriver specialization for adapters run by the Express2 driver.
 */
public class Express2
    extends AttoHBADriver
{
    // Nested class declarations

    /**
     * Common NvRam support.
     */
    public static abstract class CommonNvRam
        extends U320NvRam
    {
        /**
         * Eleven ascending selection timeout choices, from 1 to 1000.
         */
        private static final int[] SELECTION_TO_OPTIONS = new int[]{
            1,
            2,
            4,
            8,
            16,
            32,
            64,
            128,
            250,
            500,
            1000
        };
        /**
         * Minimum SE period choices, listed from _40 down to _10.
         */
        private static final MinSEPeriod[] MIN_SE_OPTIONS = new MinSEPeriod[]{
            MinSEPeriod._40,
            MinSEPeriod._20,
            MinSEPeriod._10
        };
        /**
         * Thirteen sync rates: the DT entries come first and descend from _320_DTIU, then the ST
         * entries descend from _80_ST to _10_ST.
         */
        private static final SyncRate[] SYNC_RATE_OPTIONS = new SyncRate[]{
            SyncRate._320_DTIU,
            SyncRate._160_DTIU,
            SyncRate._160_DT,
            SyncRate._80_DT,
            SyncRate._53_2_DT,
            SyncRate._40_DT,
            SyncRate._20_DT,
            SyncRate._10_DT,
            SyncRate._80_ST,
            SyncRate._53_2_ST,
            SyncRate._40_ST,
            SyncRate._20_ST,
            SyncRate._10_ST
        };
        /**
         * Unlike the Express tables, this list adds DISABLED and a 0 to 63 range.
         */
        private static final LunRange[] LUN_RANGE_OPTIONS = new LunRange[]{
            LunRange.DISABLED,
            LunRange.ZERO,
            LunRange.ZERO_TO_7,
            LunRange.ZERO_TO_63
        };
        /**
         * Only two termination modes are offered here.
         */
        private static final Termination[] TERMINATION_OPTIONS = new Termination[]{
            Termination.AUTO,
            Termination.HIGH
        };

        /**
         * Protected because the class is abstract; concrete subclasses pass the owning driver
         * through to U320NvRam.
         */
        protected CommonNvRam(AttoHBADriver driver)
            throws NvRamException
        {
            super(driver);
        }


        // Capability predicates


        @Override
        public boolean supportsControllerID()
        {
            return true;
        }


        @Override
        public boolean supportsBios()
        {
            return true;
        }


        @Override
        public boolean supportsMinSEPeriod()
        {
            return true;
        }


        @Override
        public boolean supportsQuickArbSupport()
        {
            return true;
        }


        @Override
        public boolean supportsResetDelay()
        {
            return true;
        }


        @Override
        public boolean supportsSelectionTimeout()
        {
            return true;
        }


        @Override
        public boolean supportsTermination()
        {
            return true;
        }


        @Override
        public boolean supportsDisconnect(int id)
        {
            return true;
        }


        @Override
        public boolean supportsLunRange(int id)
        {
            return true;
        }


        @Override
        public boolean supportsSync(int id)
        {
            return true;
        }


        @Override
        public boolean supportsSyncOffset(int id)
        {
            return true;
        }


        @Override
        public boolean supportsTaggedCmds(int id)
        {
            return true;
        }


        @Override
        public boolean supportsSyncRate(int id)
        {
            return true;
        }


        @Override
        public boolean supportsWideTransfers(int id)
        {
            return true;
        }


        @Override
        protected int getControllerIDMin()
        {
            return 0;
        }


        @Override
        protected int getControllerIDMax()
        {
            // Controller IDs therefore span 0 to 15.
            return 15;
        }


        @Override
        protected int getSyncOffsetMin(int id)
        {
            return 0;
        }


        @Override
        protected int getSyncOffsetMax(int id)
        {
            // Sync offsets span 0 to 127, and this range is the same for every target id.
            return 127;
        }

        // Option accessors


        @Override
        public Bios[] getBiosOptions()
        {
            // Unlike the other option getters, this one builds a fresh array on each call.
            return new Bios[]{
                Bios.DISABLED,
                Bios.ENABLED,
                Bios.SCAN_ONLY
            };
        }


        @Override
        public int[] getSelectionTimeoutOptions()
        {
            // Returned without copying, so all instances share this array, as they do the other
            // static option tables.
            return SELECTION_TO_OPTIONS;
        }


        @Override
        public MinSEPeriod[] getMinSEPeriodOptions()
        {
            return MIN_SE_OPTIONS;
        }


        @Override
        public SyncRate[] getSyncRateOptions()
        {
            return SYNC_RATE_OPTIONS;
        }


        @Override
        public LunRange[] getLunRangeOptions()
        {
            return LUN_RANGE_OPTIONS;
        }


        @Override
        public Termination[] getTerminationOptions()
        {
            return TERMINATION_OPTIONS;
        }
    }

    /**
     * Driver factory for adapters run by the Express2 driver.
     */
    static final class Factory
        extends DeviceDriver.Factory
    {
        /**
         * Created eagerly when the class loads, so getInstance never returns null.
         */
        private static final Factory INSTANCE = new Factory();


        /**
         * Sole constructor declared protected.
         */
        protected Factory()
        {
        }

        // Singleton only


        /**
         * Returns the singleton instance of this class.
         */
        public static Factory getInstance()
        {
            return INSTANCE;
        }


        @Override
        protected Probe probe(
            Device parent,
            SystemObject.Handle handle,
            DeviceDriver.Properties driverProps)
        {
            // Scoring follows the Express factory: 4000, plus 1000 for a name match, plus 2000 for
            // the vendor string, plus a possible 300.
            int score = 0;
            if (driverProps.getControlledDevice() instanceof PciMassStorageController) {
                score += 4000;
                final OperatingSystem os = parent.getOperatingSystem();
                if (os.isMacOSX()) {
                    final Object id = driverProps.getName();
                    // On macOS either of two bundle names is accepted, each compared exactly.
                    if (!("com.ATTO.driver.ATTOExpressPCI4".equals(id) || "com.ATTO.driver.ATTOExpressPCIUl4".equals(id))) {
                        return null;
                    }
                    score += 1000;
                } else if (os.isWindows() || os.isLinux()) {
                    // Windows and Linux share a single name check that ignores case.
                    if (!"Express2".equalsIgnoreCase(driverProps.getName())) {
                        return null;
                    }
                    score += 1000;
                } else {
                    return null;
                }

                final String vendor = driverProps.getVendorName();
                if (null != vendor && -1 != vendor.indexOf("ATTO Technology")) {
                    score += 2000;
                    final String version = driverProps.getVersion();
                    // The 300 bonus goes to every macOS driver, and to Windows unless the version
                    // is exactly "1.00". A null Windows version still earns it, and Linux never
                    // does. For example, Windows "1.02" scores 7300, while Linux scores 7000.
                    if (os.isMacOSX() || (os.isWindows() && !"1.00".equals(version))) {
                        score += 300;
                    }
                }
                // Each successful probe constructs a new driver instance.
                final Express2 driver =
                    new Express2((PciDevice)parent, handle, driverProps);
                return new Probe(driver, score);
            }
            return null;
        }
    }

    // Constructor

    /**
     * The sole constructor, declared protected.
     * 
     * @param parent the parent device
     * @param handle the parent device handle
     * @param properties the driver properties
     */
    protected Express2(
        PciDevice parent,
        SystemObject.Handle handle,
        DeviceDriver.Properties properties)
    {
        super(parent, handle, properties);
    }

    // AttoHBADriver interface


    @Override
    protected final NvRam createNvRam()
        throws NvRamException
    {
        if (controlledDevice instanceof AttoMassStorageController) {
            // The version is compared as a string, so a null version passes every check below and
            // reaches the controller factory.
            final String version = properties.getVersion();
            final OperatingSystem os = getOperatingSystem();
            if (os.isMacOSX()) {
                // macOS rejects any 1.x driver as unsupported. Version "3.6.0" is then rejected
                // with a plain NvRamException rather than the not-supported type.
                if (null != version && version.startsWith("1.")) {
                    throw new NvRamNotSupportedException("The minimum supported driver version is 2.0.1");
                }
                if ("3.6.0".equals(version)) {
                    throw new NvRamException("NvRam access is not supported with this driver version");
                }
            } else if (os.isWindows()) {
                if ("1.00".equals(version)) {
                    throw new NvRamException("The minimum supported driver version is 1.02");
                }
            } else if (os.isLinux()) {
                // Linux rejects both 1.00 and 1.01, while Windows rejects only 1.00; for example,
                // Windows "1.01" proceeds.
                if ("1.00".equals(version) || "1.01".equals(version)) {
                    throw new NvRamException("The minimum supported driver version is 1.02");
                }
            } else {
                throw new NvRamNotSupportedException("This functionality is not supported on " + os.getName());
            }
            // Reached only after the OS-specific checks pass, for example Windows "1.02" or macOS
            // "2.0.1".
            return ((AttoMassStorageController)controlledDevice).createNvRam(this);
        }

        throw new NvRamNotSupportedException("The adapter does not appear to be an ATTO device");
    }


    @Override
    protected Flash createFlash(
        String name,
        int size)
        throws FlashException
    {
        if (controlledDevice instanceof AttoMassStorageController) {
            // Uses the same OS and version gates as createNvRam, but every rejection here is a
            // FlashNotSupportedException.
            final String version = properties.getVersion();
            final OperatingSystem os = getOperatingSystem();
            if (os.isMacOSX()) {
                if (null != version && version.startsWith("1.")) {
                    throw new FlashNotSupportedException("The minimum supported driver version is 2.0.1");
                }
                if ("3.6.0".equals(version)) {
                    throw new FlashNotSupportedException("Flash access is not supported with this driver version");
                }
            } else if (os.isWindows()) {
                if ("1.00".equals(version)) {
                    throw new FlashNotSupportedException("The minimum supported driver version is 1.02");
                }
                // Windows versions starting with "1." or "2." that survive the 1.00 check get the
                // constructor with the extra zero byte. For example, "1.02" or "2.10" take this
                // path, while "3.0" falls through.
                if (null != version && (version.startsWith("1.") || version.startsWith("2."))) {
                    return new DefaultFlash(this, FlashData.Type.FMAPI, name, (byte)0);
                }
            } else if (os.isLinux()) {
                if ("1.00".equals(version) || "1.01".equals(version)) {
                    throw new FlashNotSupportedException("The minimum supported driver version is 1.02");
                }
            } else {
                throw new FlashNotSupportedException("This functionality is not supported on " + os.getName());
            }
            // macOS, Linux, and Windows versions outside 1.x and 2.x all get the three-argument
            // constructor.
            return new DefaultFlash(this, FlashData.Type.FMAPI, name);
        }

        // Reached only when the controlled device is not an AttoMassStorageController.
        throw new FlashNotSupportedException("The adapter does not appear to be an ATTO device");
    }


    @Override
    protected AsyncIoctlChannel createAsyncHwIoctlChannel()
    {
        // Asynchronous hardware ioctls are not supported.
        return null;
    }
}
