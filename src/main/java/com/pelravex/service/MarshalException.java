/*
 * Service exception that always carries the underlying cause of a failed conversion.
 */
package com.pelravex.service;

/**
 * Signals a failure converting service data to its transfer form.
 */
public class MarshalException extends ServiceException
{
    public MarshalException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
