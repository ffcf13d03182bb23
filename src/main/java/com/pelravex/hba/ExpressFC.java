package com.pelravex.hba;

import com.pelravex.hba.nvram.FibreNvRam;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.NvRamNotSupportedException;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.FlashNotSupportedException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PciMassStorageController;
import com.pelravex.system.device.pci.PciSerialBusController;
import com.pelravex.system.remote.AsyncIoctlChannel;

import java.io.IOException;
import java.util.EnumMap;

/**
 * Supports ExpressFC adapters running driver version 1.2.0f3 or
 * later on OS X and driver version 2.40 or later on Windows.
 */


public class ExpressFC extends AttoHBADriver
{
	/**
	 * The factory provides a mechanism for creating device drivers.  System
	 * objects are probed for (passed to the <CODE>probe()</CODE> method) drivers
	 * and the one with the highest matching score is used.
	 */
	
	final static class Factory extends DeviceDriver.Factory
	{
		// Static Data Members
		
		private static final ExpressFC.Factory INSTANCE = new ExpressFC.Factory();
		
		
		// Creator
		
		/**
		 * Protects the creation of this class externally because it is
		 * a singleton and there should only ever be one instance of it.
		 */
		
		protected Factory()
		{
			super();
		}
		
		
		// Retriever
		
		/**
		 * Provides this singleton.
		 */
		
		public static ExpressFC.Factory getInstance()
		{
			return INSTANCE;
		}

		
		// Probe
		
		/**
		 * Scores the controlled device by its type, driver name
		 * and vendor.
		 */
		
		protected Probe probe(Device parent, SystemObject.Handle handle, DeviceDriver.Properties properties)
		{
			// don't match unless the name and vendor is right
			
			int score = 0;
			// Scores add up to 4000 for the device type, 1000 for the driver name and 2000 for the
			// vendor. A full match is 7000, and a match without the vendor text is 5000.
			Object device = properties.getControlledDevice();
			
			// Only PCI mass storage and serial bus controllers can match. Any other controlled
			// device gets no probe at all, not a zero score.
			if (device instanceof PciMassStorageController || device instanceof PciSerialBusController)
			{
				score += 4000;
			}
			
			else
			{
				return null;
			}
			
			OperatingSystem osFamily = parent.getOperatingSystem();
			
			if (osFamily.isMacOSX() == true)
			{
				// The OS X bundle name must match exactly, including case.
				if ("com.ATTO.driver.ATTOExpressPCIFC".equals(properties.getName()) == false)
				{
					return null;
				}
				
				score += 1000;
			}
			
			else if (osFamily.isWindows() == true)
			{
				// On Windows the name is compared ignoring case, so "expresfc" matches as well.
				if ("ExpresFC".equalsIgnoreCase(properties.getName()) == false)
				{
					return null;
				}
				
				score += 1000;
			}
			
			else
			{
				// Any other operating system never matches.
				return null;
			}
			
			String vendor = properties.getVendorName();
			
			// A null vendor name only withholds the 2000 bonus, and the probe still matches.
			if (vendor != null)
			{
				// Any vendor string that contains this text counts, wherever the text appears.
				if (vendor.indexOf("ATTO Technology") != - 1)
				{
					score += 2000;
				}
			}
			
			// fire up the probe
			
			ExpressFC driver = new ExpressFC((PciDevice)parent, handle, properties);
			
			// The parent is cast to PciDevice when the driver is built just above, so a parent of
			// any other type fails with ClassCastException instead of returning null.
			return new Probe(driver, score);
		}
	}

	
	// Creator
	
	/**
	 * Constructs a device driver for the specified parent and controlled
	 * device.
	 */
	
	protected ExpressFC(PciDevice parent, SystemObject.Handle handle, DeviceDriver.Properties properties)
	{
		super(parent, handle, properties);
	}

	
	// Abstract Methods
	
	/**
	 * @see		com.pelravex.system.device.DeviceDriver#createFlash(String,int)
	 */

	protected Flash createFlash(String path, int size) throws FlashException
	{
		// Flash is never created for this adapter. Both branches throw, and only the message tells
		// an ATTO device from another one.
		Device device = controlledDevice;
		
		if (device instanceof AttoHBA)
		{
			throw new FlashNotSupportedException("Firmware updating is no longer supported on this adapter");
		}
		
		else
		{
			throw new FlashNotSupportedException("The adapter does not appear to be an ATTO device");
		}
	}
	
	/**
	 * @see		com.pelravex.system.device.DeviceDriver#createNvRam()
	 */

	protected final NvRam createNvRam() throws NvRamException
	{
		Device device = controlledDevice;
		
		if (device instanceof AttoHBA)
		{
			OperatingSystem os = getOperatingSystem();
			String version = getVersion();
			
			// create the nvram for the device
			
			if (os.isWindows() == true)
			{
				// Versions are compared as text prefixes, not as numbers. "2.35" starts with "2.3"
				// and is rejected, while "2.40" and "3.0" pass.
				if (version.startsWith("1.") == true || version.startsWith("2.0") == true || version.startsWith("2.1") == true || version.startsWith("2.2") == true || version.startsWith("2.3") == true)
				{
					throw new NvRamNotSupportedException("The minimum supported driver version is 2.40");
				}
			}
			
			else if (os.isMacOSX() == true)
			{
				// On OS X only the 1.0 and 1.1 prefixes are rejected, so "1.2.0f3" passes.
				if (version.startsWith("1.0") == true || version.startsWith("1.1") == true)
				{
					throw new NvRamNotSupportedException("The minimum supported driver version is 1.2.0f3");
				}
			}
			
			else
			{
				// NVRAM is offered only on Windows and OS X.
				throw new NvRamNotSupportedException("This functionality is not supported on " + os.getName());
			}
			
			// The serial bus type is tested first. An AttoHBA that is neither subtype falls
			// through to the non-ATTO error below.
			if (device instanceof AttoSerialBusController)
			{
				AttoSerialBusController busController = (AttoSerialBusController)device;
				
				return busController.createNvRam(this);
			}
			
			else if (device instanceof AttoMassStorageController)
			{
				AttoMassStorageController massPeripheralController = (AttoMassStorageController)device;
				
				return massPeripheralController.createNvRam(this);
			}
		}
		
		throw new NvRamNotSupportedException("The adapter does not appear to be an ATTO device");
	}
	
	/**
	 * @see		com.pelravex.hba.AttoHBADriver#createAsyncHwIoctlChannel()
	 */
	
	protected AsyncIoctlChannel createAsyncHwIoctlChannel()
	{
		// This driver offers no asynchronous hardware ioctl channel, so callers must handle null.
		return null;
	}
	
	
	// AddressSource
	
	/**
	 * Builds the address list from the world wide name stored in the nvram.
	 */
	
	AddressList createDomainAddresses() throws IOException
	{
		try
		{
			// The NVRAM must be a FibreNvRam. Any other type fails with ClassCastException, which
			// the catch below does not wrap.
			FibreNvRam nvram = (FibreNvRam)getNvRam();
			EnumMap<AddressType, Object> map = new EnumMap<AddressType, Object>(AddressType.class);
			
			// Only the port name is recorded, taken from the single world wide name, and no node
			// name entry is added.
			map.put(AddressType.PORT_NAME, nvram.getWorldWideName());
			
			return new AddressList(map);
		}
		
		catch (NvRamException ne)
		{
			IOException ie = new IOException("The WWNs cannot be accessed");
			
			// The NVRAM failure is kept as the cause, so callers catching this IOException can
			// still see it.
			ie.initCause(ne);
			
			throw ie;
		}
	}
	
	
	// Inner Classes
	
	/**
	 * Provides a wrapper to the reading and writing of the
	 * nvram data.  It is used to hide external modification of the
	 * nvram data.
	 * 
	 * <P>
	 * 
	 * @see		com.pelravex.hba.nvram.NvRam
	 * @see		com.pelravex.hba.ExpressFC2.CommonNvRam
	 */
	
	public static abstract class CommonNvRam extends FibreNvRam
	{
		// Static Data Members

		private static final Bios[] BIOS_SUPPORT = new Bios[]
			{
				Bios.DISABLED, Bios.ENABLED, Bios.SCAN_ONLY
			};
		
		/**
		 * These option arrays are static and the getters below hand them out without copying.
		 * Every instance shares them, so callers must not change their elements.
		 */
		private static final ClassOfService[] COS_SUPPORT = new ClassOfService[]
			{
				ClassOfService.DISABLED, ClassOfService.CLASS_2_ACK0, ClassOfService.CLASS_2_ACK1
			};
		
		/**
		 * Unlike ExpressFC2, the preferred loop and point-to-point modes are offered here, and
		 * there is no AUTO option.
		 */
		private static final ConnectionMode[] CONNECTION_SUPPORT = new ConnectionMode[]
			{
				ConnectionMode.ARBITRATED_LOOP, ConnectionMode.POINT_TO_POINT, ConnectionMode.ARBITRATED_LOOP_PREFERRED, ConnectionMode.POINT_TO_POINT_PREFERRED
			};

		private static final DeviceDiscovery[] DEV_DISCOVERY_SUPPORT = new DeviceDiscovery[]
			{
				DeviceDiscovery.NODE_WWN, DeviceDiscovery.PORT_WWN
			};

		private static final Duplexing[] DUPLEXING_SUPPORT = new Duplexing[]
			{
				Duplexing.FULL, Duplexing.HALF
			};

		private static final EnableLuns[] ENABLE_LUNS_SUPPORT = new EnableLuns[]
			{
				EnableLuns.YES, EnableLuns.NO
			};
		
		private static final Fairness[] FAIRNESS_SUPPORT = new Fairness[]
			{
				Fairness.ENABLED, Fairness.DISABLED
			};

		private static final Number[] FRAME_SIZE_SUPPORT = new Number[]
			{
				FrameSize._512, FrameSize._1024, FrameSize._2048
			};

		private static final PciMemoryWrite[] PCI_MEM_WRITE_SUPPORT = new PciMemoryWrite[]
			{
				PciMemoryWrite.DEFAULT, PciMemoryWrite.DISABLED
			};

		
		// Creator
		
		/**
		 * Constructs the NvRam for the controlled device in
		 * the specified system.
		 */
		
		protected CommonNvRam(AttoHBADriver driver) throws NvRamException
		{
			super(driver);
		}

		
		// Supports Methods
		
		/**
		 * @see		com.pelravex.hba.nvram.NvRam#supportsBios()
		 */

		public boolean supportsBios()
		{
			// BIOS settings are offered only on Windows.
			return os.isWindows();
		}
		
		/**
		 * @see		com.pelravex.hba.nvram.NvRam#supportsClassOfService()
		 */

		public boolean supportsClassOfService()
		{
			return true;
		}
		
		/**
		 * @see		com.pelravex.hba.nvram.NvRam#supportsConnectionMode()
		 */

		public boolean supportsConnectionMode()
		{
			return true;
		}
		
		/**
		 * @see		com.pelravex.hba.nvram.NvRam#supportsDeviceDiscovery()
		 */

		public boolean supportsDeviceDiscovery()
		{
			return true;
		}
		
		/**
		 * @see		com.pelravex.hba.nvram.NvRam#supportsDuplexing()
		 */

		public boolean supportsDuplexing()
		{
			return true;
		}
		
		/**
		 * @see		com.pelravex.hba.nvram.NvRam#supportsEnableLuns()
		 */

		public boolean supportsEnableLuns()
		{
			return true;
		}
		
		/**
		 * @see		com.pelravex.hba.nvram.NvRam#supportsExecutionThrottle()
		 */

		public boolean supportsExecutionThrottle()
		{
			return true;
		}
		
		/**
		 * @see		com.pelravex.hba.nvram.NvRam#supportsFairness()
		 */

		public boolean supportsFairness()
		{
			return true;
		}
		
		/**
		 * @see		com.pelravex.hba.nvram.NvRam#supportsHardAddress()
		 */

		public boolean supportsHardAddress()
		{
			return true;
		}
		
		/**
		 * @see		com.pelravex.hba.nvram.NvRam#supportsIOCBAlloc()
		 */

		public boolean supportsIOCBAlloc()
		{
			return true;
		}
		
		/**
		 * @see		com.pelravex.hba.nvram.NvRam#supportsLoopRetryCount()
		 */

		public boolean supportsLoopRetryCount()
		{
			// Loop retry count is an OS X only setting, with the range 0 to 255 given below.
			return os.isMacOSX();
		}
		
		/**
		 * @see		com.pelravex.hba.nvram.NvRam#supportsLoopResetDelay()
		 */

		public boolean supportsLoopResetDelay()
		{
			return true;
		}
		
		/**
		 * @see		com.pelravex.hba.nvram.NvRam#supportsMaxFrameSize()
		 */

		public boolean supportsMaxFrameSize()
		{
			return true;
		}
		
		/**
		 * @see		com.pelravex.hba.nvram.NvRam#supportsMaxLunsPerTarg()
		 */

		public boolean supportsMaxLunsPerTarg()
		{
			// Max LUNs per target applies only on OS X, with the range 1 to 255.
			return os.isMacOSX();
		}
		
		/**
		 * @see		com.pelravex.hba.nvram.NvRam#supportsPciLatencyTimer()
		 */

		public boolean supportsPciLatencyTimer()
		{
			// PCI latency timer and PCI memory write settings are Windows only.
			return os.isWindows();
		}
		
		/**
		 * @see		com.pelravex.hba.nvram.NvRam#supportsPciMemoryWrite()
		 */

		public boolean supportsPciMemoryWrite()
		{
			return os.isWindows();
		}
		
		/**
		 * @see		com.pelravex.hba.nvram.FibreNvRam#supportsWWN()
		 */

		public boolean supportsWWN()
		{
			return true;
		}

		
		// Range Methods
		
		/**
		 * Obains the different bios options.
		 *
		 * @return	the possible bios options in depended order.
		 */

		public Bios[] getBiosOptions()
		{
			return BIOS_SUPPORT;
		}

		/**
		 * Obains the different class of service options.
		 *
		 * @return	the possible class of service options in depended order.
		 */

		public ClassOfService[] getClassOfServiceOptions()
		{
			return COS_SUPPORT;
		}
		
		/**
		 * Obains the different connection modes.
		 *
		 * @return	the possible connection modes in depended order.
		 */

		public ConnectionMode[] getConnectionModeOptions()
		{
			return CONNECTION_SUPPORT;
		}
		
		/**
		 * Obains the different device discovery options.
		 *
		 * @return	the possible device discovery options in depended order.
		 */

		public DeviceDiscovery[] getDeviceDiscoveryOptions()
		{
			return DEV_DISCOVERY_SUPPORT;
		}
		
		/**
		 * Obains the different duplexing options.
		 *
		 * @return	the possible duplexing options in depended order.
		 */

		public Duplexing[] getDuplexingOptions()
		{
			return DUPLEXING_SUPPORT;
		}

		/**
		 * Obains the different enable LUNs options.
		 *
		 * @return	the possible enable LUNs options in depended order.
		 */

		public EnableLuns[] getEnableLUNsOptions()
		{
			return ENABLE_LUNS_SUPPORT;
		}

		/**
		 * Obains the different fairness options
		 *
		 * @return	the possible fairness options in depended order
		 */

		public Fairness[] getFairnessOptions()
		{
			return FAIRNESS_SUPPORT;
		}
		
		/**
		 * Obains the different max frame size options
		 *
		 * @return	the possible max frame size options in depended order.
		 */

		public Number[] getMaxFrameSizeOptions()
		{
			return FRAME_SIZE_SUPPORT;
		}
		
		/**
		 * Obains the different PCI memory write options.
		 *
		 * @return	the possible PCI memory write options in depended order.
		 */

		public PciMemoryWrite[] getPciMemoryWriteOptions()
		{
			return PCI_MEM_WRITE_SUPPORT;
		}
		
		/**
		 * Obains the minimum allowable execution throttle value.
		 * 
		 * @return	the minimum execution throttle value supported
		 */

		public int getExecThrottleMin()
		{
			// Execution throttle ranges from 1 to 255 inclusive.
			return 1;
		}
		
		/**
		 * Obains the maximum allowable execution throttle value.
		 * 
		 * @return	the maximum execution throttle value supported
		 */

		public int getExecThrottleMax()
		{
			return 255;
		}
		
		/**
		 * Obains the minimum allowable hard address value.
		 * 
		 * @return	the minimum hard address value supported.
		 */

		public int getHardAddressMin()
		{
			return 0;
		}
		
		/**
		 * Obains the maximum allowable hard address value.
		 * 
		 * @return	the maximum hard address value supported.
		 */

		public int getHardAddressMax()
		{
			// Hard address ranges from 0 to 125 on OS X and from 0 to 126 otherwise. Windows is
			// the only other OS that createNvRam accepts.
			return (os.isMacOSX() == true ? 125 : 126);
		}
		
		/**
		 * Obains the minimum allowable I/O control block allocation value.
		 * 
		 * @return	the minimum I/O control block allocation value supported
		 */

		public int getIOCBAllocationMin()
		{
			return 1;
		}
		
		/**
		 * Obains the maximum allowable I/O control block allocation value.
		 * 
		 * @return	the maximum I/O control block allocation value supported
		 */

		public int getIOCBAllocationMax()
		{
			// I/O control block allocation ranges from 1 to 512.
			return 512;
		}
		
		/**
		 * Obains the minimum allowable loop reset delay value.
		 * 
		 * @return	the minimum loop reset delay value supported
		 * @see		com.pelravex.hba.nvram.NvRam#supportsLoopResetDelay()
		 */

		public int getLoopResetDelayMin()
		{
			// The matching maximum is 255 on OS X but 15 elsewhere, so a delay valid on OS X can
			// be out of range on Windows.
			return 0;
		}
		
		/**
		 * Obains the maximum allowable loop reset delay value.
		 * 
		 * @return	the maximum loop reset delay value supported
		 * @see		com.pelravex.hba.nvram.NvRam#supportsLoopResetDelay()
		 */

		public int getLoopResetDelayMax()
		{
			// different OSs have different limits

			return (os.isMacOSX() == true ? 255 : 15);
		}
		
		/**
		 * Obains the minimum allowable loop retry value.
		 * 
		 * @return	the minimum loop retry value supported.
		 */

		public int getLoopRetryMin()
		{
			return 0;
		}
		
		/**
		 * Obains the maximum allowable loop retry value.
		 * 
		 * @return	the maximum loop retry value supported.
		 */

		public int getLoopRetryMax()
		{
			return 255;
		}
		
		/**
		 * Obains the minimum allowable max LUNs per target value.
		 * 
		 * @return	the minimum max LUNs per target value supported
		 */

		public int getMaxLunsPerTargMin()
		{
			return 1;
		}
		
		/**
		 * Obains the maximum allowable max LUNs per target value.
		 * 
		 * @return	the maximum max LUNs per target value supported
		 */

		public int getMaxLunsPerTargMax()
		{
			return 255;
		}
		
		/**
		 * Obains the minimum allowable PCI latency timer value.
		 * 
		 * @return	the minimum PCI latency timer value supported.
		 */

		public int getPciLatencyTimerMin()
		{
			// The PCI latency timer ranges from 8 to 248.
			return 8;
		}
		
		/**
		 * Obains the maximum allowable PCI latency timer value.
		 * 
		 * @return	the maximum PCI latency timer value supported.
		 */

		public int getPciLatencyTimerMax()
		{
			return 248;
		}
	}
}
