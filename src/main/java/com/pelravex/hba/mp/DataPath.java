/*
 * Describes one I/O path to a LUN: where it leads, how it is configured and its counters, with
 * operations to reset, configure and identify the path. The Attributes values, including
 * BigInteger counters and read and write states, can be frozen by AttrHandler.newPathAttrs.
 */
package com.pelravex.hba.mp;

import com.pelravex.system.device.WWN;

import java.io.IOException;
import java.math.BigInteger;

public interface DataPath
{
	/**
	 * Gets an object to alias this object.
	 */
	public UserAliasable getUserAliasable() ;

	public Attributes getAttributes() ;

	public int getTarget() ;

	public long getLun() ;

	public WWN getPortName() ;

	public WWN getNodeName() ;

	public ControllerInfo getControllerInfo() ;

	/**
	 * Resets the statistics for this path. */
	public void reset() throws IOException ;

	/**
	 * Fails if not configurable.
	 */
	public void setModes( DataPath.Mode readMode, DataPath.Mode writeMode ) throws IOException ;

	/**
	 * Callers should check this before setModes, which fails when the path is not configurable.
	 */
	public boolean isConfigurable() ;

	public void identify( boolean on ) throws IOException ;

	public boolean isIdentifying() ;

	public boolean canIdentify() ;

	public DataPathSet getMemberSet() ;

	public interface Attributes
	{
		public State getReadState() ;

		public State getWriteState() ;

		public Mode getReadMode() ;

		public Mode getWriteMode() ;

		public boolean isLinkUp() ;

		public BigInteger getBytesRead() ;

		public BigInteger getBytesWritten() ;

		public BigInteger getCmdsProcessed() ;

		public BigInteger getReadsProcessed() ;

		public BigInteger getWritesProcessed() ;

		public BigInteger getCmdTime() ;

		public BigInteger getReadTime() ;

		public BigInteger getWriteTime() ;

		public int getPortID() ;

		public BigInteger getErrorCount() ;
	}

	/**
	 * The private constructor makes the five constants the only instances, so Mode values can be
	 * compared by identity.
	 */
	public static final class Mode
	{
		public static final Mode PREFERRED = new Mode("Preferred") ;
		public static final Mode ALTERNATE = new Mode("Alternate") ;
		public static final Mode DISABLED = new Mode("Disabled") ;
		public static final Mode MULTIPLE = new Mode("Multiple") ;
		public static final Mode UNKNOWN = new Mode("Unknown") ;

		private String tostring ;

		private Mode( final String mode )
		{
			tostring = mode ;
		}
		
		public String toString()
		{
			return tostring ;
		}
	}

	public static enum State
	{
		ACTIVE("Active", 0),
		/**
		 * The display text for STANDBY is "Alternate", which matches the ALTERNATE mode name
		 * rather than the constant's own name.
		 */
		STANDBY("Alternate", 1),
		DISABLED("Disabled", 2),
		FAILED("Failed", 3),
		MULTIPLE("Multiple", 255),
		UNKNOWN("Unknown", 256) ;

		private final String tostring ;

		private State( String state, int value )
		{
			tostring = state ;
		}
		
		public String toString()
		{
			return tostring ;
		}
	}
}
