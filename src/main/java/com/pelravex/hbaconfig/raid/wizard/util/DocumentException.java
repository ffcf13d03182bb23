/*
 * Abstract checked exception. Subclasses must pass both a message and a cause through the
 * protected constructor; it cannot be thrown directly.
 */
package com.pelravex.hbaconfig.raid.wizard.util;

/**
 * <code>DocumentException</code> is the base of the exceptions used to
 * propagate validation errors of <code>Document</code> operations.
 */
public abstract class DocumentException extends Exception
{
	
	private static final long serialVersionUID = 1L;
	
	protected DocumentException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
}
