package com.pelravex.system;

import java.nio.ByteBuffer;

/**
 * Dispatches binary driver events to a driver.
 */
public interface BinaryEventDispatcher {

    /**
     * Returns true when the event is handled.
     */
    boolean dispatch(int type, ByteBuffer event);
}
