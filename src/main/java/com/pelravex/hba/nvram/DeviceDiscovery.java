/*
 * Lists the two discovery keys; toString returns the display text, and name() gives the constant.
 */
package com.pelravex.hba.nvram;

/**
 * How devices are identified during discovery. toString gives the display text.
 */
public enum DeviceDiscovery {

	PORT("Port WWN"), NODE("Node WWN");

	private final String display;

	DeviceDiscovery(String display) {
		this.display = display;
	}

	@Override
	public String toString() {
		return display;
	}
}
