/*
 * Anything that has a name, a VersionNumber and a Date.
 */
package com.pelravex.version;

import java.util.Date;

public interface Versionable
{
	public String getName();
	
	public VersionNumber getVersion();
	
	public Date getDate();
}
