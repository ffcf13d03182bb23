/*
 * Converts a Symbios-layout NVRAM byte buffer to and from the typed SCSI settings inherited from
 * ScsiNvRam. The constructor runs processData once to decode per-target blocks, adapter flags and
 * bitmasks into fields. Setters change those fields after support and range checks, and
 * updateBuffer writes them back into the same buffer, clearing only the bits it owns so other bits
 * survive a round trip. Termination, LunRange and MinSEPeriod use readResolve so deserialized
 * values are the shared constants, which the identity comparisons in updateBuffer rely on.
 * Subclasses supply the burst-rate options and the period-to-SyncRate mapping, and can override
 * the supports methods.
 */
package com.pelravex.hba.nvram;

import com.pelravex.hba.AttoHBADriver;

import java.io.ObjectStreamException;

/**
 * Abstract class for Symbios controller NvRam classes.
 * 
 */
public abstract class SymbiosNvRam extends ScsiNvRam
{
	/**
	 * Bits of the first byte of each 8-byte target block; updateBuffer rewrites only the four bits
	 * in TPF_MASK and keeps the upper four as read.
	 */
	private static final byte TPF_DISCONNECT = 1;
	private static final byte TPF_ENABLE_ID = 2;
	private static final byte TPF_ENABLE_LUNS = 4;
	private static final byte TPF_TAGGED = 8;
	private static final byte TPF_MASK = 0xf;

	/**
	 * Values of byte 2 of a target block; processData treats only exactly 0x10 as wide, so any
	 * other byte reads as narrow, and updateBuffer always writes one of these two.
	 */
	private static final byte TP_XFER_WIDE = 0x10;
	private static final byte TP_XFER_NARROW = 0x08;

	/**
	 * Per-target LUN enable bytes start at 0x174, one per target; bit 0 is what processData tests
	 * on targets 8 to 15 to derive wideIDsEnabled.
	 */
	protected static final byte ENABLE_LUNS_1_TO_7 = (byte) 0xfe;
	protected static final byte ENABLE_LUN_0 = 0x01;

	/**
	 * Bits of the 16-bit adapter flags word at 0x168.
	 */
	protected static final short APF_PCIPAR = 0x01;
	protected static final short APF_RESET = 0x02;
	protected static final short APF_TERM_LO = 0x04;
	protected static final short APF_TERM_HI = 0x08;
	protected static final short APF_TERM_AUTO = 0x10;
	protected static final short APF_TERM_MASK = 0x1c;
	protected static final short APF_SEC_INT = 0x20;
	protected static final short APF_SIM_FREEZE = 0x40;
	protected static final short APF_AUTO_SENSE = 0x80;
	protected static final short APF_RENEG_ERR = 0x100;
	protected static final short APF_SEL_BOOT = 0x200;
	protected static final short APF_RAID_ENB = 0x400;
	protected static final short APF_LEG_ENB = 0x800;
	protected static final short APF_DO_SCAN = 0x4000;
	protected static final short APF_NO_BOOT = (short) 0x8000;
	/**
	 * 0x02 | 0x1c = 0x1e; updateBuffer clears only these bits, so flags such as APF_NO_BOOT pass
	 * through unchanged.
	 */
	private static final short APF_MASK = APF_RESET | APF_TERM_MASK;

	private static final int ATTO_PARAMS_OFFSET = 0x164;
	private static final int HW_TARGET_PARAMS_SIZE = 8;

	public static final class Termination extends ScsiNvRam.Termination
	{
		/**
		 * Values are the termination bits of the adapter flags word as stored, so updateBuffer ORs
		 * them in directly; FULL is TERM_LO | TERM_HI (0x0c), UPPER_8 is TERM_HI alone.
		 */
		static final int VALUE_AUTO = 0x10;
		static final int VALUE_NONE = 0x0;
		static final int VALUE_UPPER_8 = 0x8;
		static final int VALUE_FULL = 0xc;
		public static final Termination AUTO = new Termination("Auto", VALUE_AUTO);
		public static final Termination NONE = new Termination("None", VALUE_NONE);
		public static final Termination UPPER_8 = new Termination("Upper 8", VALUE_UPPER_8);
		public static final Termination FULL = new Termination("Full", VALUE_FULL);

		private Termination(String desc, int flags)
		{
			super(desc, flags);
		}

		/**
		 * Hash and equality use the flags only, so the description text never affects comparisons.
		 */
		@Override
		public int hashCode()
		{
			return flags;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj instanceof SymbiosNvRam.Termination)
				return ((SymbiosNvRam.Termination) obj).flags == this.flags;
			return false;
		}

		// Called when reading a serialized object in order to translate the object
		// read from the stream.
		private Object readResolve() throws ObjectStreamException
		{
			// Maps known flags to the shared constant so == checks keep working after
			// deserialization; an unknown value keeps the instance read from the stream.
			switch (flags)
			{
			case VALUE_AUTO:
				return AUTO;
			case VALUE_NONE:
				return NONE;
			case VALUE_UPPER_8:
				return UPPER_8;
			case VALUE_FULL:
				return FULL;
			default:
				return this;
			}
		}
	}

	public static final class LunRange extends ScsiNvRam.LunRange
	{
		static final int VALUE_DISABLED = 0;
		/**
		 * Values are target flag bits: ZERO sets enable-ID (2), ZERO_TO_7 sets enable-ID and
		 * enable-LUNs (6), and updateBuffer ORs them into the target flag byte.
		 */
		static final int VALUE_ZERO = TPF_ENABLE_ID;
		static final int VALUE_ZERO_TO_7 = (TPF_ENABLE_ID | TPF_ENABLE_LUNS);
		public static final LunRange DISABLED = new LunRange("Disabled", VALUE_DISABLED);
		public static final LunRange ZERO = new LunRange("0 Only", VALUE_ZERO);
		public static final LunRange ZERO_TO_7 = new LunRange("0 to 7", VALUE_ZERO_TO_7);

		private LunRange(String desc, int flags)
		{
			super(desc, flags);
		}

		@Override
		public int hashCode()
		{
			return flags;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj instanceof SymbiosNvRam.LunRange)
				return ((SymbiosNvRam.LunRange) obj).flags == this.flags;
			return false;
		}

		// Called when reading a serialized object in order to translate the object
		// read from the stream.
		private Object readResolve() throws ObjectStreamException
		{
			switch (flags)
			{
			case VALUE_DISABLED:
				return DISABLED;
			case VALUE_ZERO:
				return ZERO;
			case VALUE_ZERO_TO_7:
				return ZERO_TO_7;
			default:
				return this;
			}
		}
	}

	public static final class MinSEPeriod extends ScsiNvRam.MinSEPeriod
	{
		/**
		 * Raw 16-bit word stored at 0x16a; getMinSEPeriod maps it back, and the three values equal
		 * SyncRate.VALUE_10, VALUE_20 and VALUE_40.
		 */
		static final short VALUE_10 = 0xc8;
		static final short VALUE_20 = 0x64;
		static final short VALUE_40 = 0x30;
		public static final MinSEPeriod _40 = new MinSEPeriod("40 (20)", VALUE_40);
		public static final MinSEPeriod _20 = new MinSEPeriod("20 (10)", VALUE_20);
		public static final MinSEPeriod _10 = new MinSEPeriod("10 (5)", VALUE_10);

		private MinSEPeriod(String desc, int value)
		{
			super(desc, value);
		}

		@Override
		public int hashCode()
		{
			return val;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj instanceof MinSEPeriod)
				return ((MinSEPeriod) obj).val == this.val;
			return false;
		}

		// Called when reading a serialized object in order to translate the object
		// read from the stream.
		private Object readResolve() throws ObjectStreamException
		{
			switch (val)
			{
			case VALUE_40:
				return _40;
			case VALUE_20:
				return _20;
			case VALUE_10:
				return _10;
			default:
				return this;
			}
		}
	}

	/**
	 * Enum of supported PCI burst rates.
	 * 
	 */
	public static class PciBurstRate
	{
		/**
		 * Burst rates are plain ints; the byte at 0x166 holds the rate divided by four, e.g. 128
		 * is stored as 32.
		 */
		public static final int _16 = 16;
		public static final int _32 = 32;
		public static final int _64 = 64;
		public static final int _128 = 128;
		public static final int _256 = 256;
		public static final int _512 = 512;
	}

	public static final class SyncRate extends ScsiNvRam.SyncRate
	{
		/**
		 * Period words written at target offset + 4; several rates share one period and differ
		 * only in DT, which is kept separately in the bitmask at 0x1b4.
		 */
		public static final int VALUE_160 = 0x24;
		public static final int VALUE_80 = 0x28;
		public static final int VALUE_53_3 = 0x2c;
		public static final int VALUE_40 = 0x30;
		public static final int VALUE_26_7 = 0x48;
		public static final int VALUE_20 = 0x64;
		public static final int VALUE_16 = 0x7c;
		public static final int VALUE_13_3 = 0x94;
		public static final int VALUE_10 = 0xc8;
		public static final SyncRate _160_DT = new SyncRate("160 DT", VALUE_160, true);
		public static final SyncRate _80_DT = new SyncRate("80 DT", VALUE_80, true);
		public static final SyncRate _80_ST = new SyncRate("80 ST", VALUE_80, false);
		public static final SyncRate _53_3_ST = new SyncRate("53.3 ST", VALUE_53_3, false);
		public static final SyncRate _40_DT = new SyncRate("40 DT", VALUE_40, true);
		public static final SyncRate _40_ST = new SyncRate("40 ST", VALUE_40, false);
		public static final SyncRate _26_7_DT = new SyncRate("26.7 DT", VALUE_26_7, true);
		public static final SyncRate _26_7_ST = new SyncRate("26.7 ST", VALUE_26_7, false);
		public static final SyncRate _20_DT = new SyncRate("20 DT", VALUE_20, true);
		public static final SyncRate _20_ST = new SyncRate("20 ST", VALUE_20, false);
		public static final SyncRate _16_ST = new SyncRate("16 ST", VALUE_16, false);
		public static final SyncRate _13_3_ST = new SyncRate("13.3 ST", VALUE_13_3, false);
		public static final SyncRate _10_ST = new SyncRate("10 ST", VALUE_10, false);
		public static final SyncRate _40 = new SyncRate("40", VALUE_40, false);
		public static final SyncRate _20 = new SyncRate("20", VALUE_20, false);
		public static final SyncRate _10 = new SyncRate("10", VALUE_10, false);

		private SyncRate(String desc, int value, boolean dtEnable)
		{
			super(desc, value, dtEnable);
		}

		@Override
		public int hashCode()
		{
			return value;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj instanceof SyncRate)
			{
				final SyncRate s = (SyncRate) obj;
				// _80_DT and _80_ST share 0x28 and the same hash yet are unequal, because DT is
				// compared too.
				return s.enableDT == this.enableDT && s.value == this.value;
			}
			return false;
		}
	}

	/**
	 * Fields decoded by processData; pciBurstRate is in the unit of the PciBurstRate constants,
	 * already multiplied by four.
	 */
	protected boolean resetBusEnabled;
	protected int pciBurstRate;
	protected boolean wideIDsEnabled;
	/**
	 * Snapshot of wideIDsEnabled at load, compared by updateBuffer to detect a change made through
	 * setWideIDsEnabled.
	 */
	private boolean initialWideIDs;

	protected SymbiosNvRam(AttoHBADriver driver) throws NvRamException
	{
		// processData runs after super so the inherited nvram buffer and per-target arrays already
		// exist.
		super(driver, 0x1b6);

		processData();
	}

	/**
	 * Return the offset for a target's parameters in the NVRAM buffer.
	 */
	private int getTargetOffset(int target)
	{
		// Target blocks are 8 bytes from 0x4c; target 3 starts at 0x64 and target 15 at 0xc4, so
		// the sixteen blocks span 0x4c to 0xcb.
		return 0x4c + (HW_TARGET_PARAMS_SIZE * target);
	}

	@Override
	protected void processData()
	{
		// Periods are held until the DT bitmask at 0x1b4 is read, since a SyncRate needs both.
		final int[] targSyncPeriod = new int[16];
		controllerID = nvram.get(0xe) & 0xff;
		for (int i = 0; i < 16; i++)
		{
			final int targetOffset = getTargetOffset(i);
			final byte targFlags = nvram.get(targetOffset);
			// Block layout used here: +0 flags, +2 width, +3 sync offset, +4 and +5 period; bytes
			// +1, +6 and +7 are never touched.
			targetWideXfer[i] = nvram.get(targetOffset + 2) == TP_XFER_WIDE;
			targetSyncOffset[i] = nvram.get(targetOffset + 3) & 0xff;
			targSyncPeriod[i] = nvram.getShort(targetOffset + 4) & 0xffff;
			targetDisc[i] = (targFlags & TPF_DISCONNECT) == TPF_DISCONNECT;
			targetTagged[i] = (targFlags & TPF_TAGGED) == TPF_TAGGED;
			// Enable-LUNs is tested first, so that bit alone gives ZERO_TO_7; e.g. flags 0x0b give
			// disconnect, tagged and ZERO.
			targetLunRange[i] = (targFlags & TPF_ENABLE_LUNS) == TPF_ENABLE_LUNS ? LunRange.ZERO_TO_7 : (targFlags & TPF_ENABLE_ID) == TPF_ENABLE_ID ? LunRange.ZERO : LunRange.DISABLED;
		}

		// Stored byte times four, e.g. 0x20 gives 128.
		pciBurstRate = (nvram.get(0x166) & 0xff) * 4;
		final short flags = nvram.getShort(0x168);
		// An unmapped period throws InternalError, so construction fails for such a buffer.
		minSePeriod = getMinSEPeriod(nvram.getShort(0x16a));
		selTimeout = nvram.getInt(0x16c);
		final short syncDisable = nvram.getShort(0x172);

		// True only if bit 0 is set in every LUN byte of targets 8 to 15 (0x17c to 0x183); the
		// first clear bit sets false and stops.
		for (int i = 8; i < 16; i++)
		{
			if ((nvram.get(0x174 + i) & ENABLE_LUN_0) != ENABLE_LUN_0)
			{
				wideIDsEnabled = false;
				break;
			}
			wideIDsEnabled = true;
		}

		final short syncDtEnable = nvram.getShort(0x1b4);
		resetBusEnabled = (flags & APF_RESET) == APF_RESET;
		termination = getTermination(flags);

		int mask = 0x1;
		// The increment sets i first, then mask = 1 << i, so bit i of each word belongs to target
		// i; a set sync-disable bit means sync is off.
		for (int i = 0; i < targetSyncEnabled.length; i++, mask = 1 << i)
		{
			targetSyncEnabled[i] = (syncDisable & mask) != mask;
			targetSyncRate[i] = getSyncRate(targSyncPeriod[i], (syncDtEnable & mask) == mask);
		}

		// On Mac OS X with wide IDs off, targets 8 to 15 read as Disabled whatever their flag
		// bytes hold.
		if (!wideIDsEnabled && os.isMacOSX())
		{
			// Disable LUNs on targets 8..15.
			for (int i = 8; i < targetLunRange.length; i++)
				targetLunRange[i] = LunRange.DISABLED;
		}
		initialWideIDs = wideIDsEnabled;
	}

	@Override
	protected void updateBuffer()
	{
		// A wide-ID change on Mac OS X is applied by rewriting the LUN ranges of targets 8 and up
		// before encoding; updating the snapshot stops a later call from repeating it.
		if (wideIDsEnabled != initialWideIDs && os.isMacOSX())
		{
			final LunRange r = wideIDsEnabled ? LunRange.ZERO_TO_7 : LunRange.DISABLED;
			for (int i = 8; i < getTargetCount(); i++)
				targetLunRange[i] = r;
			initialWideIDs = wideIDsEnabled;
		}

		nvram.put(0xe, (byte) controllerID);
		for (int i = 0; i < 16; i++)
		{
			final int targetOffset = getTargetOffset(i);
			byte targFlags = (byte) (nvram.get(targetOffset) & ~TPF_MASK);

			if (targetDisc[i])
				targFlags |= TPF_DISCONNECT;
			if (targetTagged[i])
				targFlags |= TPF_TAGGED;
			targFlags |= targetLunRange[i].flags;
			nvram.put(targetOffset, targFlags);
			nvram.put(targetOffset + 2, targetWideXfer[i] ? TP_XFER_WIDE : TP_XFER_NARROW);
			nvram.put(targetOffset + 3, (byte) targetSyncOffset[i]);
			// Only the period is written here; DT is encoded into syncDtEnable below.
			nvram.putShort(targetOffset + 4, (short) targetSyncRate[i].value);
		}

		short flags = (short) (nvram.getShort(0x168) & ~APF_MASK);

		if (resetBusEnabled)
			flags |= APF_RESET;
		flags |= termination.flags;

		short syncDisable = 0;
		short syncDtEnable = 0;
		int mask = 0x1;
		final byte[] lunEnable = new byte[16];

		// All sixteen LUN bytes are rebuilt: ZERO_TO_7 gives 0xff, ZERO gives 0x01, otherwise 0,
		// so bit 0 again tracks wide IDs on the next load.
		for (int i = 0; i < 16; i++, mask = 1 << i)
		{
			if (!targetSyncEnabled[i])
				syncDisable |= mask;
			if (targetLunRange[i] == LunRange.ZERO_TO_7)
				lunEnable[i] = (byte) 0xff;
			else if (targetLunRange[i] == LunRange.ZERO)
				lunEnable[i] = 0x1;
			else
				lunEnable[i] = 0;
			if (targetSyncRate[i].enableDT)
				syncDtEnable |= mask;
		}

		// Division truncates, e.g. 256 is stored as 64; when the field is unsupported the value
		// read is written back unchanged.
		nvram.put(0x166, (byte) (pciBurstRate / 4));
		nvram.putShort(0x168, flags);
		nvram.putShort(0x16a, (short) minSePeriod.val);
		nvram.putInt(0x16c, selTimeout);
		nvram.putShort(0x172, syncDisable);
		// Copies the LUN bytes straight into the array behind nvram at 0x174 to 0x183.
		System.arraycopy(lunEnable, 0, nvram.array(), 0x174, lunEnable.length);
		nvram.putShort(0x1b4, syncDtEnable);
	}

	protected Termination getTermination(short flags)
	{
		// Mask combinations without a case, such as TERM_LO alone (0x04), read as NONE and are
		// written back as 0.
		switch (flags & APF_TERM_MASK)
		{
		case Termination.VALUE_UPPER_8:
			return Termination.UPPER_8;
		case Termination.VALUE_FULL:
			return Termination.FULL;
		case APF_TERM_AUTO:
			return Termination.AUTO;
		default:
			return Termination.NONE;
		}
	}

	protected MinSEPeriod getMinSEPeriod(short value)
	{
		// Exact match on the raw word; any other value throws, since there is no fallback.
		switch (value)
		{
		case MinSEPeriod.VALUE_10:
			return MinSEPeriod._10;
		case MinSEPeriod.VALUE_20:
			return MinSEPeriod._20;
		case MinSEPeriod.VALUE_40:
			return MinSEPeriod._40;
		default:
			throw new InternalError("Unmapped Min SE period: " + value);
		}
	}

	/**
	 * Returns whether the current driver supports the PCI burst rate field.
	 */
	public boolean supportsPciBurstRate()
	{
		// The base reports no support, so the getter and setter throw until a subclass overrides
		// this.
		return false;
	}

	/**
	 * Returns the controller's PCI burst rate.
	 * @throws UnsupportedFieldException If the underlying controller does not support the field.
	 * @see #supportsPciBurstRate()
	 * @see #getPciBurstRateOptions()
	 */
	public int getPciBurstRate() throws UnsupportedFieldException
	{
		if (supportsPciBurstRate())
			return pciBurstRate;
		throw new UnsupportedFieldException("PCI burst rate is not supported");
	}

	/**
	 * Sets the controller's PCI burst rate.
	 * @param rate The desired burst rate to set.
	 * @throws UnsupportedFieldException If the underlying controller does not support the field.
	 * @see #supportsPciBurstRate()
	 * @see #getPciBurstRateOptions()
	 */
	public void setPciBurstRate(int rate) throws UnsupportedFieldException, InvalidDataException
	{
		if (supportsPciBurstRate())
		{
			// Validation runs before assignment, so a rejected rate leaves the stored rate
			// unchanged.
			verifyPciBurstRate(rate);
			pciBurstRate = rate;
			return;
		}
		throw new UnsupportedFieldException("PCI burst rate is not supported");
	}

	/**
	 * Returns whether the SCSI bus is to be reset on start-up.
	 * @throws UnsupportedFieldException - If the underlying controller does not support the field.
	 */
	public boolean getResetBusOnStartup() throws UnsupportedFieldException
	{
		if (supportsResetBusOnStartup())
			return resetBusEnabled;
		throw new UnsupportedFieldException("Reset bus on startup is not supported");
	}

	/**
	 * Sets whether to reset the SCSI bus on start-up.
	 * @param reset - Whether to reset the bus or not.
	 * @throws UnsupportedFieldException - If the underlying controller does not support the field.
	 */
	public void setResetBusOnStartup(boolean reset) throws UnsupportedFieldException, InvalidDataException
	{
		if (supportsResetBusOnStartup())
		{
			resetBusEnabled = reset;
			return;
		}
		throw new UnsupportedFieldException("Reset bus on startup is not supported");
	}

	/**
	 * Returns whether the current driver supports the "Reset bus on startup" field.
	 */
	public boolean supportsResetBusOnStartup()
	{
		return false;
	}

	private boolean wideIDsChanged = false;

	/**
	 * Returns whether wide IDs (targets 8 to 15) are enabled.
	 * @throws UnsupportedFieldException If this controller does not support this field.
	 */
	public boolean getWideIDsEnabled() throws UnsupportedFieldException
	{
		if (supportsWideIDs())
			return wideIDsEnabled;
		throw new UnsupportedFieldException("Wide IDs are not supported");
	}

	/**
	 * Sets whether wide IDs are enabled.
	 * 
	 * @param enabled - Whether wide IDs are enabled.
	 * @throws UnsupportedFieldException If this controller does not support this field.
	 */
	public void setWideIDsEnabled(boolean enabled) throws UnsupportedFieldException, InvalidDataException
	{
		if (supportsWideIDs())
		{
			wideIDsEnabled = enabled;
			return;
		}
		throw new UnsupportedFieldException("Wide IDs are not supported");
	}

	/**
	 * Returns whether this type of controller supports wide IDs.
	 */
	public boolean supportsWideIDs()
	{
		return false;
	}

	protected void verifyPciBurstRate(int burstRate) throws InvalidDataException
	{
		final int[] supported = getPciBurstRateOptions();
		// Linear search over the subclass options; an empty array rejects every rate.
		for (int i = 0; i < supported.length; i++)
		{
			if (supported[i] == burstRate)
				return;
		}
		throw new InvalidDataException("Illegal PCI burst rate setting: " + burstRate);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void verifyLunRange(int target, ScsiNvRam.LunRange range) throws InvalidDataException
	{
		// On Mac OS X only ZERO and ZERO_TO_7 are accepted per target; targets 8 to 15 are
		// disabled as a group through setWideIDsEnabled, which updateBuffer applies.
		if (os.isMacOSX())
		{
			if (range == LunRange.DISABLED)
			{
				if (target < 8)
					throw new InvalidDataException("LUNs may not be disabled on Mac OS X for targets 0-7");
				else
					throw new InvalidDataException("LUNs can only be disabled in a group on Mac OS X using \"Wide IDs\"");
			}
			else if (range != LunRange.ZERO && range != LunRange.ZERO_TO_7)
				throw new InvalidDataException("Unsupported LUN range: " + range);
		}
		else
			super.verifyLunRange(target, range);
	}

	/**
	 * Returns the supported PCI burst rates for the specific NVRAM implementation.
	 */
	public abstract int[] getPciBurstRateOptions();

	/**
	 * Maps a raw period word and DT bit to a SyncRate; updateBuffer writes back its value and
	 * enableDT.
	 */
	protected abstract SyncRate getSyncRate(int period, boolean dtEnable);
}
