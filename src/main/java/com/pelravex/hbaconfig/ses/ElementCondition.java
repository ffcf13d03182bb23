package com.pelravex.hbaconfig.ses;

/**
 * <code>Enum</code> - lists the possible element overall states (status byte 0,
 * bits[0:3])
 * 
 */
enum ElementCondition {
	/**
	 * Declaration order must match the 4-bit condition code, because getCondition indexes values()
	 * by it.
	 */
	UNSUPPORTED("Unsupported", 10, false),
	OK("OK", 100, true), 
	
	CRITICAL("Critical", 500, true), 
	NON_CRITICAL("Non Critical", 320, true), 
	UNRECOVERABLE("Unrecoverable", 510, true), 
	
	NOT_INSTALLED("Not Installed", 0, false), 
	UNKNOWN("Unknown", 310, false), 
	NOT_AVAILABLE("Not Available", 20, false), 
	NO_ACCESS("No Access", 300, false);

	private final boolean validAttrs;
	private final String tostring;
	private final int rank;

	private static final ElementCondition[] CONDITIONS = values();

	ElementCondition(String tostring, int rank, boolean validAttrs) {
		this.tostring = tostring;
		this.rank = rank;
		this.validAttrs = validAttrs;
	}

	@Override
	public String toString() {
		return tostring;
	}

	/**
	 * compares the {@link ElementCondition} with another and returns the
	 * greater of the two by severity
	 * 
	 * @param other
	 *            some other <code>ElementCondition</code> to compare
	 * @return the <code>ElementCondition</code> with the greater severity
	 */
	ElementCondition rank(ElementCondition other) {
		// On equal rank this condition is kept.
		return rank < other.rank ? other : this;
	}

	/**
	 * 
	 * @return true if this {@link ElementCondition} is considered to be an
	 *         error
	 */
	boolean isError() {
		// Only CRITICAL and UNRECOVERABLE rank 500 or more.
		return rank >= CRITICAL.rank;
	}

	/**
	 * 
	 * @return true if this {@link ElementCondition} is considered to be a
	 *         warning
	 */
	boolean isWarning() {
		// Ranks 300 to 499: NO_ACCESS, UNKNOWN and NON_CRITICAL.
		return rank >= NO_ACCESS.rank && !isError();
	}

	/**
	 * 
	 * @return true if the attributes for this {@link ElementCondition} are
	 *         valid
	 */
	boolean hasValidAttrs() {
		return validAttrs;
	}

	static ElementCondition getCondition(byte condition) {
		int index = condition & 0x0F;
		// Codes 9 to 15 have no constant and map to UNKNOWN.
		return index >= CONDITIONS.length ? UNKNOWN : CONDITIONS[index];
	}
}
