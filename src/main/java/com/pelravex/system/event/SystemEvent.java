/*
 * Base event for SystemObject sources that stamps its creation time. It keeps its own copy of the
 * source, which survives serialization unlike EventObject's transient field.
 */
package com.pelravex.system.event;

import com.pelravex.system.SystemObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.EventObject;

/**
 * The root of a hierarchy containing events produced
 * from {@link SystemObject system objects}.
 * @see SystemObject
 */
public abstract class SystemEvent extends EventObject {
	/**
	 * Set when the event is constructed, not when it is delivered.
	 */
	private final Date date = new Date();
	private final SystemObject source;

	/**
	 * Package-private constructor.
	 * @param source The source system object.
	 */
	SystemEvent(SystemObject source) {
		super(source);
		this.source = source;
	}

	/**
	 * Returns the date and time that this event was created.
	 * @return A date-time value.
	 */
	public final Date getTime() {
		return date;
	}

	// Restores the transient source of the superclass after deserialization
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		// Must run first: it fills this class's source field, which is then copied into the
		// superclass field.
		stream.defaultReadObject();
		super.source = source;
	}
}
