/*
 * Decodes a 0x48-byte NVRAM image for a 16-target U320 SCSI host adapter into typed fields, and
 * encodes them back. The constructor runs processData, which reads the advanced flags word, the
 * adapter bytes at 2, 3 and 6, and a 4-byte record per target starting at 0x08. Setters check
 * values against the adapter's support and the target rates, then change only the fields.
 * updateBuffer writes the fields back, clearing just the bits it owns so other bits survive. The
 * nested classes are fixed value sets; they compare by their encoded value, and readResolve
 * restores the shared instances after deserialization.
 */
package com.pelravex.hba.nvram;

import com.pelravex.hba.AttoHBADriver;

import java.io.ObjectStreamException;

public abstract class U320NvRam extends ScsiNvRam
{
	// byte offset of Target Parameters section
	private static final int	TARGET_PARAMS_OFFSET	= 0x08;

	// byte size of Target Parameters section
	private static final int	TARGET_PARAMS_SIZE	= 0x04;
							
	// advanced parameter flags bit masks

	// quick arbitration
	protected static final short APF_QAS_ENB = 0x0001;

	// enable host controller high termination
	protected static final short APF_TERM_HI = 0x0008;

	// host controller ID
	protected static final short	APF_INIT_ID_MSK		= 0x0F00;
	/**
	 * The shift lines a 0..15 ID up with the mask, e.g. ID 7 becomes 0x0700 and back.
	 */
	protected static final short	APF_INIT_ID_SHIFT		= 8;

	// enable SCSI scan
	protected static final short APF_DO_SCAN = 0x4000;

	// disable boot BIOS on SCSI bus
	protected static final short APF_NO_BOOT = (short)0x8000;

	// extract important bits from 16-bit advanced parameter flags
	private static short APF_EXTRACTED_BITS = APF_QAS_ENB | APF_TERM_HI | APF_INIT_ID_MSK;

	// target param. bit masks

	// enable disconnects
	protected static final short TPF_DISC = 0x0001;

	// enable tagged queuing
	protected static final short TPF_TAGGED = 0x0002;

	// enable synchronous xfer
	protected static final short TPF_ENABLE_SYNC = 0x0004;

	// enable wide xfer
	protected static final short TPF_ENABLE_WIDE = 0x0008;

	// enable ID xlation
	protected static final short TPF_ENABLE_ID = 0x0010;

	// enable luns
	protected static final short	TPF_ENABLE_LUNS		= 0x0020;
	/**
	 * Only meaningful together with TPF_ENABLE_ID and TPF_ENABLE_LUNS; LunRange.VALUE_ZERO_63
	 * combines all three.
	 */
	protected static final short	TPF_LUNS_TO_63		= 0x0040;

	// enable IUs
	protected static final short TPF_ENABLE_IUS = 0x0100;

	// enable quick arbitration
	protected static final short TPF_ENABLE_QAS = 0x0200;

	// enable DT
	protected static final short TPF_ENABLE_DT = 0x0400;
	
	// target sync rate
	public static final class SyncRate extends ScsiNvRam.SyncRate
	{
		/**
		 * Period byte codes stored at target offset + 1; several rates share a code and differ
		 * only in the DT and IU flags.
		 */
		static final int VALUE_320 = 0x08;
		static final int VALUE_160 = 0x09;
		static final int VALUE_80 = 0x0a;
		static final int VALUE_53_2 = 0x0b;
		static final int VALUE_40 = 0x0c;
		static final int VALUE_20 = 0x19;
		static final int VALUE_10 = 0x32;
		
		/**
		 * Code 0x08 exists only with DT and IUs, so getSyncRate returns this instance whatever the
		 * flag bits say.
		 */
		public static final SyncRate _320_DTIU = new SyncRate("320 DT IU", VALUE_320, true, true);
		public static final SyncRate _160_DTIU = new SyncRate("160 DT IU", VALUE_160, true, true);
		public static final SyncRate _160_DT = new SyncRate("160 DT", VALUE_160, true, false);
		public static final SyncRate _80_DT = new SyncRate("80 DT", VALUE_80, true, false);
		public static final SyncRate _53_2_DT = new SyncRate("53.2 DT", VALUE_53_2, true, false);
		public static final SyncRate _40_DT = new SyncRate("40 DT", VALUE_40, true, false);
		public static final SyncRate _20_DT = new SyncRate("20 DT", VALUE_20, true, false);
		public static final SyncRate _10_DT = new SyncRate("10 DT", VALUE_10, true, false);
		public static final SyncRate _80_ST = new SyncRate("80 (40) ST", VALUE_80, false, false);
		public static final SyncRate _53_2_ST = new SyncRate("53.2 (26.6) ST", VALUE_53_2, false, false);
		public static final SyncRate _40_ST = new SyncRate("40 (20) ST", VALUE_40, false, false);
		public static final SyncRate _20_ST = new SyncRate("20 (10) ST", VALUE_20, false, false);
		public static final SyncRate _10_ST = new SyncRate("10 (5) ST", VALUE_10, false, false);
		
		protected final boolean enableIUs;
		
		private SyncRate(String desc, int value, boolean enableDT, boolean enableIUs)
		{
			super(desc, value, enableDT);
			this.enableIUs = enableIUs;
		}

		public final boolean getIUsEnabled() {return enableIUs;}
		
		/**
		 * Hashing on value alone keeps the equals contract: _160_DTIU and _160_DT hash alike but
		 * compare unequal.
		 */
		public int hashCode() {return value;}
		public boolean equals(Object o)
		{
			if(o instanceof SyncRate)
			{
				SyncRate s = (SyncRate)o;
				return s.enableIUs == enableIUs && s.enableDT == enableDT && s.value == value;
			}
			return false;
		}
	}
	
	
	// minimum synchronous negotiating period to SE targets
	public static final class MinSEPeriod extends ScsiNvRam.MinSEPeriod
	{
		static final byte VALUE_10 = 0x32;
		static final byte VALUE_20 = 0x19;
		static final byte VALUE_40 = 0x0c;
		
		public static final MinSEPeriod _40 = new MinSEPeriod("40 (20)", VALUE_40);
		public static final MinSEPeriod _20 = new MinSEPeriod("20 (10)", VALUE_20);
		public static final MinSEPeriod _10 = new MinSEPeriod("10 (5)", VALUE_10);
		
		private MinSEPeriod(String desc, int value)
		{
			super(desc, value);
		}

		public int hashCode() { return val; }
		public boolean equals(Object o)
		{
			if(o instanceof MinSEPeriod)
				return ((MinSEPeriod)o).val == val;
			return false;
		}
		
		/**
		 * Cases 12, 25 and 50 are VALUE_40 (0x0c), VALUE_20 (0x19) and VALUE_10 (0x32), so a
		 * deserialized copy becomes the shared instance and identity checks keep working; other
		 * values stay as read.
		 */
		private Object readResolve() throws ObjectStreamException
		{
			switch(val)
			{
				case 12: return _40;
				case 25: return _20;
				case 50: return _10;
				default: return this;
			}
		}
	}
			
	// termination settings
	public static class Termination extends ScsiNvRam.Termination
	{
		static final int VALUE_AUTO = 0;
		/**
		 * Equals APF_TERM_HI (8), which is why readResolve matches case 8 and processData tests
		 * that bit.
		 */
		static final int VALUE_HIGH = APF_TERM_HI;
		
		public static final Termination AUTO = new Termination("Auto", VALUE_AUTO);
		public static final Termination HIGH = new Termination("High", VALUE_HIGH);
		
		private Termination(String desc, int flags)
		{
			super(desc, flags);
		}

		public int hashCode() { return flags; }
		public boolean equals(Object o)
		{
			if(o instanceof Termination)
				return ((Termination)o).flags == flags;
			return false;
		}
		
		private Object readResolve() throws ObjectStreamException
		{
			switch(flags)
			{
				case 0: return AUTO;
				case 8: return HIGH;
				default: return this;
			}
		}
	}
	
	// target LUN ranges
	public static final class LunRange extends ScsiNvRam.LunRange
	{
		static final int VALUE_DISABLED = 0;
		static final int VALUE_ZERO = TPF_ENABLE_ID;
		static final int VALUE_ZERO_7 = TPF_ENABLE_ID | TPF_ENABLE_LUNS;
		/**
		 * Flags are the exact bit patterns OR'd into the target word: 0x10 (16), 0x30 (48), 0x70
		 * (112), matching the readResolve cases.
		 */
		static final int VALUE_ZERO_63 = TPF_ENABLE_ID | TPF_ENABLE_LUNS | TPF_LUNS_TO_63;
		
		public static final LunRange DISABLED = new LunRange("Disabled", VALUE_DISABLED);
		public static final LunRange ZERO = new LunRange("0", VALUE_ZERO);
		public static final LunRange ZERO_TO_7 = new LunRange("0 To 7", VALUE_ZERO_7);
		public static final LunRange ZERO_TO_63 = new LunRange("0 To 63", VALUE_ZERO_63);
		
		private LunRange(String desc, int flags)
		{
			super(desc, flags);
		}
		
		public int hashCode() { return flags; }
		public boolean equals(Object o)
		{
			if(o instanceof LunRange)
				return ((LunRange)o).flags == flags;
			return false;
		}
		
		private Object readResolve() throws ObjectStreamException
		{
			switch(flags)
			{
				case 0: return DISABLED;
				case 16: return ZERO;
				case 48: return ZERO_TO_7;
				case 112: return ZERO_TO_63;
				default: return this;
			}
		}
	}
	
	// target parameter flags bit masks
	
	// target flag bits rewritten by updateBuffer()
	private static short TPF_USED_BITS = TPF_DISC
											| TPF_TAGGED
											| TPF_ENABLE_SYNC
											| TPF_ENABLE_WIDE
											| TPF_ENABLE_ID
											| TPF_ENABLE_LUNS
											| TPF_LUNS_TO_63
											| TPF_ENABLE_IUS
											| TPF_ENABLE_QAS
											| TPF_ENABLE_DT;
											
	/**
	 * Mask 0x70 isolates the three LUN bits for getLunRangeFromFlags.
	 */
	private static short TPF_LUN_RANGE = TPF_ENABLE_ID | TPF_ENABLE_LUNS | TPF_LUNS_TO_63;
	
	// advanced parameter flags (word at offset 0x00)
	protected short apFlags;

	// bus reset delay in msecs (byte at offset 0x03)
	protected int resetDelay;
	
	// quick arbitration support
	protected boolean quickArbSup;
	
	protected U320NvRam(AttoHBADriver driver) throws NvRamException
	{
		// 0x48 equals 0x08 + 16 * 4, the end of the last target record. processData runs before
		// any subclass constructor body, so overrides it reaches must not rely on subclass fields.
		super(driver, 0x48);
		processData();
	}
	
	/**
	 * Matches the hard-coded 16-iteration loops in processData and updateBuffer.
	 */
	public int getTargetCount() {return 16;}
	
	/**
	 * apFlags is sign-extended to int, so bit 15 set gives 0xFFFF8000, equal to APF_NO_BOOT
	 * promoted; bit 15 clear gives 0 and means ENABLED.
	 */
	protected ScsiNvRam.Bios getBiosImpl()
	{
		// boot disabled: the scan bit tells scan-only from fully disabled
		if((apFlags & 0xFFFF8000) == APF_NO_BOOT)
			 return (apFlags & APF_DO_SCAN) == APF_DO_SCAN ?
					ScsiNvRam.Bios.SCAN_ONLY : ScsiNvRam.Bios.DISABLED;
		else
			return ScsiNvRam.Bios.ENABLED;
	}
	
	protected void setBiosImpl(ScsiNvRam.Bios bios) throws InvalidDataException
	{
		if(bios == ScsiNvRam.Bios.DISABLED)
		{
			// The compound assignment narrows back to short, so only bit 15 ends up set.
			apFlags |= 0xFFFF8000;
			apFlags &= ~APF_DO_SCAN;
		}
		else if(bios == ScsiNvRam.Bios.SCAN_ONLY)
		{
			apFlags |= 0xFFFF8000;
			apFlags |= APF_DO_SCAN;
		}
		else if(bios == ScsiNvRam.Bios.ENABLED)
		{
			// Enabled boot clears both the no-boot and the scan bit.
			apFlags &= ~APF_NO_BOOT;
			apFlags &= ~APF_DO_SCAN;
		}
		else
			super.setBiosImpl(bios);
	}
	
	public boolean getQuickArbSupportEnabled() throws UnsupportedFieldException
	{
		if(supportsQuickArbSupport())
			return quickArbSup;
		throw new UnsupportedFieldException("Quick arbitration is not supported");
	}
		
	// enables or disables quick arbitration.  Enabling requires every
	// target's sync rate to support information units.
	public void setQuickArbSupportEnabled(boolean enabled) throws UnsupportedFieldException, InvalidDataException
	{
		if(supportsQuickArbSupport())
		{
			if(enabled)
			{
				// Fails at the first target whose rate lacks IUs, e.g. a target at _160_DT;
				// disabling checks nothing.
				for(int i = 0; i < getTargetCount(); i++)
					if(!((SyncRate)getSyncRate(i)).getIUsEnabled())
					{
						throw new InvalidDataException("Quick arbitration cannot be enabled because the sync rate for target "
														+ i + " does not support information units");
					}
			}
			quickArbSup = enabled;
		}
		else throw new UnsupportedFieldException("Quick arbitration is not supported");
	}
	
	public int getResetDelay() throws UnsupportedFieldException
	{
		if(supportsResetDelay())
			return resetDelay;
		throw new UnsupportedFieldException("Bus reset delay is not supported");
	}
	
	// sets bus reset delay in msecs; verifyResetDelay() checks the value.
	public void setResetDelay(int resetDelay) throws UnsupportedFieldException, InvalidDataException
	{
		if(supportsResetDelay())
		{
			verifyResetDelay(resetDelay);
			// Stored in milliseconds; updateBuffer writes resetDelay / 1000, so integer division
			// drops any sub-second part.
			this.resetDelay = resetDelay;
		}
		else throw new UnsupportedFieldException("Bus reset delay is not supported");
	}
	
	protected void verifyResetDelay(int resetDelay) throws InvalidDataException
	{
		// Accepts 3000 or the current value unchanged: with 5000 stored, 5000 passes and 4000
		// throws.
		if(resetDelay != 3000 && this.resetDelay != resetDelay)
			throw new InvalidDataException("The only allowed reset delay value is 3 seconds");
	}
	
	/**
	 * Target 3 starts at 0x08 + 12 = 0x14; target 15 starts at 0x44 and ends at 0x48.
	 */
	protected int getTargetOffset(int target) {return TARGET_PARAMS_OFFSET + (target * TARGET_PARAMS_SIZE);}
	
	/**
	 * Bytes are signed in Java, so 0xFF masks give 0..255; byte 3 is seconds and becomes
	 * milliseconds. Unmapped period bytes make getMinSEPeriod or getSyncRate throw InternalError,
	 * which then escapes the constructor.
	 */
	protected void processData()
	{
		// advanced flags & host ID
		apFlags = nvram.getShort(0);

		// min. sync negotiating period to SE targets
		minSePeriod = getMinSEPeriod(nvram.get(2));

		// bus reset delay (in msecs)
		resetDelay = (0xFF & nvram.get(3)) * 1000;

		// default SCSI timeout
		selTimeout = getSelectionTO(0xFF & nvram.get(6));

		// adapter ID
		controllerID = (apFlags & APF_INIT_ID_MSK) >>> APF_INIT_ID_SHIFT;

		// termination
		termination = ((apFlags & APF_TERM_HI) == APF_TERM_HI) ? Termination.HIGH : Termination.AUTO;
		
		// quick arb. support
		quickArbSup = (apFlags & APF_QAS_ENB) == APF_QAS_ENB;

		// Target info
		for(int i = 0; i < 16; i++)
		{
			int targetOffset = getTargetOffset(i);

			// max offset
			targetSyncOffset[i] = (0xFF & nvram.get(targetOffset + 0));

			// minimum sync rate
			byte targSyncPer = nvram.get(targetOffset + 1);

			// get target parameter flags
			short targFlags = nvram.getShort(targetOffset + 2);

			targetDisc[i] = TPF_DISC == (targFlags & TPF_DISC);
			targetTagged[i] = TPF_TAGGED == (targFlags & TPF_TAGGED);
			targetSyncEnabled[i] = TPF_ENABLE_SYNC == (targFlags & TPF_ENABLE_SYNC);
			targetWideXfer[i] = TPF_ENABLE_WIDE == (targFlags & TPF_ENABLE_WIDE);
			targetLunRange[i] = getLunRangeFromFlags(targFlags);
			// The unsigned period code plus the DT and IU bits pick the instance; code 0x09
			// ignores DT and chooses by the IU bit.
			targetSyncRate[i] = getSyncRate(0xFF & (int)targSyncPer,
											TPF_ENABLE_DT == (targFlags & TPF_ENABLE_DT),
											TPF_ENABLE_IUS == (targFlags & TPF_ENABLE_IUS));
		}
	}

	/**
	 * Starts from apFlags with the QAS, high-termination and ID bits cleared, so boot and scan
	 * bits set by setBiosImpl pass through unchanged.
	 */
	protected void updateBuffer()
	{
		// write advanced params
		short flags = (short)(apFlags & ~APF_EXTRACTED_BITS);

		// host controller ID
		flags |= (controllerID << APF_INIT_ID_SHIFT);

		// high termination
		if(termination == Termination.HIGH) flags |= APF_TERM_HI;

		// quick arbitration
		if(quickArbSup) flags |= APF_QAS_ENB;

		// controllerID 7 and high termination give 0x0708 plus whatever other apFlags bits were
		// set.
		nvram.putShort(0, flags);

		// min. SE period
		nvram.put(2, (byte)minSePeriod.val);

		// bus reset delay (in seconds)
		nvram.put(3, (byte)(resetDelay / 1000));

		// SCSI bus timeout
		nvram.put(6, (byte)getSelectionTOIndex(selTimeout));

		// quick arbitration needs IUs on every target
		boolean ius = true;
		// quickArbSup and the rates are stored separately, so this is checked again: if any target
		// lacks IUs, no target gets TPF_ENABLE_QAS, though APF_QAS_ENB is still written from
		// quickArbSup.
		for(int i = 0; i < 16; i++)
		{
			if(!((SyncRate)targetSyncRate[i]).enableIUs)
			{
				ius = false;
				break;
			}
		}

		// target info
		for(int i = 0; i < 16; i++)
		{
			SyncRate syncRate = (SyncRate)targetSyncRate[i];
			int targetOffset = getTargetOffset(i);

			// initialize target params to existing value
			short targFlags = nvram.getShort(targetOffset + 2);

			// clear bits with new values
			targFlags &= ~TPF_USED_BITS;

			if(targetDisc[i]) targFlags |= TPF_DISC;
			if(targetTagged[i]) targFlags |= TPF_TAGGED;
			if(targetSyncEnabled[i]) targFlags |= TPF_ENABLE_SYNC;
			if(targetWideXfer[i]) targFlags |= TPF_ENABLE_WIDE;

			// Each LUN range pattern lies within TPF_USED_BITS, so after clearing, the OR leaves
			// exactly the chosen range.
			targFlags |= targetLunRange[i].flags;

			// enable DT if necessary
			if(syncRate.enableDT)
			{
				// DT forces the wide bit even when targetWideXfer[i] is false, so a reload reports
				// wide transfers enabled.
				targFlags |= TPF_ENABLE_DT;

				// DT also turns on wide transfers
				targFlags |= TPF_ENABLE_WIDE;
			}

			// enable quick arbitration if supported and all targets support IUs

			if(quickArbSup && ius) targFlags |= TPF_ENABLE_QAS;
			// Only the _320_DTIU and _160_DTIU rates set this bit.
			if(syncRate.enableIUs) targFlags |= TPF_ENABLE_IUS;

			// The offset is narrowed to a byte, keeping only its low 8 bits.
			nvram.put(targetOffset + 0, (byte)targetSyncOffset[i]);
			nvram.put(targetOffset + 1, (byte)syncRate.value);
			nvram.putShort(targetOffset + 2, targFlags);
		}
	}
	
	/**
	 * Unlisted combinations fall to DISABLED, e.g. 0x20 without the ID bit; 0x0030 & 0x70 gives
	 * ZERO_TO_7.
	 */
	protected LunRange getLunRangeFromFlags(short flags)
	{
		switch(flags & TPF_LUN_RANGE)
		{
			case U320NvRam.LunRange.VALUE_ZERO:
				return LunRange.ZERO;
			case U320NvRam.LunRange.VALUE_ZERO_7:
				return LunRange.ZERO_TO_7;
			case U320NvRam.LunRange.VALUE_ZERO_63:
				return LunRange.ZERO_TO_63;
		}
		return LunRange.DISABLED;
	}

	/**
	 * Codes outside the seven listed throw InternalError instead of returning null.
	 */
	protected SyncRate getSyncRate(int value, boolean dtEnabled, boolean iuEnabled)
	{
		switch(value)
		{
			case SyncRate.VALUE_320:
				return SyncRate._320_DTIU;
			case SyncRate.VALUE_160:
				return iuEnabled ? SyncRate._160_DTIU : SyncRate._160_DT;
			case SyncRate.VALUE_80:
				return dtEnabled ? SyncRate._80_DT : SyncRate._80_ST;
			case SyncRate.VALUE_53_2:
				return dtEnabled ? SyncRate._53_2_DT : SyncRate._53_2_ST;
			case SyncRate.VALUE_40:
				return dtEnabled ? SyncRate._40_DT : SyncRate._40_ST;
			case SyncRate.VALUE_20:
				return dtEnabled ? SyncRate._20_DT : SyncRate._20_ST;
			case SyncRate.VALUE_10:
				return dtEnabled ? SyncRate._10_DT : SyncRate._10_ST;
			default:
				throw new InternalError("Unmapped sync rate: " + value);
		}
	}
	
	/**
	 * Takes the signed byte directly; all three codes are below 0x80, so no masking is needed to
	 * match them.
	 */
	protected MinSEPeriod getMinSEPeriod(byte value)
	{
		switch(value)
		{
			case MinSEPeriod.VALUE_40:
				return MinSEPeriod._40;
			case MinSEPeriod.VALUE_20:
				return MinSEPeriod._20;
			case MinSEPeriod.VALUE_10:
				return MinSEPeriod._10;
			default:
				throw new InternalError("Unmapped Min SE period: " + value);
		}
	}
	
	/**
	 * An index past the end falls back to option 0, e.g. index 9 with four options; this needs at
	 * least one option.
	 */
	private int getSelectionTO(int index)
	{
		int[] tos = getSelectionTimeoutOptions();
		return tos.length <= index ? tos[0] : tos[index];
	}
	
	/**
	 * A timeout not in the options is written as index 0, so after a reload it reads back as
	 * option 0.
	 */
	private int getSelectionTOIndex(int selTimeOut)
	{
		int[] tos = getSelectionTimeoutOptions();
		for(int i = 0; i < tos.length; i++)
			if(tos[i] == selTimeOut) return i;
		return 0;
	}
}
