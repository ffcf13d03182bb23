/*
 * Lists the coalescing levels from off to high; toString returns the display text rather than the
 * constant.
 */
package com.pelravex.hba.nvram;

/**
 * Interrupt coalescing. toString gives the display text.
 */
public enum InterruptCoalesce {

	DISABLED("Disabled"), LOW("Low"), MEDIUM("Medium"), HIGH("High");

	private final String display;

	InterruptCoalesce(String display) {
		this.display = display;
	}

	@Override
	public String toString() {
		return display;
	}
}
