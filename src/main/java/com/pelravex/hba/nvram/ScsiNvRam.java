package com.pelravex.hba.nvram;

import com.pelravex.hba.AttoHBADriver;

/**
 * Class representing a set of SCSI adapter persistent settings.
 * Subclasses must set the following in their constructors:
 * 
 * targetDisc				Disconnect enables
 * targetLunRange			Boot LUN ranges
 * targetSyncEnabled		Sync enables
 * targetSyncOffset			Sync offsets
 * targetSyncRate			Sync rates
 * targetTagged				Tagged command enables
 * targetWideXfer			Wide transfer enables
 * 
 * Additionally, subclasses must define the following inner Setting subclasses:
 * LunRange
 * MinSEPeriod
 * Termination
 * SyncRate
 */
public abstract class ScsiNvRam extends NvRam {

    /**
     * All per-target arrays have this fixed length, so getTargetCount() cannot usefully exceed it.
     */
    protected static final int MAX_TARG = 16;

	/**
	 * The class is final and its constructor is only reachable from here, so these three constants
	 * are the only Bios values.
	 */
	public static final class Bios extends NvRam.Setting {
		public static final Bios DISABLED	= new Bios("Disabled");
		public static final Bios ENABLED	= new Bios("Enabled");
		public static final Bios SCAN_ONLY	= new Bios("Scan Only");
		
		protected Bios (String description) { super(description); }
	}
	
	/**
	 * Equality is abstract so each concrete subclass must define how two settings compare. Object
	 * identity is not inherited as the rule.
	 */
	public abstract static class Termination extends NvRam.Setting {
		protected final int	flags;
		
		protected Termination (String desc, int flags) {
			super(desc);
			this.flags = flags;
		}
		
		@Override public abstract boolean equals(Object o);
	}
	
	/**
	 * Same contract as Termination: subclasses supply the flags and the equality.
	 */
	public abstract static class LunRange extends NvRam.Setting {
		protected final int	flags;
		
		protected LunRange (String desc, int flags) {
			super(desc);
			this.flags = flags;
		}
		
		@Override public abstract boolean equals(Object obj);
	}

	/**
	 * Subclasses supply val and must define equality.
	 */
	public abstract static class MinSEPeriod extends NvRam.Setting {
		protected final int	val;

		protected MinSEPeriod (String desc, int val) {
			super(desc);
			this.val = val;
		}
		
		@Override public abstract boolean equals(Object o);
	}

	/**
	 * Subclasses supply value, the DT flag and equality.
	 */
	public abstract static class SyncRate extends NvRam.Setting {
		protected final boolean	enableDT;
		protected final int		value;
		
		protected SyncRate (String desc, int value, boolean enableDT) {
			super(desc);
			this.enableDT = enableDT;
			this.value = value;
		}
		
		/**
		 * This is final, so overrides cannot change how the DT flag is reported.
		 */
		public final boolean getDtEnabled() { return enableDT; }
		
		@Override public abstract boolean equals(Object o);
	}

	/**
	 * These are plain int constants, not Setting instances, and the private constructor prevents
	 * instances. The values are compared with == in verifySelectionTimeout.
	 */
	public static final class SelectionTimeout {
		public static final int _1		=    1;
		public static final int _2		=    2;
		public static final int _4		=    4;
		public static final int _8		=    8;
		public static final int _16		=   16;
		public static final int _32		=   32;
		public static final int _64		=   64;
		public static final int _128	=  128;
		public static final int _250	=  250;
		public static final int _500	=  500;
		public static final int _1000	= 1000;
		
		private SelectionTimeout() {}
	}

	/* Property variables */
	protected int 			controllerID;
	/**
	 * These fields keep the Java defaults (null or 0) until a subclass or a setter assigns them.
	 * Getters return those defaults when support is reported but nothing was set.
	 */
	protected Termination	termination;
	protected int			selTimeout;
	protected MinSEPeriod	minSePeriod;

	/* Array variables */
	protected final boolean		targetDisc[]   = new boolean   [MAX_TARG];
	protected final LunRange 	targetLunRange[] = new LunRange[MAX_TARG];
	protected final boolean 	targetSyncEnabled[] = new boolean[MAX_TARG];
	protected final int			targetSyncOffset[] = new int[MAX_TARG];
	protected final SyncRate	targetSyncRate[] = new SyncRate[MAX_TARG];
	protected final boolean 	targetTagged[] = new boolean[MAX_TARG];
	protected final boolean 	targetWideXfer[] = new boolean[MAX_TARG];

	/**
	 * Per the class comment, subclass constructors must fill the target arrays after this call.
	 * Otherwise getters return false, 0 or null.
	 */
	protected ScsiNvRam(AttoHBADriver driver, int length) throws NvRamException {
		super(driver, length);
	}

	/**
	 * Returns the number of targets.
	 * 
	 * @return Number of targets.
	 */
	public abstract int getTargetCount();

	/**
	 * Returns true if this implementation supports setting the controller ID
	 * via getControllerID() and setControllerID().
	 * 
	 * @return True if supported, false otherwise.
	 */
	public boolean supportsControllerID() { return false; }
	
	/**
	 * Returns true if this implementation supports the BIOS via getBios() and
	 * setBios().
	 * 
	 * @return True if supported, false otherwise.
	 */
	public boolean supportsBios() { return false; }
	
	/**
	 * Returns true if this implementation supports the minimum SE period.
	 * 
	 * @return True if supported, false otherwise.
	 */
	public boolean supportsMinSEPeriod() { return false; }

	/**
	 * Returns true if this implementation supports Quick Arbitration Support.
	 * 
	 * @return True if supported, false otherwise.
	 */
	public boolean supportsQuickArbSupport() { return false; }

	/**
	 * Returns true if this implementation supports Reset Delay.
	 * 
	 * @return True if supported, false otherwise.
	 */
	public boolean supportsResetDelay() { return false; }

	/**
	 * Returns true if this implementation supports selection timeout.
	 * 
	 * @return True if supported, false otherwise.
	 */
	public boolean supportsSelectionTimeout() { return false; }

	/**
	 * Returns true if this implementation supports termination.
	 * 
	 * @return True if supported, false otherwise.
	 */
	public boolean supportsTermination() { return false; }

	/**
	 * Returns true if this implementation supports disconnect enable for the
	 * given target.
	 * 
	 * @param target Target number.
	 * 
	 * @return True if supported, false otherwise.
	 */
	public boolean supportsDisconnect(int target) { return false; }
	
	/**
	 * Returns true if this implementation supports a LUN range for the given
	 * target.
	 * 
	 * @param target Target number.
	 * 
	 * @return True if supported, false otherwise.
	 */
	public boolean supportsLunRange(int target) { return false; }

	/**
	 * Returns true if this implementation supports sync for the given target.
	 * 
	 * @param target Target number.
	 * 
	 * @return True if supported, false otherwise.
	 */
	public boolean supportsSync(int target) { return false; }

	/**
	 * Returns true if this implementation supports sync offset for the given
	 * target.
	 * 
	 * @param target Target number.
	 * 
	 * @return True if supported, false otherwise.
	 */
	public boolean supportsSyncOffset(int target) { return false; }

	/**
	 * Returns true if this implementation supports tagged commands for the
	 * given target. 
	 * 
	 * @param target Target number.
	 * 
	 * @return True if supported, false otherwise.
	 */
	public boolean supportsTaggedCmds(int target) { return false; }

	/**
	 * Returns true if this implementation supports a sync rate for the given
	 * target.
	 * 
	 * @param target Target number.
	 * 
	 * @return True if supported, false otherwise.
	 */
	public boolean supportsSyncRate(int target) { return false; }

	/**
	 * Returns true if this implementation supports wide transfers for the given
	 * target.
	 * 
	 * @param target Target number.
	 * 
	 * @return True if supported, false otherwise.
	 */
	public boolean supportsWideTransfers(int target) { return false; }

	/**
	 * Null here means there is no option list. Callers should check the matching supports method
	 * first, because the verifiers below use these results directly.
	 */
	public Bios[] getBiosOptions() { return null; }

	public Termination[] getTerminationOptions() { return null; }
	
	public LunRange[] getLunRangeOptions() { return null; }

	public int[] getSelectionTimeoutOptions() { return null; }

	public SyncRate[] getSyncRateOptions() { return null; }

	public MinSEPeriod[] getMinSEPeriodOptions() { return null; }
	
	protected abstract int getControllerIDMin();
	protected abstract int getControllerIDMax();
	protected abstract int getSyncOffsetMin(int target);
	protected abstract int getSyncOffsetMax(int target);

	public int getControllerID() throws UnsupportedFieldException {
		if (supportsControllerID()) return controllerID;
		else throw new UnsupportedFieldException("Controller ID is not supported");
	}
	/**
	 * Verification runs before the assignment, so a rejected ID leaves the stored value unchanged.
	 * Every setter below follows the same order.
	 */
	public void setControllerID(int ctrlId) throws UnsupportedFieldException, InvalidDataException {
		if (supportsControllerID()) {
			verifyControllerID(ctrlId);
			this.controllerID = ctrlId;
		} else throw new UnsupportedFieldException("Controller ID is not supported");
	}
	
	/**
	 * Unlike the other getters, this one delegates to getBiosImpl(), because there is no BIOS
	 * field in this class.
	 */
	public Bios getBios() throws UnsupportedFieldException {
		if (supportsBios()) return getBiosImpl();
		else throw new UnsupportedFieldException("BIOS is not supported");
	}
	/**
	 * Reached only when supportsBios() is true but this method isn't overridden.
	 * UnsupportedFieldException must be unchecked, since it is thrown here without a throws
	 * clause.
	 */
	protected Bios getBiosImpl() { throw new UnsupportedFieldException("BIOS is not supported"); }
	public void setBios(Bios bios) throws UnsupportedFieldException, InvalidDataException {
		if (supportsBios()) {
			verifyBios(bios);
			setBiosImpl(bios);
		} else throw new UnsupportedFieldException("BIOS is not supported");
	}
	/**
	 * Subclasses reporting BIOS support must override this as well as getBiosImpl(); otherwise
	 * setBios() passes verification and then rejects every value here.
	 */
	protected void setBiosImpl(Bios bios) throws InvalidDataException {
		throw new InvalidDataException("Unrecognized BIOS setting: " + bios);
	}

	public Termination getTermination() throws UnsupportedFieldException {
		if (supportsTermination()) return termination;
		else throw new UnsupportedFieldException("Termination is not supported");
	}
	public void setTermination(Termination termination) throws
																										UnsupportedFieldException,
																										InvalidDataException {
		if (supportsTermination()) {
			verifyTermination(termination);
			this.termination = termination;
		} else throw new UnsupportedFieldException("Termination is not supported");
	}
	
	public MinSEPeriod getMinSEPeriod() throws UnsupportedFieldException {
		if (supportsMinSEPeriod()) return minSePeriod;
		else throw new UnsupportedFieldException("Minimum SE period is not supported");
	}
	public void setMinSEPeriod(MinSEPeriod period) throws
																										UnsupportedFieldException,
																										InvalidDataException {
		if (supportsMinSEPeriod()) {
			verifyMinSEPeriod(period);
			minSePeriod = period;
		} else throw new UnsupportedFieldException("Minimum SE period is not supported");
	}
	
	public int getSelectionTimeout() throws UnsupportedFieldException {
		if (supportsSelectionTimeout()) return selTimeout;
		else throw new UnsupportedFieldException("Selection timeout is not supported");
	}
	public void setSelectionTimeout(int selTimeout) throws
																											UnsupportedFieldException,
																											InvalidDataException {
		if (supportsSelectionTimeout()) {
			verifySelectionTimeout(selTimeout);
			this.selTimeout = selTimeout;
		} else throw new UnsupportedFieldException("Selection timeout is not supported"); 
	}

	/**
	 * The support check comes before the array access, so a target outside 0..MAX_TARG-1 gets
	 * UnsupportedFieldException under the defaults. If an override returns true for such a target,
	 * the access throws ArrayIndexOutOfBoundsException instead.
	 */
	public boolean getDisconnectEnabled(int target) throws UnsupportedFieldException {
		if (supportsDisconnect(target)) return targetDisc[target];
		else throw new UnsupportedFieldException("Disconnect is not supported");
	}
	/**
	 * Any boolean is accepted, and nothing is verified here. The InvalidDataException clause lets
	 * overrides reject values; this version only checks support. The sync-enable, tagged and wide
	 * setters behave the same way.
	 */
	public void setDisconnectEnabled(int target, boolean enabled) throws
																													UnsupportedFieldException,
																													InvalidDataException {
		if (supportsDisconnect(target)) {
			targetDisc[target] = enabled;
		} else throw new UnsupportedFieldException("Disconnect is not supported");
	}
	
	/**
	 * This may return null if the subclass never filled targetLunRange for this target. The same
	 * holds for getSyncRate.
	 */
	public LunRange getLunRange(int target) throws UnsupportedFieldException {
		if (supportsLunRange(target)) return targetLunRange[target];
		else throw new UnsupportedFieldException("LUN range is not supported");
	}
	public void setLunRange(int target, LunRange range) throws
																										UnsupportedFieldException,
																										InvalidDataException {
		if (supportsLunRange(target)) {
			verifyLunRange(target, range);
			targetLunRange[target] = range;
		} else throw new UnsupportedFieldException("LUN range is not supported");
	}
	
	public boolean getSyncEnabled(int target) throws UnsupportedFieldException {
		if (supportsSync(target)) return targetSyncEnabled[target];
		else throw new UnsupportedFieldException("Sync enable is not supported");
	}
	public void setSyncEnabled(int target, boolean enabled) throws
																											UnsupportedFieldException,
																											InvalidDataException {
		if (supportsSync(target)) {
			targetSyncEnabled[target] = enabled;
		} else throw new UnsupportedFieldException("Sync enable is not supported");
	}
	
	public int getSyncOffset(int target) throws UnsupportedFieldException {
		if (supportsSyncOffset(target)) return targetSyncOffset[target];
		else throw new UnsupportedFieldException("Sync offset is not supported");
	}
	public void setSyncOffset(int target, int offset) throws
																										UnsupportedFieldException,
																										InvalidDataException {
		if (supportsSyncOffset(target)) {
			verifySyncOffset(target, offset);
			targetSyncOffset[target] = offset;
		} else throw new UnsupportedFieldException("Sync offset is not supported");
	}
	
	public SyncRate getSyncRate(int target) throws UnsupportedFieldException {
		if (supportsSyncRate(target)) return targetSyncRate[target];
		else throw new UnsupportedFieldException("Sync rate is not supported");
	}
	/**
	 * rate is checked against one shared option list; the target argument does not narrow the
	 * choices here.
	 */
	public void setSyncRate(int target, SyncRate rate) throws UnsupportedFieldException, InvalidDataException {
		if (supportsSyncRate(target)) {
			verifySyncRate(target, rate);
			targetSyncRate[target] = rate;
		} else throw new UnsupportedFieldException("Sync rate is not supported");
	}
	
	public boolean getTaggedCmdsEnabled(int target) throws UnsupportedFieldException {
		if (supportsTaggedCmds(target)) return targetTagged[target];
		else throw new UnsupportedFieldException("Tag command queuing not supported");
	}
	public void setTaggedCmdsEnabled(int target, boolean enabled) throws
																															UnsupportedFieldException,
																															InvalidDataException {
		if (supportsTaggedCmds(target)) {
			targetTagged[target] = enabled;
		} else throw new UnsupportedFieldException("Tag command queuing not supported");
	}
	
	public boolean getWideTransferEnabled(int target) throws UnsupportedFieldException {
		if (supportsWideTransfers(target)) return targetWideXfer[target];
		else throw new UnsupportedFieldException("Wide transfers are not supported");
	}
	public void setWideTransferEnabled(int target, boolean enable) throws
																														UnsupportedFieldException,
																														InvalidDataException {
		if (supportsWideTransfers(target)) {
			targetWideXfer[target] = enable;
		} else throw new UnsupportedFieldException("Wide transfers are not supported");
	}

	/**
	 * Both bounds are inclusive. Max is tested first, so if min exceeded max, every too-large
	 * value would report the max.
	 */
	protected void verifyControllerID(int controllerID) throws InvalidDataException {
		int max = getControllerIDMax(), min = getControllerIDMin();
		if (controllerID > max)
			throw new InvalidDataException("Controller ID is greater than the maximum allowable value of " + max);
		else if (controllerID < min)
			throw new InvalidDataException("Controller ID is less than the minimum allowable value of " + min);
	}
	/**
	 * A null bios throws NullPointerException here rather than InvalidDataException, because
	 * isOneOf is called on the argument. The same applies to the other Setting verifiers below.
	 */
	protected void verifyBios(Bios bios) throws InvalidDataException {
		if (!bios.isOneOf(getBiosOptions()))
			throw new InvalidDataException("Illegal BIOS setting: " + bios);
	}
	protected void verifyMinSEPeriod(MinSEPeriod minSePeriod) throws InvalidDataException {
		if (!minSePeriod.isOneOf(getMinSEPeriodOptions()))
			throw new InvalidDataException("Illegal Min SE period: " + minSePeriod);
	}
	/**
	 * Values must match an entry exactly. An empty options array rejects every timeout, and the
	 * default null from getSelectionTimeoutOptions() throws NullPointerException at .length. Any
	 * subclass that supports selection timeout must therefore override that method.
	 */
	protected void verifySelectionTimeout(int timeout) throws InvalidDataException {
		int supported[] = getSelectionTimeoutOptions();
		for (int i = 0; i < supported.length; i++) {
			if (supported[i] == timeout) return;
		}
		throw new InvalidDataException("Illegal selection timeout: " + timeout);
	}
	protected void verifyTermination(Termination termination) throws InvalidDataException {
		if (!termination.isOneOf(getTerminationOptions()))
			throw new InvalidDataException("Illegal termination setting: " + termination);
	}
	/**
	 * target is passed for overrides; this version checks range against one list that is the same
	 * for all targets.
	 */
	protected void verifyLunRange(int target, LunRange range) throws InvalidDataException {
		if (!range.isOneOf(getLunRangeOptions()))
			throw new InvalidDataException("Illegal LUN range: " + range);
	}
	/**
	 * Bounds are inclusive and per target. For example, with min 0 and max 15, both 0 and 15 pass
	 * and 16 fails.
	 */
	protected void verifySyncOffset(int target, int offset) throws InvalidDataException {
		int min = getSyncOffsetMin(target), max = getSyncOffsetMax(target);
		if (offset > max)
			throw new InvalidDataException("Sync offset is greater than the maximum allowable value of " + max);
		else if (offset < min)
			throw new InvalidDataException("Sync offset is less than the minimum allowable value of " + min);
	}
	protected void verifySyncRate(int target, SyncRate rate) throws InvalidDataException {
		if (!rate.isOneOf(getSyncRateOptions()))
			throw new InvalidDataException("Illegal sync rate: " + rate);
	}
}
