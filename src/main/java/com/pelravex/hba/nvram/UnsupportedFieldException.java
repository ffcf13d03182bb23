/*
 * Signals a field this adapter lacks, and is not declared on the methods that throw it.
 */
package com.pelravex.hba.nvram;

/**
 * The NVRAM of this adapter has no such setting. Callers check the matching supports method
 * first, so this is unchecked.
 */
@SuppressWarnings("serial")
public class UnsupportedFieldException extends RuntimeException {

	public UnsupportedFieldException(String message) {
		super(message);
	}
}
