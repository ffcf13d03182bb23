/*
 * Keeps a version string that fits no known format, without parsing it.
 */
package com.pelravex.version;

public class UnrecognizedVersionNumber
		extends VersionNumber
{
	public UnrecognizedVersionNumber(String versionString)
	{
		super(versionString);
	}
}
