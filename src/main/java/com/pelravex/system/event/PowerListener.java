/*
 * Callbacks for device power transitions: one pair for completed power-up and power-down, another
 * for failed attempts.
 */
package com.pelravex.system.event;

import java.util.EventListener;

/**
 * Defines an interface for an object that listens to devices being
 * powered up and down.
 * @see PowerAdapter
 */
public interface PowerListener extends EventListener {
	void devicePoweredUp(PowerEvent pe);

	void devicePoweredDown(PowerEvent pe);

	void devicePowerUpFailed(PowerEvent pe);

	void devicePowerDownFailed(PowerEvent pe);
}
