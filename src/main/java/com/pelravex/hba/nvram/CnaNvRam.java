package com.pelravex.hba.nvram;

import com.pelravex.hba.AttoHBADriver;

import java.util.Set;

/**
 * <b>This class is not threadsafe.</b>
 * @see NvRam
 */
public abstract class CnaNvRam extends NvRam {

	// Each of these binds to work on a particular byte.

	private static final byte CNANVR1_BOOT_DRVR = 0x01;
	private static final byte CNANVR1_BOOT_SCAN = 0x02;
	private static final byte CNANVR1_FORCE_ORD_Q = 0x04;
	private static final byte CNANVR1_DIS_DEVSORT = 0x08;
	private static final byte CNANVR1_USE_PORT = 0x10;
	private byte options1;

	private static final byte CNANVR2_NO_VL_DISC = 0x01;
	private static final byte CNANVR2_PERS_BIND = 0x02;
	private static final byte CNANVR2_CMDTHR_LUN = 0x04;
	private byte options2;

	/*
	 * 2 Bits are for adapter interrupt coalescing and 2 bits are for FCoE LLI Moderation
	 */
	private static final byte CNANVRIC_COAL_DIS = 0x00;
	private static final byte CNANVRIC_COAL_LOW = 0x01;
	private static final byte CNANVRIC_COAL_MED = 0x02;
	private static final byte CNANVRIC_COAL_HI = 0x03;
	/**
	 * In byte 9, the low two bits hold the coalescing level, bits 2 and 3 hold the LLI moderation
	 * level, and bit 7 holds the FCoE low latency interrupt flag. Each setter clears only its own
	 * bits.
	 */
	private static final byte CNANVRIC_COAL_MASK = 0x03; // 0011b

	private static final byte CNANVRIC_LLIM_DIS = 0x00;
	private static final byte CNANVRIC_LLIM_LOW = 0x04;
	private static final byte CNANVRIC_LLIM_MED = 0x08;
	private static final byte CNANVRIC_LLIM_HI = 0x0C;
	private static final byte CNANVRIC_LLIM_MASK = 0x0C; // 1100b

	private static final byte CNANVRIC_LLI_FC = (byte)0x80;
	private byte intCoalescing;

	private short frameSize;

	/**
	 * Works on a 256-byte NVRAM image. Byte 4 must be 0, or construction fails with
	 * InvalidDataException. Bytes 7, 8, 9 and 14 to 15 are cached in fields, and updateBuffer
	 * writes them back before any write or store.
	 */
	protected CnaNvRam(final AttoHBADriver drv) throws NvRamException {
		super(drv, 256);

		final byte version = nvram.get(4); // version

		if(version != 0) {
			throw new InvalidDataException("The layout of NVRAM is unexpected: " + version);
		}

		readBuffer();
	}

	/**
	 * NvRam calls this after the buffer is replaced by read, restore, getDefault or load, so the
	 * cached fields follow the new bytes.
	 */
	protected void processData() {
		readBuffer();
	}

	protected void updateBuffer() {
		nvram.put(7, options1);
		nvram.put(8, options2);
		nvram.put(9, intCoalescing);
		// The short is encoded in whatever byte order the buffer has at the moment of the call.
		nvram.putShort(14, frameSize);
	}

	private void readBuffer() {
		options1 = nvram.get(7);
		options2 = nvram.get(8);
		intCoalescing = nvram.get(9);
		frameSize = nvram.getShort(14);
	}

	/**
	 * @return The maximum transfer unit size in bytes.
	 * @throws UnsupportedFieldException If this is not supported.
	 */
	public int getMaxFrameSize() throws UnsupportedFieldException {
		if(supportsMaxFrameSize()) {
			// The field is a signed short, so only sizes up to 32767 read back unchanged.
			return frameSize;
		}
		throw new UnsupportedFieldException("Max frame size is not supported");
	}

	/**
	 * @param size
	 * @throws UnsupportedFieldException If this is not supported.
	 * @throws InvalidDataException If the specified size is not listed in {@link #getMaxFrameSizeOptions}.
	 */
	public void setMaxFrameSize(final int size) throws UnsupportedFieldException, InvalidDataException {
		if(supportsMaxFrameSize()) {
			// The size is checked before it is assigned, so a rejected size leaves the field
			// unchanged. The cast keeps only the low 16 bits.
			verifyMaxFrameSize(size);
			frameSize = (short)size;
		} else {
			throw new UnsupportedFieldException("Frame size is not supported");
		}
	}

	/**
	 * May be overriden by the implementation.
	 * @return An array of the supported maximum frame sizes in bytes. 
	 * @see #setMaxFrameSize(int)
	 * */
	public abstract Integer[] getMaxFrameSizeOptions();

	/**
	 * May be overriden by the implementation.
	 * @return True if this is supported.
	 * */
	public boolean supportsMaxFrameSize() {
		// While this returns false, the frame size getter and setter throw
		// UnsupportedFieldException. A subclass returning true must also list valid sizes in
		// getMaxFrameSizeOptions.
		return false;
	}

	/**
	 * @param size
	 * @throws InvalidDataException If the specified frame size does not appear in
	 * {@link #getMaxFrameSizeOptions()}.
	 */
	protected void verifyMaxFrameSize(final int size) throws InvalidDataException {
		final Integer[] opts = getMaxFrameSizeOptions();

		// Each option is unboxed, so a null entry throws NullPointerException. An empty array
		// rejects every size.
		for(final int s : opts) {
			if(s == size) {
				return;
			}
		}

		throw new InvalidDataException("Illegal max frame size setting: " + size);
	}

	/**
	 * @return The setting for the remote boot driver.
	 * @throws UnsupportedFieldException If this is not supported.
	 */
	public BootDriver getBootDriver() throws UnsupportedFieldException {
		if(supportsBootDriver()) {
			// The scan bit counts only when the boot driver bit is set; the scan bit alone reads
			// as DISABLED.
			if((options1 & CNANVR1_BOOT_DRVR) == CNANVR1_BOOT_DRVR) {
				if((options1 & CNANVR1_BOOT_SCAN) == CNANVR1_BOOT_SCAN) {
					return BootDriver.SCAN_ONLY;
				} else {
					return BootDriver.ENABLED;
				}
			} else {
				return BootDriver.DISABLED;
			}
		} else {
			throw new UnsupportedFieldException("Boot driver is not supported");
		}
	}

	/**
	 * @param boot
	 * @throws UnsupportedFieldException If this is not supported.
	 * @throws InvalidDataException If the specified boot driver setting is not listed in {@link #getBootDriverOptions()}.
	 */
	public void setBootDriver(final BootDriver boot) throws UnsupportedFieldException, InvalidDataException {
		if(supportsBootDriver()) {
			// Verification comes first, so a value outside getBootDriverOptions throws before any
			// bit changes. The same order holds in every setter below.
			verifyBootDriver(boot);
			if(boot == BootDriver.DISABLED) {
				options1 &= ~(CNANVR1_BOOT_DRVR | CNANVR1_BOOT_SCAN);
			} else if(boot == BootDriver.SCAN_ONLY) {
				options1 |= (CNANVR1_BOOT_DRVR | CNANVR1_BOOT_SCAN);
			} else if(boot == BootDriver.ENABLED) {
				options1 |= CNANVR1_BOOT_DRVR;
				options1 &= ~CNANVR1_BOOT_SCAN;
			} else throw new InvalidDataException("Unrecognized boot driver setting: " + boot);
		} else {
			throw new UnsupportedFieldException("Boot driver is not supported");
		}
	}

	/**
	 * May be overriden by the implementation.
	 * @return The boot driver options. This should be overriden if {@link #supportsBootDriver()} returns true.
	 * */
	public abstract Set<BootDriver> getBootDriverOptions();

	/**
	 * May be overriden by the implementation.
	 * @return True if this is supported.
	 * */
	public boolean supportsBootDriver() {
		// Same rule as supportsMaxFrameSize: returning true requires a non-empty
		// getBootDriverOptions, or every setter call fails verification.
		return false;
	}

	/**
	 * @param boot
	 * @throws InvalidDataException If the specified boot driver setting does not appear in
	 * {@link #getBootDriverOptions()}.
	 */
	protected void verifyBootDriver(final BootDriver boot) throws InvalidDataException {
		if(!getBootDriverOptions().contains(boot)) {
			throw new InvalidDataException("Illegal boot driver setting: " + boot);
		}
	}

	/**
	 * @return The setting for device discovery. 
	 * @throws UnsupportedFieldException If this is not supported.
	 */
	public DeviceDiscovery getDeviceDiscovery() throws UnsupportedFieldException {
		if(supportsDeviceDiscovery()) {
			if((options1 & CNANVR1_USE_PORT) == CNANVR1_USE_PORT) {
				return DeviceDiscovery.PORT;
			} else {
				return DeviceDiscovery.NODE;
			}
		} else {
			throw new UnsupportedFieldException("Device discovery is not supported");
		}
	}

	/**
	 * @param discovery
	 * @throws UnsupportedFieldException If this is not supported.
	 * @throws InvalidDataException If the specified device discovery setting is not listed in {@link #getDeviceDiscoveryOptions()}.
	 */
	public void setDeviceDiscovery(final DeviceDiscovery discovery) throws UnsupportedFieldException, InvalidDataException {
		if(supportsDeviceDiscovery()) {
			verifyDeviceDiscovery(discovery);
			if(discovery == DeviceDiscovery.PORT) {
				options1 |= CNANVR1_USE_PORT;
			} else if(discovery == DeviceDiscovery.NODE) {
				options1 &= ~CNANVR1_USE_PORT;
			} else {
				throw new InvalidDataException("Unrecognized device discovery setting: " + discovery);
			}
		} else {
			throw new UnsupportedFieldException("Device discovery is not supported");
		}
	}

	/**
	 * May be overriden by the implementation.
	 * @return The device discovery options. This should be overriden if {@link #supportsDeviceDiscovery()} returns true.
	 * */
	public abstract Set<DeviceDiscovery> getDeviceDiscoveryOptions();

	/**
	 * May be overriden by the implementation.
	 * @return True if this is supported.
	 * */
	public boolean supportsDeviceDiscovery() {
		return false;
	}

	/**
	 * @param discovery
	 * @throws InvalidDataException If the specified device discovery setting does not appear in
	 * {@link #getDeviceDiscoveryOptions()}.
	 */
	protected void verifyDeviceDiscovery(final DeviceDiscovery discovery) throws InvalidDataException {
		if(!getDeviceDiscoveryOptions().contains(discovery)) {
			throw new InvalidDataException("Illegal device discovery setting: " + discovery);
		}
	}

	/**
	 * @return The interrupt coalescing setting for the adapter.
	 * @throws UnsupportedFieldException If this is not supported.
	 */
	public InterruptCoalesce getInterruptCoalesce() throws UnsupportedFieldException {
		if(supportsInterruptCoalesce()) {
			// The mask leaves only the values 0 to 3, and each has a case. The default is there
			// only so every path returns.
			switch(intCoalescing & CNANVRIC_COAL_MASK) {
			case CNANVRIC_COAL_DIS:
			// fall through
			default:
				return InterruptCoalesce.DISABLED;
			case CNANVRIC_COAL_LOW:
				return InterruptCoalesce.LOW;
			case CNANVRIC_COAL_MED:
				return InterruptCoalesce.MEDIUM;
			case CNANVRIC_COAL_HI:
				return InterruptCoalesce.HIGH;
			}
		} else {
			throw new UnsupportedFieldException("Interrupt coalescing is not supported");
		}
	}

	/**
	 * @param coalesce
	 * @throws UnsupportedFieldException If this is not supported.
	 * @throws InvalidDataException If the specified interrupt coalesce value is not listed in {@link #getInterruptCoalesceOptions()}
	 */
	public void setInterruptCoalesce(final InterruptCoalesce coalesce) throws UnsupportedFieldException, InvalidDataException {
		if(supportsInterruptCoalesce()) {
			verifyInterruptCoalesce(coalesce);
			// Clears only the coalescing bits and keeps LLI moderation and the LLI flag. Example:
			// 0x8D set to MEDIUM becomes 0x8C, then 0x8E.
			byte v = (byte)(intCoalescing & ~CNANVRIC_COAL_MASK);
			// A null that passes verification throws NullPointerException here.
			switch(coalesce) {
			case DISABLED:
				v |= CNANVRIC_COAL_DIS;
				break;
			case LOW:
				v |= CNANVRIC_COAL_LOW;
				break;
			case MEDIUM:
				v |= CNANVRIC_COAL_MED;
				break;
			case HIGH:
				v |= CNANVRIC_COAL_HI;
				break;
			default:
				throw new InvalidDataException("Unrecognized interrupt coalesce setting: " + coalesce);
			}
			intCoalescing =v; 
		} else {
			throw new UnsupportedFieldException("Interrupt coalescing is not supported");
		}
	}

	/**
	 * May be overriden by the implementation.
	 * @return The interrupt coalescing options. This should be overriden if {@link #supportsInterruptCoalesce()} returns true.
	 * */
	public abstract Set<InterruptCoalesce> getInterruptCoalesceOptions();

	/**
	 * May be overriden by the implementation.
	 * @return True if this is supported.
	 * */
	public boolean supportsInterruptCoalesce() {
		return false;
	}

	/**
	 * @param coalesce
	 * @throws InvalidDataException If the specified interrupt coalescing setting does not appear in
	 * {@link #getInterruptCoalesceOptions()}.
	 */
	protected void verifyInterruptCoalesce(final InterruptCoalesce coalesce) throws InvalidDataException {
		if(!getInterruptCoalesceOptions().contains(coalesce)) {
			throw new InvalidDataException("Illegal interrupt coalescing setting: " + coalesce);
		}
	}

	/**
	 * @return True if FIP VLAN discovery is enabled.
	 * @throws UnsupportedFieldException If this is not supported.
	 */
	public boolean getVLanDiscovery() throws UnsupportedFieldException {
		if(supportsVLanDiscovery()) {
			// The bit has inverted sense: set means discovery is off, so a clear bit reads as
			// enabled.
			return (options2 & CNANVR2_NO_VL_DISC) == 0;
		} else {
			throw new UnsupportedFieldException("FIP VLAN discovery is not supported");
		}
	}

	/**
	 * @param enabled
	 * @throws UnsupportedFieldException If this is not supported.
	 * @throws InvalidDataException If the specified value is not listed in {@link #getVLanDiscoveryOptions()}
	 */
	public void setVLanDiscovery(final boolean enabled) throws UnsupportedFieldException, InvalidDataException {
		if(supportsVLanDiscovery()) {
			// verifyVLanDiscovery accepts every value unless a subclass overrides it.
			verifyVLanDiscovery(enabled);
			if(enabled) {
				options2 &= ~CNANVR2_NO_VL_DISC;
			} else {
				options2 |= CNANVR2_NO_VL_DISC;
			}
		} else {
			throw new UnsupportedFieldException("FIP VLAN discovery is not supported");
		}
	}

	/**
	 * May be overriden by the implementation.
	 * @return The FIP VLAN discovery options. This should be overriden if {@link #supportsVLanDiscovery()} returns true.
	 * */
	public abstract boolean[] getVLanDiscoveryOptions();

	/**
	 * May be overriden by the implementation.
	 * @return True if this is supported.
	 * */
	public boolean supportsVLanDiscovery() {
		return false;
	}

	/**
	 * @param enabled
	 * @throws InvalidDataException If the specified value does not appear in
	 * {@link #getVLanDiscoveryOptions()}.
	 */
	protected void verifyVLanDiscovery(final boolean enabled) throws InvalidDataException {}

	/**
	 * @return True if low latency interrupts are enabled.
	 * @throws UnsupportedFieldException If this is not supported.
	 */
	public boolean getLowLatencyInterrupts() throws UnsupportedFieldException {
		if(supportsLowLatencyInterrupts()) {
			// Keeps only bit 7, with sign extension on both sides. Byte 0x80 widens to 0xFFFFFF80,
			// masking leaves 0xFFFFFF80, and that equals the widened constant. Any byte below 0x80
			// gives 0.
			return (intCoalescing & ~0x7F) == CNANVRIC_LLI_FC;
		} else {
			throw new UnsupportedFieldException("FCoE LLI is not supported");
		}
	}

	/**
	 * @param enabled
	 * @throws UnsupportedFieldException If this is not supported.
	 * @throws InvalidDataException If the specified value is not listed in {@link #getLowLatencyInterruptsOptions()}
	 */
	public void setLowLatencyInterrupts(final boolean enabled) throws UnsupportedFieldException, InvalidDataException {
		if(supportsLowLatencyInterrupts()) {
			verifyLowLatencyInterrupts(enabled);
			if(enabled) {
				// Compound assignment narrows back to byte, so only bit 7 changes.
				intCoalescing |= CNANVRIC_LLI_FC;
			} else {
				// The widened constant is 0xFFFFFF80 and its complement is 0x7F. This clears bit 7
				// and keeps bits 0 to 6.
				intCoalescing &= ~CNANVRIC_LLI_FC;
			}
		} else {
			throw new UnsupportedFieldException("FCoE LLI is not supported");
		}
	}

	/**
	 * May be overriden by the implementation.
	 * @return The low latency interrupt options. This should be overriden if {@link #supportsLowLatencyInterrupts()} returns true.
	 * */
	public abstract boolean[] getLowLatencyInterruptsOptions();

	/**
	 * May be overriden by the implementation.
	 * @return True if this is supported.
	 * */
	public boolean supportsLowLatencyInterrupts() {
		return false;
	}

	/**
	 * @param enabled
	 * @throws InvalidDataException If the specified value does not appear in
	 * {@link #getLowLatencyInterruptsOptions()}.
	 */
	protected void verifyLowLatencyInterrupts(final boolean enabled) throws InvalidDataException {}

	/**
	 * @return The low latency interrupt moderation setting for the adapter.
	 * @throws UnsupportedFieldException If this is not supported.
	 */
	public LliModeration getLliModeration() throws UnsupportedFieldException {
		if(supportsLliModeration()) {
			// Only 0x00, 0x04, 0x08 and 0x0C survive the mask. The default just makes every path
			// return.
			switch(intCoalescing & CNANVRIC_LLIM_MASK) {
			case CNANVRIC_LLIM_DIS:
			// fall through
			default:
				return LliModeration.DISABLED;
			case CNANVRIC_LLIM_LOW:
				return LliModeration.LOW;
			case CNANVRIC_LLIM_MED:
				return LliModeration.MEDIUM;
			case CNANVRIC_LLIM_HI:
				return LliModeration.HIGH;
			}
		} else {
			throw new UnsupportedFieldException("Low latency interrupt moderation is not supported");
		}
	}

	/**
	 * @param lliMod
	 * @throws UnsupportedFieldException If this is not supported.
	 * @throws InvalidDataException If the specified moderation value is not listed in {@link #getLliModerationOptions()}
	 */
	public void setLliModeration(final LliModeration lliMod) throws UnsupportedFieldException, InvalidDataException {
		if(supportsLliModeration()) {
			verifyLliModeration(lliMod);
			// Clears bits 2 and 3 only. Example: 0x8D set to LOW becomes 0x81, then 0x85.
			byte v = (byte)(intCoalescing & ~CNANVRIC_LLIM_MASK);
			switch(lliMod) {
			case DISABLED:
				v |= CNANVRIC_LLIM_DIS;
				break;
			case LOW:
				v |= CNANVRIC_LLIM_LOW;
				break;
			case MEDIUM:
				v |= CNANVRIC_LLIM_MED;
				break;
			case HIGH:
				v |= CNANVRIC_LLIM_HI;
				break;
			default:
				throw new InvalidDataException("Low latency interrupt moderation is not supported: " + lliMod);
			}
			intCoalescing =v; 
		} else {
			throw new UnsupportedFieldException("Low latency interrupt moderation is not supported");
		}
	}

	/**
	 * May be overriden by the implementation.
	 * @return The low latency interrupt moderation options. This should be overriden if {@link #supportsLliModeration()} returns true.
	 * */
	public abstract Set<LliModeration> getLliModerationOptions();

	/**
	 * May be overriden by the implementation.
	 * @return True if this is supported.
	 * */
	public boolean supportsLliModeration() {
		return false;
	}

	/**
	 * @param lliMod
	 * @throws InvalidDataException If the specified moderation setting does not appear in
	 * {@link #getLliModerationOptions()}.
	 */
	protected void verifyLliModeration(final LliModeration lliMod) throws InvalidDataException {
		if(!getLliModerationOptions().contains(lliMod)) {
			throw new InvalidDataException("Illegal low latency interrupt moderation setting: " + lliMod);
		}
	}

}
