package com.pelravex.hba;

import com.pelravex.service.host.BasicIoctlService;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.remote.AsyncIoctlChannel;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The basic ATTO AMCC controller definition
 */
public class AttoDriver extends DeviceDriver
{
	/** The framework required constructor
	 * @param parent  the device that we control
	 * @param handle  the handle for the driver
	 * @param properties  the driver properties
	 */
	protected AttoDriver(Device parent, SystemObject.Handle handle, DeviceDriver.Properties properties)
	{
		super(parent, handle, properties);
	}

	/** Creates a control interface that talks to the driver through the
	 * host's MP ioctl channel. */
	protected MpIoctlProvider newMpIoctlProvider(String drvName, String location)
	{
		return new MpIoctlProvider(drvName, location);
	}

	protected final class MpIoctlProvider extends AbstractIoctlProvider
	{
		/**
		 * Field initialisers run after the superclass constructor. Each provider opens its own MP
		 * channel on the enclosing driver's handle, narrowed to int.
		 */
		private BasicIoctlService service = getHost().getService(BasicIoctlService.class);
		private final AsyncIoctlChannel channel = service.openMpChannel((int) getHandle());

		MpIoctlProvider(String drvName, String location) {
			super(drvName, location);
		}

		/**
		 * Returns a non-null marker so isLocked() reports true between lock() and unlock(); null
		 * here would leave the provider looking unlocked. Nothing is reserved and the capacity is
		 * ignored.
		 */
		protected Object lockImpl(int capacity) throws IOException {
			return 0L;
		}

		protected void unlockImpl(Object lock) {
		}

		protected void executeImpl(Object lock, HwIoctl ioctl)
			throws IOException
		{
			ByteBuffer data = ioctl.getBytes();
			// Only the first getStructLength() bytes are sent, and the limit is set on the buffer
			// the command returned.
			data.limit(ioctl.getStructLength());
			channel.asyncComplete(channel.asyncIoctl(data));
		}

		@Override
		public boolean isAccessible() {
			// Depends only on the driver being alive, unlike RemoteIoctlProvider, which also needs
			// an accessible channel.
			return !isDead();
		}
	}

	protected final class RemoteIoctlProvider extends AbstractIoctlProvider
	{
		private final AsyncIoctlChannel channel;
		private final String className;

		protected RemoteIoctlProvider(AsyncIoctlChannel channel, String className) {
			super();
			// This form requires a name because the name replaces the runtime class in log source
			// names. Driver name and location stay null.
			if (className == null) throw new IllegalArgumentException();
			this.channel = channel;
			this.className = className;
		}

		protected RemoteIoctlProvider(AsyncIoctlChannel channel, String drvName, String location) {
			super(drvName, location);
			this.channel = channel;
			this.className = null;
		}

		@Override
		public boolean isAccessible() {
			return !isDead() && channel.isAccessible();
		}

		@Override
		protected Object lockImpl(int size)
		{
			return 0L;
		}

		@Override
		protected void unlockImpl(Object lock)
		{
		}

		@Override
		protected void executeImpl(Object lock, HwIoctl ioctl)
			throws IOException
		{
			ByteBuffer data = ioctl.getBytes();
			data.limit(ioctl.getStructLength());
			channel.asyncComplete(channel.asyncIoctl(data));
		}

		@Override
		String getClassName()
		{
			if (className != null) return className;
			return super.getClassName();
		}
	}

	/**
	 * Manage ControlDevice I/O with the driver
	 */
 	private synchronized native long Open(int i)
 		throws IOException;

 	/**
 	 * Manage ControlDevice I/O with the driver
 	 * @param handle Driver handle to the device
 	 */
  	private native void Close(long handle);

	/**
	 * Manage ControlDevice I/O with the driver
	 * @param handle Driver handle to the device
	 * @param cmd Command to execute
	 */
 	private native int ExecuteMpCmd(long handle, byte[] cmd)
 		throws IOException;

 	private static native String GetModuleVersion();

	private static native String GetModuleTime();

	private static native String GetModuleDate();
}
