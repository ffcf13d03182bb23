/*
 * Checked exception for failed reads or writes of persistent storage, with or without a cause.
 */
package com.pelravex.system.store;

/**
 * Signals a failure reading or writing a persistent storage.
 */
public class StorageException extends Exception {

    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
