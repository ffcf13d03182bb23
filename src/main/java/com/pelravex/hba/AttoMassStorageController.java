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
import com.pelravex.system.device.pci.PciMassStorageController;
import com.pelravex.system.device.pci.PcieProperties;
import com.pelravex.system.event.DeviceDriverEvent;
import com.pelravex.system.event.FlashEvent;
import com.pelravex.system.event.FlashEventSupport;
import com.pelravex.system.event.FlashListener;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This device represents a disk controller.  It loads the implementation classes and registers
 * factories with the system so that they can be instantiated when an adapter is discovered.
 */
public class AttoMassStorageController extends PciMassStorageController
											   implements AttoHBA
{
	public AddressList getDomainAddresses()
		throws IOException
	{
		return AttoCommonHBA.getDomainAddresses(this);
	}


	public Flash getFlash()
		throws FlashException
	{
		return AttoCommonHBA.getFlash(this);
	}

	public final String getName()
	{
		return this.adapterName;
	}


	public int getChannelNumber()
	{
		return AttoCommonHBA.getChannelNumber(this.properties);
	}


	/**
	 * Indicates if this PCI device is a PCIe sibling device of another PCI device in a PCI slot group.
	 *
	 * @param device a PCI device to measure this PCI device's relationship to
	 * @return <code>true</code> if this PCI device is a sibling device of the other PCI device, in the same
	 *	PCI slot group, or <code>false</code> otherwise
	 */
	public boolean isSibling(PciDevice device)
	{
		return AttoCommonHBA.areSiblings(this, device);
	}


	/**
	 * Returns the unmodifiable view made in the constructor, so later changes to the caller's list
	 * show through it.
	 */
	public final List<String> getClassCompatibleIDs() {
		return this.classIds;
	}


	public final String getCompatibleID() {
		return AttoCommonHBA.getCompatibleID(this.properties);
	}


	/**
	 * Indicates what adapter family this adapter belongs to.
	 *
	 * @return an <CODE>AttoHBAFamily</CODE> object that represents what adapter family this adapter belongs to
	 */
	public AttoHBAFamily getAdapterFamily()
	{
		// This class always reports UNKNOWN, including for the generic devices built by Factory.
		return AttoHBAFamily.UNKNOWN;
	}

	public boolean isThunderlink() {
		return AttoCommonHBA.isThunderlink(this);
	}

	protected AttoMassStorageController(Device parent,
									    Handle handle,
									    String adapterName,
									    PciDevice.Properties properties,
									    List<String> classIds)
	{
		super(parent, handle, properties);

		if (adapterName == null)
		{
			// Only the generic class builds its name from the PCI device name; subclasses take
			// their default name from their class.
			if (this.getClass().equals(AttoMassStorageController.class)) {
				// super.getName() is needed because this class's getName returns the field that is
				// still being set here.
				this.adapterName = "ATTO SCSI Adapter (" + super.getName() + ")";

			} else {
				this.adapterName = AttoCommonHBA.getDefaultName(this.getClass());
			}

		}
		else
		{
			this.adapterName = adapterName;
		}

		// This wraps the list and does not copy it.
		this.classIds = Collections.unmodifiableList(classIds);
	}


	/**
	 * A subclass must override this to offer NVRAM access.
	 */
	protected NvRam createNvRam(AttoHBADriver driver) throws NvRamException {
		throw new NvRamNotSupportedException("Access to the NVRAM on this device is not supported");
	}


	protected Flash createFlash(AttoHBADriver driver) throws FlashException {
		throw new FlashNotSupportedException("Access to the flash on this device is not supported");
	}


	protected final Flash createFlash(AttoHBADriver driver, List<String> compatible, int length)
		throws FlashException
	{
		return driver.createFlash(this.getCompatibleID(), length);
	}


	protected PcieProperties getPcieProperties() throws IOException {
		return AttoCommonHBA.getPcieProperties(this);
	}


	protected List<String> createCompatibleIDs()
	{
		// The capacity of 2 matches the two IDs that are always added.
		final List<String> ids = new ArrayList<String>(2);

		ids.add("ATTO," + AttoCommonHBA.getDefaultName(this.getClass()));
		// Hex digits are lowercase and unpadded: subsystem vendor 0x1000 and subsystem ID 0x24
		// give "pci1000,24".
		ids.add("pci" + Integer.toHexString(this.properties.getSubSystemVendorID()) + ","
				+ Integer.toHexString(this.properties.getSubSystemID()));

		return ids;
	}


	/**
	 * Maps vendor and device ID pairs to their subsystem IDs and constructors, and probes mass
	 * storage devices against that table.
	 */
	protected static class DefaultFactory extends AttoMassStorageController.Factory
	{
		/**
		 * Runs on first use of this class, including the first call to register, so the factory is
		 * registered before any pair is added.
		 */
		static
		{
			PciDevice.Factory.register(new DefaultFactory(), 1);
		}


		public static void register(int vendorID, int deviceID, int[] subsysDeviceIDs,
									Class<? extends AttoMassStorageController> impl)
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
				Constructor<? extends AttoMassStorageController> ctor = null;

				// A null impl is allowed; probe then claims the device without creating an
				// instance.
				if (impl != null) {
					// The implementation needs a (Device, Handle, PciDevice.Properties)
					// constructor. It may be non-public, since access checks are turned off.
					ctor = impl.getDeclaredConstructor(CTOR_SIG);
					ctor.setAccessible(true);
				}

				// Duplicates are detected only against an earlier entry holding a constructor. By
				// the time this throws, put has already stored the new entry.
				if (DefaultFactory.CTORS.put(token, ctor) != null) {
					// Masking with 0xFFFFFFFFL prints a negative ID as unsigned 32-bit hex.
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
			// is, so later changes to it alter probing.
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

			// Class code >> 16 leaves the PCI base class; for example, 0x010400 gives 1, mass
			// storage. The pair must also be registered and carry subsystem vendor 4476.
			if ((pciProps.getClassCode() >> 16) == 1 && ssids != null
				&& pciProps.getSubSystemVendorID() == 4476) {

				// The base score is 15700. A listed subsystem ID raises it to 17700; both are
				// above the generic Factory's 15000.
				int score = 157 * 100;

				final int ssid = pciProps.getSubSystemID();

				// The extra subsystem ID claims the device without creating one
				if (ssid == AttoMassStorageController.EXTRA_SUBSYSTEM_ID) {
					// This is checked before the list, so this ID wins even when listed.
					// Integer.MAX_VALUE exceeds every other score these factories return.
					return new Probe(null, Integer.MAX_VALUE);
				}


				// An unlisted subsystem ID keeps the base score and is not rejected.
				for (int i = 0, len = ssids.length; i < len; i++)
				{
					if (ssids[i] == ssid) {
						score += 2000;
						break;
					}
				}

				final Constructor<? extends AttoMassStorageController> ctor = DefaultFactory.CTORS.get(token);

				if (ctor == null)
				{
					// No constructor was registered, so the device is claimed at this score
					// without an instance.
					return new Probe(null, score);
				}

				final Object[] args = {parent, handle, pciProps};

				try
				{
					// The array is passed as the constructor's three arguments.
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
			// deviceID. Vendor 0x1000 and device 0x50 give 0x0000100000000050, boxed as a Long so
			// map lookups compare by value.
			return (((long)vendorID) << 32) | deviceID;
		}


		private static final Class[] CTOR_SIG = { Device.class,
													  Handle.class,
													  PciDevice.Properties.class };

		/**
		 * Both maps are keyed by makeToken and filled only by register.
		 */
		private static final Map<Object, int[]> SSIDS =
			new HashMap<Object, int[]>();

		private static final Map<Object, Constructor<? extends AttoMassStorageController>> CTORS =
			new HashMap<Object, Constructor<? extends AttoMassStorageController>>();

	}


	/**
	 * hwAdapterName is refreshed on every driver event, whatever its type or driver class.
	 */
	protected final void processDriverEvent(DeviceDriverEvent dde) {
		final boolean flashEvent = dde.getDriver() instanceof AttoHBADriver;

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
	 * stderr, and the remaining classes still load.
	 */
	static
	{
		final String[] impls =
			new String[] { "com.pelravex.hba.ExpressSAS_IOC340.ExpressSAS_IOC340",
						   "com.pelravex.hba.ExpressSAS_PM8001.ExpressSAS_PM8001",
						   "com.pelravex.hba.ExpressSAS_81348.ThunderlinkSHxxx",
						   "com.pelravex.hba.ExpressSAS_PM8001.ExpressSasH12xx",
						   "com.pelravex.hba.ExpressSAS_81348.ExpressSAS_81348",
						   "com.pelravex.hba.ExpressSAS_81348.ExpressSasR6xx",
						   "com.pelravex.hba.ExpressSAS_81348.ExpressSas3808",
						   "com.pelravex.hba.ExpressPCIFC2200.ExpressPCIFC2200$Factory",
						   "com.pelravex.hba.ExpressPCIFC.ExpressPCIFC$Factory",
						   "com.pelravex.hba.ExpressPCIProUL4D.ExpressPCIProUL4D$Factory",
						   "com.pelravex.hba.ExpressPCIProU366.ExpressPCIProU366$Factory",
						   "com.pelravex.hba.ExpressPCIProUL3D.ExpressPCIProUL3D$Factory",
						   "com.pelravex.hba.ExpressPCIProUL2D.ExpressPCIProUL2D$Factory",
						   "com.pelravex.hba.ExpressPCIProLVD.ExpressPCIProLVD$Factory",
						   "com.pelravex.hba.ExpressPCIPro.ExpressPCIPro$Factory",
						   };

		// Loading the implementation classes runs their registrations
		for (int i = 0; i < impls.length; i++) {
			try
			{
				Class.forName(impls[i], true, AttoMassStorageController.class.getClassLoader());
			}
			catch (ClassNotFoundException cnfe)
			{
				System.err.println(cnfe);
			}
		}

		PciDevice.Factory.register(Factory.INSTANCE, 1);

		ExpressFC.Factory.register(ExpressFC.Factory.getInstance(),  PciMassStorageController.class);
		Express.Factory.register(Express.Factory.getInstance(),  PciMassStorageController.class);

		Express2.Factory.register(Express2.Factory.getInstance(),  PciMassStorageController.class);



		ExpressSasRaid.Factory.register(ExpressSasRaid.Factory.getInstance(),  PciMassStorageController.class);
		ExpressSasHba.Factory.register(ExpressSasHba.Factory.getInstance(),  PciMassStorageController.class);
	}


	protected static class Factory extends PciDevice.Factory
	{
		protected Probe probe(Device parent, Handle handle, PciDevice.Properties pciProps)
		{
			final OemConfig oem = OemConfig.getInstance();

			if (oem != null && (pciProps.getClassCode() >> 16) == 1)
			{
				final Class<? extends PciDevice> base = AttoMassStorageController.class;

				// Under an OEM configuration, only adapters it describes are created; there is no
				// generic fallback.
				final OemConfig.AdapterInfo info = oem.getAdapterInfo(base, pciProps);

				if (info != null)
				{
					try
					{
						Constructor<? extends PciDevice> ctor = null;

						// OEM adapter classes need a (Device, Handle, String,
						// PciDevice.Properties) constructor, which receives the OEM's adapter
						// name.
						ctor = info.getAdapterClass().getDeclaredConstructor(CTOR_OEM_SIG);

						ctor.setAccessible(true);

						final PciDevice dev = ctor.newInstance(parent, handle, info.getName(), pciProps);

						// 17700 equals DefaultFactory's score for a listed subsystem ID.
						final int score = 177 * 100;

						return new Probe(dev, score);
					}
					catch (NoSuchMethodException nsme)
					{
						// This should not happen but if it does rethrow as an Error
						throw (Error)new NoSuchMethodError(nsme.getMessage()).initCause(nsme);
					}
					catch (InstantiationException ie)
					{
						// This should not happen but if it does rethrow as an Error
						throw (Error)new InstantiationError(ie.getMessage()).initCause(ie);
					}
					catch (IllegalAccessException iae)
					{
						// This should not happen but if it does rethrow as an Error
						throw (Error)new IllegalAccessError(iae.getMessage()).initCause(iae);
					}
					catch (InvocationTargetException ite)
					{
						final Throwable cause = ite.getCause();

						if (cause instanceof RuntimeException)
						{
							throw (RuntimeException) cause;
						}

						if (cause instanceof Error)
						{
							throw (Error) cause;
						}

						throw new UndeclaredThrowableException(cause);
					}
				}
				else
				{
					return null;
				}
			}
			else if ((pciProps.getClassCode() >> 16) == 1
					 && pciProps.getSubSystemVendorID() == 4476)
			{
				// If we have no registered device, we will create a generic device using the constructor
				final int score = 150 * 100;

				// A null name selects the generic "ATTO SCSI Adapter (...)" name, and there are no
				// class compatible IDs.
				final AttoMassStorageController d = new AttoMassStorageController(parent, handle, null, pciProps,
																				  Collections.<String>emptyList());

				// 15000 is below DefaultFactory's base score of 15700.
				return new Probe(d, (150 * 100));
			}
			else
			{
				return null;
			}
		}


		private static final Class[] CTOR_OEM_SIG =
			new Class[] { Device.class, Handle.class, String.class, PciDevice.Properties.class };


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
	private final List<String> classIds;
	protected String hwAdapterName;

	/**
	 * DefaultFactory claims this subsystem ID with no device and the highest score.
	 */
	public static final int EXTRA_SUBSYSTEM_ID = 0x24;
}
