package com.pelravex.hba.flash;

import com.pelravex.system.OperatingSystem;
import com.pelravex.system.device.FlashMismatchException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Entry point for flash updates. Knows about format differences and does
 * conversions.
 * 
 * Contains meta data: compatible adapters, file revision info
 */
public final class FlashBundleFile
{
//	The bundle file is a jar file, so its entries are read through JarFile.
	protected final JarFile jar ;

	private final List<String> compatibleIDs ;

	/**
	 * Opens the flash file and reads its meta data.
	 * 
	 * @param file The flash bundle file.
	 * @throws IOException
	 */
	public FlashBundleFile( final File file ) throws IOException
	{
		// The jar stays open for the life of this object because getData reads its entries later.
		jar = new JarFile(file);
		final Enumeration entries = jar.entries();
		// Length of the prefix, 19, so each ID is the entry name with the prefix cut off.
		final int index = "Compatibility List/".length();
		final List<String> compatibleIDs = new ArrayList<String>();
		while(entries.hasMoreElements())
		{
			final ZipEntry ze = (ZipEntry)entries.nextElement();
			final String name = ze.getName();
			// Skips the folder entry itself and any ID shorter than two characters, since the name
			// must have at least 21 characters.
			if( name.length() > (index + 1) && name.startsWith( "Compatibility List/" ) )
			{
				compatibleIDs.add( name.substring(index) );
			}
		}

		// IDs keep the jar's entry order, and callers cannot change the list.
		this.compatibleIDs = Collections.unmodifiableList(compatibleIDs);
	}

	public FlashBundleFile( String file ) throws IOException
	{
		this( new File(file) );
	}

	/**
	 * Actually extracts an image from a file. This may involve resolving links,
	 * or converting legacy file formats.
	 * 
	 * @param os Intended target operating system on the client.
	 * @param id The ID to get data for. This must be a valid compatible ID as
	 * returned by {@link #getCompatibleIDs()}.
	 * @throws FlashMismatchException The ZIP file structure is not compatible
	 * with this API.
	 * @throws IOException
	 */
	public FlashData getData( final OperatingSystem os, final String id )
		throws
			IOException
	{
		// Only bundle versions 1 to 3 are accepted. A missing BundleVersion entry counts as -1 and
		// is rejected as too old.
		final int bundleVer = getBundleVersion();
		if( bundleVer > 3 )
			throw new FlashMismatchException("The firmware requires a newer version of this application");
		if( bundleVer < 1 )
			throw new FlashMismatchException("This firmware is no longer supported by this version of the application");
	
		// The ID's entry holds the root folder for that adapter. An empty root means the OS folder
		// sits at the top of the jar.
		final LinkEntry rootLink = getLink( "Compatibility List/", id );
		if(rootLink == null)
			throw new FlashMismatchException("The firmware is not compatible with this adapter");
	
		final StringBuffer root = new StringBuffer(50);
		root.append(new String(getEntryContents( rootLink.entry )).trim());
		if(root.length() != 0)
			root.append('/');
		// All Windows variants share one "Windows" folder, so a root of "fw" gives "fw/Windows".
		if( bundleVer >= 1 && os.isWindows() )
			root.append("Windows");
		else
			root.append(os.getOsDotName());
		final String basePath = root.toString();

		// Versions 2 and 3 carry only a version string, so the result is an untyped FlashData with
		// no image.
		if( bundleVer >= 2 )
		{
			final String version = getStringData( resolveLink( basePath, "Version.lnk" ) );
			return new FlashData( id, os, version );
		}
		else
		{
			final int revision = getRevision( basePath );
			// Revision 0 gives a raw image with an algorithm. Revision 1 gives an FMAPI or script
			// image. -1 means no readable Revision.lnk and selects the oldest layout.
			switch( revision )
			{
			case 0:
			{
				final byte[] flash = getBinaryData( resolveLink( basePath, "Firmware.lnk" ) );
				final int algorithm = getNumberData( resolveLink( basePath, "Algorithm.lnk" ) );
				final String version = getStringData( resolveLink( basePath, "Version.lnk" ) );
				return new FlashData( id, os, flash, algorithm, version );
			}
			case 1:
			{
				final byte[] flash = getBinaryData( resolveLink( basePath, "Firmware.lnk" ) );
				final String version = getStringData( resolveLink( basePath, "Version.lnk" ) );
				// Script.lnk is optional: its presence alone decides between a script image and an
				// FMAPI image.
				final LinkEntry link = getLink( basePath, "Script.lnk" );
				if( link != null )
				{
					final byte[] script = getBinaryData( resolveLink( link ) );
					return new FlashData( id, os, flash, script, version );
				}
				else
				{
					return new FlashData( id, os, flash, version );
				}
			}
			case -1:
			{
				final LinkEntry le = getLink( basePath, "FlashImage.lnk" );
				// A missing FlashImage.lnk means the bundle has no image for this OS, so this is
				// reported as an IOException, not a mismatch.
				if(le == null)
					throw new IOException("This file does not support " + os.getName());
				final byte[] flash = getBinaryData( resolveLink( le ) );
				final int algorithm = getNumberData( resolveLink( basePath, "Algorithm.lnk" ) );
				final String version = getStringData( resolveLink( basePath, "Version.lnk" ) );
				return new FlashData( id, os, flash, algorithm, version );
			}
			default:
				System.err.println("Unknown revision: " + revision);
				throw new FlashMismatchException("The file is not compatible with this application");
			}
		}
	}

	/**
	 * @return A resource containing a list of compatible adapters. The list
	 * should be considered read only.
	 */
	public List<String> getCompatibleIDs()
	{
		return compatibleIDs;
	}

	private LinkEntry getLink( final String dir, final String link )
	{
		// Accepts a folder with or without a trailing slash: ("a/Windows", "Version.lnk") gives
		// "a/Windows/Version.lnk".
		final String path = dir.endsWith("/") ? (dir + link) : dir + '/' + link;
		final ZipEntry ze = jar.getEntry(path);
		return ze != null ? new LinkEntry(ze) : null;
	}

	private TargetEntry resolveLink( final LinkEntry linkEntry )
		throws
			IOException
	{
		final ZipEntry le = linkEntry.entry;
		// The link's bytes, decoded with the platform charset and not trimmed, must be the exact
		// entry name of the target.
		final ZipEntry ze = jar.getEntry(new String(getEntryContents(le)));
		if(ze == null)
			throw new IOException( le.getName() + " does not contain valid data" );
		return new TargetEntry(ze);
	}

	private TargetEntry resolveLink( final String dir, final String link )
		throws
			IOException
	{
		final LinkEntry linkEntry = getLink(dir, link);
		if(linkEntry == null)
			throw new IOException( "There is no entry \"" + link + "\" in " + dir );
		return resolveLink( linkEntry );
	}

	/**
	 * Gets the revision stored behind "Revision.lnk" in the given folder.
	 * Older files have no such link.
	 * 
	 * @return The revision information, or -1 if it's not available.
	 */
	private int getRevision( final String basePath )
	{
		// Any failure, whether a missing link, a missing target or a bad number, is reported as -1
		// and never thrown.
		try
		{
			return getNumberData( resolveLink( basePath, "Revision.lnk" ) );
		}
		catch( final IOException ioe )
		{
			return -1;
		}
	}

	private int getBundleVersion()
		throws
			IOException
	{
		final ZipEntry entry = jar.getEntry("BundleVersion");
		if(entry == null)
			return -1;
		return getNumberData(entry);
	}

	private int getNumberData( final TargetEntry target )
		throws
			IOException
	{
		return getNumberData( target.entry );
	}

	/**
	 * Integer.decode accepts decimal, "0x"/"#" hex and leading-zero octal, so "0x10" is 16 and
	 * "010" is 8. Surrounding whitespace makes it fail.
	 */
	private int getNumberData( final ZipEntry target )
		throws
			IOException
	{
		try
		{
			final String value = new String( getEntryContents( target ) );
			return Integer.decode( value ).intValue();
		}
		catch(final NumberFormatException nfe)
		{
			// Number errors are rethrown as IOException so callers handle only one failure type.
			final IOException ioe = new IOException(nfe.toString());
			ioe.initCause(nfe);
			throw ioe;
		}
	}

	private byte[] getBinaryData( final TargetEntry target )
		throws
			IOException
	{
		return getEntryContents( target.entry );
	}

	private String getStringData( final TargetEntry target )
		throws
			IOException
	{
		return new String( getEntryContents( target.entry ) );
	}

	/**
	 * Reads the whole entry into memory. The stream is closed even if reading fails.
	 */
	private byte[] getEntryContents( final ZipEntry zipEntry ) throws IOException
	{
		final ByteArrayOutputStream entryBytes = new ByteArrayOutputStream();
		final InputStream is = jar.getInputStream(zipEntry);
		try
		{
			final byte[] buffer = new byte[4096];
			int ret;
			while((ret = is.read(buffer, 0, buffer.length)) != -1)
			{
				entryBytes.write(buffer, 0, ret);
			}
		}
		finally
		{
			is.close();
		}

		return entryBytes.toByteArray();
	}

	/**
	 * LinkEntry and TargetEntry are separate types so that an unresolved link cannot be read as
	 * data by mistake.
	 */
	private static final class LinkEntry
	{
		private final ZipEntry entry;

		LinkEntry( final ZipEntry entry )
		{
			this.entry = entry;
		}
	}

	private static final class TargetEntry
	{
		private final ZipEntry entry;

		TargetEntry( final ZipEntry entry )
		{
			this.entry = entry;
		}
	}
}
