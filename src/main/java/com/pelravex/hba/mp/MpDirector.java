package com.pelravex.hba.mp;

import com.pelravex.hba.IoctlProvider;

import java.io.IOException;

/**
 * A class for controlling and querying the multipath IOCTL.
 */
public class MpDirector
{
	/**
	 * Static methods only, so no instances are made.
	 */
	private MpDirector()
	{
		super();
	}

	/**
	 * Queries and IOCTL support for multipath availability.
	 * 
	 * @param support A valid IoctlSupport object, configured with the relevent
	 *            target and file object references.
	 * 
	 * @return True if multipath support is available, otherwise false.
	 */
	public static boolean isEnabled(final MpIoctlSupport support)
	{
		try
		{
			IoctlProvider provider = support.getMpProvider();
			
			if (provider == null)
			{
				return false;
			}
			
			byte func = 0;
			
			// A probe with function 0. Only whether execute throws matters, and the returned
			// status is not checked.
			provider.execute(new MultipathIoctl(func, 1, 0, MpIoctlCtrlInfo.class, 0, -1));

			return true;
		}
		catch (final IOException ioe)
		{
			return false;
		}
	}

	/**
	 * Sends a request to the IoctlSupport object to rediscover mulitpath
	 * devices.
	 * 
	 * @param support
	 *            The IoctlSupport object to receive the rescan request.
	 * 
	 * @throws IOException
	 *             If the request could not be sent, or was sent but processing failed.
	 **/
	public static void rescan(final MpIoctlSupport support) throws IOException
	{
		IoctlProvider provider = support.getMpProvider();

		if (provider != null)
		{
			byte func = 17;
			MultipathIoctl ioctl = new MultipathIoctl(func, 1, 0, null, 0, -1);

			provider.execute(ioctl);

			byte status = ioctl.getMpStatus();

			if (status != 0)
			{
				throw new MultipathException(status);
			}
		}
		else
		{
			// With no provider, failure is reported rather than silently skipped, unlike
			// isEnabled, which returns false.
			throw new IOException("The rescan command could not be sent to " + support.getName());
		}
	}
}
