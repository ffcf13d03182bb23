/*
 * Reports a failed operating system call, as an IOException and separate from driver status
 * errors.
 */
package com.pelravex.hba;

import java.io.IOException;

/**
 * A failed operating system call on the path to the driver.
 */
@SuppressWarnings("serial")
public class SysCallException extends IOException
{
	public SysCallException(String message)
	{
		super(message);
	}
}
