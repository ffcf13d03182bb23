/*
 * Stores multipath event listeners and passes each driver event to all of them synchronously. The
 * owning MpIoctlSupport is given as the source, so listeners see the owner rather than this
 * helper.
 */
package com.pelravex.hba.mp;

import javax.swing.event.EventListenerList;

/**
 * Keeps the event listeners of an {@link MpIoctlSupport} and fires driver events to them.
 */
public class MpEventSupport
{
	private final MpIoctlSupport source;
	private final EventListenerList listeners = new EventListenerList();

	public MpEventSupport(final MpIoctlSupport source)
	{
		this.source = source;
	}

	public void addMpEventListener(final MpIoctlSupport.EventListener l)
	{
		listeners.add(MpIoctlSupport.EventListener.class, l);
	}

	public void removeMpEventListener(final MpIoctlSupport.EventListener l)
	{
		listeners.remove(MpIoctlSupport.EventListener.class, l);
	}

	/**
	 * Delivered on the calling thread.
	 */
	public void fireMpEvent(final int event, final Object data)
	{
		// The listeners are read into an array first, so a listener that removes itself here does
		// not upset the loop.
		for (final MpIoctlSupport.EventListener l : listeners.getListeners(MpIoctlSupport.EventListener.class))
		{
			l.eventReceived(source, event, data);
		}
	}
}
