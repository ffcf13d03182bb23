/*
 * Binds a PCI mass storage controller to a driver object that builds its NVRAM and flash accessors
 * and reports its SAS address, and supplies a factory that scores how well a reported driver name
 * fits. The factory's probe returns null for a device that is not a PCI mass storage controller,
 * an unhandled OS or an unlisted name; otherwise it returns a Probe with the driver and a score.
 * Creating NVRAM or flash requires the controlled device to be an AttoMassStorageController. The
 * nested CommonNvRam declares which settings this adapter family supports and maps virtual SES
 * modes to and from stored bytes.
 */
package com.pelravex.hba;

import com.pelravex.hba.flash.DefaultFlash;
import com.pelravex.hba.flash.FlashData;
import com.pelravex.hba.nvram.InvalidDataException;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.NvRamNotSupportedException;
import com.pelravex.hba.nvram.SasNvRam;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.FlashNotSupportedException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PciMassStorageController;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Set;

/**
 * Implementation of a {@code DeviceDriver} associated with
 * ExpressSAS HBAs.
 */
public final class ExpressSasHba extends AttoHBADriver {

    /**
     * Private, so instances come only from Factory.probe in this class.
     */
    private ExpressSasHba(final PciDevice parent, final SystemObject.Handle handle, Properties properties) {
        super(parent, handle, properties);
    }

    @Override
    @SuppressWarnings("cast")
    protected NvRam createNvRam() throws NvRamException {
        // Any other controlled device fails with a not-supported exception instead of a
        // ClassCastException at the cast below.
        if (!(controlledDevice instanceof AttoMassStorageController)) {
            throw new NvRamNotSupportedException("The adapter does not appear to be an ATTO device");
        }

        OperatingSystem os = getOperatingSystem();
        // Only Windows, macOS and Linux are handled; the controller builds the NvRam and receives
        // this driver as its argument.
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

        // Script type depends on the device ID.
        int did = ((AttoMassStorageController) controlledDevice).properties.getDeviceID();
        // Device ID 0x0056 selects the FMAPI flash format; every other ID keeps SCRIPT.
        FlashData.Type type = FlashData.Type.SCRIPT;
        if (did == 0x0056) {
            type = FlashData.Type.FMAPI;
        }

        return new DefaultFlash(this, type, id);
    }

    @Override
    AddressList createDomainAddresses() throws IOException {
        try {
            // The cast requires getNvRam to yield a SasNvRam; an NvRamException from the lookup or
            // the address read is rethrown as IOException.
            SasNvRam nvram = (SasNvRam) getNvRam();
            // Only the SAS address entry is filled in this EnumMap.
            EnumMap<AddressType, Object> addrs = new EnumMap<AddressType, Object>(AddressType.class);
            addrs.put(AddressType.SAS_ADDRESS, nvram.getSasAddress());
            return new AddressList(addrs);
        }
        catch (NvRamException ne) {
            // initCause keeps the NVRAM failure reachable from the IOException seen by callers of
            // createDomainAddresses.
            IOException ioe = new IOException("The SAS address cannot be accessed");
            ioe.initCause(ne);
            throw ioe;
        }
    }

    /**
     * Implementation of {@code NvRam} for the ExpressSAS HBA adapters.
     */
    public static class CommonNvRam extends SasNvRam {

        protected CommonNvRam(final AttoHBADriver driver) throws NvRamException {
            super(driver, 0x100);
        }

        /**
         * Each supports override returning true reports that NVRAM setting as available on this
         * adapter family.
         */
        @Override
        public boolean supportsBootDriver() { return true; }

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

        @Override
        public BootDriver[] getBootDriverOptions() {
            // A new array is built on every call, so a caller that changes it does not affect
            // later calls.
            return new BootDriver[]{BootDriver.DISABLED, BootDriver.ENABLED, BootDriver.SCAN_ONLY};
        }

        @Override
        public Set<VirtualSesMode> getVirtualSesModeOptions() {
            return EnumSet.of(VirtualSesMode.DISABLED, VirtualSesMode.I2C, VirtualSesMode.SGPIO);
        }

        @Override
        protected final byte getVirtualSesMode(final VirtualSesMode mode) throws InvalidDataException {
            // Encodes a mode as its stored byte: DISABLED 0, I2C 1, SGPIO 2; any other enum value
            // throws InvalidDataException.
            switch (mode) {
                case DISABLED: {
                    return 0;
                }
                case I2C: {
                    return 1;
                }
                case SGPIO: {
                    return 2;
                }
                default: {
                    throw new InvalidDataException("Unrecognized virtual SES mode setting: " + mode);
                }
            }
        }

        @Override
        protected final VirtualSesMode getVirtualSesMode(final byte mode) {
            // Decoding is lenient: any byte outside 0 to 2, for example 7, falls through and reads
            // as DISABLED instead of failing.
            switch (mode) {
                case 0: {
                    return VirtualSesMode.DISABLED;
                }
                case 1: {
                    return VirtualSesMode.I2C;
                }
                case 2: {
                    return VirtualSesMode.SGPIO;
                }
            }

            return VirtualSesMode.DISABLED;
        }

    }

    /**
     * Singleton factory whose probe decides whether, and with what score, this driver claims a
     * device.
     */
    protected static final class Factory extends DeviceDriver.Factory {

        private static final Factory INSTANCE = new Factory();

        public static Factory getInstance() {
            return INSTANCE;
        }

        @Override
        protected Factory.Probe probe(final Device parent, final Handle handle, final Properties driverProps) {
            String name = driverProps.getName();
            // Scores add up: 4000 for a PCI mass storage controller, 1000 for a listed name, 2300
            // for a matching vendor, so a full match is 7300 and a name match alone is 5000.
            int score = 0;

            if (!(driverProps.getControlledDevice() instanceof PciMassStorageController)) { return null; }

            score += 4000;

            OperatingSystem os = parent.getOperatingSystem();
            // Names are compared exactly on macOS but case-insensitively on Windows and Linux; the
            // Windows list has one name the Linux list lacks.
            if (os.isMacOSX()) {
                if ("com.ATTO.driver.ATTOExpressSASHBA".equals(name)
                    || "com.ATTO.driver.ATTOExpressSASHBA2".equals(name)
                    || "com.ATTO.driver.ATTOExpressSASHBA3".equals(name)
                    || "com.ATTO.driver.ATTOExpressSASHBA4".equals(name)
                    || "com.ATTO.driver.ATTOExpressSASHBA5".equals(name)
                    || "com.ATTO.driver.ATTOThunderLinkSH2".equals(name))
                {
                    score += 1000;
                }
                else {
                    return null;
                }
            }
            else if (os.isWindows()) {
                if ("ESasHBA".equalsIgnoreCase(name)
                    || "ESas2HBA".equalsIgnoreCase(name)
                    || "ESas3HBA".equalsIgnoreCase(name)
                    || "ESas4HBA".equalsIgnoreCase(name)
                    || "tl2sh".equalsIgnoreCase(name)
                    || "ESas5HBA".equalsIgnoreCase(name)
                    )
                {
                    score += 1000;
                }
                else {
                    return null;
                }
            }
            else if (os.isLinux()) {
                if ("ESasHBA".equalsIgnoreCase(name)
                    || "ESas2HBA".equalsIgnoreCase(name)
                    || "ESas3HBA".equalsIgnoreCase(name)
                    || "ESas4HBA".equalsIgnoreCase(name)
                    || "ESas5HBA".equalsIgnoreCase(name)
                    )
                {
                    score += 1000;
                }
                else {
                    return null;
                }
            }
            else {
                // Any other OS yields no probe at all.
                return null;
            }

            String vendor = driverProps.getVendorName();
            // The vendor is optional: a null or non-matching vendor only withholds the 2300 bonus
            // rather than rejecting the device.
            if ((vendor != null) && vendor.indexOf("ATTO Technology") != -1) {
                score += 2300;
            }

            // The constructor takes a PciDevice, so the parent is cast here.
            ExpressSasHba driver = new ExpressSasHba((PciDevice) parent, handle, driverProps);
            return new DeviceDriver.Factory.Probe(driver, score);
        }

    }

}
