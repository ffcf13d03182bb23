package com.pelravex.hba.vda;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Connection that communicates with the VDAModule kernel driver.
 * 
 */
public abstract class VdaProvider {

	/**
	 * Math.abs turns a negative property value into its positive counterpart, so -3 gives 3
	 * retries. The default of 5 allows up to 6 executions in total.
	 */
	private static final int MAX_BUSY_CMD_RETRY = Math.abs(Integer.getInteger("com.pelravex.hba.vda.MaxBusyRetry", 5));
	private static final long BUSY_CMD_DELAY = Math.abs(Long.getLong("com.pelravex.hba.vda.BusyCmdDelay", 250));	
	private static final String newLine = System.getProperty("line.separator", "\n");
	
	/**提供事件监听器集合*/
	private List<VdaEventListener> listeners = new ArrayList<VdaEventListener>();
	protected Object lock = null;
	protected final Logger logger;

	/**
	 * Constructs a new VdaProvider.
	 */
	protected VdaProvider(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Creates driver specific lock data.
	 * 
	 * @param size the required lock buffer size for ioctl commands
	 * @throws IOException if an I/O error occurs
	 */
	protected abstract Object lockImpl(int size) throws IOException;

	/**
	 * Releases driver specific lock data.
	 * 
	 * @param data the lock data returned by lockImpl()
	 */
	protected abstract void unlockImpl(Object data);

	/**
	 * Issues a vda request.
	 * 
	 * @param lockData the lock data returned by lockImpl()
	 * @param hwCmd the hardware vda request
	 */
	protected abstract void executeImpl(Object lockData, HwVdaIoctl hwCmd)
			throws IOException;

	/**
	 * Executes a VdaRequest and returns the VdaStatus byte. The driver lock is
	 * obtained and released automatically. If the lock exists at the time of
	 * execution then the lock is not released.
	 * 
	 * @param cmd the hardware vda request
	 * @return the VdaStatus value
	 * @throws IOException if the status of the request is not eHWS_SUCCESS
	 */
	public synchronized byte execute(HwVdaIoctl cmd) throws IOException {
		// A lock taken earlier through lock() is reused and left held. In that case its buffer
		// size, not cmd.getCapacity(), applies to this command.
		final boolean localLock = !isLocked();

		if (localLock) {
			// If lockImpl throws, the try below is never entered, so nothing is released and lock
			// stays null.
			lock = lockImpl(cmd.getCapacity());
		}

		// Read once so the request and response entries are always paired, and st is non-null at
		// the response step only when logging.
		final boolean logging = logger.isLoggable(Level.INFO);
		// A CLI command is logged as its getResult() text. Every other request is logged through
		// its toString form on a new line.
		final boolean binary = !(cmd instanceof IoctlCliCmd);
		try {
			StringBuilder st = null;

			if (logging) {
				// The extra 20 characters leave room for the prefix and line separator.
				st = new StringBuilder(cmd.getLength() + 20);
				st.append("Cmd: ");
				
				if (binary) {
					st.append(newLine).append(cmd);
				} else {
					st.append(((IoctlCliCmd)cmd).getResult());
				}
				
				logger.info(st.toString());
			}

			// The loop runs MAX_BUSY_CMD_RETRY + 1 times. The same cmd object is re-executed, so
			// each pass overwrites the previous status fields.
			for (int i = 0; i <= MAX_BUSY_CMD_RETRY; i++) {
				executeImpl(lock, cmd);

				/*
				 * Retry busy commands until the maximum number of attempts
				 * is reached.
				 */
				if ((cmd.getHwStatus() != 0) || (cmd.getVdaStatus() != 2)) {
					break;
				}

				try {
					logger.info("Retrying busy command...");
					Thread.sleep(BUSY_CMD_DELAY);
				} catch (InterruptedException e) {
					Thread.interrupted();
					break;
				}
			}

			if (logging) {
				// Reuses the request builder for the response text.
				st.setLength(0);
				
				st.append("Rsp: ");
				
				if (binary) {
					st.append(newLine).append(cmd);
				} else {
					st.append(((IoctlCliCmd)cmd).getResult());
				}
				
				logger.info(st.toString());
			}

			String msg;
			// Only the low 8 bits are compared, so the switch and the hex text both see 0 to 255.
			// 10 and anything above 11 get the default message.
			switch (cmd.getHwStatus() & 0xFF) {
			case 0:
				return cmd.getVdaStatus();

			case 1:
				msg = "The driver was unable to process the command";
				break;
			case 2:
				msg = "The driver does not support this version of the application";
				break;
			case 3:
				msg = "The system ran out of resources processing the command";
				break;
			case 4:
				msg = "The driver does not support this function";
				break;
			case 5:
				msg = "The driver does not support this ioctl";
				break;
			case 6:
				msg = "The command is not supported on this adapter";
				break;
			case 7:
				msg = "A newer version of the driver is required for this command";
				break;
			case 8:
				msg = "Invalid request parameter";
				break;
			case 9:
				msg = "The operation timed out in the driver";
				break;
			case 11:
				msg = "The adapter is in degraded mode";
				break;

			default:
				msg = "An unknown error occurred in the driver: 0x"
						+ Integer.toHexString(cmd.getHwStatus() & 0xFF);
				break;
			}

			try {
				final ClassLoader loader = getClass().getClassLoader();
				// Loaded by name through this class's loader and initialized. The class must
				// extend IOException, otherwise the cast below throws ClassCastException.
				final Class<?> cl = Class.forName("com.pelravex.hba.DriverException", true, loader);
				final Object ex = cl.getConstructor(String.class).newInstance(msg);
				// This exception is caught by the outer catch and rethrown there as an
				// IOException.
				throw (IOException) ex;

			} catch (ClassNotFoundException cnfe) {
				throw (Error) new NoClassDefFoundError(cnfe.getMessage()).initCause(cnfe);
			} catch (NoSuchMethodException nsme) {
				throw (Error) new NoSuchMethodError(nsme.getMessage()).initCause(nsme);
			} catch (InstantiationException ie) {
				throw (Error) new InstantiationError(ie.getMessage()).initCause(ie);
			} catch (IllegalAccessException iae) {
				throw (Error) new IllegalAccessError(iae.getMessage()).initCause(iae);
			} catch (InvocationTargetException ite) {
				// Exceptions thrown by the constructor keep their type when unchecked. Checked
				// ones are wrapped.
				Throwable th = ite.getCause();

				if (th instanceof Error) {
					throw (Error) th;
				} else if (th instanceof RuntimeException) {
					throw (RuntimeException) th;
				}

				throw new UndeclaredThrowableException(th);
			}

		} catch (Throwable th) {
			// Skipped only when the response was already logged in binary form and the hardware
			// status is nonzero.
			if ((!logging || !binary) || ((cmd.getHwStatus() & 0xFF) == 0)) {
				logger.log(Level.SEVERE, "Error dispatching VDA command", th);
			}
			final Throwable finalTh = th;
			// Rethrows with the original type. Any other checked Throwable is wrapped so that only
			// IOException is declared.
			if (finalTh instanceof Error) {
				throw (Error) finalTh;
			} else if (finalTh instanceof RuntimeException) {
				throw (RuntimeException) finalTh;
			} else if (finalTh instanceof IOException) {
				throw (IOException) finalTh;
			}

			throw new UndeclaredThrowableException(finalTh);

		} finally {
			// Releases only a lock taken by this call, and clears it so isLocked() reports false
			// again.
			if (localLock) {
				unlockImpl(lock);
				lock = null;
			}
		}
	}

	/**
	 * Locks the driver to exclusive use by the current thread.
	 * 
	 * @param size the required lock buffer size for ioctl commands
	 * @throws IllegalStateException
	 *             if the driver is locked
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	public final synchronized void lock(int size) throws IOException {
		// A second lock() throws instead of nesting. Only execute() tolerates an existing lock.
		if (isLocked() == false) {
			lock = lockImpl(size);
		} else {
			throw new IllegalStateException("non recursive lock");
		}
	}

	/**
	 * Unlocks the driver if held by the current thread.
	 */
	public final synchronized void unlock() {
		// Unlocking an unlocked provider does nothing.
		if (isLocked()) {
			unlockImpl(lock);
			lock = null;
		}
	}

	/**
	 * Determines if this provider is locked.
	 * 
	 * @return {@code true} if the provider is locked; otherwise {@code false}
	 */
	public boolean isLocked() {
		return lock != null;
	}

	/**
	 * Dispatches an event read from the device to all listeners.
	 */
	protected void processEvent(byte[] event) {
		// Size is re-read on each pass, so a listener added during dispatch is called in the same
		// pass.
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).eventReceived(event);
		}
	}
	
	/**
	 * Add device event listener.
	 */
	void addVdaEventListener(VdaEventListener l) {
		listeners.add(l);
	}

	/**
	 * Device event listener.
	 */
	interface VdaEventListener {
		void eventReceived(byte[] event);
	}

}
