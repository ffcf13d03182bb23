/*
 * A fixed set of link speed constants, each carrying only its display label. The private
 * constructor allows no other instances, and since equals is not overridden, speeds compare by
 * identity.
 */
package com.pelravex.hba;

public final class LinkSpeed
{
	public static final LinkSpeed _1GB      = new LinkSpeed( "1 Gb/s" );
	public static final LinkSpeed _1_5GB    = new LinkSpeed( "1.5 Gb/s" );
	public static final LinkSpeed _2GB      = new LinkSpeed( "2 Gb/s" );
	public static final LinkSpeed _3GB      = new LinkSpeed( "3 Gb/s" );
	public static final LinkSpeed _4GB      = new LinkSpeed( "4 Gb/s" );
	public static final LinkSpeed _6GB      = new LinkSpeed( "6 Gb/s" );
	public static final LinkSpeed _8GB      = new LinkSpeed( "8 Gb/s" );
	public static final LinkSpeed _10GB     = new LinkSpeed( "10 Gb/s" );
	/**
	 * Declaration order does not follow speed, since UNKNOWN and 100 Mb/s sit between 10 and 40
	 * Gb/s. An instance yields only its label, such as "10 Gb/s", and no numeric rate.
	 */
	public static final LinkSpeed UNKNOWN   = new LinkSpeed( "Unknown" );
	public static final LinkSpeed _100MB    = new LinkSpeed( "100 Mb/s" );
	public static final LinkSpeed _40GB     = new LinkSpeed( "40 Gb/s" );
	public static final LinkSpeed _12GB     = new LinkSpeed( "12 Gb/s" );
	public static final LinkSpeed _16GB     = new LinkSpeed( "16 Gb/s" );
	public static final LinkSpeed _32GB     = new LinkSpeed( "32 Gb/s" );
	public static final LinkSpeed _50GB     = new LinkSpeed( "50 Gb/s" );
	public static final LinkSpeed _100GB    = new LinkSpeed( "100 Gb/s" );
	public static final LinkSpeed _48GB     = new LinkSpeed( "48 Gb/s" );
	public static final LinkSpeed _64GB     = new LinkSpeed( "64 Gb/s" );
	public static final LinkSpeed _96GB     = new LinkSpeed( "96 Gb/s" );
	public static final LinkSpeed _128GB    = new LinkSpeed( "128 Gb/s" );
	public static final LinkSpeed _192GB    = new LinkSpeed( "192 Gb/s" );
	public static final LinkSpeed _256GB    = new LinkSpeed( "256 Gb/s" );

	private final String tostring;

	private LinkSpeed( final String topology )
	{
		this.tostring = topology;
	}

	@Override
	public String toString(){
		return this.tostring;
	}
}
