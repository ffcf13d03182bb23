/*
 * Immutable snapshot of a drive's overall S.M.A.R.T. status and its attributes, ordered by
 * attribute ID.
 */
package com.pelravex.system.device.ata;

import java.util.Collections;
import java.util.SortedMap;

/**
 * A snapshot of a drive's S.M.A.R.T. status and attributes, keyed by attribute ID.
 */
public class SmartData {

	private final boolean smartStatus;
	private final SortedMap<Integer, SmartAttribute> attrs;

	public SmartData(boolean smartStatus, SortedMap<Integer, SmartAttribute> attrs) {
		this.smartStatus = smartStatus;
		// The map is wrapped read-only but not copied, so later changes to the caller's map still
		// show through this view.
		this.attrs = Collections.unmodifiableSortedMap(attrs);
	}

	public boolean getSmartStatus() {
		return smartStatus;
	}

	public SortedMap<Integer, SmartAttribute> getSmartAttrs() {
		return attrs;
	}
}
