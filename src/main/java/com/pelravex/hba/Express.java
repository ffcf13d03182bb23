/*
 * Driver support for adapters run by the Express driver, in three pieces. The singleton Factory
 * scores a probed device, and on a match it builds an Express instance bound to that device.
 * CommonNvRam is an abstract SymbiosNvRam base that fixes the capability flags and option tables
 * for these adapters. The driver itself creates NVRAM access only on macOS, and only for an
 * AttoMassStorageController, by delegating to that controller. Every flash request fails, and no
 * asynchronous hardware ioctl channel is offered.
 */
package com.pelravex.hba;

import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.NvRamNotSupportedException;
import com.pelravex.hba.nvram.SymbiosNvRam;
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
 * The AttoHBADriver specialization for adapters run by the Express driver.
 */
public class Express
    extends AttoHBADriver
{
    // Nested class declarations

    /**
     * Common NvRam support.
     */
    public static abstract class CommonNvRam
        extends SymbiosNvRam
    {
        /**
         * Offered LUN ranges: LUN 0 alone or LUNs 0 through 7.
         */
        private static final LunRange[] LUN_RANGE_OPTIONS = new LunRange[]{
            LunRange.ZERO,
            LunRange.ZERO_TO_7
        };
        /**
         * Four termination modes offered, with AUTO first.
         */
        private static final Termination[] TERMINATION_OPTIONS = new Termination[]{
            Termination.AUTO,
            Termination.NONE,
            Termination.UPPER_8,
            Termination.FULL
        };
        /**
         * Eleven ascending selection timeout choices, doubling from 1000 up to 128000 and then
         * stepping to 250000, 500000 and 1000000.
         */
        private static final int[] SELECTION_TO_OPTIONS = new int[]{
            1000,
            2000,
            4000,
            8000,
            16000,
            32000,
            64000,
            128000,
            250000,
            500000,
            1000000
        };
        /**
         * Burst rates are listed in descending order, halving from 512 down to 16.
         */
        private static final int[] PCI_BURST_RATE_OPTIONS = new int[]{
            512,
            256,
            128,
            64,
            32,
            16
        };

        /**
         * Protected because the class is abstract; concrete NvRam subclasses pass the owning
         * driver through to SymbiosNvRam.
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
        public boolean supportsMinSEPeriod()
        {
            return false;
        }


        @Override
        public boolean supportsPciBurstRate()
        {
            return true;
        }


        @Override
        public boolean supportsResetBusOnStartup()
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


        /**
         * Depends on the inherited os field, so wide IDs are reported only on macOS.
         */
        @Override
        public boolean supportsWideIDs()
        {
            return os.isMacOSX();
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


        /**
         * Together with getControllerIDMin this gives IDs 0 to 15, one for each of the 16 targets
         * reported by getTargetCount.
         */
        @Override
        protected int getControllerIDMax()
        {
            return 15;
        }

        // Option accessors


        @Override
        public int getTargetCount()
        {
            return 16;
        }


        @Override
        public int[] getPciBurstRateOptions()
        {
            // The option getters return the static arrays without copying, so every instance
            // shares the same array objects.
            return PCI_BURST_RATE_OPTIONS;
        }


        @Override
        public int[] getSelectionTimeoutOptions()
        {
            return SELECTION_TO_OPTIONS;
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
     * Driver factory for adapters run by the Express driver.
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
            // The score builds up in steps. A PCI mass storage controller earns 4000, a matching
            // driver name earns 1000, and the vendor string earns 2000. On macOS, a driver version
            // not starting with "1.0.0" adds 300 more. For example, macOS with a matching vendor
            // and version "2.1" scores 7300, and Windows with a matching vendor scores 7000.
            int score = 0;
            if (driverProps.getControlledDevice() instanceof PciMassStorageController) {
                score += 4000;
                final OperatingSystem os = parent.getOperatingSystem();
                if (os.isMacOSX()) {
                    // On macOS the bundle name must match exactly, with case significant.
                    if (!"com.ATTO.driver.ATTOExpressPCIPlus".equals(driverProps.getName())) {
                        return null;
                    }
                    score += 1000;
                } else if (os.isWindows()) {
                    // On Windows the name check ignores case, so "EXPRESS" also matches.
                    if (!"express".equalsIgnoreCase(driverProps.getName())) {
                        return null;
                    }
                    score += 1000;
                } else {
                    // Any system other than macOS or Windows gets no probe from this factory.
                    return null;
                }

                final String vendor = driverProps.getVendorName();
                // A missing vendor name or a name without this substring only forfeits the 2000
                // bonus; the probe still succeeds.
                if (null != vendor && -1 != vendor.indexOf("ATTO Technology")) {
                    score += 2000;
                    final String version = driverProps.getVersion();
                    // A null version skips the 300 bonus, as does any Windows adapter.
                    if (null != version && os.isMacOSX()) {
                        if (!version.startsWith("1.0.0")) {
                            score += 300;
                        }
                    }
                }

                // Each successful probe constructs a new driver instance before returning its
                // score.
                final Express driver =
                    new Express((PciDevice)parent, handle, driverProps);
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
    protected Express(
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
        // Delegates to the controller's own factory only on macOS; other systems get
        // NvRamNotSupportedException, naming the OS.
        if (controlledDevice instanceof AttoMassStorageController) {
            final OperatingSystem os = getOperatingSystem();
            if (os.isMacOSX()) {
                return ((AttoMassStorageController)controlledDevice).createNvRam(this);
            } else {
                throw new NvRamNotSupportedException("This functionality is not supported on " + os.getName());
            }
        }

        throw new NvRamNotSupportedException("The adapter does not appear to be an ATTO device");
    }


    @Override
    protected Flash createFlash(
        String name,
        int size)
        throws FlashException
    {
        // Every path throws; the message only tells whether the controlled device was recognized.
        if (controlledDevice instanceof AttoMassStorageController) {
            throw new FlashNotSupportedException("Firmware updating is no longer supported on this adapter");
        }
        throw new FlashNotSupportedException("The adapter does not appear to be an ATTO device");
    }


    @Override
    protected AsyncIoctlChannel createAsyncHwIoctlChannel()
    {
        // Asynchronous hardware ioctls are not supported.
        return null;
    }
}
