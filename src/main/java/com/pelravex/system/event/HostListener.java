package com.pelravex.system.event;

import java.util.EventListener;

/**
 * Defines an interface for an object that listens to and acts appropriately
 * upon connection of a {@link HostManager} to a {@link Host}.
 */
public interface HostListener extends EventListener {
	/**
	 * Indicates that the given event's host has been connected to by its manager.
	 * @param e a {@link HostEvent}
	 */
	void hostConnected(HostEvent e);

	/**
	 * Indicates that the given event's host has been disconnected from by its manager.
	 * @param e a {@link HostEvent}
	 */
	void hostDisconnected(HostEvent e);
}
