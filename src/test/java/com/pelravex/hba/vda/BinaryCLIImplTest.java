/*
 * Exercises BinaryCLIImpl and ExpressSasR6xx capabilities against Adapter, a VdaProvider whose
 * executeImpl answers each request by writing a status byte into byte 3 of the command's array.
 * Adapter's fields script the replies and count requests and scans, so the tests can assert how
 * many round trips a call made. r6xx() gets a real ExpressSasR6xx by handing a record to a Host
 * and taking the device from its connect event.
 */
package com.pelravex.hba.vda;

import static org.junit.Assert.*;

import com.pelravex.hba.ExpressSAS_81348.ExpressSasR6xx;
import com.pelravex.system.Host;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.event.DeviceEvent;
import com.pelravex.system.event.DeviceListener;
import com.pelravex.system.remote.CfgdSysObj;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;

public class BinaryCLIImplTest {

    /**
     * Answers as the firmware does: CFG init gives the release version, DEV_SCAN the generation,
     * DEV_INFO2 two devices while the generation matches, LAST_ERR a text.
     */
    static class Adapter extends VdaProvider {
        /**
         * A null version makes CFG init fail with 0x10. busy is how many of the next requests get
         * status 2. scanStatus is returned on every DEV_SCAN; infoStatus only on the next
         * DEV_INFO2, then it is cleared.
         */
        String version = "4.10";
        int gen = 5, devs = 2, busy, scans, calls;
        byte scanStatus, infoStatus;

        Adapter() {
            super(Logger.getLogger("com.pelravex.hba.ExpressSasRaid.test.vda"));
            logger.setLevel(Level.WARNING);
        }

        protected Object lockImpl(int size) { return this; }

        protected void unlockImpl(Object lock) { }

        protected void executeImpl(Object lock, HwVdaIoctl cmd) {
            calls++;
            // The reply status goes to byte 3 of the command's array, read in native order like
            // the structures.
            ByteBuffer b = ByteBuffer.wrap(cmd.array()).order(ByteOrder.nativeOrder());
            b.put(3, answer(b));
        }

        /**
         * busy is checked first, so it delays any request type. Byte 1 equal to 6 marks a CFG
         * command; otherwise byte 16 picks the operation, and unknown ones get 0x10.
         */
        private byte answer(ByteBuffer b) {
            if (busy > 0) {
                busy--;
                return 2;
            }
            if (b.get(1) == 6) {
                if (version == null)
                    return 0x10;
                put(b, 32, version);
                return 0;
            }
            switch (b.get(16)) {
            case 0:
                scans++;
                b.put(17, (byte) gen);
                return scanStatus;
            case 10:
                if (infoStatus != 0) {
                    byte s = infoStatus;
                    infoStatus = 0;
                    return s;
                }
                // A stale generation in byte 17 gets the current one written back with 0x85. The
                // test shows that the next call then succeeds without a new scan.
                if (b.get(17) != gen) {
                    b.put(17, (byte) gen);
                    return (byte) 0x85;
                }
                // Indexes below devs succeed, and the first index at devs gets 0x81. So with devs
                // 2, indexes 0 and 1 succeed and index 2 ends the list.
                return (b.getShort(18) < devs) ? 0 : (byte) 0x81;
            case 33:
                put(b, 32, "ERROR disk busy");
                return 0;
            }
            return 0x10;
        }
    }

    /**
     * Writes each char's low byte at successive absolute offsets, with no terminator and no change
     * to the buffer position.
     */
    static void put(ByteBuffer b, int off, String s) {
        for (char c : s.toCharArray())
            b.put(off++, (byte) c);
    }

    /**
     * An R6xx adapter as host discovery builds it from its PCI record.
     */
    static ExpressSasR6xx r6xx() throws Exception {
        Class.forName("com.pelravex.hba.AttoMassStorageController");
        // The values at these offsets make discovery produce an ExpressSasR6xx, which the cast
        // below relies on.
        final ByteBuffer rec = ByteBuffer.allocate(85).order(ByteOrder.LITTLE_ENDIAN);
        rec.putInt(0, 1).putShort(8, (short) 1).putShort(12, (short) 37);
        rec.putShort(64, (short) 0x117c).putShort(66, (short) 0x49);
        rec.putShort(68, (short) 0x117c).putShort(70, (short) 0x49);
        rec.put(73, (byte) 4).put(74, (byte) 1).put(79, (byte) 1);
        final BlockingQueue<Object> found = new LinkedBlockingQueue<Object>();
        new Host(InetSocketAddress.createUnresolved("test", 7373), UUID.randomUUID()) {
            {
                setOperatingSystem(OperatingSystem.getLocalInstance());
                // The listener is registered in the initializer before deviceAdded runs, so the
                // connect event is not missed.
                addDeviceListener(new DeviceListener() {
                    public void deviceConnected(DeviceEvent e) { found.add(e.getDevice()); }

                    public void deviceDisconnected(DeviceEvent e) { }
                });
                deviceAdded(CfgdSysObj.wrap(rec));
            }
        };
        // Waits up to 10 seconds; on timeout poll returns null, and so does this method.
        return (ExpressSasR6xx) found.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void statusCodesDriveRetriesEnumerationAndErrors() throws Exception {
        Adapter a = new Adapter();
        BinaryCLIImpl cli = new BinaryCLIImpl(a, r6xx());
        a.busy = 1;
        // CFG init busy then retried, DEV_SCAN, DEV_INFO2 for 0, 1 and the ending 0x81
        assertEquals(2, cli.getAllDevInfo().length);
        assertEquals(6, a.calls);

        // With gen 6 the stored generation is stale, and DEV_INFO2 reports 0x85 as
        // ExternalModificationException. The retry succeeds while scans stays 1.
        a.gen = 6;
        try {
            cli.getAllDevInfo();
            fail();
        } catch (ExternalModificationException e) {
        }
        assertEquals(2, cli.getAllDevInfo().length);
        assertEquals(1, a.scans);

        // A one-shot 0x84 also fails the call, but here the retry rescans, raising scans to 2.
        a.infoStatus = (byte) 0x84;
        try {
            cli.getAllDevInfo();
            fail();
        } catch (ExternalModificationException e) {
        }
        assertEquals(2, cli.getAllDevInfo().length);
        assertEquals(2, a.scans);

        // A failing scan takes its message from LAST_ERR, so "ERROR disk busy" comes back as "disk
        // busy".
        a.scanStatus = (byte) 0xFC;
        try {
            cli.deviceScan();
            fail();
        } catch (VdaException e) {
            assertEquals("disk busy", e.getMessage());
        }
    }

    @Test
    public void r6xxCapabilitiesFollowTheReleaseVersion() throws Exception {
        ExpressSasR6xx r6xx = r6xx();
        String[] versions = { "2.64", "2.65", "2.69", "2.70", "3.49", "3.50", "3.99", "4.00", "4.09", "4.10" };
        // Dev info version is 1 for 2.64, 2 from 2.65 and 3 from 2.70. Group info is 1 from 3.50
        // (index 5); adapter info and passthrough come with 4.00 (index 7), where auto rebuild
        // goes; JBOD only needs 4.10 (index 9).
        int[] devInfo = { 1, 2, 2, 3, 3, 3, 3, 3, 3, 3 };
        for (int i = 0; i < versions.length; i++) {
            Adapter a = new Adapter();
            a.version = versions[i];
            Capabilities caps = r6xx.newCapabilities(a);
            String v = versions[i];
            assertEquals(v, devInfo[i], caps.getLatestDevInfoVersion());
            assertEquals(v, (i >= 5) ? 1 : 0, caps.getLatestGrpInfoVersion());
            assertEquals(v, i >= 7, caps.isSupported(Capability.ADAPTER_INFO));
            assertEquals(v, i >= 7, caps.isSupported(Capability.PASSTHRU_MODE));
            assertEquals(v, i < 7, caps.isSupported(Capability.AUTO_REBUILD));
            assertEquals(v, i >= 9, caps.isSupported(Capability.JBOD_ONLY));
            // Each Capabilities is built from one request, the CFG init.
            assertEquals(1, a.calls);
        }

        Adapter a = new Adapter();
        a.version = "4.00";
        try {
            r6xx.newCapabilities(a).checkSupported(Capability.JBOD_ONLY);
            fail();
        } catch (VdaException e) {
            assertEquals("Firmware version 4.1 or later is required", e.getMessage());
        }
        // With no version, CFG init fails with 0x10. Capabilities then fall back to dev info
        // version 1, with no local hot spare but with identify device.
        a.version = null;
        Capabilities caps = r6xx.newCapabilities(a);
        assertEquals(1, caps.getLatestDevInfoVersion());
        assertFalse(caps.isSupported(Capability.LOCAL_HOTSPARE));
        assertTrue(caps.isSupported(Capability.IDENT_DEVICE));
    }
}
