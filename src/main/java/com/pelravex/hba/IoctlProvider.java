/*
 * Describes how command buffers reach a driver. A caller takes the lock with the size its commands
 * need, runs each HwIoctl through execute, and then unlocks. Execute rejects a failing driver
 * status before it calls the command's own verify.
 */
package com.pelravex.hba;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A control interface to a driver that executes ioctl commands.
 * @see AbstractIoctlProvider
 */
public interface IoctlProvider
{
	/** Executes the command, then checks the driver status and the command's own verify.
	 * @throws IOException if the command cannot be executed or fails */
	void execute(HwIoctl cmd)
		throws IOException;

	/** Holds the control interface for a sequence of commands.
	 * @param size the buffer size needed by the following commands */
	void lock(int size)
		throws IOException;

	void unlock();

	/**
	 * Lets callers see whether a sequence is already holding the interface.
	 */
	boolean isLocked();

	boolean isAccessible();

	/**
	 * One ioctl command buffer.
	 */
	interface HwIoctl
	{
		/** Number of bytes of the buffer in use. */
		int getStructLength();

		int getCapacity();

		/** The command buffer, shared with the command, so a reply written into it lands in the
		 * command. */
		ByteBuffer getBytes();

		/**
		 * These are the statuses execute inspects before it calls verify.
		 */
		int getCmdStatus();

		int getDriverError();

		/** Checks the reply after a successful driver status. */
		void verify()
			throws IOException;
	}
}
