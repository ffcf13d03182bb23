package com.pelravex.hba.CelerityFC16;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoHBAModel;
import com.pelravex.hba.AttoSerialBusController;
import com.pelravex.hba.CelerityFC;
import com.pelravex.hba.ChannelLinker;
import com.pelravex.hba.flash.DefaultFlash;
import com.pelravex.hba.flash.DualFlash;
import com.pelravex.hba.nvram.FibreNvRam;
import com.pelravex.hba.nvram.InvalidDataException;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.system.OperatingSystem;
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

/**
 * Driver class for controllers of three device IDs (Gen5, Gen6, Gen7). The subsystem ID sets the
 * product name, the data rates and whether the card is handled as dual-chip.
 */
class CelerityFC16 extends AttoSerialBusController implements PciePropertySupport {
	/** Device Identifiers */
	public static final int VENDOR_ID = 0x117c;
	public static final int DEVICE_ID = 0x64;  // 100 = Gen5 (CFC16xxE)
	public static final int DEVICE_ID_GEN6 = 0x94;  // 148 = Gen6
	public static final int DEVICE_ID_GEN7 = 0xbb;  // 187 = Gen7
	
	/** Subsystem IDs */
	// Celerity FC 16nnE Series
	public static final int FC161E_SUBSYSTEM_ID =			0x63;	// 99  (16Gb)
	public static final int FC162E_SUBSYSTEM_ID =			0x64;	// 100 (16Gb)
	public static final int FC164E_SUBSYSTEM_ID =			0x65;	// 101 (16Gb)
	public static final int TLFC_2XX2_SUBSYSTEM_ID =		0x4064;	// 16484 - ThunderLink FC 2xx2
	// Celerity FC 16nnP Series
	public static final int FC161P_SUBSYSTEM_ID =			0xa0;	// 160 (16Gb)
	public static final int FC162P_SUBSYSTEM_ID =			0x94;	// 148 (16Gb)
	public static final int FC164P_SUBSYSTEM_ID =			0xA1;	// 161 (16Gb)
	// Celerity FC 32nnE Series
	public static final int FC321E_SUBSYSTEM_ID =			0xa2;	// 162 (32Gb)
	public static final int FC322E_SUBSYSTEM_ID =			0xa3;	// 163 (32Gb)
	// 3xx2 Series
	public static final int TLFC_3162_SUBSYSTEM_ID =		0x40a6;	// 16550 - ThunderLink FC 3162
	public static final int TLFC_3322_SUBSYSTEM_ID =		0x40a7;	// 16551 - ThunderLink FC 3322
	public static final int FC324E_SUBSYSTEM_ID =			0xAC;	// 172
	
	// Celerity FC 32nnP Series
	public static final int FC321P_SUBSYSTEM_ID =			0xbc;	// 188
	public static final int FC322P_SUBSYSTEM_ID =			0xbd;	// 189
	public static final int FC324P_SUBSYSTEM_ID =			0xbe;	// 190

	/** Class Identifiers */
	private static final List<String> CLASS_IDENTIFIERS = Arrays.asList(new String[] {
			"ATTO,CelerityFC16",
			"pci117c," + Integer.toHexString(FC161E_SUBSYSTEM_ID),
			"pci117c," + Integer.toHexString(FC162E_SUBSYSTEM_ID),
			"pci117c," + Integer.toHexString(FC164E_SUBSYSTEM_ID),
			"pci117c," + Integer.toHexString(TLFC_2XX2_SUBSYSTEM_ID)
	});

    /** Register Factories */
    static {
    	// Each register call ties one vendor/device ID pair to its subsystem IDs. A subsystem ID
    	// matches only together with its device ID.
    	int[] ssids = { FC161E_SUBSYSTEM_ID, FC162E_SUBSYSTEM_ID, FC164E_SUBSYSTEM_ID, 
    			TLFC_2XX2_SUBSYSTEM_ID };
    	CelerityFC16.DefaultFactory.register(VENDOR_ID, DEVICE_ID, ssids, CelerityFC16.class);
    	
    	ssids = new int[] { FC161P_SUBSYSTEM_ID ,FC162P_SUBSYSTEM_ID, FC164P_SUBSYSTEM_ID,
    			FC321E_SUBSYSTEM_ID, FC322E_SUBSYSTEM_ID, FC324E_SUBSYSTEM_ID,
    			TLFC_3162_SUBSYSTEM_ID, TLFC_3322_SUBSYSTEM_ID};
    	CelerityFC16.DefaultFactory.register(VENDOR_ID, DEVICE_ID_GEN6, ssids, CelerityFC16.class);
    	
    	// multi-chip support:
    	ChannelLinker linker = new ChannelLinker() {
			public int getDeviceOrdinal(PciDevice dev) {
				return CelerityFC16.getDeviceOrdinal(dev);
			}
			public Object getSharedToken(PciDevice dev) {
				return CelerityFC16.getSharedToken(dev);
			}
    	};	
    	// Linkers are registered only for FC164E and FC324E, the same two IDs that hasDualChips
    	// accepts. A new dual-chip product needs both places updated.
    	DualFlash.registerLinker(VENDOR_ID, DEVICE_ID, FC164E_SUBSYSTEM_ID, linker);
    	DualFlash.registerLinker(VENDOR_ID, DEVICE_ID_GEN6, FC324E_SUBSYSTEM_ID, linker);
    	
    	ssids = new int[] { FC321P_SUBSYSTEM_ID ,FC322P_SUBSYSTEM_ID, FC324P_SUBSYSTEM_ID };
    	CelerityFC16.DefaultFactory.register(VENDOR_ID, DEVICE_ID_GEN7, ssids, CelerityFC16.class);
    }
    
	/** Internal Constructor (via factory) */
	protected CelerityFC16(Device parent, SystemObject.Handle handle, PciDevice.Properties properties) {
		super(parent, handle, getAdapterName(properties), properties, CLASS_IDENTIFIERS);
	}
	
	/** 
	 * {@inheritDoc}
	 * <p><b>NOTE:</b> On the dual-chip cards, the channels of the second
	 * chip are numbered after those of the first one (offset by 2).
	 */
	public int getChannelNumber() {
		switch (properties.getSubSystemID()) {
		case FC164E_SUBSYSTEM_ID:
		case FC324E_SUBSYSTEM_ID:
			// The ordinal comes from the parent bridge. An unrecognised bridge gives -1, which is
			// returned as the channel number. If super returns 1, the second chip reports 3.
			switch (getDeviceOrdinal(this)) {
			case 0: return super.getChannelNumber();
			case 1: return super.getChannelNumber() + 2;
			default: return -1;
			}
		default:
			return super.getChannelNumber();
		}
	}

	/** @return {@code true} if {@code device} is related to this channel */
	@Override
	public boolean isSibling(PciDevice device) {
		if (hasDualChips()) {
			// Both devices need the same subsystem ID and class, and their bridges must report the
			// same bus. A null token never matches, so a channel whose parent is not a PCI device
			// has no siblings.
			if (device.properties.getSubSystemID() == properties.getSubSystemID()
					&& device.getClass().equals(this.getClass())) {
				Object t1 = getSharedToken(this);
				Object t2 = getSharedToken(device);
				return t1 != null && t1.equals(t2);
			} else {
				return false;
			}
		} else {
			return super.isSibling(device);
		}
	}

	public PcieProperties getPcieProperties() throws IOException {
		return super.getPcieProperties();
	}

	@Override
	public AttoHBAFamily getAdapterFamily() {
		return isThunderlink() ? 
				AttoHBAFamily.THUNDERLINK_FC16 : AttoHBAFamily.CELERITY_FC16;
	}
	
	/**
	 * Compares two version strings component by component, comparing the leading digits of each
	 * component numerically.
	 * 
	 * @param v1 Typically the current version of the application
	 * @param v2 The application version number to compare to
	 * @return a positive value if {@code v1} is greater than {@code v2}, 0 if the
	 * values are equal, or a negative value if {@code v1} is less than {@code v2}
	 */
	private static int compareVersion(String v1, String v2) {
		String[] a = v1.split("\\.");
		String[] b = v2.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int c = compareVersionComponent(i < a.length ? a[i] : "0", i < b.length ? b[i] : "0");
			if (c != 0) return c;
		}
		return 0;
	}

	/** Compares the leading digits numerically, then any remaining text. */
	private static int compareVersionComponent(String x, String y) {
		int nx = 0, ny = 0;
		while (nx < x.length() && Character.isDigit(x.charAt(nx))) nx++;
		while (ny < y.length() && Character.isDigit(y.charAt(ny))) ny++;
		String px = x.substring(0, nx).replaceFirst("^0+", "");
		String py = y.substring(0, ny).replaceFirst("^0+", "");
		if (px.length() != py.length()) return px.length() - py.length();
		int c = px.compareTo(py);
		return c != 0 ? c : x.substring(nx).compareTo(y.substring(ny));
	}

	/** @return {@code true} if this product supports 32Gb */
	private boolean is32Gb() {
		switch (properties.getSubSystemID()) {
		case FC321E_SUBSYSTEM_ID:
		case FC322E_SUBSYSTEM_ID:
		case FC324E_SUBSYSTEM_ID:
		case FC321P_SUBSYSTEM_ID:
		case FC322P_SUBSYSTEM_ID:
		case FC324P_SUBSYSTEM_ID:
		case TLFC_3322_SUBSYSTEM_ID:
			return true;
		default:
			return false;
		}
	}
	
	/** @return {@code true} if this product uses the Gen6 core (codebase) */
	private boolean isGen6() {
		int did = properties.getDeviceID();
		return did == DEVICE_ID_GEN6;
	}

	
	/** @return {@code true} if this product uses the Gen7 core (codebase) */
	private boolean isGen7() {
		int did = properties.getDeviceID();
		return did == DEVICE_ID_GEN7;
	}
	
	/** 
	 * {@inheritDoc}
	 * <br> Overridden to provide the product-specific NVRAM options.
	 */
	@Override
	protected NvRam createNvRam(AttoHBADriver driver) throws NvRamException {
		// The 32Gb check is tested first and wins. is8Gb comes from the driver's adapter model,
		// not from the subsystem ID.
		final boolean is8Gb = driver.getAdapterModel() == AttoHBAModel.TLFC_2082;
		final FibreNvRam.DataRate[] DATA_RATE_SUPPORT;
		
		if (is32Gb()) {
			DATA_RATE_SUPPORT = new FibreNvRam.DataRate[] { 
				FibreNvRam.DataRate._8_GIG,  FibreNvRam.DataRate._16_GIG, FibreNvRam.DataRate._32_GIG, FibreNvRam.DataRate.AUTO };						
		} else if (is8Gb) {
			DATA_RATE_SUPPORT = new FibreNvRam.DataRate[] { 
				FibreNvRam.DataRate._4_GIG,  FibreNvRam.DataRate._8_GIG, FibreNvRam.DataRate.AUTO };						
		} else {
			DATA_RATE_SUPPORT = new FibreNvRam.DataRate[] {
				FibreNvRam.DataRate._4_GIG,  FibreNvRam.DataRate._8_GIG, FibreNvRam.DataRate._16_GIG, FibreNvRam.DataRate.AUTO };
		}
		return new CelerityFC.CommonNvRam(driver) {
			@Override
			public boolean supportsT10_PI() {
				// A null or empty driver version gives no T10 PI support. So does any OS other
				// than Windows, macOS or Linux.
				OperatingSystem os = driver.getOperatingSystem();
				String version = driver.getVersion();
				
				// required initial driver versions
				if (version == null || "".equals(version)) return false;
				if (os.isWindows()) {
					// On Windows and macOS, the ThunderLink 2xx2 needs a lower minimum driver
					// version than the other products.
					if (CelerityFC16.this.properties.getSubSystemID() != TLFC_2XX2_SUBSYSTEM_ID)
						return compareVersion(version, "1.25") >= 0;
					else
						return compareVersion(version, "1.15") >= 0;
				} else if (os.isMacOSX()) {
					if (CelerityFC16.this.properties.getSubSystemID() != TLFC_2XX2_SUBSYSTEM_ID)
						return compareVersion(version, "1.4.0") >= 0;
					else
						return compareVersion(version, "1.1.5") >= 0;
				} else if (os.isLinux()) {
					return compareVersion(version, "1.40") >= 0;
				}
				
				return false;
			}
			@Override
			public boolean supportsConnectionMode() {
				// Connection mode is offered only on Gen5 (DEVICE_ID) parts. As a result, the
				// arbitrated loop check in validate applies only there.
				return CelerityFC16.this.properties.getDeviceID() == DEVICE_ID;
			}
			@Override
			public boolean supportsDeviceDiscovery() {
				return false;
			}
			@Override
			public FibreNvRam.DataRate[] getDataRateOptions() {
				// Every call returns the same array, so callers must not modify it.
				return DATA_RATE_SUPPORT;
			}
			@Override
			public boolean supportsHardAddress() {
				// Hard address is offered only on Gen5 parts, which are neither Gen6 nor Gen7.
				return !isGen6() && !isGen7();
			}
			@Override
			public boolean supportsPciMemoryWrite() {
				return false;
			}
			@Override
			public boolean supportsPciLatencyTimer() {
				return false;
			}
	        @Override
	        protected void validate() throws InvalidDataException {
	            // This check runs before super.validate, so 16Gb with arbitrated loop is rejected
	            // whatever the shared checks would decide.
	            if (supportsDataRate() && supportsConnectionMode() 
	                    && getDataRate() == FibreNvRam.DataRate._16_GIG
	                    && getConnectionMode() == FibreNvRam.ConnectionMode.ARBITRATED_LOOP) {
	                throw new InvalidDataException(
	                        "Arbitrated Loop cannot be used in 16Gb mode");
	            }
	            super.validate();
	        }
		};
	}
	
	@Override
	protected Flash createFlash(AttoHBADriver driver) throws FlashException {
		Flash flash = super.createFlash(driver, createCompatibleIDs(), -1);
		if (hasDualChips()) {
			// Dual-chip cards share one flash through the DualFlash delegate. The cast requires
			// super.createFlash to return a DefaultFlash, or a ClassCastException is thrown.
			return DualFlash.initDelegate(this, (DefaultFlash)flash);
		}
		return flash;
	}
	
    /** {@inheritDoc} Overridden to terminate master Flash object. */
    @Override
    protected void fireFlashInaccessible(FlashEvent fe) {
    	if (hasDualChips()) {
    		try {
    			// The delegate is cleared before super notifies listeners. A FlashException here
    			// is only printed, so the event is still fired.
    			DualFlash.initDelegate(this, null);
    		} catch (FlashException ignore) {
    			ignore.printStackTrace();
    		}
    	}
        super.fireFlashInaccessible(fe);
    }
	    
    /** @return {@code true} if this product has multiple controllers */
    private boolean hasDualChips() {
		int ssid = properties.getSubSystemID();
		return ssid == FC164E_SUBSYSTEM_ID || ssid == FC324E_SUBSYSTEM_ID;
    }

    /** Returns the ordinal of the controller chip that {@code dev} belongs to. */
    private static int getDeviceOrdinal(PciDevice dev) {
		final PciDevice bridge = getParentBridge(dev);
		if (bridge == null) {
			return -1;
		}
		
		// FC164E chips sit on bridge device numbers 0 and 1, and FC324E chips on 8 and 9. Any
		// other number, or any other subsystem ID, gives -1.
		if (dev.properties.getSubSystemID() == FC164E_SUBSYSTEM_ID) {
			   switch (bridge.properties.getDeviceNumber()) {
			   case 0:
				   return 0;  // channels 1-2
			   case 1:
				   return 1;  // channels 3-4
			   }
		} else if (dev.properties.getSubSystemID() == FC324E_SUBSYSTEM_ID) {
			   switch (bridge.properties.getDeviceNumber()) {
			   case 8:
				   return 0;  // channels 1-2
			   case 9:
				   return 1;  // channels 3-4
			   }
		}
	    return -1;
    }
    
    /**
     * To link shared physical controllers together, we need a unique identifier
     * to associate with them, so we return their bridge's bus number.
     */
    private static Long getSharedToken(PciDevice channel) {
    	final PciDevice bridge = getParentBridge(channel);
    	if (bridge == null) {
    		System.err.printf("WARNING: %s parent is NOT a PCI device!", 
    				channel.getClass().getSimpleName());
    		return null;  // => no sibling or multi-driver support
    	}
		// The bus number is boxed to a Long so ChannelLinker can compare it with equals().
		// Channels whose bridges report the same bus are treated as one card.
		final int bus = bridge.properties.getBusNumber();
    	return (long) bus; 
    }
    
    /** @return {@code channel}'s parent bridge (or {@code null}) */
    private static PciDevice getParentBridge(PciDevice channel) {
    	Object parent = channel.getPhysicalParent();
    	return parent instanceof PciDevice ? (PciDevice)parent : null;
    }

    /** Hardware override for this ThunderLink-specific ID. */
	public String getName() {
		// Only the ThunderLink 2xx2 uses the hardware-reported name, and only when that name is
		// non-null. All other products keep the name set at construction.
		if (properties.getSubSystemID() == TLFC_2XX2_SUBSYSTEM_ID) {
			if (hwAdapterName != null) {
				return hwAdapterName;
			}
		}
		return super.getName();
	}
    
    private static final String getAdapterName(PciDevice.Properties properties) {
        switch (properties.getSubSystemID()) {
        case FC161E_SUBSYSTEM_ID: return "Celerity FC-161E";
        case FC162E_SUBSYSTEM_ID: return "Celerity FC-162E";
        case FC164E_SUBSYSTEM_ID: return "Celerity FC-164E";
        case FC161P_SUBSYSTEM_ID: return "Celerity FC-161P";
        case FC162P_SUBSYSTEM_ID: return "Celerity FC-162P";
        case FC164P_SUBSYSTEM_ID: return "Celerity FC-164P";
        case FC321E_SUBSYSTEM_ID: return "Celerity FC-321E";
        case FC322E_SUBSYSTEM_ID: return "Celerity FC-322E";
        case FC324E_SUBSYSTEM_ID: return "Celerity FC-324E";
        case FC321P_SUBSYSTEM_ID: return "Celerity FC-321P";
        case FC322P_SUBSYSTEM_ID: return "Celerity FC-322P";
        case FC324P_SUBSYSTEM_ID: return "Celerity FC-324P";
        case TLFC_2XX2_SUBSYSTEM_ID: return "ThunderLink FC 2xx2";
        case TLFC_3162_SUBSYSTEM_ID: return "ThunderLink FC 3162";
        case TLFC_3322_SUBSYSTEM_ID: return "ThunderLink FC 3322";
        // An unlisted subsystem ID gives a null name, and that null is passed to the superclass
        // constructor.
        default: return null;
        }
    }
}
