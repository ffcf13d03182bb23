/*
 * Lists the link topologies, and toString returns the display text rather than the constant name.
 */
package com.pelravex.hba;

/**
 * Fibre Channel link topology. toString gives the display text.
 */
public enum Topology
{
	LOOP( "Loop" ),
	PTP( "Point-to-Point" ),
	UNKNOWN( "Unknown" );

	private final String tostring;

	private Topology( final String tostring )
	{
		this.tostring = tostring;
	}

	@Override
	public String toString()
	{
		return this.tostring;
	}
}
