/*
 * Checked exception for service failures. The message-only form fixes the cause permanently as
 * null.
 */
package com.pelravex.service;

/**
 * A checked service exception.
 *
 */
public class ServiceException extends Exception
{
    public ServiceException(String message)
    {
        super(message);
        initCause(null);
    }
    
    public ServiceException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
