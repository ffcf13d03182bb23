/*
 * Reports a failed driver status for a command, as an IOException.
 */
package com.pelravex.hba;

import java.io.IOException;

/**
 * An error status reported by the driver for an ioctl command.
 */
@SuppressWarnings("serial")
public class DriverException extends IOException
{
	public DriverException(String message)
	{
		super(message);
	}
}
