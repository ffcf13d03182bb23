/*
 * FlashException for a device or flash that cannot perform the requested operation; it takes only
 * a message.
 */
package com.pelravex.system.device;

/**
 * Signals that a device or its flash does not support the requested operation.
 */
public class FlashNotSupportedException extends FlashException {

    public FlashNotSupportedException(String message) {
        super(message);
    }
}
