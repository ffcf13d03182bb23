/*
 * Base of the NVRAM failures, thrown as an IOException, with an optional cause for wrapped errors.
 */
package com.pelravex.hba.nvram;

import java.io.IOException;

/**
 * The NVRAM could not be read, written or converted.
 */
@SuppressWarnings("serial")
public class NvRamException extends IOException {

	public NvRamException(String message) {
		super(message);
	}

	public NvRamException(String message, Throwable cause) {
		super(message, cause);
	}
}
