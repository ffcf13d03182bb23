package com.pelravex.hba;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides the infrastructure to easily implement the {@link
 * IoctlProvider} interface.  New drivers supporting the ioctl interface
 * should extend this class instead of implementing the IoctlProvider
 * interface directly.
 */
public abstract class AbstractIoctlProvider implements IoctlProvider
{
	private static Logger LOG = Logger.getLogger("com.pelravex.hba.IoctlProvider");

	/* Set of classes to log via the com.pelravex.hba.IoctlProvider logger. */
	private static Set<String> LOGGED_IOCTLS;

   static {
		// The property is a comma-separated list of fully qualified HwIoctl class names. Commands
		// of those exact runtime classes are hex-dumped at INFO before and after execution. When
		// the property is unset or empty, nothing is dumped.
		String prop = System.getProperty("com.pelravex.hba.ioctl.hexdump");
		if ((prop == null) || (prop.length() == 0)) {
			LOGGED_IOCTLS = Collections.emptySet();
		} else {
			LOGGED_IOCTLS = new HashSet<String>();
			for (String classname : prop.split(",")) {
				// Empty entries from doubled or trailing commas are dropped, so "a.B,,c.D," yields
				// {a.B, c.D}.
				if (!classname.equals("")) {
					LOGGED_IOCTLS.add(classname);
				}
			}
		}
	}

	private String sourceClassValue;

	private final String driverName;
	private final String location;

	/** The implementation specific lock object, or null when not locked.  Accesses to this field
	 * should only occur after synchronizing on {@code this}. */
	protected Object lock = null;

	/**
	 * With no driver name or location, the log source is only the class name.
	 */
	protected AbstractIoctlProvider()
	{
		this(null, null);
	}

	/**
	 * Constructor.  Should not be called by external code.  This ensures that
	 * our subclasses know as much about their environment as we can provide
	 * before they need to talk to the driver.
	 * @param driverName    name of the driver instance we have connected to
	 * @param location      the location of the device being controlled by the
	 *                      driver
	 */
	protected AbstractIoctlProvider(String driverName, String location)
	{
		super();
		this.driverName = driverName;
		this.location = location;
	}

	@Override
	public synchronized void execute(HwIoctl cmd)
		throws IOException
	{
		if (cmd == null) {
			throw new NullPointerException("Missing command");
		}

		// If the caller already holds a lock from lock(int), reuse it and leave it held
		// afterwards. Otherwise take one sized to the command's capacity for this call only, and
		// release it in the finally block.
		boolean localLock = !isLocked();
		// Matching uses the exact runtime class name, so a subclass of a listed class is not
		// dumped.
		boolean logEnable = LOGGED_IOCTLS.contains(cmd.getClass().getName());
		if (localLock) {
			lock = lockImpl(cmd.getCapacity());
		}

		try {
			if (logEnable) {
				LOG.logp(Level.INFO, getSourceClass(), "execute", getHexContent(cmd,
					new StringBuilder("Cmd: ")).toString());
			}

			executeImpl(lock, cmd);

			/* Output the response */
			if (logEnable) {
				LOG.logp(Level.INFO, getSourceClass(), "execute", getHexContent(cmd,
					new StringBuilder("Rsp: ")).toString());
			}

			// The driver status is checked before the command's own verify, so a driver failure is
			// reported in preference to a content check.
			verify(cmd.getCmdStatus(), cmd.getDriverError());
			cmd.verify();

		}
		catch(RuntimeException rte) {
			// Only unchecked throwables reach exceptionThrown. IOException and DriverException
			// from the steps above propagate without it. If exceptionThrown itself throws, that
			// IOException propagates instead of the caught throwable.
			exceptionThrown(rte);
			throw rte;
		}
		catch(Error e) {
			exceptionThrown(e);
			throw e;
		}
		finally {
			if (localLock) {
				unlockImpl(lock);
				lock = null;
			}
		}
	}

	@Override
	public final synchronized void lock(int size)
		throws IOException
	{
		// Zero is accepted; only negative sizes are rejected.
		if (size < 0) {
			throw new IllegalArgumentException("Invalid size: " + size);
		}

		// Locks don't nest: a second lock() before unlock() fails rather than stacking.
		if (!isLocked()) {
			lock = lockImpl(size);
		} else {
			throw new IllegalStateException("provider already locked");
		}
	}

	@Override
	public final synchronized void unlock()
	{
		// Unlocking when not locked is a no-op.
		if (isLocked()) {
			unlockImpl(lock);
			lock = null;
		}
	}

	@Override
	public boolean isLocked()
	{
		return (lock != null);
	}

	@Override
	public abstract boolean isAccessible();

	/**
	 * Converts the low order byte of status to an exception.
	 * @param status  ControlDeviceStatus riding along with every driver asynchronous response.
	 * @param error  The driver error if returned.  If this value is non-zero, then the reported
	 * status is a generic fail error.
	 * @throws DriverException  if there is a problem state detected in the driver
	 */
	protected void verify(int status, int error)
		throws DriverException
	{
		// Only the low 8 bits select the case, so status 0x0105 maps to 5, STS_UNSUPPORTED. The
		// default message prints the full 32-bit value unsigned, so -1 shows as ffffffff.
		switch(0x00ff & status) {
			case STS_SUCCESS:
				return;

			case STS_FAILED:
				 if (error == 0) {
					 throw new DriverException(
						 "An error occurred in the driver (no error code available)");
				 }
				 // The error is shown as unsigned 32-bit hex, e.g. -2 prints as 0xfffffffe.
				 throw new DriverException(
					 "An error occurred in the driver: 0x" + Long.toHexString((long)error & 0xffffffffL));

			case STS_INV_VERSION:
				 throw new DriverException(
					 "The driver does not support this version of the application");

			case STS_OUT_OF_RSRC:
				 throw new DriverException(
					 "The driver ran out of resources processing the command");

			case STS_INV_FUNC:
				 throw new DriverException(
					 "The driver does not support this function");

			case STS_UNSUPPORTED:
				 throw new DriverException(
					 "The operation is not supported by this driver");

			case STS_INV_ADAPTER:
				 throw new DriverException(
					 "The operation is not supported on this adapter");

			case STS_INV_DRVR_VER:
				 throw new DriverException(
					 "The driver must be upgraded before performing this operation");

			case STS_INV_PARAM:
				 throw new DriverException(
					 "The driver does not support one or more of the parameters");

			case STS_TIMEOUT:
				 throw new DriverException("The operation timed out in the driver");

			case STS_DEGRADED:
				 throw new DriverException(
					 "The adapter is in degraded mode");

			default:
				 throw new DriverException(
					 "An unknown error occurred in the driver: 0x" + Long.toHexString((long)status & 0xffffffffL));
		}
	}

	/**
	 * Called within the execute(HwIoctl) method after catching a runtime
	 * exception or error, but before rethrowing it.  This allows
	 * subclasses to detect and react to different error conditions appropriately.
	 * The throwable is rethrown to the caller after this method returns
	 *
	 * @param thrown  a thrown exception or error.
	 * @throws  IOException if there is a communication error that prevents the
	 *                      operation to be performed
	 */
	protected void exceptionThrown(Throwable thrown)
		throws IOException
	{
	}

	/** Lock the control interface to the driver.
	 * @param size the size of the buffer needed for subsequent transactions
	 * @return    an implementation specific lock object.  This provides the lock and buffer used
	 *            by the executer, which may be based on the passed in size.
	 * @throws IOException if there is a communication error that prevents the operation to be performed */
	protected abstract Object lockImpl(int size)
		throws IOException;

	/** Unlock and free any resources associated with a lock. */
	protected abstract void unlockImpl(Object lock);

	/** Execute a command using an implementation consistent with the passed in lock object
	 * @throws IOException if there is a communication error that prevents the operation to be performed */
	protected abstract void executeImpl(Object lock, HwIoctl ioctl)
		throws IOException;

	/**
	 * Formats the first |getStructLength()| bytes, capped at the buffer's capacity, as rows of 16.
	 * Each row has an 8-digit hex offset, the bytes in two groups of eight, then the printable
	 * characters between bars.
	 */
	public static StringBuilder getHexContent(HwIoctl hwioctl, StringBuilder dst) {
		dst.append(newLine);
		// A read-only view has its own position and limit, so the dump leaves the command's buffer
		// untouched.
		ByteBuffer buffer = hwioctl.getBytes().asReadOnlyBuffer();
		buffer.limit(Math.min(Math.abs(hwioctl.getStructLength()), buffer.capacity()));

		int i, nl = newLine.length();
		// A full row is 78 characters before the line separator: 9 for the offset, 49 for the
		// bytes, 2 spaces and 18 for the ASCII column. For example, 40 bytes need 3 rows, about
		// 234 characters.
		dst.ensureCapacity(dst.length() + ((buffer.limit() + 15)/16 * 78 + nl) + 20);

		int offset = 0;
		while (buffer.hasRemaining()) {
			StringBuilder hex = new StringBuilder("00000000 ");
			StringBuilder ascii = new StringBuilder(19);
			String off = Integer.toHexString(offset);
			// Right-aligns the hex offset in the zero-filled prefix, so offset 0x30 gives
			// "00000030 ".
			hex.replace(8 - off.length(), 8, off);
			ascii.append('|');
			for (i = 0; i < 16; i++) {
				if (buffer.hasRemaining()) {
					int val = 0xff & buffer.get();
					String s = Integer.toHexString(val);

					// An extra space before the ninth byte splits the row into two groups of
					// eight.
					if (i == 8) {
						hex.append("  ");
					} else {
						hex.append(" ");
					}
					if (s.length() == 1) {
						hex.append('0');
					}
					hex.append(s);

					// Only printable ASCII, 32 through 126, is shown as itself.
					if (val >= 32 && val <= 126) {
						ascii.append((char)val);
					} else {
						ascii.append('.');
					}
				} else {
					char[] fill = new char[49];
					Arrays.fill(fill, ' ');
					// Pads a short last row so the ASCII column lines up: three spaces per missing
					// byte, plus one when the mid-row gap was not yet written. With 5 bytes left,
					// i is 5, and 34 spaces bring the hex part to 58 characters like a full row.
					hex.append(fill, 0, (i <= 8) ? ((16 - i)*3 + 1) : ((16 - i)*3));
					ascii.append(fill, 0, 16 - i);
					break;
				}

			}

			ascii.append('|');
			dst.append(hex).append("  ").append(ascii).append(newLine);
			offset += 16;
		}
		dst.append(newLine);
		return dst;
	}

	/**
	 * Built once from the class name, driver name and location joined by '!', dropping whichever
	 * of the last two is null, then reused. The inputs never change after construction.
	 */
	private String getSourceClass()
	{
		String src = this.sourceClassValue;
		if (src == null) {
			if ((driverName != null) && (location != null)) {
				src = (getClassName() + "!" + driverName + "!" + location);
			} else if (driverName != null) {
				src = (getClassName() + "!" + driverName);
			} else if (location != null) {
				src = (getClassName() + "!" + location);
			} else {
				src = getClassName();
			}
			this.sourceClassValue = src;
		}
		return src;
	}

	/**
	 * Package-private so RemoteIoctlProvider can report a supplied class name instead of its own.
	 */
	String getClassName()
	{
		return getClass().getName();
	}

	private static final int STS_SUCCESS 		= 0;		// Success return
	private static final int STS_FAILED 		= 1;		// Fail return
	private static final int STS_INV_VERSION	= 2;		// Invalid driver version
	private static final int STS_OUT_OF_RSRC	= 3;		// Out of resources
	private static final int STS_INV_FUNC		= 4;		// Invalid Function
	private static final int STS_UNSUPPORTED	= 5;		// Unsupported Function
	private static final int STS_INV_ADAPTER	= 6;		// Invalid Adapter
	private static final int STS_INV_DRVR_VER	= 7;		// Invalid Driver Version
	private static final int STS_INV_PARAM		= 8;		// Invalid Parameter to Function
	private static final int STS_TIMEOUT		= 9;		// Wait for event timed out
	private static final int STS_NOT_APPL		= 10;		// Item not applicable to adapter
	private static final int STS_DEGRADED		= 11;		// Operation complete but adapter in degraded state

	private static final String newLine = System.getProperty("line.separator", "\n");
}
