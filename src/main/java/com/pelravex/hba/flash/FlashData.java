/*
 * Holds one flash image and the data that goes with it, and records which of four layouts it came
 * from. FlashBundleFile.getData picks the constructor: bundle version 2 or 3 gives UNTYPED with
 * only a version, revisions 0 and -1 give RAW with an algorithm, and revision 1 gives SCRIPT when
 * a Script.lnk exists and FMAPI otherwise. All public constructors route through the private one,
 * so every instance has a non-null compatible ID, and the algorithm is -1 for every type except
 * RAW.
 */
package com.pelravex.hba.flash;

import com.pelravex.system.OperatingSystem;

/**
 * Represents a single flash image, plus all the associated data, e.g. algorithm
 * and updater script.
 */
public class FlashData
{
	private OperatingSystem os ;
	private byte[] flash ;
	private byte[] script ;
	private int algorithm ;
	private Type type ;
	private String compatible ;

	private final String version ;

	public static enum Type
	{
		RAW("Raw Image"),
		FMAPI("FMAPI Image"),
		SCRIPT("Script Image"),
		UNTYPED("Untyped Image");

		private final String toString ;

		private Type( String toString )
		{
			this.toString = toString ;
		}

		public String toString()
		{
			return toString ;
		}
	}

	private FlashData( final String compatibleID, final OperatingSystem os, final Type type, final byte[] flash, final byte[] script, final int algorithm, final String version )
	{
		compatible = compatibleID ;
		this.os = os ;
		this.type = type ;
		this.flash = flash ;
		this.script = script ;
		this.algorithm = algorithm ;
		this.version = version ;

		// The fields are assigned before this check, but the exception leaves the constructor, so
		// no instance with a null ID escapes.
		if( compatible == null )
			throw new NullPointerException() ;
	}

	FlashData( final String compatibleID, final OperatingSystem os, final byte[] flash, final int algorithm, final String version )
	{
		this( compatibleID, os, Type.RAW, flash, null, algorithm, version ) ;
	}

	FlashData( final String compatibleID, final OperatingSystem os, final byte[] flash, final String version )
	{
		this( compatibleID, os, Type.FMAPI, flash, null, -1, version ) ;
	}

	FlashData( final String compatibleID, final OperatingSystem os, final byte[] flash, final byte[] script, final String version )
	{
		this( compatibleID, os, Type.SCRIPT, flash, script, -1, version ) ;

		// Checked after delegation because Java requires this(...) to be the first statement.
		if( script == null )
			throw new NullPointerException() ;
	}

	FlashData( final String compatibleID, final OperatingSystem os, final String version )
	{
		this( compatibleID, os, Type.UNTYPED, null, null, -1, version ) ;
	}

	/** Return the flash algorithm for the hardware, or -1 if none is set. */
	public final int getAlgorithm()
	{
		return algorithm ;
	}

	/** Returns the actual flash image. Null for {@link Type#UNTYPED}. */
	public final byte[] getFlash()
	{
		return flash ;
	}

	/** Returns the version bundled with the image. Valid for all types. */
	public final String getVersion()
	{
		return version ;
	}

	public final OperatingSystem getTargetOS()
	{
		return os ;
	}

	public final Type getType()
	{
		return type ;
	}

	public byte[] getScript()
	{
		return script ;
	}

	public String toString()
	{
		final int length = flash == null ? 0 : flash.length ;
		final StringBuffer buf = new StringBuffer( 512 ) ;
		buf.append( "Data length: " ).append( length ).append( ", algorithm: " ) ;
		buf.append( algorithm ).append( ", os: " ).append( os ).append( ", type: " ) ;
		buf.append( type ).append( ", first bytes are:\n\t" ) ;
		// Dumps at most the first 256 bytes as up to 16 rows of 16 hex pairs; for example, a
		// 20-byte image gives one full row, a line break, then a row of 4 bytes.
		for( int j = 0 ; j < 16 && j * 16 < length ; j++ )
		{
			for( int i = 0 ; i < 16 && (j * 16) + i < length ; i++ )
			{
				String s = Integer.toHexString( 0xFF & flash[(j * 16) + i] ) ;
				// Pads single-digit values such as 0x0A to two characters so the columns line up.
				if( s.length() == 1 )
					buf.append( 0 ) ;
				buf.append( s ).append( ' ' ) ;
			}
			// Breaks the line only when another row follows, so the dump never ends with an empty
			// line.
			if( j != 15 && (j + 1) * 16 < length )
				buf.append( '\n' ).append( '\t' ) ;
		}

		return buf.toString() ;
	}
}
