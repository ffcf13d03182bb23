/*
 * Builds controller objects for PCI serial bus devices whose subsystem vendor ID is 0x117c and
 * answers adapter queries for them, mostly by delegating to AttoCommonHBA. Loading the class
 * forces initialization of a fixed list of adapter classes, then registers the generic Factory and
 * three driver factories. Adapter classes can add vendor/device entries to DefaultFactory, which
 * scores matching devices at 15700 or more, against the generic Factory's 15000. Driver events
 * passed to processDriverEvent refresh the hardware adapter name and fire flash accessibility
 * events to the listeners held in flashEvents.
 */
package com.pelravex.hba;

import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.NvRamNotSupportedException;
import com.pelravex.system.OemConfig;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.FlashNotSupportedException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PciSerialBusController;
import com.pelravex.system.device.pci.PcieProperties;
import com.pelravex.system.event.DeviceDriverEvent;
import com.pelravex.system.event.FlashEvent;
import com.pelravex.system.event.FlashEventSupport;
import com.pelravex.system.event.FlashListener;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents an ATTO host-based adapter attached to a PCI
 * bus. This is the base class for all ATTO host-based adapter
 * instances.
 * <p>
 * When no adapter name is given, the generic name "ATTO FC Adapter"
 * is used along with the device name as provided by the system.
 */
public class AttoSerialBusController extends PciSerialBusController implements AttoHBA {

    // Subsystem ID that is claimed without creating a device.
    public static final int EXTRA_SUBSYSTEM_ID = 0x24;

    /**
     * Name returned by getName; the constructor fills it in, so it is never null afterwards.
     */
    private final String adapterName;
    /**
     * Read-only view of the class-compatible IDs passed in by the creator; the generic Factory
     * passes an empty list.
     */
    private final List<String> classIds;

    /**
     * Refreshed from the driver on every driver event in processDriverEvent, so it stays null
     * until the first event arrives.
     */
    protected String hwAdapterName;

    // Loads the known adapter classes and registers the factories.
    static {

        // Load the device driver classes we know about (if they exist)
        // so they are available via the factories below.
        String[] classNames = {
            "com.pelravex.hba.CelerityFC16.CelerityFC16",
            "com.pelravex.hba.CelerityFC_QE8.CelerityFC_QE8",
            "com.pelravex.hba.CelerityFC_QE8p.CelerityFC_QE8p",
            "com.pelravex.hba.CelerityFC_DE4.CelerityFC_DE4",
            "com.pelravex.hba.CelerityFC_DX4.CelerityFC_DX4",
            "com.pelravex.hba.CelerityFC_DX2.CelerityFC_DX2",
            "com.pelravex.hba.CelerityFC_XL2.CelerityFC_XL2",
            "com.pelravex.hba.ExpressPCIFC929.ExpressPCIFC929",
            "com.pelravex.hba.ExpressPCIFC929X.ExpressPCIFC929X",
            "com.pelravex.hba.ExpressPCIFC2312.ExpressPCIFC2312",
            "com.pelravex.hba.ExpressPCIFC2300.ExpressPCIFC2300$Factory"
        };

        // Class.forName with initialize set to true runs each class's static initializer, so any
        // registration those classes do happens here. A class missing from the class path is
        // printed to standard error and the loop moves on to the next name.
        for (int i = 0; i < classNames.length; i++) {
            try {
                Class.forName(classNames[i], true, AttoSerialBusController.class.getClassLoader());
            } catch (ClassNotFoundException cnfe) {
                // No big deal if the class is not available
                System.err.println(cnfe);
            }
        }

        // Now register the factories.
        PciDevice.Factory.register(Factory.INSTANCE, 12);
        // Registers each driver factory's singleton against PciSerialBusController as the device
        // class.
        ExpressFC.Factory.register(ExpressFC.Factory.getInstance(), PciSerialBusController.class);
        ExpressFC2.Factory.register(ExpressFC2.Factory.getInstance(), PciSerialBusController.class);
        CelerityFC.Factory.register(CelerityFC.Factory.getInstance(), PciSerialBusController.class);

    }

    /**
     * A null adapterName selects a default name. classIds must not be null, since
     * Collections.unmodifiableList rejects null.
     */
    protected AttoSerialBusController(
        Device parent,
        SystemObject.Handle handle,
        String adapterName,
        PciDevice.Properties properties,
        List<String> classIds
    ) {
        super(parent, handle, properties);

        // If no adapter name is specified, default to a generic name
        if (adapterName != null) {
            this.adapterName = adapterName;
        } else {
            if (this.getClass().equals(AttoSerialBusController.class)) {
                // super.getName() is needed because this class's getName returns adapterName,
                // which is still unassigned at this point; a system device name of X gives "ATTO
                // FC Adapter (X)".
                this.adapterName = "ATTO FC Adapter (" + super.getName() + ")";
            } else {
                // Subclasses take their default name from AttoCommonHBA, looked up by their
                // runtime class.
                this.adapterName = AttoCommonHBA.getDefaultName(this.getClass());
            }
        }
        // The list is wrapped, not copied, so later changes the caller makes to it show through
        // getClassCompatibleIDs.
        this.classIds = Collections.unmodifiableList(classIds);
    }

    @Override
    public Flash getFlash() throws FlashException {
        return AttoCommonHBA.getFlash(this);
    }

    @Override
    public AddressList getDomainAddresses() throws IOException {
        return AttoCommonHBA.getDomainAddresses(this);
    }

    @Override
    public String getName() {
        return adapterName;
    }

    @Override
    public int getChannelNumber() {
        return AttoCommonHBA.getChannelNumber(properties);
    }

    @Override
    public boolean isSibling(PciDevice device) {
        return AttoCommonHBA.areSiblings(this, device);
    }

    @Override
    public final List<String> getClassCompatibleIDs() {

        return classIds;
    }

    @Override
    public final String getCompatibleID() {
        return AttoCommonHBA.getCompatibleID(properties);
    }

    @Override
    public AttoHBAFamily getAdapterFamily() {
        return AttoHBAFamily.UNKNOWN;
    }

    @Override
    public boolean isThunderlink() {
        return AttoCommonHBA.isThunderlink(this);
    }

    /**
     * Default for adapters without NVRAM access: it always throws. CelerityFC.createNvRam calls
     * this on the controlled device, so a subclass must override it to offer NVRAM.
     */
    protected NvRam createNvRam(AttoHBADriver driver) throws NvRamException {

        throw new NvRamNotSupportedException(
            "Access to the NVRAM on this device is not supported");
    }

    /**
     * Same pattern as createNvRam: by default every flash request is refused.
     */
    protected Flash createFlash(AttoHBADriver driver)
        throws FlashException
    {
        throw new FlashNotSupportedException("Access to the flash on this device is not supported");
    }

    /**
     * Builds the flash ID from the PCI subsystem ID in lowercase hex without leading zeros, so
     * subsystem ID 0x2A gives "pci117c,2a". The driver's createFlash then chooses the flash type.
     * This method is final, so subclasses reuse it from their own createFlash override.
     */
    protected final Flash createFlash(
        AttoHBADriver driver,
        List<String>  compatible,
        int           script_support
    ) throws FlashException {

        String id = "pci117c," + Integer.toHexString(properties.getSubSystemID());

        return driver.createFlash(id, script_support);
    }

    protected PcieProperties getPcieProperties() throws IOException {

        return AttoCommonHBA.getPcieProperties(this);
    }

    // Builds the compatible IDs for this adapter.
    protected List<String> createCompatibleIDs()
    {
        // Two entries: a name-based ID from the class's default name, and a PCI subsystem ID;
        // subsystem vendor 0x117C with subsystem ID 0x41 gives "pci117c,41".
        List<String> ids = new ArrayList<String>(2);

        ids.add("ATTO," + AttoCommonHBA.getDefaultName(this.getClass()));
        ids.add(
            "pci"
            + Integer.toHexString(properties.getSubSystemVendorID())
            + ","
            + Integer.toHexString(properties.getSubSystemID())
        );
        return ids;
    }

    /**
     * Listeners hear that flash is inaccessible before the base class handles an unload, and that
     * it is accessible only after the base class has handled a load. Events from drivers that are
     * not AttoHBADriver fire no flash events.
     */
    protected final void processDriverEvent(DeviceDriverEvent dde) {

        boolean flashEvent =
            dde.getDriver() instanceof AttoHBADriver;

        // Updated on every driver event, whatever the driver or event type.
        hwAdapterName = AttoCommonHBA.getHwAdapterName(dde.getDriver());
        if (flashEvent &&
            dde.getType() == DeviceDriverEvent.Type.UNLOADED)
        {

            flashEvents.fireFlashInaccessible();
        }
        super.processDriverEvent(dde);
        if (flashEvent &&
            dde.getType() == DeviceDriverEvent.Type.LOADED)
        {

            flashEvents.fireFlashAccessible();
        }
    }


    /**
     * Table-driven factory: an adapter class registers a vendor/device pair, the subsystem IDs
     * that raise the score, and its implementation class. probe looks the pair up and builds that
     * class reflectively.
     */
    protected static class DefaultFactory extends AttoSerialBusController.Factory {

        /**
         * Every registered implementation must declare a constructor with exactly these parameter
         * types.
         */
        private static final Class[] CTOR_SIG = new Class[] {
            Device.class, Handle.class, Properties.class,
        };

        /**
         * Both maps are keyed by makeToken(vid, did) and are filled together by register.
         */
        private static final Map<Object, int[]> SSIDS;

        private static final Map<Object, Constructor<? extends AttoSerialBusController>> CTORS;

        static {
            // This calls the inherited register(Factory, int) overload, not the vendor/device
            // overload below, so it does not touch the maps assigned just after it.
            register(new DefaultFactory(), 12);
            SSIDS  = new HashMap<Object, int[]>();
            CTORS  = new HashMap<Object, Constructor<? extends AttoSerialBusController>>();
        }

        /**
         * Null or empty ssids are rejected even on OEM builds. When OemConfig has an instance,
         * nothing is stored, so probe later finds no entry and returns null for that pair. A null
         * impl is accepted and makes probe return a score with no device.
         */
        public static void register(
            int vid,
            int did,
            int[] ssids,
            Class<? extends AttoSerialBusController> impl)
        {
            if (ssids == null || ssids.length == 0) {
                throw new IllegalArgumentException();
            }
            // OEM builds skip these registrations.
            if (OemConfig.getInstance() != null) {
                return;
            }

            Object token = makeToken(vid, did);

            try {
                Constructor<? extends AttoSerialBusController> ctor = null;
                if (impl != null) {
                    // The lookup needs the exact CTOR_SIG parameter types; if the class lacks such
                    // a constructor, the NoSuchMethodException becomes a NoSuchMethodError below.
                    ctor = impl.getDeclaredConstructor(CTOR_SIG);

                    // Allows non-public constructors to be used
                    ctor.setAccessible(true);
                }

                // A vendor and device ID pair may only be registered once.
                if (CTORS.put(token, ctor) != null) {
                    throw new IllegalArgumentException(
                        "The vendor ID of " + Long.toHexString(vid & 0xffffffffL) +
                        " and device ID of " + Long.toHexString(did & 0xffffffffL) +
                        " has already been registered");
                }
            } catch (NoSuchMethodException nsme) {
                throw (Error) new NoSuchMethodError(nsme.getMessage()).initCause(nsme);
            }

            // Reached only after the constructor lookup and the duplicate check have passed.
            SSIDS.put(token, ssids);
        }

        private DefaultFactory() {}

        /**
         * A known pair with the expected class code and subsystem vendor scores 15700, or 17700
         * when the device's subsystem ID is in the registered list; both exceed the generic
         * Factory's 15000.
         */
        protected final Probe probe(
            Device parent,
            Handle handle,
            Properties pciProps)
        {
            Object token = makeToken(pciProps.getVendorID(), pciProps.getDeviceID());

            int[] ssids = SSIDS.get(token);

            // Scan for our classcode and OUR subsystem vendor ID.
            if ((pciProps.getClassCode() >> 16) == 12 &&
                (ssids != null) &&
                (pciProps.getSubSystemVendorID() == 0x117c))
            {

                int score = 15700;

                int ssid = pciProps.getSubSystemID();

                // Claim this subsystem ID outright without creating a device.
                if (ssid == EXTRA_SUBSYSTEM_ID) {
                    // Integer.MAX_VALUE is the largest possible int score. This check runs before
                    // the registered list is searched, so this ID gets that score whether or not
                    // it was registered.
                    return new Probe(null, Integer.MAX_VALUE);
                }

                // Registered ssids {0x40, 0x41} and a device subsystem ID of 0x41 give 15700 +
                // 2000 = 17700; an unlisted ID keeps 15700.
                for (int i = 0; i < ssids.length; i++) {
                    if (ssids[i] == ssid) {
                        score += 2000;
                        break;
                    }
                }

                Constructor<? extends AttoSerialBusController> ctor = CTORS.get(token);

                // No implementation class was registered for this device.
                if (ctor == null) {
                    return new Probe(null, score);
                }

                Object[] args = {
                    parent, handle, pciProps,
                };

                // Reflection failures become the matching Error types. An exception thrown by the
                // constructor itself is rethrown unchanged when it is unchecked; otherwise it is
                // wrapped in UndeclaredThrowableException.
                try {
                    return new Probe(ctor.newInstance(args), score);
                } catch (IllegalAccessException iae) {
                    throw (Error) new IllegalAccessError(iae.getMessage()).initCause(iae);
                } catch (InstantiationException ie) {
                    throw (Error) new InstantiationError(ie.getMessage()).initCause(ie);
                } catch (InvocationTargetException ite) {
                    Throwable t = ite.getCause();
                    if (t instanceof RuntimeException) {
                        throw (RuntimeException) t;
                    }
                    if (t instanceof Error) {
                        throw (Error) t;
                    }
                    throw new UndeclaredThrowableException(t);
                }
            }

            // It is not our device
            return null;
        }

        /**
         * Packs the vendor ID into the upper 32 bits and the device ID into the lower 32 bits of a
         * boxed long; vid 0x117C and did 0x64 give 0x117C00000064.
         */
        private static Object makeToken(int vid, int did) {
            return ((long) vid << 32) | did;
        }

    }

    // Create a static instance of the factory to scan for each PCI Serial
    // Bus Controller and see if we can handle it. This is the default factory
    // for any other devices not covered by specific factories.
    protected static class Factory extends PciDevice.Factory {

        /**
         * The single instance that the outer class's static block registers.
         */
        static final Factory INSTANCE = new Factory();

        /**
         * Fallback probe: any device with the class code and subsystem vendor checked below
         * becomes a plain AttoSerialBusController, with a generic name and no class-compatible
         * IDs, at score 15000. On OEM builds it returns null for every device.
         */
        protected Probe probe(
            Device parent,
            Handle handle,
            Properties pciProps)
        {
            if (OemConfig.getInstance() != null) {
                return null;
            }

            // Scan for our classcode and OUR subsystem vendor ID.
            if ((pciProps.getClassCode() >> 16) == 12 &&
                (pciProps.getSubSystemVendorID() == 0x117c)) {

                int score = 15000;

                PciDevice controller = new AttoSerialBusController(
                    parent, handle, null, pciProps, Collections.<String>emptyList());

                return new Probe(controller, score);
            }

            // It is not our device
            return null;
        }
    }

    //
    // Flash Events
    //
    public void addFlashListener(FlashListener listener) {
        flashEvents.addFlashListener(listener);
    }

    public void removeFlashListener(FlashListener listener) {
        flashEvents.removeFlashListener(listener);
    }

    // Lets subclasses and other classes in this package send events
    // on our behalf.
    protected void fireFlashInaccessible(FlashEvent fe) {
        // Fires through the same flashEvents helper that processDriverEvent uses.
        flashEvents.fireFlashInaccessible();
    }

    /**
     * Holds the registered flash listeners, shared by the listener methods, processDriverEvent and
     * fireFlashInaccessible.
     */
    private final FlashEventSupport flashEvents =
        new FlashEventSupport(this);

}
