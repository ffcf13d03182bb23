/*
 * Wraps one 32-bit element status word and decodes the flags shared by every element type.
 * Subclasses add type-specific fields and may override the identify bit.
 */
package com.pelravex.hbaconfig.ses;

class ElementStatus {
	private static final int OFF    = 0x10;
	private static final int FAIL   = 0x40;
	private static final int IDENT  = 0x800000;
	
	static final int PRDFAIL    = 0x40000000;
	static final int DISABLED   = 0x20000000; // enabled bit, set if not enabled
	static final int SWAP       = 0x10000000;

	final int status;

	ElementStatus(int status) {
		this.status = status;
	}

	public final ElementCondition getCondition() {
		// The top byte holds the condition. Only its low four bits are used, and indexes past the
		// enum's end map to UNKNOWN.
		return ElementCondition.getCondition((byte) (status >>> 24));
	}

	public final boolean isEnabled() {
		return (status & DISABLED) == 0;
	}

	public boolean isOn() {
		return (status & OFF) == 0;
	}
	
	public boolean isFailed() {
		return (status & FAIL) != 0;
	}

	public boolean isIdentifying() {
		return (status & IDENT) != 0;
	}

	@Override
	public String toString() {
		return String.format("%s: ENABLED: %b, ON: %b, FAILED: %b, IDENT: %b, status %X...", 
				getClass(), isEnabled(), isOn(), isFailed(), isIdentifying(), status);
	}
}
