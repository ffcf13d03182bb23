/*
 * Event sent by a HostManager when a Host is found or lost, carrying the host and whether it was
 * found manually or through DNS service discovery. The Id enum is declared here but not stored in
 * the event; only the Type is.
 */
package com.pelravex.system.event;

import com.pelravex.system.Host;
import com.pelravex.system.remote.HostManager;

import java.util.EventObject;

/**
 * An event produced by a {@link HostManager} that
 * notifies interested parties when {@link Host hosts} have been discovered.
 */
public class HostDiscoveryEvent extends EventObject {
	/**
	 * An enumeration of host discovery types.
	 * @see HostDiscoveryEvent#getType()
	 */
	public enum Type {
		/**
		 * A host was manually discovered.
		 */
		MANUAL,
		/**
		 * A host was discovered through DNS service discovery.
		 */
		DNS_SD;
	}

	/**
	 * An enumeration of host discovery event identifiers.
	 * @see HostDiscoveryListener
	 */
	public enum Id {
		/**
		 * Indicative of a host having been found.
		 */
		FOUND,
		/**
		 * Indicative of a host having been lost.
		 */
		LOST;
	}

	private final Type type;
	private final Host host;

	/**
	 * Constructs a new discovery event.
	 * @param manager the source host manager
	 * @param host the host affected
	 * @param type the discovery event type
	 */
	public HostDiscoveryEvent(HostManager manager, Host host, Type type) {
		// EventObject rejects a null source with IllegalArgumentException, so a manager is
		// required, while host and type may be null.
		super(manager);
		this.host = host;
		this.type = type;
	}

	/**
	 * Returns the manager that sourced this event.
	 * @return the source manager
	 */
	@Override
	public HostManager getSource() {
		// The cast always succeeds because the constructor only accepts a HostManager.
		return (HostManager) super.getSource();
	}

	/**
	 * Returns the host affected.
	 * @return the host
	 */
	public Host getHost() {
		return host;
	}

	/**
	 * Returns this event's type.
	 * @return the type
	 */
	public Type getType() {
		return type;
	}
}
