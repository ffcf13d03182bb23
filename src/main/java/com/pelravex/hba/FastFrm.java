/*
 * Binds a family of PCI network adapters to a driver on Windows, Linux and macOS. A nested
 * singleton factory probes a device and scores the match by controller type, driver name and
 * vendor name. The driver it builds gets NVRAM access from the controlled device and flash updates
 * from a generic flash helper. It collects node, port and MAC addresses with one reused
 * adapter-address ioctl, and CommonNvRam fixes the NVRAM features and choices these adapters
 * offer.
 */
package com.pelravex.hba;

import com.pelravex.hba.flash.DefaultFlash;
import com.pelravex.hba.flash.FlashData;
import com.pelravex.hba.nvram.BootDriver;
import com.pelravex.hba.nvram.CnaNvRam;
import com.pelravex.hba.nvram.DeviceDiscovery;
import com.pelravex.hba.nvram.InterruptCoalesce;
import com.pelravex.hba.nvram.LliModeration;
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
import com.pelravex.system.device.pci.PciNetworkController;
import com.pelravex.system.remote.AsyncIoctlTask;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Set;

public class FastFrm extends AttoHBADriver {

	protected FastFrm( final PciDevice controlledDevice, final SystemObject.Handle driverHandle, final DeviceDriver.Properties props ) {
		super( controlledDevice, driverHandle, props );
	}

	@Override
	protected NvRam createNvRam() throws NvRamException {
		// NVRAM access is built only when the controlled device is the expected network controller
		// type and the host is Windows, Linux or macOS; every other case throws
		// NvRamNotSupportedException instead of returning null.
		if ( this.controlledDevice instanceof AttoNetworkController ) {
			final OperatingSystem os = this.getOperatingSystem();
			if (os.isWindows() || os.isLinux() || os.isMacOSX() )
				return ((AttoNetworkController)this.controlledDevice).createNvRam(this);
			else
				throw new NvRamNotSupportedException("This functionality is not supported on " + os.getName());
		}
		else
			throw new NvRamNotSupportedException("The adapter does not appear to be an ATTO device");
	}

	@Override
	protected Flash createFlash( final String updateData, final int startOffset ) throws FlashException {
		// Only the controller type is checked; each accepted adapter gets a DefaultFlash of the
		// FMAPI type carrying the update data.
		if ( this.controlledDevice instanceof AttoNetworkController )
			return new DefaultFlash(this, FlashData.Type.FMAPI, updateData);
		else
			throw new FlashNotSupportedException("The adapter does not appear to be an ATTO device");
	}

	@Override
	AddressList createDomainAddresses() throws IOException {
		final EnumMap<AddressType, Object> addrs = new EnumMap<AddressType, Object>(AddressType.class);

		// One request object serves all three queries. addr is a view of its data area, so
		// setAddressType changes the bytes that getBytes sends, and getAddress reads that same
		// area after each completion.
		final HwHbaIoctl ioctl = new HwHbaIoctl( HwHbaIoctl.Function.GET_ADAP_ADDR );
		final HwiHbaGetAdapAddr addr = ioctl.getAdapterAddr();
		final PciDevice nc = (PciDevice)this.controlledDevice;
		final int id = nc.properties.getSubSystemID();
		// Subsystem IDs in this list get only the MAC query; ID 82, for example, yields an
		// AddressList with one entry, while any other ID also queries node and port names and
		// yields three.
		if ( (id != 82) && (id != 81) && (id != 80) && (id != 94) && (id != 93) && (id != 92)// cards that don't return node/port addresses
				&& (id != 0x4052) && (id != 0x405D) ) {

			// Get the node name
			addr.setAddressType( AddressType.NODE_NAME );
			AsyncIoctlTask task = this.hw.asyncIoctl( ioctl.getBytes() );
			// asyncComplete runs before getAddress and before the next setAddressType, so the
			// queries on the shared buffer stay strictly one after another.
			this.hw.asyncComplete( task );
			addrs.put( addr.getAddressType(), addr.getAddress() );

			// Get the port name
			addr.setAddressType( AddressType.PORT_NAME );
			task = this.hw.asyncIoctl( ioctl.getBytes() );
			this.hw.asyncComplete( task );
			addrs.put( addr.getAddressType(), addr.getAddress() );
		}

		// Get the MAC address of the controller
		addr.setAddressType( AddressType.PERM_MAC_ADDR );
		final AsyncIoctlTask task = this.hw.asyncIoctl( ioctl.getBytes() );
		this.hw.asyncComplete( task );
		addrs.put( addr.getAddressType(), addr.getAddress() );

		return new AddressList( addrs );
	}

	/**
	 * Reports boot driver, device discovery, interrupt coalescing, low-latency interrupts, LLI
	 * moderation, max frame size and VLAN discovery as supported, and gives the fixed choices for
	 * each. Every getter builds a new set or array per call, so a caller that edits its result
	 * affects no other caller.
	 */
	public static class CommonNvRam extends CnaNvRam {

		@Override
		public boolean supportsBootDriver() {
			return true;
		}

		@Override
		public boolean supportsDeviceDiscovery() {
			return true;
		}

		@Override
		public boolean supportsInterruptCoalesce() {
			return true;
		}

		@Override
		public boolean supportsLowLatencyInterrupts() {
			return true;
		}

		@Override
		public boolean supportsLliModeration() {
			return true;
		}

		@Override
		public boolean supportsMaxFrameSize() {
			return true;
		}

		@Override
		public boolean supportsVLanDiscovery() {
			return true;
		}

		public CommonNvRam(AttoHBADriver driver) throws NvRamException {
			super(driver);
		}

		@Override
		public Set<BootDriver> getBootDriverOptions() {
			return EnumSet.of(BootDriver.DISABLED, BootDriver.ENABLED, BootDriver.SCAN_ONLY);
		}

		@Override
		public Set<DeviceDiscovery> getDeviceDiscoveryOptions() {
			return EnumSet.of(DeviceDiscovery.NODE, DeviceDiscovery.PORT);
		}

		@Override
		public Set<InterruptCoalesce> getInterruptCoalesceOptions() {
			return EnumSet.of(InterruptCoalesce.HIGH, InterruptCoalesce.MEDIUM, InterruptCoalesce.LOW, InterruptCoalesce.DISABLED);
		}

		@Override
		public Set<LliModeration> getLliModerationOptions() {
			return EnumSet.of(LliModeration.HIGH, LliModeration.MEDIUM, LliModeration.LOW, LliModeration.DISABLED);
		}

		@Override
		public Integer[] getMaxFrameSizeOptions() {
			return new Integer[] { 512, 1024, 2048 };
		}

		@Override
		public boolean[] getVLanDiscoveryOptions() {
			return new boolean[] { true, false };
		}

		@Override
		public boolean[] getLowLatencyInterruptsOptions() {
			return new boolean[] { true, false };
		}
	}

	/**
	 * Singleton: getInstance returns the same INSTANCE on every call.
	 */
	static final class Factory extends DeviceDriver.Factory {

		private static final Factory INSTANCE = new Factory();

		public static Factory getInstance () {
			return INSTANCE;
		}

		protected Factory () {
		}

		@Override
		protected Probe probe( final Device dev, final SystemObject.Handle dev_io_handle, final DeviceDriver.Properties driver_props ) {
			final String drvName = driver_props.getName();
			// A PCI network controller scores 4000, an accepted driver name for the host OS adds
			// 1000, and a vendor name holding the expected vendor string adds 2300. A full match
			// scores 7300, one without the vendor string 5000. Any other controller, an unknown
			// driver name or an unsupported OS returns null rather than a zero score.
			int mm = 0;	// match metric
			if ( driver_props.getControlledDevice() instanceof PciNetworkController ) {
				mm += 4000;
				FastFrm driver;
				OperatingSystem os = dev.getOperatingSystem();
				if ( os.isWindows() ) {
					if ( "FastFrm".equalsIgnoreCase(drvName) )
						mm += 1000;
					else if ( "tlnc".equalsIgnoreCase(drvName) )
						mm += 1000;
					else
						return null;
					driver = new FastFrm( (PciDevice)dev, dev_io_handle, driver_props );
				}
				else if( os.isLinux() ) {
					if( "fastframe".equalsIgnoreCase(drvName))
						mm += 1000;
					else
						return null;
					driver = new FastFrm( (PciDevice)dev, dev_io_handle, driver_props);
				}
				else if ( os.isMacOSX() ) {
					// The two macOS bundle identifiers must match exactly, case included, unlike
					// the case-insensitive name checks on Windows and Linux.
					if ( "com.ATTO.driver.ATTOFastFrame".equals(drvName) ||
							"com.ATTO.driver.ATTOThunderLinkNC".equals(drvName))
						mm += 1000;
					else
						return null;
					driver = new FastFrm( (PciDevice)dev, dev_io_handle, driver_props );
				}
				else {
					return null;
				}
				final String vendorName = driver_props.getVendorName();
				// A null vendor name only skips the bonus.
				if ( vendorName != null && vendorName.indexOf("ATTO Technology") != -1 )
					mm += 2300;
				return new Probe( driver, mm );
			}
			return null;
		}
	}
}
