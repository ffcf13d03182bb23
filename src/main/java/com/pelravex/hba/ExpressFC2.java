package com.pelravex.hba;

import com.pelravex.hba.flash.DefaultFlash;
import com.pelravex.hba.flash.FlashData;
import com.pelravex.hba.nvram.FibreNvRam;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.NvRamNotSupportedException;
import com.pelravex.hba.nvram.UnsupportedFieldException;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.FlashNotSupportedException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PciSerialBusController;
import com.pelravex.system.remote.AsyncIoctlChannel;

import java.io.IOException;
import java.util.EnumMap;

/**
 * Supports ExpressFC2 adapters on OS X and Windows.
 */

public class ExpressFC2 extends AttoHBADriver
{
	/**
	 * The factory provides a mechanism for creating device drivers.  System
	 * objects are probed for (passed to the <CODE>probe()</CODE> method) drivers
	 * and the one with the highest matching score is used.
	 */
	
	final static class Factory extends DeviceDriver.Factory
	{
		// Static Data Members
		
		private static final ExpressFC2.Factory INSTANCE = new ExpressFC2.Factory();
		
		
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
		
		public static ExpressFC2.Factory getInstance()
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
			
			// Only PCI serial bus controllers match here, and mass storage controllers get no
			// probe. A full match scores 4000 + 1000 + 2300 = 7300, and one without the vendor
			// text scores 5000.
			if (properties.getControlledDevice() instanceof PciSerialBusController)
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
				if ("com.ATTO.driver.ATTOExpressPCIFC2".equals(properties.getName()) == false)
				{
					return null;
				}
				
				score += 1000;
			}
			
			else if (osFamily.isWindows() == true)
			{
				// The Windows name is compared ignoring case.
				if ("EpciFc2".equalsIgnoreCase(properties.getName()) == false)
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
			
			// A null vendor name only withholds the 2300 bonus, and the probe still matches.
			if (vendor != null)
			{
				if (vendor.indexOf("ATTO Technology") != - 1)
				{
					score += 2300;
				}
			}
			
			// fire up the probe
			
			ExpressFC2 driver = new ExpressFC2((PciDevice)parent, handle, properties);
			
			// The parent is cast to PciDevice when the driver is built just above, so a parent of
			// another type fails with ClassCastException.
			return new Probe(driver, score);
		}
	}

	
	// Creator
	
	/**
	 * Constructs a device driver for the specified parent and controlled
	 * device.
	 */
	
	protected ExpressFC2(PciDevice parent, SystemObject.Handle handle, DeviceDriver.Properties properties)
	{
		super(parent, handle, properties);
	}

	
	// Abstract Methods
	
	/**
	 * @see		com.pelravex.system.device.DeviceDriver#createFlash(String,int)
	 */

	protected Flash createFlash(String path, int size) throws FlashException
	{
		// normalize a trailing ",1b" slot suffix to ",1B"

		if (path.endsWith(",1b") == true)
		{
			// The path must not be null, since endsWith is called on it. Only the final character
			// changes, so "x,1b" becomes "x,1B", and any other lowercase b in the path stays as it
			// is.
			StringBuffer buffer = new StringBuffer(path);
			int index = path.length() - 1;

			buffer.setCharAt(index, 'B');

			path = buffer.toString();
		}

		// now on with our usual functionality
		
		Device device = controlledDevice;
		
		// Flash needs an AttoSerialBusController on Windows or OS X. Every other case throws
		// FlashNotSupportedException.
		if (device instanceof AttoSerialBusController)
		{
			OperatingSystem os = getOperatingSystem();

			if (os.isWindows() == true || os.isMacOSX() == true)
			{
				// The flash uses the FMAPI data type, and the byte argument is always 0 here.
				return new DefaultFlash(this, FlashData.Type.FMAPI, path, (byte) 0);
			}
			
			else
			{
				throw new FlashNotSupportedException("This functionality is not supported on " + os.getName());
			}
		}
		
		else
		{
			throw new FlashNotSupportedException("The adapter does not appear to be an ATTO device");
		}
	}
	
	/**
	 * @see		com.pelravex.system.device.DeviceDriver#createNvRam()
	 */

	protected NvRam createNvRam() throws NvRamException
	{
		Device device = controlledDevice;
		
		// Unlike ExpressFC, no driver version is checked. The OS is the only condition.
		if (device instanceof AttoSerialBusController)
		{
			OperatingSystem os = getOperatingSystem();
			
			if (os.isWindows() == true || os.isMacOSX() == true)
			{
				AttoSerialBusController busController = (AttoSerialBusController)device;
				
				return busController.createNvRam(this);
			}
			
			else
			{
				throw new NvRamNotSupportedException("This functionality is not supported on " + os.getName());
			}
		}
		
		throw new NvRamNotSupportedException("The adapter does not appear to be an ATTO device");
	}
	
	/**
	 * @see		com.pelravex.hba.AttoHBADriver#createAsyncHwIoctlChannel()
	 */
	
	protected AsyncIoctlChannel createAsyncHwIoctlChannel()
	{
		return null;
	}
	
	
	// AddressSource
	
	/**
	 * Builds the address list from the port and node names stored in the nvram.
	 */
	
	AddressList createDomainAddresses() throws IOException
	{
		try
		{
			// The NVRAM must be a FibreNvRam. Another type fails with ClassCastException, which
			// the catch below does not wrap.
			FibreNvRam nvram = (FibreNvRam)getNvRam();
			EnumMap<AddressType, Object> map = new EnumMap<AddressType, Object>(AddressType.class);
			
			// Both port and node names are read. A failure in either throws before any list is
			// returned.
			map.put(AddressType.PORT_NAME, nvram.getPortName());
			map.put(AddressType.NODE_NAME, nvram.getNodeName());
			
			return new AddressList(map);
		}
		
		catch (NvRamException ne)
		{
			IOException ie = new IOException("The WWNs cannot be accessed");
			
			// The NVRAM failure is kept as the cause of the IOException.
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
	 * @see		com.pelravex.hba.ExpressFC.CommonNvRam
	 */
	
	public static abstract class CommonNvRam extends FibreNvRam
	{
		// Static Data Members

		private static final Bios[] BIOS_SUPPORT = new Bios[]
			{
				Bios.DISABLED, Bios.ENABLED, Bios.SCAN_ONLY
			};
		
		/**
		 * AUTO takes the place of the preferred modes. Because getConnectionMode below maps
		 * everything else to AUTO, the reported mode is always one of these three.
		 */
		private static final ConnectionMode[] CONNECTION_SUPPORT = new ConnectionMode[]
			{
				ConnectionMode.ARBITRATED_LOOP, ConnectionMode.POINT_TO_POINT, ConnectionMode.AUTO
			};
		
		/**
		 * These option arrays are static and returned without copying. All instances share them,
		 * so callers must not change their elements.
		 */
		private static final DataRate[] DATA_RATE_SUPPORT = new DataRate[]
			{
				DataRate._1_GIG, DataRate._2_GIG, DataRate.AUTO
			};

		private static final DeviceDiscovery[] DEV_DISCOVERY_SUPPORT = new DeviceDiscovery[]
			{
				DeviceDiscovery.NODE_WWN, DeviceDiscovery.PORT_WWN
			};

		private static final Number[] FRAME_SIZE_SUPPORT = new Number[]
			{
				FrameSize._512, FrameSize._1024, FrameSize._2048
			};
		
		private static final InterruptCoalesce[] INT_COALESCE_SUPPORT = new InterruptCoalesce[]
			{
				InterruptCoalesce.NONE, InterruptCoalesce.MIN, InterruptCoalesce.MID, InterruptCoalesce.MAX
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
			// BIOS, PCI latency timer and PCI memory write settings are Windows only.
			return os.isWindows();
		}
		
		/**
		 * @see		com.pelravex.hba.nvram.NvRam#supportsConnectionMode()
		 */

		public boolean supportsConnectionMode()
		{
			return true;
		}
		
		/**
		 * @see		com.pelravex.hba.nvram.NvRam#supportsDataRate()
		 */

		public boolean supportsDataRate()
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
		 * @see		com.pelravex.hba.nvram.NvRam#supportsEnableLuns()
		 */

		public boolean supportsEnableLuns()
		{
			// Enable LUNs, loop retry count and max LUNs per target are OS X only here, while
			// ExpressFC offers enable LUNs on every OS.
			return os.isMacOSX();
		}
		
		/**
		 * @see		com.pelravex.hba.nvram.NvRam#supportsHardAddress()
		 */

		public boolean supportsHardAddress()
		{
			return true;
		}
		
		/**
		 * @see		com.pelravex.hba.nvram.NvRam#supportsInterruptCoalesce()
		 */

		public boolean supportsInterruptCoalesce()
		{
			return true;
		}
		
		/**
		 * @see		com.pelravex.hba.nvram.NvRam#supportsLoopRetryCount()
		 */

		public boolean supportsLoopRetryCount()
		{
			return os.isMacOSX();
		}
		
		/**
		 * @see		com.pelravex.hba.nvram.NvRam#supportsMaxLunsPerTarg()
		 */

		public boolean supportsMaxLunsPerTarg()
		{
			return os.isMacOSX();
		}
		
		/**
		 * @see		com.pelravex.hba.nvram.FibreNvRam#supportsNodeName()
		 */

		public boolean supportsNodeName()
		{
			return true;
		}
		
		/**
		 * @see		com.pelravex.hba.nvram.NvRam#supportsPciLatencyTimer()
		 */

		public boolean supportsPciLatencyTimer()
		{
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
		 * @see		com.pelravex.hba.nvram.FibreNvRam#supportsPortName()
		 */

		public boolean supportsPortName()
		{
			return true;
		}


		// Range Methods
		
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
			// The hard address maximum is 125 on every OS, unlike ExpressFC, which allows 126
			// outside OS X.
			return 125;
		}
		
		/**
		 * Obains the minimum allowable loop retry value.
		 * 
		 * @return	the minimum number of retries supported.
		 */

		public int getLoopRetryMin()
		{
			return 0;
		}
		
		/**
		 * Obains the maximum allowable loop rety value.
		 * 
		 * @return	the maximum number of retries supported.
		 */

		public int getLoopRetryMax()
		{
			// Loop retry ranges from 0 to 255.
			return 255;
		}
		
		/**
		 * Obains the minimum allowable max LUNs per target value.
		 * 
		 * @return	the minimum max LUNs per target value supported
		 */

		public int getMaxLunsPerTargMin()
		{
			// Max LUNs per target ranges from 1 to 255.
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
		
		
		// Options Methods
		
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
		 * Obains the different connection modes.
		 *
		 * @return	the possible connection modes in depended order.
		 */

		public ConnectionMode[] getConnectionModeOptions()
		{
			return CONNECTION_SUPPORT;
		}
		
		/**
		 * Obains the different data rates.
		 *
		 * @return	the possible data rates in depended order.
		 */

		public DataRate[] getDataRateOptions()
		{
			return DATA_RATE_SUPPORT;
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
		 * Obains the different interrupt coalesce values.
		 *
		 * @return	the possible interrupt coalesce values in depended order.
		 */

		public InterruptCoalesce[] getInterruptCoalesceOptions()
		{
			return INT_COALESCE_SUPPORT;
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
		
		
		// Overriden Methods
		
		/**
		 * @see		com.pelravex.hba.nvram.FibreNvRam#getConnectionMode()
		 */
		
		public ConnectionMode getConnectionMode() throws UnsupportedFieldException
		{
			// Any stored mode other than loop or point-to-point is reported as AUTO, including a
			// null result. For example, a stored POINT_TO_POINT_PREFERRED reads back as AUTO.
			ConnectionMode connectionMode = super.getConnectionMode();
			
			// anything other than loop or point-to-point is reported as auto
			
			if (connectionMode != ConnectionMode.ARBITRATED_LOOP && connectionMode != ConnectionMode.POINT_TO_POINT)
			{
				return ConnectionMode.AUTO;
			}
			
			return connectionMode;
		}
	}
}
