/*
 * Lists the moderation levels from off to high; toString returns the display text rather than the
 * constant.
 */
package com.pelravex.hba.nvram;

/**
 * Low latency interrupt moderation. toString gives the display text.
 */
public enum LliModeration {

	DISABLED("Disabled"), LOW("Low"), MEDIUM("Medium"), HIGH("High");

	private final String display;

	LliModeration(String display) {
		this.display = display;
	}

	@Override
	public String toString() {
		return display;
	}
}
