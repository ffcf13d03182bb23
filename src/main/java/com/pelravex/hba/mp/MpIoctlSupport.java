/*
 * Gives multipath code an ioctl provider and a way to subscribe to driver events.
 */
package com.pelravex.hba.mp;

import com.pelravex.hba.IoctlProvider;

/**
 * Supplies the ioctl provider that multipath requests go through, along with listener
 * registration for driver events.
 */
public interface MpIoctlSupport
{
	/**
	 * May return null when the driver has no multipath support.
	 */
	IoctlProvider getMpProvider();

	String getName();

	void addMpEventListener(EventListener l);

	void removeMpEventListener(EventListener l);

	static interface EventListener extends java.util.EventListener
	{
		/**
		 * An event is an integer code plus an untyped data object, whose meaning depends on the
		 * code.
		 */
		void eventReceived(MpIoctlSupport source, int event, Object data);
	}
}
