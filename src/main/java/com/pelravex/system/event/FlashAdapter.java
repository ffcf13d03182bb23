/*
 * Empty implementations of all three FlashListener callbacks, so a subclass overrides only the
 * flash events it cares about.
 */
package com.pelravex.system.event;

/**
 * An abstract adapter class for receiving flash events.
 */
public abstract class FlashAdapter implements FlashListener {
    protected FlashAdapter() {
    }

    @Override
    public void flashAccessible(FlashEvent fe) {

    }

    @Override
    public void flashInaccessible(FlashEvent fe) {

    }

    @Override
    public void flashUpdated(FlashEvent fe) {

    }
}
