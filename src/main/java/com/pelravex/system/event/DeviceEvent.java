/*
 * Event raised by a parent device when a child device is attached or is about to be detached. The
 * parent is the event source. The affected child and the kind of change are carried separately, so
 * a listener reads the child through getDevice rather than getSource.
 */
package com.pelravex.system.event;

import com.pelravex.system.device.Device;

/**
 * An event that is produced when a {@link Device} is attached to or
 * detached from its parent device.
 * @see DeviceListener
 */
public class DeviceEvent extends SystemEvent {
	/**
	 * An enumeration of device event types.
	 * @see DeviceEvent#getType()
	 */
	public enum Type {
		/**
		 * A device has been attached.
		 */
		ADDED,
		/**
		 * A device is about to be detached.
		 */
		REMOVED;
	}

	private final Device device;

	private final Type type;

	/**
	 * Constructs a device event.
	 * @param parent the parent device, which is the event source
	 * @param device the device affected
	 * @param type the event type
	 */
	public DeviceEvent(Device parent, Device device, Type type) {
		// The parent, not the affected device, becomes the source.
		super(parent);
		this.device = device;
		this.type = type;
	}

	/**
	 * Returns the device affected.
	 * @return the device
	 */
	public Device getDevice() {
		return device;
	}

	/**
	 * Returns this event's type.
	 * @return the event type
	 */
	public Type getType() {
		return type;
	}
}
