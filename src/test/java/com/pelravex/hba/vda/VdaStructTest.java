/*
 * Each block builds one command and writes what an adapter would at raw offsets through bytes(),
 * then reads it back through the typed view. Where the view has setters, the block sets fields and
 * checks the raw bytes instead.
 */
package com.pelravex.hba.vda;

import static com.pelravex.hba.vda.BinaryCLIImplTest.put;
import static org.junit.Assert.*;

import com.pelravex.vda.ScheduledTime;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/**
 * Each structure reads what an adapter writes at the offsets in its javadoc, and requests carry
 * their fields where the adapter looks for them.
 */
public class VdaStructTest {

    /**
     * Native order, as the structure views use, so multi-byte values written here read back
     * unchanged.
     */
    private static ByteBuffer bytes(HwVdaIoctl cmd) {
        return ByteBuffer.wrap(cmd.array()).order(ByteOrder.nativeOrder());
    }

    @Test
    public void structsRoundTripAtTheirOffsets() throws Exception {
        // The constructor writes 88 at offset 20 and the group name from offset 32.
        IoctlMgtCmd cmd = new IoctlMgtCmd((byte) 48, new VdaPartInfo("g1"), 0);
        ByteBuffer b = bytes(cmd);
        assertEquals(88, b.getInt(20));
        assertEquals('g', b.get(32));
        b.putInt(48, 2).putShort(52, (short) 7).putShort(54, (short) 1);
        b.putLong(56, 100).putLong(64, 2048).putInt(72, 512).put(76, (byte) 3);
        put(b, 80, "SN1");
        VdaPartInfo pi = cmd.copyPartInfo();
        assertEquals("g1", pi.getGroupName());
        assertEquals(2, pi.getPartNo());
        assertEquals(7, pi.getTargetId());
        assertEquals(1, pi.getLun());
        assertEquals(100, pi.getStartLBA());
        assertEquals(2048, pi.getPartSize());
        assertEquals(512, pi.getBlockSize());
        // The single byte 3 at offset 76 makes both of these flags true.
        assertTrue(pi.isMapped() && pi.getWriteCaching());
        assertEquals("SN1", pi.getSerialNumber());

        cmd = new IoctlMgtCmd((byte) 8, VdaDhInfo.class, 480, 0);
        b = bytes(cmd);
        VdaDhInfo dh = cmd.asDhInfo().setRequestType((byte) 2);
        assertEquals(2, b.get(32));
        // Byte 33 set to 1 reads as health enabled, byte 34 set to 1 as a FALSE SMART status, and
        // byte 35 gives the attribute count 2.
        b.put(33, (byte) 1).put(34, (byte) 1).put(35, (byte) 2);
        // Attribute index 1 is read from 288: ID, current, worst and threshold, then six raw
        // bytes, then the status at 298.
        b.put(288, (byte) 5).put(289, (byte) 100).put(290, (byte) 90).put(291, (byte) 36);
        b.put(292, (byte) 1).put(293, (byte) 2).put(297, (byte) 6).put(298, (byte) 3);
        assertTrue(dh.getHealthEnabled());
        assertEquals(Boolean.FALSE, dh.getSmartStatus());
        VdaDhSmart attr = dh.getSmartAttrs()[1];
        assertEquals(2, dh.getSmartAttrs().length);
        assertEquals(5, attr.getAttributeID());
        assertEquals(100, attr.getCurrentVal());
        assertEquals(90, attr.getWorstVal());
        assertEquals(36, attr.getThreshold());
        // Raw data comes back reversed: 1, 2, 0, 0, 0, 6 stored at 292 to 297 reads as 6, 0, 0, 0,
        // 2, 1.
        assertArrayEquals(new byte[] { 6, 0, 0, 0, 2, 1 }, attr.getRawData());
        assertEquals(3, attr.getStatus());

        cmd = new IoctlMgtCmd((byte) 9, VdaMetricsInfo.class, 288, 0);
        b = bytes(cmd);
        VdaMetricsInfo mi = cmd.asMetricsInfo().setMetricsDataVersion((byte) 0);
        mi.setMetricsAction((byte) 3).setDriveTestAction((byte) 1);
        mi.setDeviceIndexes(new short[] { 4, 9 });
        // Two indexes put the count 2 at offset 36 and the second index, 9, at offset 50.
        assertEquals(3, b.get(33));
        assertEquals(1, b.get(34));
        assertEquals(2, b.getShort(36));
        assertEquals(9, b.getShort(50));
        // The reply count at 38 is 2. Entry 1 holds its device index at 416, total read at 424 and
        // miscompares at 552.
        b.putShort(38, (short) 2).putInt(416, 9).putLong(424, 1000).putLong(552, 7);
        VdaMetricsData md = mi.getMetricsData()[1];
        assertEquals(9, md.getDeviceIndex());
        assertEquals(1000, md.getTotalReadData());
        assertEquals(7, md.getMiscompares());

        cmd = new IoctlMgtCmd((byte) 81, VdaScheduleInfo.class, 0);
        b = bytes(cmd);
        // Type 2 at offset 37 reads as WEEKLY. Hour, minute and day follow at 38 to 40, the event
        // type at 42 and the group name at 44.
        b.putInt(32, 3).put(37, (byte) 2).put(38, (byte) 23).put(39, (byte) 59);
        b.put(40, (byte) 7).put(42, (byte) 3);
        put(b, 44, "g1");
        VdaScheduleInfo si = cmd.asScheduleInfo();
        assertEquals(3, si.getID());
        assertEquals(ScheduledTime.Frequency.WEEKLY, si.getScheduleType());
        assertEquals(23, si.getHour());
        assertEquals(59, si.getMinute());
        assertEquals(7, si.getDay());
        assertEquals(3, si.getEventType());
        assertEquals("g1", si.getGroupName());

        cmd = new IoctlMgtCmd((byte) 96, VdaNvCacheInfo.class, 0);
        bytes(cmd).put(32, (byte) 1).put(33, (byte) 2);
        assertEquals(1, cmd.asNvCacheInfo().getSuperCapStatus());
        assertEquals(2, cmd.asNvCacheInfo().getNvCacheStatus());

        cmd = new IoctlMgtCmd((byte) 113, VdaBuzzerInfo.class, 0);
        cmd.asBuzzerInfo().setActivated(true).setDuration(30);
        // Activated is stored as 1 at offset 32 and the duration as an int at 36.
        assertEquals(1, bytes(cmd).get(32));
        assertEquals(30, bytes(cmd).getInt(36));

        IoctlCfgCmd cfg = new IoctlCfgCmd((byte) 1);
        b = bytes(cfg);
        // A CFG command carries 6 in byte 1, its subcommand in byte 16 and length 144.
        assertEquals(6, b.get(1));
        assertEquals(1, b.get(16));
        assertEquals(144, cfg.getLength());
        put(b, 32, "4.10");
        b.putInt(36, 1400000000);
        // The version text at 32 is read as one int. The int at 36 is seconds, so 1400000000
        // becomes 1400000000000 ms.
        assertEquals(0x342E3130, cfg.asVdaCfgInit().getReleaseVersion());
        assertEquals(1400000000000L, cfg.asVdaCfgInit().getDate().getTimeInMillis());

        IoctlCliCmd cli = new IoctlCliCmd("get time");
        b = bytes(cli);
        assertEquals(4, b.get(1));
        // Offset 20 holds the command text length, 8 for "get time". Until a reply is written at
        // 272, getResult returns the command text itself.
        assertEquals(8, b.getInt(20));
        assertEquals("get time", cli.getResult());
        put(b, 272, "Time = 10:00\r\nReady.");
        assertEquals("Time = 10:00\r\nReady.", cli.getResult());
    }
}
