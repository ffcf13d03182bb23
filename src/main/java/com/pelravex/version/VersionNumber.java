/*
 * Base class for parsed version strings, keeping the original text for toString plus major and
 * minor numbers that subclasses fill in. The static factory picks a concrete subclass by trying
 * one constructor and falling back to another on NumberFormatException. Comparison uses only the
 * major and minor numbers; build number and control code throw NoSuchFieldException unless a
 * subclass overrides them.
 */
package com.pelravex.version;

import java.text.ParseException;

public abstract class VersionNumber
		implements Comparable
{
	protected String versionString = null;

	protected int majorNumber = 0;
	protected int minorNumber = 0;
	
	protected VersionNumber(String versionString)
	{
		this.versionString = versionString;
	}
	
	public int getBuildNumber()
		throws NoSuchFieldException
	{
		throw new NoSuchFieldException(getClass().getName() 
				+ " version numbers have no build number.");
	}
	
	public char getControlCode()
		throws NoSuchFieldException
	{
		throw new NoSuchFieldException(getClass().getName() 
				+ " version numbers have no control code.");
	}
	
	public int getMajorNumber()
	{
		return majorNumber;
	}
	
	public int getMinorNumber()
	{
		return minorNumber;
	}
	
	// Orders by major number, then by minor number.
	public int compareTo (Object o)
		throws ClassCastException
	{
		// A non-VersionNumber argument fails this cast with ClassCastException. Builds are
		// ignored, so two 2.1 versions with different build numbers compare as 0.
		VersionNumber rhs = (VersionNumber) o;
		
		if (getMajorNumber() < rhs.getMajorNumber())
		{
			return -1;
		}
		else if (getMajorNumber() > rhs.getMajorNumber())
		{
			return 1;
		}
		else if (getMinorNumber() < rhs.getMinorNumber())
		{
			return -1;
		}
		else if (getMinorNumber() > rhs.getMinorNumber())
		{
			return 1;
		}
		else 
		{
			return 0;
		}
	}
	
	public String toString()
	{
		return versionString;
	}
	
	public static VersionNumber createVersionNumber(String versionString)
		throws ParseException
	{
		if (versionString == null)
		{
			// A null string is never parsed; it goes straight to the unrecognized subclass.
			return new UnrecognizedVersionNumber(null);
		}
		
		// Try the Microsoft format first, falling back to the Apple format.
		try 
		{
			return new MicrosoftVersionNumber(versionString);
		}
		catch (NumberFormatException nfe)
		{
			// Any exception from this fallback constructor propagates to the caller.
			return new AppleVersionNumber(versionString);
		}
	}
}
