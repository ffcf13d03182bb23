package com.pelravex.hba.mp;

/**
 * Specific to attributes. Supplies the alias that an attribute proxy
 * reports, without exposing Proxy to the dependent objects.
 */
interface Aliasable
{
	/**
	 * Name kept by AttrHandler for equality. Non-aliasable objects get "".
	 */
	String getAlias();
}
