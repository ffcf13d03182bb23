/*
 * Service exception for unreadable input. The one-argument form covers errors found in the data
 * itself, where there is no cause.
 */
package com.pelravex.service;

/**
 * Signals a failure reading service data from its transfer form.
 */
public class UnmarshalException extends ServiceException
{
    public UnmarshalException(String message)
    {
        super(message);
    }

    public UnmarshalException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
