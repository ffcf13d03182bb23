/*
 * Decodes an array element's 32-bit status word into an identify flag, a health value and the text
 * of the running operation. The array table columns read the health value and the operation text.
 */
package com.pelravex.hbaconfig.ses;

class ArrayStatus extends ElementStatus {
	static final byte ELEMENT_TYPE = 0x17;

	private static final int IDENT = 0x200;
	private static final int CONS_CHK = 0x100000;
	private static final int IN_CRIT_ARRAY = 0x80000;
	private static final int IN_FAILED_ARRAY = 0x40000;
	private static final int REBUILD_REMAP = 0x20000;
	private static final int RR_ABORT = 0x10000;

	ArrayStatus(int status) {
		super(status);
	}

	@Override
	public boolean isIdentifying() {
		return (status & IDENT) != 0;
	}

	public RangeStatus getArrayStatus() {
		// Failure is tested before critical, so a word with both bits set reports Failed.
		if ((status & IN_FAILED_ARRAY) != 0) {
			return RangeStatus.newFailure("Failed");
		} else if ((status & IN_CRIT_ARRAY) != 0) {
			return RangeStatus.newWarning("Critical");
		}
		return RangeStatus.NORMAL;
	}

	public String getOperation() {
		// Only the first set bit in this order is reported, so a word with both the
		// consistency-check and the rebuild bits gives Consistency Checking.
		if ((status & CONS_CHK) != 0) {
			return "Consistency Checking";
		} else if ((status & REBUILD_REMAP) != 0) {
			return "Rebuilding";
		} else if ((status & RR_ABORT) != 0) {
			return "Rebuild Aborted";
		}
		return "None";
	}
}
