/*
 * Decodes a cooling element's status word into a fan speed and a named speed rate.
 */
package com.pelravex.hbaconfig.ses;

class CoolingStatus extends ElementStatus {
	static final byte ELEMENT_TYPE = 0x03;

	CoolingStatus(int status) {
		super(status);
	}

	public Number getSpeed() {
		// Takes the eleven bits from bit 8 upward and multiplies by 10, so a field of 150 gives
		// 1500.
		return ((status >> 8) & 0x7ff) * 10;
	}

	public String getRate() {
		switch (status & 7) {
		case 7:
			return "Highest";
		case 6:
		case 5:
			return "High";
		case 4:
			return "Intermediate";
		case 3:
		case 2:
			return "Low";
		case 1:
			return "Lowest";
		case 0:
			return "Stopped";
		}
		return "Unknown";
	}
}
