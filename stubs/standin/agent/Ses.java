// Stand-in for the agent daemon the GUI manages, written for this project from the client code: it is not the real agent.
package standin.agent;

import java.nio.ByteBuffer;

/**
 * SCSI pass-through (opcode 29) to the host's SCSI objects, answered from their discovery records
 * (INQUIRY, TEST UNIT READY, READ CAPACITY), and the enclosure of the RAID adapter's disks: an SES
 * device whose diagnostic pages list one slot per disk (device and array elements from the disk
 * and its group), two power supplies, two fans and two temperature sensors, the sensors reading the
 * disks' temperatures and the fans turning faster as they rise.
 */
final class Ses
{
    /** Its object id for the host, its SCSI target and its pass-through device id on the RAID adapter. */
    static final int ID = 0x1000, TARGET = 127, DEVICE = 0x20;
    static final long WWN = 0x5000000000A00F00L;
    private static final byte[] TYPES = {1, 2, 3, 4, 0x17};

    final Raid raid;

    Ses(Raid raid)
    {
        this.raid = raid;
    }

    byte[] record()
    {
        return scsi(ID, raid.adapter.id, 0x0D, TARGET, 0, "STANDIN", "SIM ENCLOSURE", 0, "", "ENC" + raid.adapter.id);
    }

    /** A CfgdSysObj + CfgdScsiDevice record (512-byte blocks). */
    static byte[] scsi(int id, int parent, int type, int target, int lun, String vendor, String product, long blocks,
                       String osName, String serial)
    {
        ByteBuffer b = Session.le(144);
        Session.put(b, 0, product, 16);
        Session.put(b, 16, vendor, 8);
        Session.put(b, 24, "1.00", 4);
        b.putShort(28, (short) type).putLong(32, lun).putInt(40, target).putInt(44, blocks > 0 ? 512 : 0).putLong(48, blocks);
        b.put(56, (byte) 1);
        Session.put(b, 64, osName, 32);
        Session.put(b, 96, serial, 48);
        return Session.sysobj(id, parent, 2, b.array());
    }

    /** CfgdScsiPassthruCmd: CDB 0, device 48, data length 44; status, sense and the data read come back. */
    static ByteBuffer passthru(Host host, ByteBuffer p)
    {
        ByteBuffer r = null;
        for (byte[] o : host.sysobjs())
            if (Session.le(o).getInt(0) == p.getInt(48) && o[8] == 2)
                r = Session.le(o);
        if (r == null)
            throw Agent.fail(8, "No such SCSI device: " + p.getInt(48));
        int type = r.getShort(76), asc = 0x20;
        byte[] data = null;
        switch (p.get(0) & 0xff)
        {
        case 0x00:
            data = new byte[0];
            break;
        case 0x12:
            if ((p.get(1) & 1) != 0)
            {
                asc = 0x24;
                break;
            }
            ByteBuffer d = ByteBuffer.allocate(36);
            d.put(0, (byte) type).put(2, (byte) 5).put(3, (byte) 2).put(4, (byte) 31).put(6, (byte) (type == 0x0D ? 0x40 : 0));
            d.position(8);
            d.put(r.array(), 64, 8).put(r.array(), 48, 16).put(r.array(), 72, 4);
            data = d.array();
            break;
        case 0x25: case 0x9E:
            long last = r.getLong(96) - 1;
            if (type != 0 || p.get(0) == (byte) 0x9E && (p.get(1) & 0x1f) != 0x10)
                break;
            data = p.get(0) == 0x25 ? ByteBuffer.allocate(8).putInt((int) Math.min(last, 0xFFFFFFFFL)).putInt(r.getInt(92)).array()
                                    : ByteBuffer.allocate(32).putLong(last).putInt(r.getInt(92)).array();
            break;
        case 0x1C:
            asc = 0x24;
            if (type == 0x0D && (p.get(1) & 1) != 0)
                data = host.ses.page(p.get(2));
            break;
        }
        int n = data == null ? 0 : Math.min(data.length, p.getInt(44));
        ByteBuffer out = Session.le(352 + n);
        out.put(p.array(), 0, 352).put(34, (byte) 2).put(35, (byte) (data == null ? 2 : 0)).putInt(52, n);
        if (data == null)
            out.put(33, (byte) 18).put(56, (byte) 0x70).put(58, (byte) 5).put(63, (byte) 10).put(68, (byte) asc);
        else
            out.put(data, 0, n);
        out.clear();
        return out;
    }

    /** Diagnostic page 0 (supported pages), 1 (configuration) or 2 (status); null for another. */
    byte[] page(int code)
    {
        int slots = raid.disks.size(), hottest = 0, present = 0;
        int[] counts = {slots, 2, 2, 2, slots};
        ByteBuffer b;
        if (code == 0)
            return new byte[] {0, 0, 0, 3, 0, 1, 2};
        else if (code == 1)
        {
            b = ByteBuffer.allocate(48 + 4 * TYPES.length);
            b.put(8, (byte) 0x11).put(10, (byte) TYPES.length).put(11, (byte) 36).putLong(12, WWN | raid.adapter.id);
            Session.put(b, 20, "STANDIN", 8);
            Session.put(b, 28, "SIM ENCLOSURE", 16);
            Session.put(b, 44, "1.00", 4);
            for (int i = 0; i < TYPES.length; i++)
                b.put(48 + 4 * i, TYPES[i]).put(49 + 4 * i, (byte) counts[i]);
        }
        else if (code == 2)
        {
            b = ByteBuffer.allocate(8 + 4 * (TYPES.length + 2 * slots + 6));
            b.position(12);
            for (Raid.Disk d : raid.disks)
            {
                b.putInt((d.present ? 1 << 24 : 5 << 24) | d.index << 16 | (d.ident ? 0x200 : 0));
                hottest = d.present ? Math.max(hottest, d.temp) : hottest;
                present += d.present ? 1 : 0;
            }
            int rpm = 1800 + 100 * Math.max(hottest - 25, 0);
            b.position(b.position() + 4);
            b.putInt(0x01000020).putInt(0x01000020).position(b.position() + 4);
            b.putInt(0x01000020 | rpm / 10 << 8 | Math.min(7, rpm / 800)).putInt(0x01000020 | rpm / 10 << 8 | Math.min(7, rpm / 800));
            b.position(b.position() + 4);
            b.putInt(0x01000000 | (42 + present) << 8).putInt((hottest < 50 ? 0x01000000 : 0x03000004) | (hottest + 20) << 8);
            b.position(b.position() + 4);
            for (Raid.Disk d : raid.disks)
            {
                int group = d.group == null || d.status == Raid.SPARE ? 3 : Raid.status(d.group);
                int flags = (group == 4 ? 0x08 : group == 5 ? 0x04 : 0) | (d.status == Raid.SPARE ? 0x20 : 0)
                            | (group != 3 && d.stale && d.group.op == Raid.REBUILD ? 0x02 : d.op == Raid.SCAN ? 0x10 : 0);
                b.putInt((d.present ? 1 << 24 : 5 << 24) | (d.present && group == 3 ? 0x80 << 16 : 0) | flags << 16 | (d.ident ? 0x200 : 0));
            }
        }
        else
            return null;
        b.put(0, (byte) code).putShort(2, (short) (b.capacity() - 4)).putInt(4, 1);
        return b.array();
    }
}
