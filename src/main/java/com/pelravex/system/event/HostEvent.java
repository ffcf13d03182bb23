/*
 * Event whose source is a Host. Its Type enum lists discovery and connection kinds, but the event
 * itself records no Type value.
 */
package com.pelravex.system.event;

import com.pelravex.system.Host;

import java.util.EventObject;

/**
 * An event concerning a {@link Host host}.
 * @see HostListener
 */
public class HostEvent extends EventObject {

	/**
	 * An enumeration of host event types.
	 */
	public enum Type {
    	// discovery
		FOUND, LOST,
		// connection
		CONNECTED, DISCONNECTED	}

	public HostEvent(Host source) {
		super(source);
	}

	public Host getHost() {
		return (Host)super.getSource();
	}
}
