/*
 * Lists the boot driver settings; toString returns the display text, so name() gives the constant.
 */
package com.pelravex.hba.nvram;

/**
 * Boot driver setting. toString gives the display text.
 */
public enum BootDriver {

	ENABLED("Enabled"), SCAN_ONLY("Scan Only"), DISABLED("Disabled");

	private final String display;

	BootDriver(String display) {
		this.display = display;
	}

	@Override
	public String toString() {
		return display;
	}
}
