/*
 * A checked exception, kept apart from IOException, so callers must handle it separately.
 */
package com.pelravex.hba.vda;

/**
 * The adapter's configuration was changed by someone else since it was last read.
 */
public class ExternalModificationException extends Exception
{
    public ExternalModificationException(String message)
    {
        super(message);
    }
}
