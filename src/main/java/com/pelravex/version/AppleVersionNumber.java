/*
 * Parses a major.minor version that may have a third number and may end in a stage letter with a
 * build number, and fills the major and minor fields of VersionNumber. The stage and build are
 * returned only when present; otherwise the inherited getters answer. A string that does not match
 * throws ParseException at offset 0.
 */
package com.pelravex.version;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// major.minor[.bugfix][stage build], the stage being d, a, b or f (e.g. 3.20b5)
public class AppleVersionNumber
		extends VersionNumber
{
	/**
	 * The third number is matched but not captured, so it is dropped. Group 3 is the stage letter
	 * and group 4 its build number.
	 */
	private static final Pattern FORMAT = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.\\d+)?(?:([dabf])(\\d+))?");
	
	private Character controlCode = null;
	private int buildNumber = 0;
	
	public AppleVersionNumber(String versionString)
		throws ParseException
	{
		super(versionString);
		
		Matcher m = FORMAT.matcher(versionString);
		if (!m.matches())
		{
			throw new ParseException(versionString + " is not an Apple version number.", 0);
		}
		majorNumber = Integer.parseInt(m.group(1));
		minorNumber = Integer.parseInt(m.group(2));
		// For example, 3.20b5 gives major 3, minor 20, control code b and build 5, while 3.20
		// leaves controlCode null.
		if (m.group(3) != null)
		{
			controlCode = m.group(3).charAt(0);
			buildNumber = Integer.parseInt(m.group(4));
		}
	}
	
	public int getBuildNumber()
		throws NoSuchFieldException
	{
		return controlCode != null ? buildNumber : super.getBuildNumber();
	}
	
	public char getControlCode()
		throws NoSuchFieldException
	{
		return controlCode != null ? controlCode : super.getControlCode();
	}
}
