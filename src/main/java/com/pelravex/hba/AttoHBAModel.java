package com.pelravex.hba;

/**
 * This <code>enum</code> defines the different adapter
 * model families.
 */
public enum AttoHBAModel
{
	/**
	 * Declared first, so DEFAULT has ordinal 0.
	 */
	DEFAULT,

	/**
	 * The Thunderlink 2082 adapter.
	 */
	TLFC_2082,

	/**
	 * The model of this adapter is not known.
	 */
	UNKNOWN
}
