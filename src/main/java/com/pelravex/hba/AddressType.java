/*
 * Names the four address types, and each one carries the label that toString returns for display.
 */
package com.pelravex.hba;

/**
 * The kinds of address an adapter channel has. toString gives the display label.
 */
public enum AddressType
{
	NODE_NAME( "Node Name" ),
	PORT_NAME( "Port Name" ),
	SAS_ADDRESS( "SAS Address" ),
	PERM_MAC_ADDR( "MAC Address" );

	private final String label;

	private AddressType( final String label )
	{
		this.label = label;
	}

	@Override
	public String toString()
	{
		return this.label;
	}
}
