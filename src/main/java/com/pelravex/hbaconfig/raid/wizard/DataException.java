/*
 * Checked exception carrying a message, and optionally a cause, for wizard page data that fails
 * validation or saving.
 */
package com.pelravex.hbaconfig.raid.wizard;

/**
 * Thrown when a wizard page's input data is invalid or cannot be saved.
 */
public class DataException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataException( String message ) {
        super(message);
    }

    public DataException( String message, Throwable cause ) {
        super(message, cause);
    }

}
