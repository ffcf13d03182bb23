/*
 * Keeps a list of FlashListeners for one Flashable source and delivers accessible, inaccessible
 * and updated callbacks to them. The accessible and updated fires hand delivery to
 * EventDispatcher.enqueue and return at once. The inaccessible fire instead calls listeners
 * directly on the caller's thread. Every delivery loop works on a snapshot of the listeners and
 * shares one FlashEvent among them.
 */
package com.pelravex.system.event;

import com.pelravex.system.EventDispatcher;
import com.pelravex.system.device.Flashable;

import javax.swing.event.EventListenerList;

/**
 * A helper class for registering flash listeners and firing events.
 * When writing flash capable classes an instance of this class may be used to
 * maintain listeners and to fire flash events.
 * @see Flashable#addFlashListener(FlashListener)
 */
public class FlashEventSupport {
	private final Flashable source;
	/**
	 * The list is keyed by FlashListener.class. getListeners returns a new array, so listeners
	 * added or removed during a delivery do not change the loop in progress.
	 */
	private final EventListenerList listeners = new EventListenerList();

	/**
	 * Constructs a new flash event manager.
	 * @param source the source flashable object
	 */
	public FlashEventSupport(Flashable source) {
		this.source = source;
	}

	/**
	 * See {@link Flashable#addFlashListener(FlashListener)}.
	 * @param l a {@link FlashListener}
	 */
	public void addFlashListener(FlashListener l) {
		listeners.add(FlashListener.class, l);
	}

	/**
	 * See {@link Flashable#removeFlashListener(FlashListener)}.
	 * @param l a {@link FlashListener}
	 */
	public void removeFlashListener(FlashListener l) {
		listeners.remove(FlashListener.class, l);
	}

	/**
	 * Fires a <code>flashAccessible</code> event to all listeners.
	 * Only top-level flash modules should call this method;
	 * firing is not safe for subordinate modules.
	 * @see #fireFlashUpdated()
	 */
	public void fireFlashAccessible() {
		// this is safe from any thread
		EventDispatcher.enqueue(new Runnable() {
			@Override
			public void run() {
				// Runs later on the dispatcher, so the listener set is read at delivery time, not
				// when fireFlashAccessible was called.
				FlashEventSupport.this.internalFireFlashAccessible();
			}
		});
	}

	private void internalFireFlashAccessible() {
		FlashListener[] listeners = this.listeners.getListeners(FlashListener.class);
		FlashEvent fe = null;
		for (int i = 0; i < listeners.length; ++i) {
			// The event is built lazily: with no listeners none is created, and with several they
			// all receive the same FlashEvent instance.
			if (fe == null) fe = new FlashEvent(source);
			listeners[i].flashAccessible(fe);
		}
	}

	/**
	 * Fires a <code>flashInaccessible</code> event to all listeners.
	 * Only top-level flash modules should call this method;
	 * firing is not safe for subordinate modules.
	 * @see #fireFlashUpdated()
	 */
	public void fireFlashInaccessible() {
		// Unlike the other two fire methods, this one is not enqueued, so listeners run
		// synchronously before the method returns.
		FlashListener[] listeners = this.listeners.getListeners(FlashListener.class);
		FlashEvent fe = null;
		for (int i = 0; i < listeners.length; ++i) {
			if (fe == null) fe = new FlashEvent(source);
			listeners[i].flashInaccessible(fe);
		}
	}

	/**
	 * Fires a <code>flashUpdated</code> event to all listeners.
	 * <p>
	 * It is not possible to guarantee synchronous invocation. Do not depend
	 * on when this method fires the event if it is called from any thread
	 * other than that of the event dispatcher.
	 * If procedural dependence on some protocol exists that you must follow, manage
	 * the thread execution properly.
	 */
	public void fireFlashUpdated() {
		// this is safe from any thread
		EventDispatcher.enqueue(new Runnable() {
			@Override
			public void run() {
				FlashEventSupport.this.internalFireFlashUpdated();
			}
		});
	}

	private void internalFireFlashUpdated() {
		FlashListener[] listeners = this.listeners.getListeners(FlashListener.class);
		FlashEvent fe = null;
		for (int i = 0; i < listeners.length; ++i) {
			if (fe == null) fe = new FlashEvent(source);
			listeners[i].flashUpdated(fe);
		}
	}
}
