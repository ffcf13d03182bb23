/*
 * Holds an 8-byte World Wide Name parsed from colon-separated hex text or copied from a byte
 * array. Equality uses the bytes, and the text form is cached.
 */
package com.pelravex.hba;

import com.pelravex.system.device.WWN;

import java.text.ParseException;
import java.util.Arrays;

public class WWNImpl implements WWN {

	/** The unique identifier for an FC or Port device. */
	private final byte[] wwn = new byte[8];
	private transient String str = null;

	/**
	 * Reads two hex digits at every third character, so "10:00:…" gives 0x10 first, and separators
	 * are not checked. A non-hex pair throws ParseException at that pair's offset, and text under
	 * 23 characters fails in substring. The input text is kept verbatim as the toString result.
	 */
	public WWNImpl( final String str ) throws ParseException	// ie: 10:00:00:12:34:56:78:90
	{
		this.str = str;
		for ( int i=0; i<this.wwn.length; i++ ) {
			final int idx = i * 3;
			final String s = str.substring( idx, idx+2 );
			try {
				this.wwn[i] = (byte)Integer.parseInt( s, 16 );
			} catch ( final NumberFormatException nfe ) {
				final ParseException pe = new ParseException( "Invalid WWN: " + str, idx );
				pe.initCause( nfe );
				throw pe;
			}
		}
	}

	public WWNImpl( final byte[] wwn, final int offset) {
		// Copies exactly 8 bytes starting at offset; the source array is not kept.
		System.arraycopy( wwn, offset, this.wwn, 0, this.wwn.length );
	}

	@Override
	public byte[] toBytes()
	{
		final byte[] copy = new byte[ this.wwn.length ];
		System.arraycopy( this.wwn, 0, copy, 0, copy.length );
		return copy;
	}

    @Override
    public boolean equals( final Object o )
    {
        if ( o instanceof WWNImpl )
            return Arrays.equals( this.wwn, ((WWNImpl)o).wwn );
        return false;
    }

    @Override
    public int hashCode()
    {
    	// Only the last four bytes feed the hash, which stays consistent with equals because equal
    	// arrays hash alike.
    	return ((this.wwn[4]&0xFF) << 24) | ((this.wwn[5]&0xFF) << 16) | ((this.wwn[6]&0xFF) << 8) | (this.wwn[7]&0xFF);
    }

	@Override
	public String toString()
	{
		// Built once on first call from lower-case, zero-padded pairs joined by colons, so 0x0A
		// becomes "0a".
		if ( this.str == null ) {
			final StringBuffer sb = new StringBuffer( 0x20 );
			for ( int i=0; i<this.wwn.length; i++ ) {
				final String s = Integer.toHexString( this.wwn[i]&0xFF );
				if ( s.length() == 1 )
					sb.append( '0' );
				sb.append( s );
				if ( i < this.wwn.length - 1 )
					sb.append( ':' );
			}
			this.str = sb.toString();
		}
		return this.str;
	}
}
