/*
 * Parses two to four dot-separated integers into the major, minor and optional build numbers.
 * Anything else throws NumberFormatException.
 */
package com.pelravex.version;

// Dotted numbers: major.minor[.build[.revision]]
public class MicrosoftVersionNumber
		extends VersionNumber
{
	private Integer buildNumber = null;
	
	public MicrosoftVersionNumber(String versionString)
		throws NumberFormatException
	{
		super(versionString);
		
		// The -1 limit keeps trailing empty parts, so "1.2." splits into three parts and fails in
		// parseInt instead of being read as 1.2.
		String[] parts = versionString.split("\\.", -1);
		if (parts.length < 2 || parts.length > 4)
		{
			throw new NumberFormatException(versionString + " is not a Microsoft version number.");
		}
		int[] numbers = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
		{
			numbers[i] = Integer.parseInt(parts[i]);
		}
		majorNumber = numbers[0];
		minorNumber = numbers[1];
		if (numbers.length > 2)
		{
			buildNumber = numbers[2];
		}
	}
	
	/**
	 * With only two parts, buildNumber stays null and the superclass answers.
	 */
	public int getBuildNumber()
		throws NoSuchFieldException
	{
		return buildNumber != null ? buildNumber : super.getBuildNumber();
	}
}
