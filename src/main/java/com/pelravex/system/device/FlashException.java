/*
 * Base IOException for flash failures; its subclasses separate image mismatches from unsupported
 * operations, so one catch covers all.
 */
package com.pelravex.system.device;

import java.io.IOException;

/**
 * Signals a failure accessing or updating a device's flash.
 */
public class FlashException extends IOException {

    public FlashException() {
        super();
    }

    public FlashException(String message) {
        super(message);
    }

    public FlashException(String message, Throwable cause) {
        super(message, cause);
    }
}
