package com.pelravex.system.event;

import java.util.EventListener;

/**
 * Defines an interface for an object that listens to and acts appropriately
 * upon discovery of {@link Host hosts} by {@link HostManager host managers}.
 */
public interface HostDiscoveryListener extends EventListener {
	/**
	 * Indicates that the given event's host has been found.
	 * @param e a {@link HostDiscoveryEvent}
	 */
	void hostFound(HostDiscoveryEvent e);

	/**
	 * Indicates that the given event's host has been lost.
	 * @param e a {@link HostDiscoveryEvent}
	 */
	void hostLost(HostDiscoveryEvent e);
}
