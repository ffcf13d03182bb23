/*
 * Thrown when no NVRAM access exists at all, as a narrower NvRamException.
 */
package com.pelravex.hba.nvram;

/**
 * The adapter, driver or host gives no access to the NVRAM.
 */
@SuppressWarnings("serial")
public class NvRamNotSupportedException extends NvRamException {

	public NvRamNotSupportedException(String message) {
		super(message);
	}
}
