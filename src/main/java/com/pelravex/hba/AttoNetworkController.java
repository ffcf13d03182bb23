package com.pelravex.hba;

import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.NvRamNotSupportedException;
import com.pelravex.system.OemConfig;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.FlashNotSupportedException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PciNetworkController;
import com.pelravex.system.device.pci.PcieProperties;
import com.pelravex.system.event.DeviceDriverEvent;
import com.pelravex.system.event.FlashEvent;
import com.pelravex.system.event.FlashEventSupport;
import com.pelravex.system.event.FlashListener;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This device represents a FastFrame Network Controller.  It loads the implementation classes and registers
 * factories with the system so that they can be instantiated when an adapter is discovered.
 *
 */
public class AttoNetworkController extends PciNetworkController
										   implements AttoHBA
{

	public AddressList getDomainAddresses() throws IOException {
		return AttoCommonHBA.getDomainAddresses(this);
	}


	public Flash getFlash() throws FlashException {
		return AttoCommonHBA.getFlash(this);
	}


	public final String getName() {
		return this.adapterName;
	}


	public int getChannelNumber() {
		return AttoCommonHBA.getChannelNumber(this.properties);
	}


	public boolean isSibling(PciDevice device) {
		return AttoCommonHBA.areSiblings(this, device);
	}


	/**
	 * Always empty; unlike the mass storage controller, this class keeps no class IDs.
	 */
	public final List<String> getClassCompatibleIDs() {
		return Collections.emptyList();
	}


	public final String getCompatibleID() {
		return AttoCommonHBA.getCompatibleID(this.properties);
	}



	/**
	 * This class always reports UNKNOWN, including for the generic devices built by Factory.
	 */
	public AttoHBAFamily getAdapterFamily() {
		return AttoHBAFamily.UNKNOWN;
	}

	@Override
	public boolean isThunderlink() {
		return AttoCommonHBA.isThunderlink(this);
	}

	protected AttoNetworkController(Device parent,
									Handle handle,
									String adapterName,
									PciDevice.Properties properties)
	{
		super(parent, handle, properties);

		if (adapterName == null)
		{
			// Only the generic class builds its name from the PCI device name; subclasses take
			// their default name from their class.
			if (this.getClass().equals(AttoNetworkController.class)) {
				// super.getName() is needed because this class's getName returns the field that is
				// still being set here.
				this.adapterName = "ATTO Network Adapter (" + super.getName() + ")";

			} else {
				this.adapterName = AttoCommonHBA.getDefaultName(this.getClass());
			}

		}
		else
		{
			this.adapterName = adapterName;
		}
	}


	protected NvRam createNvRam(AttoHBADriver driver) throws NvRamException {
		throw new NvRamNotSupportedException("Access to the NVRAM on this device is not supported");
	}


	protected Flash createFlash(AttoHBADriver driver) throws FlashException {
		throw new FlashNotSupportedException("Access to the flash on this device is not supported");
	}


	protected final Flash createFlash(AttoHBADriver driver, int length) throws FlashException {
		return driver.createFlash(this.getCompatibleID(), length);
	}


	protected PcieProperties getPcieProperties()
		throws IOException
	{
		return AttoCommonHBA.getPcieProperties(this);
	}


	/**
	 * The same table-driven probing as the mass storage DefaultFactory, but for PCI base class 2,
	 * network controller.
	 */
	protected static class DefaultFactory extends AttoNetworkController.Factory
	{
		static
		{
			// Runs on first use of this class, including the first call to register, so the
			// factory is registered before any pair is added.
			PciDevice.Factory.register(new DefaultFactory(), 2);
		}


		public static void register(int vendorID, int deviceID, int[] subsysDeviceIDs,
									Class<? extends AttoNetworkController> impl)
		{
			// At least one subsystem ID is required, because probe scores a device against this
			// list.
			if (subsysDeviceIDs == null || subsysDeviceIDs.length == 0) {
				throw new IllegalArgumentException();
			}


			// If an OEM-specific factory was registered, OEM adapter will need to come from the
			// OEM-specific factory so bail out now
			if (OemConfig.getInstance() != null) {
				return;
			}


			final Object token = makeToken(vendorID, deviceID);

			try
			{
				Constructor<? extends AttoNetworkController> ctor = null;

				// A null impl is allowed; probe then claims the device without creating an
				// instance.
				if (impl != null) {
					ctor = impl.getDeclaredConstructor(CTOR_SIG);
					ctor.setAccessible(true);
				}

				// Duplicates are detected only against an earlier entry holding a constructor. By
				// the time this throws, put has already stored the new entry.
				if (DefaultFactory.CTORS.put(token, ctor) != null) {
					throw new IllegalArgumentException("The vendor ID of "
														+ Long.toHexString(vendorID & 0xFFFFFFFFL)
														+ " and device ID of "
														+ Long.toHexString(deviceID & 0xFFFFFFFFL)
														+ " has already been registered");
				}
			}
			catch (NoSuchMethodException nsme)
			{
				// This should not happen but if it does rethrow as an Error
				throw (Error)new NoSuchMethodError(nsme.getMessage()).initCause(nsme);
			}

			// Stored only after the constructor entry is accepted. The caller's array is kept as
			// is, not copied.
			DefaultFactory.SSIDS.put(token, subsysDeviceIDs);
		}


		/**
		 * Does not allow this factory to be instantiated from outside; the only instance
		 * is the one registered by this class.
		 */
		private DefaultFactory()
		{}


		protected final Probe probe(Device parent,
									Handle handle,
									PciDevice.Properties pciProps)
		{
			final Object token = makeToken(pciProps.getVendorID(), pciProps.getDeviceID());
			final int[] ssids = DefaultFactory.SSIDS.get(token);

			// Class code 0x020000 >> 16 gives 2. The pair must also be registered and carry
			// subsystem vendor 4476.
			if ((pciProps.getClassCode() >> 16) == 2 && ssids != null
				&& pciProps.getSubSystemVendorID() == 4476) {

				// The base score is 15700, raised to 17700 when the subsystem ID is listed.
				int score = 157 * 100;

				final int ssid = pciProps.getSubSystemID();

				// The extra subsystem ID claims the device without creating one
				if (ssid == AttoNetworkController.EXTRA_SUBSYSTEM_ID) {
					// This is checked before the list, so this ID wins even when listed.
					return new Probe(null, Integer.MAX_VALUE);
				}


				for (int i = 0, len = ssids.length; i < len; i++)
				{
					if (ssids[i] == ssid) {
						score += 2000;
						break;
					}
				}

				final Constructor<? extends AttoNetworkController> ctor = DefaultFactory.CTORS.get(token);

				if (ctor == null)
				{
					// No constructor was registered, so the device is claimed at this score
					// without an instance.
					return new Probe(null, score);
				}

				final Object[] args = {parent, handle, pciProps};

				try
				{
					return new Probe(ctor.newInstance(args), score);
				}
				catch (IllegalAccessException iae)
				{
					// This should not happen but if it does rethrow as an Error
					throw (Error)new IllegalAccessError(iae.getMessage()).initCause(iae);
				}
				catch (InstantiationException ie)
				{
					// This should not happen but if it does rethrow as an Error
					throw (Error)new InstantiationError(ie.getMessage()).initCause(ie);
				}
				catch (InvocationTargetException ite)
				{
					// Unchecked exceptions from the constructor propagate unchanged; checked ones
					// are wrapped because probe declares none.
					final Throwable t = ite.getCause();

					if (t instanceof RuntimeException)
					{
						throw (RuntimeException)t;
					}

					if (t instanceof Error)
					{
						throw (Error)t;
					}

					throw new UndeclaredThrowableException(t);
				}
			}
			else
			{
				return null;
			}
		}


		private static Object makeToken(int vendorID, int deviceID)
		{
			// deviceID is sign-extended when widened, so vendorID survives only for a non-negative
			// deviceID. Vendor 0x1000 and device 0x50 give 0x0000100000000050.
			return (((long)vendorID) << 32) | deviceID;
		}


		private static final Class[] CTOR_SIG = { Device.class,
													  Handle.class,
													  PciDevice.Properties.class };

		private static final Map<Object, int[]> SSIDS =
			new HashMap<Object, int[]>();

		private static final Map<Object, Constructor<? extends AttoNetworkController>> CTORS =
			new HashMap<Object, Constructor<? extends AttoNetworkController>>();

	}


	protected final void processDriverEvent(DeviceDriverEvent dde) {
		final boolean flashEvent = dde.getDriver() instanceof AttoHBADriver;

		// hwAdapterName is refreshed on every driver event, whatever its type or driver class.
		this.hwAdapterName = AttoCommonHBA.getHwAdapterName(dde.getDriver());

		// Flash becomes inaccessible before the driver processes the unload
		if (flashEvent && dde.getType() == DeviceDriverEvent.Type.UNLOADED) {
			this.flashEvents.fireFlashInaccessible();
		}

		super.processDriverEvent(dde);

		// Flash becomes accessible after the driver processes the load
		if (flashEvent && dde.getType() == DeviceDriverEvent.Type.LOADED) {
			this.flashEvents.fireFlashAccessible();
		}

	}


	/**
	 * Initializing each listed class runs its static registration. A missing class is printed to
	 * stderr.
	 */
	static
	{
		final String[] impls =
			new String[] { "com.pelravex.hba.FastFrame.FastFrame",
						   };

		// Loading the implementation classes runs their registrations
		for (int i = 0; i < impls.length; i++) {
			try
			{
				Class.forName(impls[i], true, AttoNetworkController.class.getClassLoader());
			}
			catch (ClassNotFoundException cnfe)
			{
				System.err.println(cnfe);
			}
		}

		PciDevice.Factory.register(Factory.INSTANCE, 2);

		FastFrm.Factory.register(FastFrm.Factory.getInstance(), PciNetworkController.class);
	}


	protected static class Factory extends PciDevice.Factory
	{
		protected Probe probe(Device parent, Handle handle, PciDevice.Properties pciProps)
		{
			// If an OEM-specific factory was registered, OEM adapter will need to come from the
			// OEM-specific factory so bail out now.
			if (OemConfig.getInstance() != null) {
				return null;
			}

			// Unlike the mass storage Factory, there is no OEM lookup here. The generic device
			// scores 15000, below DefaultFactory's base of 15700.
			if ((pciProps.getClassCode() >> 16) == 2
					 && pciProps.getSubSystemVendorID() == 4476)
			{
				// If we have no registered device, we will create a generic device using the constructor
				final int score = 150 * 100;

				// A null name selects the generic "ATTO Network Adapter (...)" name.
				final AttoNetworkController d = new AttoNetworkController(parent, handle, null, pciProps);

				return new Probe(d, (150 * 100));
			}
			else
			{
				return null;
			}
		}


		static final Factory INSTANCE = new Factory();
	}

	private final FlashEventSupport flashEvents = new FlashEventSupport(this);


	@Override
	public void addFlashListener(FlashListener l) {
		this.flashEvents.addFlashListener(l);
	}


	@Override
	public void removeFlashListener(FlashListener l) {
		this.flashEvents.removeFlashListener(l);
	}


	/**
	 * Fire events indicating that the flash is inaccessible.
	 *
	 * @param fe a flash event; not used
	 */
	protected void fireFlashInaccessible(FlashEvent fe) {
		this.flashEvents.fireFlashInaccessible();
	}


	private final String adapterName;
	protected String hwAdapterName;

	/**
	 * DefaultFactory claims this subsystem ID with no device and the highest score.
	 */
	public static final int EXTRA_SUBSYSTEM_ID = 0x24;
}
