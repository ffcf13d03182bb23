/*
 * Decodes a power supply's status word into a thermal status and an output status, each returned
 * as a RangeStatus.
 */
package com.pelravex.hbaconfig.ses;

class PowerSupplyStatus extends ElementStatus {
	static final byte ELEMENT_TYPE = 0x02;

	private static final int DC_OVER_VOLTAGE = 0x800;
	private static final int DC_UNDER_VOLTAGE = 0x400;
	private static final int DC_OVER_CURRENT = 0x200;
	private static final int OVERTMP_FAIL = 0x8;
	private static final int TEMP_WARN = 0x4;

	PowerSupplyStatus(int status) {
		super(status);
	}

	public RangeStatus getThermalStatus() {
		// Over-temperature failure outranks the temperature warning when both bits are set.
		if ((status & OVERTMP_FAIL) != 0) {
			return RangeStatus.newFailure("Critical");
		} else if ((status & TEMP_WARN) != 0) {
			return RangeStatus.newWarning("High");
		}
		return RangeStatus.NORMAL;
	}

	public RangeStatus getOutput() {
		// Only one output fault is reported, checked in the order overcurrent, undervoltage,
		// overvoltage. All three are warnings, never failures.
		if ((status & DC_OVER_CURRENT) != 0) {
			return RangeStatus.newWarning("Overcurrent");
		} else if ((status & DC_UNDER_VOLTAGE) != 0) {
			return RangeStatus.newWarning("Undervoltage");
		} else if ((status & DC_OVER_VOLTAGE) != 0) {
			return RangeStatus.newWarning("Overvoltage");
		}
		return RangeStatus.NORMAL;
	}
}
