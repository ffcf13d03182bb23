/*
 * Thrown when a stored NVRAM value is out of range; callers can catch it as an NvRamException.
 */
package com.pelravex.hba.nvram;

/**
 * An NVRAM setting holds a value that is not valid for the adapter.
 */
@SuppressWarnings("serial")
public class InvalidDataException extends NvRamException {

	public InvalidDataException(String message) {
		super(message);
	}

	public InvalidDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
