package com.pelravex.hba;

import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.NvRamNotSupportedException;
import com.pelravex.hba.vda.HwVdaIoctl;
import com.pelravex.hba.vda.VdaProvider;
import com.pelravex.service.host.BasicIoctlService;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.FlashNotSupportedException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PcieProperties;
import com.pelravex.system.device.pci.PciePropertySupport;
import com.pelravex.system.remote.AsyncIoctlChannel;
import com.pelravex.system.remote.AsyncIoctlTask;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The basic ATTO AMCC (hba) controller definition
 */
public abstract class AttoHBADriver extends AttoDriver
{
	protected static final String ERROR_FLASH_LEGACY_ADAPTER =
		"Firmware updating is no longer supported on this adapter";
	protected static final String ERROR_NVRAM_LEGACY_ADAPTER =
		"Nvram access is no longer supported on this adapter";
	protected static final String ERROR_FOREIGN_ADAPTER =
		"The adapter does not appear to be an ATTO device";
	protected static final String ERROR_NO_OS_SUPPORT = "This functionality is not supported on ";
	protected static final String ERROR_MIN_DRIVER_VERSION = "The minimum supported driver version is ";

	/**
	 * The framework required constructor
	 * @param parent  the device that we control
	 * @param handle  the handle for the driver
	 * @param properties  the driver properties
	 */
	protected AttoHBADriver(PciDevice parent, SystemObject.Handle handle, DeviceDriver.Properties properties)
	{
		super(parent, handle, properties);

		// The controlled device must be a PciDevice. AttoHBA devices get a channel number and
		// others their device location, e.g. "<name>, <slot>, Channel 2". The result is never null
		// since it is built by concatenation.
		final PciDevice device = (PciDevice) properties.getControlledDevice();
		if (device instanceof AttoHBA) {
			AttoHBA hba = ((AttoHBA) device);
			this.location = (device.getName()
				+ ", " + device.properties.getSlot()
				+ ", Channel " + hba.getChannelNumber());
		} else {
			this.location = (device.getName()
				+ ", " + device.properties.getSlot()
				+ ", Device " + device.getLocation());
		}

		// createAsyncHwIoctlChannel is overridable and runs inside this constructor, before any
		// subclass field initialisers, so an override must not rely on them. A null channel skips
		// the adapter query below.
		this.hw = createAsyncHwIoctlChannel();

		// These defaults are kept when the query is skipped or fails: no features, no adapter
		// name, AttoHBAModel.DEFAULT. Collecting into locals first lets each final field be
		// assigned exactly once on every path.
		EnumSet<HwiHbaGetAdapInfo.Feature> features = EnumSet.noneOf(HwiHbaGetAdapInfo.Feature.class);
		String adapterName = null; AttoHBAModel adapterModel = AttoHBAModel.DEFAULT;

		// An IOException from the query is logged and construction continues with the defaults.
		// pcie then stays null, and getPcieProperties falls back to PCI link properties.
		if ((device instanceof PciePropertySupport) && (hw != null)) try {
			HwHbaIoctl ioctl = new HwHbaIoctl(HwHbaIoctl.Function.GET_ADAP_INFO);

			// The adapter info is taken from the ioctl before it is sent, and its values are read
			// only after asyncComplete returns.
			HwiHbaGetAdapInfo adapter = ioctl.getAdapterInfo();
			AsyncIoctlTask task = hw.asyncIoctl(ioctl.getBytes());
			hw.asyncComplete(task);

			this.pcie = new PcieProperties(
				adapter.getLinkWidthCur(), adapter.getLinkWidthMax(),
				adapter.getLinkSpeedCur(), adapter.getLinkSpeedMax()
			);

			features = adapter.getSupportedFeatures();
			adapterName = adapter.getModelName();
			adapterModel = adapter.getAdapterModel();
		} catch(IOException ioe) {
			Logger.global.log(Level.SEVERE, "HW ioctl failure: " + ioe.getMessage(), ioe);
		}

		this.features = features;
		this.adapterName = adapterName;
		this.adapterModel = adapterModel;
	}

	/** Called during the constructor to create the communication pipe to the hardware ioctls.
	 * This may be overridden to create a different front channel if there is something that
	 * needs changing.  The default implementation opens a hardware channel through the
	 * host's BasicIoctlService. */
	protected AsyncIoctlChannel createAsyncHwIoctlChannel()
	{
		BasicIoctlService is = getHost().getService(BasicIoctlService.class);
		// The device handle is narrowed to int for the host service, as for the MP channel.
		long handle = controlledDevice.getHandle();
		return is.openHwChannel((int) handle);
	}

	/** Gets the location of the device being controlled by this driver.  It
	 * should be more specific than just 'IP address', but more related than
	 * 'slot number', so it can be meaningfully displayed to users via a GUI.  This
	 * must not be null */
	public final String getLocation() { return this.location; }

	/** Return the NVRAM accessor matching the adapter being controlled, creating
	 * it on first use. */
	public final synchronized NvRam getNvRam()
		throws NvRamException
	{
		// Created on first use under the driver's monitor, and a foreign adapter is rejected
		// before createNvRam is called. If creation throws, nothing is cached and the next call
		// tries again.
		if (nvram == null) {
			if (!(controlledDevice instanceof AttoHBA)) {
				throw new NvRamNotSupportedException(ERROR_FOREIGN_ADAPTER);
			}

			this.nvram = createNvRam();
		}
		return this.nvram;
	}

	/* Returns 'AttoHBA.getAdapterFamily()' when known */
	public AttoHBAFamily getFamily() {
		if (controlledDevice instanceof AttoHBA) {
			return ((AttoHBA) controlledDevice).getAdapterFamily();
		} else {
			return AttoHBAFamily.UNKNOWN;
		}
	}

	public AttoHBAModel getAdapterModel() {
		return this.adapterModel;
	}

	/* Return the Flash instance for the device this driver controls. */
	final synchronized Flash getFlash()
		throws FlashException
	{
		if (flash == null) {
			// The first matching controller type creates the flash. A failure leaves nothing
			// cached, so a later call retries.
			if (controlledDevice instanceof AttoSerialBusController) {
				flash = ((AttoSerialBusController) controlledDevice).createFlash(this);
			}

			else if (controlledDevice instanceof AttoMassStorageController) {
				flash = ((AttoMassStorageController) controlledDevice).createFlash(this);
			}

			else if (controlledDevice instanceof AttoNetworkController) {
				flash = ((AttoNetworkController) controlledDevice).createFlash(this);
			}

			else {
				throw new FlashNotSupportedException(ERROR_FOREIGN_ADAPTER);
			}
		}
		return flash;
	}

	PcieProperties getPcieProperties()
		throws IOException
	{
		// Only a successful result is cached, whether it came from GET_ADAP_INFO during
		// construction or from PCI link properties. The IOException is not cached.
		if (pcie != null) return pcie;

		PciDevice pci = ((PciDevice) controlledDevice);
		if (pci.properties instanceof PciDevice.LinkProperties)  {
			PciDevice.LinkProperties lp = (PciDevice.LinkProperties) pci.properties;
			pcie = new PcieProperties(
				lp.getLinkWidthCur(), lp.getLinkWidthMax(),
				lp.getLinkSpeedCur(), lp.getLinkSpeedMax());
			return pcie;
		} else {
			throw new IOException("This version of the driver does not report PCIe properties");
		}
	}

	/* Returns the cached AddressList, creating it when not yet available */
	AddressList getDomainAddresses()
		throws IOException
	{
		AddressList addrs = this.addresses;
		if (addrs == null) {
			// A failed creation is not cached and is attempted again on the next call.
			this.addresses = addrs = createDomainAddresses();
		}
		return addrs;
	}

	/* Override to implement the address reader */
	AddressList createDomainAddresses() throws IOException {
		throw new IOException("No domain addresses exist for this adapter");
	}

	/** Override to create the desired accessor for the NVRAM.  A
	 * NvRamNotSupportedException should be thrown (instead of returning null)
	 * if the NVRAM does not exist for the adapter being controlled by this
	 * driver. */
	protected abstract NvRam createNvRam()
		throws NvRamException;

	/* Override to create the desired flash */
	protected abstract Flash createFlash(String modelNumber, int index)
		throws FlashException;

	/* Create a hex string for the PCI address, specific to the device */
	protected String getShortLocation()
	{
		PciDevice.Properties p = ((PciDevice) controlledDevice).properties;
		// Bus and device are hex and the function is decimal: bus 0x1a, device 3, function 1 gives
		// "1a:3.1".
		return Integer.toHexString(p.getBusNumber())
			+ ":" + Integer.toHexString(p.getDeviceNumber())
			+ "." + p.getFunctionNumber();
	}

	/** Wrapping adapter for processing standard adapter vdas */
	protected static class VdaProviderAdapter extends VdaProvider
 	{
		private final AbstractIoctlProvider provider;

		public VdaProviderAdapter(AbstractIoctlProvider provider, Logger logger) {
			super(logger);
			this.provider = provider;
		}

		protected Object lockImpl(final int capacity) throws IOException {
			return provider.lockImpl(capacity);
		}

		protected void executeImpl(Object lock, final HwVdaIoctl ioctl) throws IOException {
			// Calls the wrapped provider's executeImpl directly, so
			// AbstractIoctlProvider.execute's lock bookkeeping, hex dump and driver status check
			// are not applied here. The wrapper reports zero status and error.
			provider.executeImpl(lock, new IoctlProvider.HwIoctl() {
				public int getStructLength() { return ioctl.getLength(); }
				public int getCapacity() { return ioctl.getCapacity(); }
				// ByteBuffer.wrap shares the VDA's array, so a reply written into the buffer lands
				// in the ioctl itself. Each call gets a fresh position and limit.
				public ByteBuffer getBytes() { return ByteBuffer.wrap(ioctl.array()); }
				public int getCmdStatus() { return 0; }
				public int getDriverError() { return 0; }
				public void verify() throws IOException { ioctl.verify(); }
			});
		}

		protected void unlockImpl(Object lock) {
			provider.unlockImpl(lock);
		}

		/* Promote method to allow direct injection */
		protected void processEvent(byte[] piggyback) {
			super.processEvent(piggyback);
		}
 	}

	private final String location;

	private NvRam nvram;
	private Flash flash;
	private AddressList addresses;
	private PcieProperties pcie;

	/**
	 * Null when no hardware channel could be opened, in which case the constructor's adapter query
	 * is skipped.
	 */
	final AsyncIoctlChannel hw;

	/* Filled from the GetAdapInfo ioctl during construction when it succeeds */
	final EnumSet<HwiHbaGetAdapInfo.Feature> features;
	final String adapterName;
	final AttoHBAModel adapterModel;
}
