/*
 * Holds the application's version string and build date, read once from a serialized Versionable
 * in the classpath resource "VersionInfo/attonfcd". When the resource is missing or cannot be
 * read, it falls back to "????" and the time the instance was created. Both values are final, and
 * the singleton is created on the first call to getInstance.
 */
package com.pelravex.attonfcd;

import com.pelravex.version.Versionable;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages the version information for the application.
 */
public final class VersionManager
{
	private final String versionString;
	private final Date buildDate;
	
	private static VersionManager INSTANCE = null;
	
	private VersionManager()
	{
		Versionable versionInfo = null;
		
		ClassLoader classloader = ClassLoader.getSystemClassLoader();
		// The system class loader is used, so the resource must be on the application class path.
		InputStream inputStream = classloader.getResourceAsStream("VersionInfo/attonfcd");

		if(inputStream != null)
		{
			try
			{
				final ObjectInputStream ois =
					new ObjectInputStream(inputStream);
				
				versionInfo = (Versionable) ois.readObject();
				
				// Closing the object stream also closes the underlying resource stream.
				ois.close();
			}
			catch(final Exception e)
			{
				// The version info is not a critical piece, so log a warning and continue
				Logger logger = Logger.getLogger(AttonfcdApp.class.getName());
				logger.log(Level.WARNING, "An error occured reading the version information - " + e.getMessage(), e);
			}
			
			// Reached both when reading threw and when the object read was null; either case uses
			// the fallback.
			if(versionInfo == null)
			{
				versionString = "????";
				// The fallback build date is the moment of construction, not a real build time.
				buildDate = new Date();
			}
			else
			{
				versionString = versionInfo.getVersion().toString();
				buildDate = versionInfo.getDate();
			}
		}
		else
		{
			versionString = "????";
			buildDate = new Date();
		}
	}
	
	public static VersionManager getInstance()
	{
		// Created lazily on the first call and returned unchanged on every later call.
		if(INSTANCE == null)
		{
			INSTANCE = new VersionManager();
		}
		
		return INSTANCE;
	}
	
	public final String getVersionString()
	{
		return versionString;
	}
	
	public final Date getBuildDate()
	{
		return buildDate;
	}
}
