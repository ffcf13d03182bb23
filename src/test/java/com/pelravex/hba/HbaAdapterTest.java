/*
 * Builds Host instances with no agent behind them. add feeds raw 128-byte little-endian PCI
 * records to a Host subclass and collects the devices its listener reports, and every service that
 * host hands out is a proxy over SERVICES. NVRAM models therefore read from the static block and
 * their writes land in written, so a test sets block first, edits through the model and then
 * checks bytes of written. The tests cover which model class the PCI factory picks, the byte
 * layout and range checks of the Fibre, SAS and CNA NVRAM models, and the compatibility check of a
 * firmware bundle.
 */
package com.pelravex.hba;

import static org.junit.Assert.*;

import com.pelravex.hba.ExpressSAS_81348.ExpressSasR6xx;
import com.pelravex.hba.nvram.BootDriver;
import com.pelravex.hba.nvram.CnaNvRam;
import com.pelravex.hba.nvram.FibreNvRam;
import com.pelravex.hba.nvram.InvalidDataException;
import com.pelravex.hba.nvram.SasNvRam;
import com.pelravex.service.host.HbaNvramChannel;
import com.pelravex.system.EventDispatcher;
import com.pelravex.system.Host;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.FlashMismatchException;
import com.pelravex.system.device.pci.PciMassStorageController;
import com.pelravex.system.event.DeviceAdapter;
import com.pelravex.system.event.DeviceEvent;
import com.pelravex.system.remote.CfgdSysObj;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HbaAdapterTest
{
	private static final OperatingSystem WINDOWS = new OperatingSystem("Windows", null, "10",
			OperatingSystem.Type.WIN_10, null, ByteOrder.LITTLE_ENDIAN, 10, 0, 0);

	/** NVRAM block the host reports, and the block last written to it. */
	private static byte[] block = new byte[256], written;

	/** The host services: an NVRAM channel over the blocks above, nothing else. */
	private static final InvocationHandler SERVICES = new InvocationHandler() {
		// One handler serves both levels: newNvramChannel returns an HbaNvramChannel proxy backed
		// by this same handler, so its calls come back here. readNvram copies all 256 bytes of
		// block into the caller's buffer, which must have that much room or put throws
		// BufferOverflowException. writeNvram keeps a copy of the buffer's whole backing array.
		// Any method whose name ends in Nvram returns a set holding DEFAULT, and every other
		// method returns null.
		public Object invoke(Object proxy, Method m, Object[] args) {
			if (m.getName().equals("newNvramChannel"))
				return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {HbaNvramChannel.class}, this);
			if (m.getName().equals("readNvram"))
				((ByteBuffer) args[0]).put(block);
			if (m.getName().equals("writeNvram"))
				written = ((ByteBuffer) args[0]).array().clone();
			return m.getName().endsWith("Nvram") ? EnumSet.of(HbaNvramChannel.Flags.DEFAULT) : null;
		}
	};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void loadModels() throws Exception
	{
		// Class.forName initializes each controller class before any host is built, so whatever
		// their static initializers set up is in place for the factory lookups in add.
		Class.forName("com.pelravex.hba.AttoMassStorageController");
		Class.forName("com.pelravex.hba.AttoSerialBusController");
		Class.forName("com.pelravex.hba.AttoNetworkController");
	}

	/** Adds PCI records {vid, did, ssvid, ssid, class code} to a new host with a driver named driver. */
	private static List<Device> add(final String driver, final int[]... ids) throws Exception
	{
		final List<Device> added = new ArrayList<Device>();
		new Host(InetSocketAddress.createUnresolved("localhost", 1), UUID.randomUUID()) {
			{
				setOperatingSystem(WINDOWS);
				addDeviceListener(new DeviceAdapter() {
					public void deviceConnected(DeviceEvent e) { added.add(e.getDevice()); }
				});
				// Record i gets the int i + 1 at offset 0 and the four ids as shorts at 64 to 70.
				// The class code, shifted left by 8, goes in as an int at 71, which leaves byte 71
				// zero and puts the code's three bytes at 72 to 74.
				for (int i = 0; i < ids.length; i++) {
					ByteBuffer b = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
					b.putInt(0, i + 1).putShort(8, (short) 1).putShort(12, (short) 80).putShort(64, (short) ids[i][0])
							.putShort(66, (short) ids[i][1]).putShort(68, (short) ids[i][2]).putShort(70, (short) ids[i][3])
							.putInt(71, ids[i][4] << 8);
					// With a driver name, two more shorts are set and the name's bytes are written
					// from offset 96; position goes back to 0 before the buffer is wrapped.
					if (driver != null) {
						b.putShort(10, (short) 1).putShort(16, (short) 80).position(96);
						b.put(driver.getBytes()).position(0);
					}
					deviceAdded(CfgdSysObj.wrap(b));
				}
			}

			// Every service class asked for, whatever it is, comes back as a proxy over SERVICES.
			public <S> S getService(Class<S> c) {
				return c.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {c}, SERVICES));
			}
		};
		// Waits up to ten seconds for an empty task on the EventDispatcher before counting, and
		// the assert then requires one deviceConnected per record.
		EventDispatcher.enqueue(() -> null).get(10, TimeUnit.SECONDS);
		assertEquals(ids.length, added.size());
		return added;
	}

	private static AttoHBADriver driver(String name, int... ids) throws Exception
	{
		return (AttoHBADriver) add(name, ids).get(0).getDriver();
	}

	@Test
	public void pciFactoryPicksTheModelForVendorDeviceAndSubsystem() throws Exception
	{
		// The third record keeps the first vid but has an unlisted did, and gets
		// AttoMassStorageController; the fourth has another vid and falls back to
		// PciMassStorageController. No driver name is passed, so no record carries one.
		List<Device> d = add(null, new int[] {0x117C, 0x49, 0x117C, 0x49, 0x010400},
				new int[] {0x117C, 0x64, 0x117C, 0x63, 0x0C0400}, new int[] {0x117C, 0x7777, 0x117C, 0x1, 0x010400},
				new int[] {0x1234, 0x5678, 0x1234, 0x1, 0x010400});
		assertEquals(ExpressSasR6xx.class, d.get(0).getClass());
		assertEquals("ExpressSAS R680", d.get(0).getName());
		assertEquals("com.pelravex.hba.CelerityFC16.CelerityFC16", d.get(1).getClass().getName());
		assertEquals(AttoMassStorageController.class, d.get(2).getClass());
		assertEquals(PciMassStorageController.class, d.get(3).getClass());
	}

	@Test
	public void fibreNvRamEncodesAndRangeChecks() throws Exception
	{
		block = new byte[256];
		// Two bytes of the reported block are set before the driver reads it; the rest stay zero.
		block[4] = 1;
		block[6] = 1;
		FibreNvRam nv = (FibreNvRam) driver("Clry16FC", 0x117C, 0x64, 0x117C, 0x63, 0x0C0400).getNvRam();
		nv.setExecutionThrottle(200);
		nv.write();
		// 200 is stored as the byte 0xC8, which Java reads as -56, so the mask is needed to
		// compare it as unsigned; byte 15 stays 0.
		assertEquals(200, written[14] & 0xff);
		assertEquals(0, written[15]);
		try {
			nv.setHardAddress(126);
			fail();
		} catch (InvalidDataException expected) {}
		// Each setter accepts its value on its own; the 16 Gb rate combined with arbitrated loop
		// is refused only when write checks them together.
		nv.setDataRate(FibreNvRam.DataRate._16_GIG);
		nv.setConnectionMode(FibreNvRam.ConnectionMode.ARBITRATED_LOOP);
		try {
			nv.write();
			fail();
		} catch (InvalidDataException expected) {}
	}

	@Test
	public void sasNvRamEncodesAndRangeChecks() throws Exception
	{
		block = new byte[256];
		SasNvRam nv = (SasNvRam) driver("ESasRaid", 0x117C, 0x49, 0x117C, 0x49, 0x010400).getNvRam();
		// 20 is accepted and 21 refused, so 20 is the top of the spin-up range, and it is stored
		// unchanged at byte 14.
		nv.setSpinupDelay(20);
		nv.write();
		assertEquals(20, written[14]);
		try {
			nv.setSpinupDelay(21);
			fail();
		} catch (InvalidDataException expected) {}
	}

	@Test
	public void cnaNvRamEncodesAndRangeChecks() throws Exception
	{
		block = new byte[256];
		CnaNvRam nv = (CnaNvRam) driver("FastFrm", 0x8086, 0x10FB, 0x117C, 0x53, 0x020000).getNvRam();
		nv.setMaxFrameSize(2048);
		nv.setBootDriver(BootDriver.SCAN_ONLY);
		nv.write();
		// 2048 is 0x0800, so in little-endian order it becomes 0 at byte 14 and 8 at byte 15; byte
		// 7 reads 3 after SCAN_ONLY is set, and 1500 is refused by the setter.
		assertArrayEquals(new byte[] {0, 8}, new byte[] {written[14], written[15]});
		assertEquals(3, written[7]);
		try {
			nv.setMaxFrameSize(1500);
			fail();
		} catch (InvalidDataException expected) {}
	}

	/**
	 * The Compatibility List entry, named by id, holds fw, whose Windows/Version.lnk names the
	 * entry that holds 1.2; check returns that version through the chain.
	 */
	private File bundle(String id) throws Exception
	{
		File f = tmp.newFile();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
		String[][] entries = {{"BundleVersion", "2"}, {"Compatibility List/" + id, "fw"},
				{"fw/Windows/Version.lnk", "fw/Windows/Version"}, {"fw/Windows/Version", "1.2"}};
		for (String[] e : entries) {
			zip.putNextEntry(new ZipEntry(e[0]));
			zip.write(e[1].getBytes());
		}
		zip.close();
		return f;
	}

	@Test
	public void flashAcceptsOnlyABundleListingThisAdapter() throws Exception
	{
		AttoHBA hba = (AttoHBA) add("ESasRaid", new int[] {0x117C, 0x49, 0x117C, 0x49, 0x010400}).get(0);
		// Only the bundle whose Compatibility List names the adapter's own vid and did passes; the
		// one naming pci117c,63 throws FlashMismatchException.
		assertEquals("1.2", hba.getFlash().check(bundle("pci117c,49").toURI().toURL()));
		try {
			hba.getFlash().check(bundle("pci117c,63").toURI().toURL());
			fail();
		} catch (FlashMismatchException expected) {}
	}
}
