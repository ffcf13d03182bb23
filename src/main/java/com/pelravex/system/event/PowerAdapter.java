/*
 * Empty implementations of the four PowerListener callbacks, so subclasses override only the
 * power-up and power-down outcomes they need.
 */
package com.pelravex.system.event;

/**
 * An abstract adapter class for receiving power events.
 * @see PowerListener
 */
public abstract class PowerAdapter implements PowerListener {
	@Override
	public void devicePoweredUp(PowerEvent pe) { }

	@Override
	public void devicePoweredDown(PowerEvent pe) { }

	@Override
	public void devicePowerUpFailed(PowerEvent pe) { }

	@Override
	public void devicePowerDownFailed(PowerEvent pe) { }
}
