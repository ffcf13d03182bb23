/*
 * Describes one PCI network adapter class that covers many FastFrame and ThunderLink boards, told
 * apart by PCI subsystem ID. When the class loads, its static block registers vendor, device and
 * subsystem ID groups with DefaultFactory. It also hooks the two-chip CS14 and CT14 boards into
 * DualFlash through a ChannelLinker. Each instance takes its display name from the subsystem ID
 * before the superclass constructor runs. Later calls switch on that same ID to choose the channel
 * numbering, sibling matching, NVRAM and flash access. For the four "14" boards, a second chip is
 * located through its parent PCI bridge, which gives both an ordinal (from the bridge device
 * number) and a shared token (from the bridge bus number).
 */
package com.pelravex.hba.FastFrame;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoNetworkController;
import com.pelravex.hba.ChannelLinker;
import com.pelravex.hba.FastFrm;
import com.pelravex.hba.flash.DefaultFlash;
import com.pelravex.hba.flash.DualFlash;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PcieProperties;
import com.pelravex.system.device.pci.PciePropertySupport;
import com.pelravex.system.event.FlashEvent;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class FastFrame extends AttoNetworkController implements PciePropertySupport {

    /** The PCI vendor ID. */
    public static final int VENDOR_ID = 0x8086;
    /**
     * Second vendor ID; the NQ, N3xx and later ThunderLink groups are registered under it rather
     * than under VENDOR_ID.
     */
    public static final int VENDOR_ID_NQ = 0x15B3;

    /** The FastFrame PCI device ID. */
    public static final int DEVICE_ID_CS = 0x10FB;
    /**
     * Device IDs that pair with VENDOR_ID or VENDOR_ID_NQ in the static registrations below; the
     * NQ-vendor groups also use three literal device IDs that have no constant here.
     */
    public static final int DEVICE_ID_CT = 0x1528;
    public static final int DEVICE_ID_NS11_LC = 0x1557;
    public static final int DEVICE_ID_NQ = 0x1007;

    // -----------------------------------------

    /** The FastFrame NS14 subsystem ID. */
    public static final int NS14_SUBSYSTEM_ID = 0x50;

    /** The FastFrame NS12 subsystem ID. */
    public static final int NS12_SUBSYSTEM_ID = 0x51;

    /** The FastFrame NS11 subsystem ID. */
    public static final int NS11_SUBSYSTEM_ID = 0x52;

    /** The FastFrame CS14 subsystem ID. */
    public static final int CS14_SUBSYSTEM_ID = 0x53;

    /** The FastFrame CS12 subsystem ID. */
    public static final int CS12_SUBSYSTEM_ID = 0x54;

    /** The FastFrame CS11 subsystem ID. */
    public static final int CS11_SUBSYSTEM_ID = 0x55;

    /** The FastFrame NT14 subsystem ID. */
    public static final int NT14_SUBSYSTEM_ID = 0x5C;

    /** The FastFrame NT12 subsystem ID. */
    public static final int NT12_SUBSYSTEM_ID = 0x5D;

    /** The FastFrame NT11 subsystem ID. */
    public static final int NT11_SUBSYSTEM_ID = 0x5E;

    /** The FastFrame CT14 subsystem ID. */
    public static final int CT14_SUBSYSTEM_ID = 0x5F;

    /** The FastFrame CT12 subsystem ID. */
    public static final int CT12_SUBSYSTEM_ID = 0x60;

    /** The FastFrame CT11 subsystem ID. */
    public static final int CT11_SUBSYSTEM_ID = 0x61;

    /** The ThunderLink NS1101 subsystem ID. */
    public static final int NS1101_SUBSYSTEM_ID = 0x4052;

    /** The ThunderLink NT1102 subsystem ID. */
    public static final int NT1102_SUBSYSTEM_ID = 0x405D;

    /** The ThunderLink NT2102 subsystem ID. */
    public static final int NT2102_SUBSYSTEM_ID = 0x407C;

    /** The ThunderLink NS2102 subsystem ID. */
    public static final int NS2102_SUBSYSTEM_ID = 0x407D;

    /** The FastFrame NS11 LC subsystem ID. */
    public static final int NS11_LC_SUBSYSTEM_ID = 0x008B;

    /** The ThunderLink NS 2101 subsystem ID. */
    public static final int NS2101_SUBSYSTEM_ID = 0x408D;

    /** The ThunderLink NT 2102 LP subsystem ID. */
    public static final int NT2102_LP_SUBSYSTEM_ID = 0x408E;

    /** The ThunderLink NS 2102 LP subsystem ID. */
    public static final int NS2102_LP_SUBSYSTEM_ID = 0x408F;

    /** The FastFrame NQ41 subsystem ID. */
    public static final int NQ41_SUBSYSTEM_ID = 0x90;

    /** The FastFrame NQ42 subsystem ID. */
    public static final int NQ42_SUBSYSTEM_ID = 0x91;

    /** The FastFrame NQ11 subsystem ID. */
    public static final int NQ11_SUBSYSTEM_ID = 0x92;

    /** The FastFrame NQ12 subsystem ID. */
    public static final int NQ12_SUBSYSTEM_ID = 0x93;

    /** The FastFrame NQ41 AT subsystem ID. */
    public static final int NQ41AT_SUBSYSTEM_ID = 0x9b;

    /** The FastFrame NQ42 AT subsystem ID. */
    public static final int NQ42AT_SUBSYSTEM_ID = 0x9c;

    /** The FastFrame NQ11 AT subsystem ID. */
    public static final int NQ11AT_SUBSYSTEM_ID = 0x9d;

    /** The FastFrame NQ12 AT subsystem ID. */
    public static final int NQ12AT_SUBSYSTEM_ID = 0x9e;

    /** The ThunderLink NQ 3402 subsystem ID. */
    public static final int TLNQ_3402_SUBSYSTEM_ID = 0x40A4;

    /** The ThunderLink NQ 3401 subsystem ID. */
    public static final int TLNQ_3401_SUBSYSTEM_ID = 0x40A5;

    /** The ThunderLink NS 3102 subsystem ID. */
    public static final int TLNS_3102_SUBSYSTEM_ID = 0x40A8;

    /** The ThunderLink NS 3101 subsystem ID. */
    public static final int TLNS_3101_SUBSYSTEM_ID = 0x40A9;

    /** The FastFrame N351 subsystem ID. */
    public static final int N351_SUBSYSTEM_ID = 0xaf;

    /** The FastFrame N352 subsystem ID. */
    public static final int N352_SUBSYSTEM_ID = 0xb0;

    /** The FastFrame N311 subsystem ID. */
    public static final int N311_SUBSYSTEM_ID = 0xb1;

    /** The FastFrame N312 subsystem ID. */
    public static final int N312_SUBSYSTEM_ID = 0xb2;

    /** The FastFrame N322 subsystem ID. */
    public static final int N322_SUBSYSTEM_ID = 0xb4;

    /** The ThunderLink NS 3252 subsystem ID. */
    public static final int TLNS_3252_SUBSYSTEM_ID = 0x40B7;

    /** The ThunderLink N3 3102 subsystem ID. */
    public static final int TLN3_3102_SUBSYSTEM_ID = 0x40B8;

    // -----------------------------------------

    private static final List<String> CLASS_IDENTIFIERS = Arrays.asList(new String[] {
            "ATTO,FastFrame",
            "pci117c," + Integer.toHexString(CS14_SUBSYSTEM_ID),
            "pci117c," + Integer.toHexString(CS12_SUBSYSTEM_ID),
            "pci117c," + Integer.toHexString(CS11_SUBSYSTEM_ID)
    });

    static {
        // Each ssids array lists the subsystem IDs accepted for one vendor/device pair, and the
        // variable is reassigned for each following pair.
        int[] ssids = new int[] {
                NS14_SUBSYSTEM_ID,
                NS12_SUBSYSTEM_ID,
                NS11_SUBSYSTEM_ID,
                CS14_SUBSYSTEM_ID,
                CS12_SUBSYSTEM_ID,
                CS11_SUBSYSTEM_ID,
                NS1101_SUBSYSTEM_ID,
                NS2102_LP_SUBSYSTEM_ID
        };
        // Pairs VENDOR_ID and DEVICE_ID_CS with the listed subsystems and this class, so that
        // registration happens as soon as the class is loaded.
        DefaultFactory.register(VENDOR_ID, DEVICE_ID_CS, ssids, FastFrame.class);

        // NS11 LC and NS 2101 boards share a separate device ID, so they get their own
        // registration.
        ssids = new int[] {
                NS11_LC_SUBSYSTEM_ID,
                NS2101_SUBSYSTEM_ID
        };
        DefaultFactory.register(VENDOR_ID, DEVICE_ID_NS11_LC, ssids, FastFrame.class);

        ssids = new int[] {
                NT1102_SUBSYSTEM_ID,
                NT2102_SUBSYSTEM_ID,
                NS2102_SUBSYSTEM_ID,
                NT2102_LP_SUBSYSTEM_ID,
                CT14_SUBSYSTEM_ID,
                CT12_SUBSYSTEM_ID,
                CT11_SUBSYSTEM_ID,
                NT14_SUBSYSTEM_ID,
                NT12_SUBSYSTEM_ID,
                NT11_SUBSYSTEM_ID
        };
        DefaultFactory.register(VENDOR_ID, DEVICE_ID_CT, ssids, FastFrame.class);

        // Adapts the private static ordinal and token helpers to the ChannelLinker callbacks, so
        // that DualFlash can match up the two chips of one board without reaching into this class.
        ChannelLinker linker = new ChannelLinker() {
            public int getDeviceOrdinal(PciDevice dev) {
                return FastFrame.getDeviceOrdinal(dev);
            }

            public Object getSharedToken(PciDevice dev) {
                return FastFrame.getSharedToken(dev);
            }
        };
        // Only CS14 and CT14 get a linker; these are the dual-chip subsystems that reach the
        // DualFlash branch in createFlash, because NS14 and NT14 return earlier in that method.
        DualFlash.registerLinker(VENDOR_ID, DEVICE_ID_CS, CS14_SUBSYSTEM_ID, linker);
        DualFlash.registerLinker(VENDOR_ID, DEVICE_ID_CT, CT14_SUBSYSTEM_ID, linker);

        ssids = new int[] {
                NQ41_SUBSYSTEM_ID,
                NQ42_SUBSYSTEM_ID,
                NQ11_SUBSYSTEM_ID,
                NQ12_SUBSYSTEM_ID,
                NQ41AT_SUBSYSTEM_ID,
                NQ42AT_SUBSYSTEM_ID,
                NQ11AT_SUBSYSTEM_ID,
                NQ12AT_SUBSYSTEM_ID,
                TLNQ_3402_SUBSYSTEM_ID,
                TLNQ_3401_SUBSYSTEM_ID,
                TLNS_3102_SUBSYSTEM_ID,
                TLNS_3101_SUBSYSTEM_ID
        };
        // The NQ and ThunderLink NQ/NS 3xxx subsystems are registered under the second vendor ID.
        DefaultFactory.register(VENDOR_ID_NQ, DEVICE_ID_NQ, ssids, FastFrame.class);

        ssids = new int[] {
                N351_SUBSYSTEM_ID,
                N352_SUBSYSTEM_ID
        };
        // The following three registrations use literal device IDs under the second vendor ID,
        // each with its own subsystem list.
        DefaultFactory.register(VENDOR_ID_NQ, 0x1013, ssids, FastFrame.class);

        ssids = new int[] {
                N311_SUBSYSTEM_ID,
                N312_SUBSYSTEM_ID
        };
        DefaultFactory.register(VENDOR_ID_NQ, 0x1017, ssids, FastFrame.class);

        ssids = new int[] {
                N322_SUBSYSTEM_ID,
                TLNS_3252_SUBSYSTEM_ID,
                TLN3_3102_SUBSYSTEM_ID
        };
        DefaultFactory.register(VENDOR_ID_NQ, 0x1015, ssids, FastFrame.class);
    }

    /**
     * The default constructor.
     *
     * @param parent
     *            parent device.
     * @param handle
     *            device handle.
     * @param properties
     *            PCI properties of the device.
     */
    protected FastFrame(Device parent, SystemObject.Handle handle, PciDevice.Properties properties) {
        // The name is computed by a static helper because nothing can run on the instance before
        // the superclass constructor; a subsystem ID that getAdapterName does not list gives a
        // null name.
        super(parent, handle, getAdapterName(properties), properties);
    }

    // ---------------------------------------------------------------

    public boolean isCna() {
        // True only for the six CS and CT subsystems; every NS, NT, NQ, N3 and ThunderLink ID
        // returns false.
        switch (properties.getSubSystemID()) {
        case CS14_SUBSYSTEM_ID:
        case CS12_SUBSYSTEM_ID:
        case CS11_SUBSYSTEM_ID:
        case CT14_SUBSYSTEM_ID:
        case CT12_SUBSYSTEM_ID:
        case CT11_SUBSYSTEM_ID:
            return true;
        default:
            return false;
        }
    }

    // ---------------------------------------------------------------

    /* (non-Javadoc)
     * @see com.pelravex.system.device.pci.PciePropertySupport#getPcieProperties()
     */
    @Override
    public PcieProperties getPcieProperties() throws IOException {
        // Delegates to the inherited implementation, which is all this class needs to do to
        // satisfy PciePropertySupport.
        return super.getPcieProperties();
    }

    @Override
    public AttoHBAFamily getAdapterFamily() {
        // The family is decided by the inherited isThunderlink check, not by this class's
        // subsystem tables.
        return isThunderlink() ? AttoHBAFamily.THUNDERLINK_CNA : AttoHBAFamily.FASTFRAME;
    }

    @Override
    public int getChannelNumber() {
        // Only the four dual-chip "14" subsystems renumber channels; all other boards use the
        // inherited channel number unchanged.
        switch (properties.getSubSystemID()) {
        case NS14_SUBSYSTEM_ID:
        case CS14_SUBSYSTEM_ID:
        case NT14_SUBSYSTEM_ID:
        case CT14_SUBSYSTEM_ID:
            // ---------------------------------------------
            // Channels of the second chip follow those of the first.
            switch (getDeviceOrdinal(this)) {
            // Ordinal 0 is the chip behind bridge device 0x02; it keeps the inherited numbering.
            case 0:
                return super.getChannelNumber();
            // The chip behind bridge device 0x04 is shifted by two, so an inherited channel 1
            // becomes channel 3.
            case 1:
                return super.getChannelNumber() + 2;
            // An unknown ordinal (no PCI parent, or a different bridge device number) falls out of
            // the switch and yields -1.
            case -1:
            }
            return -1;
        }
        return super.getChannelNumber();
    }

    @Override
    public boolean isSibling(PciDevice device) {
        // Dual-chip boards are siblings only when both devices are this exact class with the same
        // subsystem ID and sit behind bridges on the same bus; other boards use the inherited
        // rule.
        if (hasDualChips()) {
            if (device.properties.getSubSystemID() == properties.getSubSystemID()
                    && device.getClass().equals(getClass())) {
                // Both tokens are bus numbers of the parent bridges, so two chips behind bridges
                // on bus 5 both give 5L.
                Object thisToken = getSharedToken(this);
                Object otherToken = getSharedToken(device);
                // A null token on this side never matches, so a device without a PCI parent is
                // never a sibling; Long.equals compares values, not identity.
                return thisToken != null && thisToken.equals(otherToken);
            }
            return false;
        }
        return super.isSibling(device);
    }

    @Override
    protected NvRam createNvRam(AttoHBADriver driver) throws NvRamException {
        // Every listed subsystem uses the inherited NVRAM; the six CS/CT subsystems that isCna
        // accepts, and any ID not listed, fall through to FastFrm.CommonNvRam.
        switch (properties.getSubSystemID()) {
        case NS14_SUBSYSTEM_ID:
        case NS12_SUBSYSTEM_ID:
        case NS11_SUBSYSTEM_ID:
        case NT14_SUBSYSTEM_ID:
        case NT12_SUBSYSTEM_ID:
        case NT11_SUBSYSTEM_ID:

        case NT1102_SUBSYSTEM_ID:
        case NT2102_SUBSYSTEM_ID:
        case NS11_LC_SUBSYSTEM_ID:
        case NS2101_SUBSYSTEM_ID:
        case NT2102_LP_SUBSYSTEM_ID:

        case NQ41_SUBSYSTEM_ID:
        case NQ42_SUBSYSTEM_ID:
        case NQ11_SUBSYSTEM_ID:
        case NQ12_SUBSYSTEM_ID:
        case NQ41AT_SUBSYSTEM_ID:
        case NQ42AT_SUBSYSTEM_ID:
        case NQ11AT_SUBSYSTEM_ID:
        case NQ12AT_SUBSYSTEM_ID:
        case TLNQ_3402_SUBSYSTEM_ID:
        case TLNQ_3401_SUBSYSTEM_ID:
        case TLNS_3102_SUBSYSTEM_ID:
        case TLNS_3101_SUBSYSTEM_ID:

        case N351_SUBSYSTEM_ID:
        case N352_SUBSYSTEM_ID:
        case N311_SUBSYSTEM_ID:
        case N312_SUBSYSTEM_ID:
        case N322_SUBSYSTEM_ID:
        case TLNS_3252_SUBSYSTEM_ID:
        case TLN3_3102_SUBSYSTEM_ID:
        case NS1101_SUBSYSTEM_ID:
        case NS2102_LP_SUBSYSTEM_ID:
        case NS2102_SUBSYSTEM_ID:
            return super.createNvRam(driver);
        }
        // This is reached for CS11/12/14 and CT11/12/14.
        return new FastFrm.CommonNvRam(driver);
    }

    @Override
    protected Flash createFlash(AttoHBADriver driver) throws FlashException {
        // This uses the same subsystem list as createNvRam: the listed boards get the inherited
        // flash, while CS and CT boards take the path below.
        switch (properties.getSubSystemID()) {
        case NS14_SUBSYSTEM_ID:
        case NS12_SUBSYSTEM_ID:
        case NS11_SUBSYSTEM_ID:
        case NT14_SUBSYSTEM_ID:
        case NT12_SUBSYSTEM_ID:
        case NT11_SUBSYSTEM_ID:

        case NT1102_SUBSYSTEM_ID:
        case NT2102_SUBSYSTEM_ID:
        case NS11_LC_SUBSYSTEM_ID:
        case NS2101_SUBSYSTEM_ID:
        case NT2102_LP_SUBSYSTEM_ID:

        case NQ41_SUBSYSTEM_ID:
        case NQ42_SUBSYSTEM_ID:
        case NQ11_SUBSYSTEM_ID:
        case NQ12_SUBSYSTEM_ID:
        case NQ41AT_SUBSYSTEM_ID:
        case NQ42AT_SUBSYSTEM_ID:
        case NQ11AT_SUBSYSTEM_ID:
        case NQ12AT_SUBSYSTEM_ID:
        case TLNQ_3402_SUBSYSTEM_ID:
        case TLNQ_3401_SUBSYSTEM_ID:
        case TLNS_3102_SUBSYSTEM_ID:
        case TLNS_3101_SUBSYSTEM_ID:

        case N351_SUBSYSTEM_ID:
        case N352_SUBSYSTEM_ID:
        case N311_SUBSYSTEM_ID:
        case N312_SUBSYSTEM_ID:
        case N322_SUBSYSTEM_ID:
        case TLNS_3252_SUBSYSTEM_ID:
        case TLN3_3102_SUBSYSTEM_ID:
        case NS1101_SUBSYSTEM_ID:
        case NS2102_LP_SUBSYSTEM_ID:
        case NS2102_SUBSYSTEM_ID:
            return super.createFlash(driver);
        }

        // For CS and CT boards the flash is built with the extra argument -1; the cast below
        // assumes that this call returns a DefaultFlash.
        Flash flash = super.createFlash(driver, -1);
        // Among the subsystems that reach this point, only CS14 and CT14 have dual chips, so only
        // they are wrapped by DualFlash using the linker registered for them.
        if (hasDualChips())
            return DualFlash.initDelegate(this, (DefaultFlash) flash);

        return flash;
    }

    @Override
    protected void fireFlashInaccessible(FlashEvent event) {
        // For dual-chip boards, DualFlash gets a null delegate for this device before the event is
        // passed on.
        if (hasDualChips()) {
            // A FlashException here is printed and then swallowed, so the superclass still
            // receives the event.
            try {
                DualFlash.initDelegate(this, null);
            } catch (FlashException e) {
                e.printStackTrace();
            }
        }
        super.fireFlashInaccessible(event);
    }

    // ---------------------------------------------------------------

    private boolean hasDualChips() {
        // Only the four "14" subsystems (NS14, CS14, NT14 and CT14) count as dual-chip boards.
        int ssid = properties.getSubSystemID();
        return ssid == NS14_SUBSYSTEM_ID
                || ssid == CS14_SUBSYSTEM_ID
                || ssid == NT14_SUBSYSTEM_ID
                || ssid == CT14_SUBSYSTEM_ID;
    }

    // ---------------------------------------------------------------

    private static int getDeviceOrdinal(PciDevice dev) {
        // The ordinal comes from the device number of the parent bridge, not from this device's
        // own PCI address.
        PciDevice bridge = getParentBridge(dev);
        if (bridge == null)
            return -1;
        // Bridge device 0x02 maps to ordinal 0 and 0x04 maps to ordinal 1; any other device number
        // gives -1.
        switch (bridge.properties.getDeviceNumber()) {
        case 0x04:
            return 1;
        case 0x02:
            return 0;
        }
        return -1;
    }

    // ---------------------------------------------------------------

    private static Long getSharedToken(PciDevice channel) {
        // The token is the parent bridge's bus number, boxed as a Long, so chips behind bridges on
        // the same bus produce equal tokens.
        PciDevice bridge = getParentBridge(channel);
        if (bridge == null) {
            // The warning goes to standard error; the caller gets null, which isSibling treats as
            // "no match".
            System.err.printf("WARNING: %s parent is NOT a PCI device!", channel.getClass().getSimpleName());
            return null;
        }
        long bus = bridge.properties.getBusNumber();
        return bus;
    }

    // ---------------------------------------------------------------

    private static PciDevice getParentBridge(PciDevice channel) {
        // Only a physical parent that is a PciDevice counts as a bridge; any other parent type, or
        // none, gives null.
        Object parent = channel.getPhysicalParent();
        if (parent instanceof PciDevice)
            return (PciDevice) parent;
        return null;
    }

    // ---------------------------------------------------------------

    private final static String getAdapterName(PciDevice.Properties properties) {
        // Several subsystem IDs share one name: NS11 LC reports as NS11, the NQ AT variants report
        // as their plain NQ names, and the LP ThunderLink boards report as NT 2102 and NS 2102.
        switch (properties.getSubSystemID()) {
        case NS14_SUBSYSTEM_ID:
            return "FastFrame NS14";
        case NS12_SUBSYSTEM_ID:
            return "FastFrame NS12";
        case NS11_SUBSYSTEM_ID:
        case NS11_LC_SUBSYSTEM_ID:
            return "FastFrame NS11";
        case CS14_SUBSYSTEM_ID:
            return "FastFrame CS14";
        case CS12_SUBSYSTEM_ID:
            return "FastFrame CS12";
        case CS11_SUBSYSTEM_ID:
            return "FastFrame CS11";
        case NT14_SUBSYSTEM_ID:
            return "FastFrame NT14";
        case NT12_SUBSYSTEM_ID:
            return "FastFrame NT12";
        case NT11_SUBSYSTEM_ID:
            return "FastFrame NT11";
        case CT14_SUBSYSTEM_ID:
            return "FastFrame CT14";
        case CT12_SUBSYSTEM_ID:
            return "FastFrame CT12";
        case CT11_SUBSYSTEM_ID:
            return "FastFrame CT11";

        case NS1101_SUBSYSTEM_ID:
            return "ThunderLink NS 1101";
        case NT1102_SUBSYSTEM_ID:
            return "ThunderLink NT 1102";
        case NT2102_SUBSYSTEM_ID:
            return "ThunderLink NT 2102";
        case NS2102_SUBSYSTEM_ID:
            return "ThunderLink NS 2102";
        case NS2101_SUBSYSTEM_ID:
            return "ThunderLink NS 2101";
        case NT2102_LP_SUBSYSTEM_ID:
            return "ThunderLink NT 2102";
        case NS2102_LP_SUBSYSTEM_ID:
            return "ThunderLink NS 2102";
        case TLNQ_3402_SUBSYSTEM_ID:
            return "ThunderLink NQ 3402";
        case TLNQ_3401_SUBSYSTEM_ID:
            return "ThunderLink NQ 3401";
        case TLNS_3102_SUBSYSTEM_ID:
            return "ThunderLink NS 3102";
        case TLNS_3101_SUBSYSTEM_ID:
            return "ThunderLink NS 3101";
        case TLNS_3252_SUBSYSTEM_ID:
            return "ThunderLink NS 3252";
        case TLN3_3102_SUBSYSTEM_ID:
            return "ThunderLink N3 3102";

        case NQ41_SUBSYSTEM_ID:
        case NQ41AT_SUBSYSTEM_ID:
            return "FastFrame NQ41";
        case NQ42_SUBSYSTEM_ID:
        case NQ42AT_SUBSYSTEM_ID:
            return "FastFrame NQ42";
        case NQ11_SUBSYSTEM_ID:
        case NQ11AT_SUBSYSTEM_ID:
            return "FastFrame NQ11";
        case NQ12_SUBSYSTEM_ID:
        case NQ12AT_SUBSYSTEM_ID:
            return "FastFrame NQ12";

        case N351_SUBSYSTEM_ID:
            return "FastFrame N351";
        case N352_SUBSYSTEM_ID:
            return "FastFrame N352";
        case N311_SUBSYSTEM_ID:
            return "FastFrame N311";
        case N312_SUBSYSTEM_ID:
            return "FastFrame N312";
        case N322_SUBSYSTEM_ID:
            return "FastFrame N322";

        }
        // Subsystem IDs that are not listed, such as a board registered without a name entry here,
        // produce a null adapter name.
        return null;
    }

}
