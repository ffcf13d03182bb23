/*
 * Event announcing that a DeviceDriver was loaded or unloaded. It carries the driver and a Type,
 * while its SystemEvent source is the device the driver controls rather than the driver itself.
 */
package com.pelravex.system.event;

import com.pelravex.system.device.DeviceDriver;

/**
 * An event that is produced from implementations of
 * {@link com.pelravex.system.device.DeviceDriver DeviceDrivers}.
 */
public class DeviceDriverEvent extends SystemEvent {
	/**
	 * An enumeration of device driver event types.
	 * @see DeviceDriverEvent#getType()
	 */
	public enum Type {
		/**
		 * A driver is loaded successfully.
		 */
		LOADED,
		/**
		 * A driver is unloaded successfully.
		 */
		UNLOADED;
	}

	private final DeviceDriver driver;

	private final Type type;

	/**
	 * Constructs a device driver event.
	 * @param driver the driver affected
	 * @param type the event type
	 */
	public DeviceDriverEvent(DeviceDriver driver, Type type) {
		// The source is taken from the driver, so a null driver fails here with a
		// NullPointerException before any field is set.
		super(driver.getControlledDevice());
		this.driver = driver;
		this.type = type;
	}

	/**
	 * Returns the driver affected.
	 * @return the driver
	 */
	public DeviceDriver getDriver() {
		return driver;
	}

	/**
	 * Returns this event's type.
	 * @return the event type
	 */
	public Type getType() {
		return type;
	}
}
