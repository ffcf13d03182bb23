/*
 * FlashException for an image that does not match its target device, built from a message.
 */
package com.pelravex.system.device;

/**
 * Signals that a flash image does not match the device it is meant for.
 */
public class FlashMismatchException extends FlashException {

    public FlashMismatchException(String message) {
        super(message);
    }
}
