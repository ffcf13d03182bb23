// Stand-in for the agent daemon the GUI manages, written for this project from the client code: it is not the real agent.
package standin.agent;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The multipath driver over a storage array on the fabric: one target (0) with LUNS LUNs, reached
 * by FC port n through the array's port n, so each path set (the target's, then one per LUN) has
 * one path per port. A path's state follows its mode and its port's link; a set is offline with
 * no usable path and degraded while a path has failed, and lists a failed path only while its
 * configuration is saved. Load balance, modes, aliases and the saved
 * flag are kept per set; an active path carries 120 reads and 80 writes of 64 KB a second, counted
 * from its last reset. The host sees each LUN once,
 * under the first port. {@link #ioctl} answers a MultipathIoctl buffer in place.
 */
final class Multipath
{
    static final int LUNS = 2, ID = 0x210;
    /** The array's node name; its port n is ARRAY + 1 + n. */
    static final long ARRAY = 0x5000000000B00000L;

    final Fibre[] ports;
    final PathSet[] sets = new PathSet[LUNS + 1];
    final String[] arrayAliases = {"", ""};
    int generation = 1;

    static final class PathSet
    {
        final int lun;
        int read, write;
        String alias = "";
        boolean saved;
        final int[] readMode = new int[2], writeMode = new int[2];
        /** Milliseconds each path has carried reads and writes since its statistics were reset. */
        final long[] readMs = new long[2], writeMs = new long[2];
        long last = System.currentTimeMillis();

        PathSet(int lun)
        {
            this.lun = lun;
            clear();
        }

        void clear()
        {
            read = write = 2;
            alias = "";
            saved = false;
            for (int i = 0; i < 2; i++)
                readMode[i] = writeMode[i] = 0;
        }
    }

    Multipath(Fibre[] ports)
    {
        this.ports = ports;
        for (int i = 0; i < sets.length; i++)
            sets[i] = new PathSet(i - 1);
    }

    List<byte[]> records()
    {
        List<byte[]> all = new ArrayList<byte[]>();
        for (int lun = 0; lun < LUNS; lun++)
            all.add(Ses.scsi(ID + lun, ports[0].adapter.id, 0, 0, lun, "STANDIN", "SIM ARRAY", 0x80000000L,
                             "/dev/sd" + (char) ('b' + lun), "ARRAY-LUN" + lun));
        return all;
    }

    /** A multipath ioctl (opcode 31) sent to port via: header (function 1, LUN flag 2, status 3, target 4, LUN 6, path 7), data at 16. */
    void ioctl(Fibre via, ByteBuffer b)
    {
        long now = System.currentTimeMillis();
        for (PathSet s : sets)
        {
            for (int i = 0; i < 2; i++)
            {
                s.readMs[i] += state(i, s.readMode[i]) == 0 ? now - s.last : 0;
                s.writeMs[i] += state(i, s.writeMode[i]) == 0 ? now - s.last : 0;
            }
            s.last = now;
        }
        b.put(3, status(via, b));
        b.put(10, (byte) generation);
    }

    private byte status(Fibre via, ByteBuffer b)
    {
        int f = b.get(1);
        if (f == 0 || f == 8 || f == 9)
        {
            Fibre port = f == 0 ? via : port(b.duplicate().getLong(16));
            if (port == null)
                return 3;
            port.identifying = f == 0 ? port.identifying : f == 8;
            ctrl(b, 16, port);
            return 0;
        }
        if (f == 17)
        {
            generation++;
            return 0;
        }
        int lun = b.get(2) == 1 ? b.get(6) & 0xff : -1;
        if (b.getShort(4) != 0 || lun >= LUNS)
            return 3;
        PathSet s = sets[lun + 1];
        int i = b.get(7) & 0xff;
        switch (f)
        {
        case 1:
            break;
        case 2:
            if (b.get(19) < 0 || b.get(19) > 2 || b.get(20) < 0 || b.get(20) > 2)
                return 4;
            s.read = b.get(19);
            s.write = b.get(20);
            s.alias = text(b, 58);
            s.saved = false;
            break;
        case 3:
            s.clear();
            return 0;
        case 4: case 5: case 11:
            i = f == 11 ? port(b.duplicate().getLong(16 + 672)) == ports[0] ? 0 : 1
                        : i == 0 ? shown(s, 0) ? 0 : shown(s, 1) ? 1 : 2 : i == 1 && shown(s, 0) && shown(s, 1) ? 1 : 2;
            if (i > 1)
                return 3;
            if (f == 5)
            {
                int r = b.get(20), w = b.get(21), r0 = s.readMode[i], w0 = s.writeMode[i];
                if (r < 0 || r > 2 || w < 0 || w > 2)
                    return 4;
                s.readMode[i] = r;
                s.writeMode[i] = w;
                boolean reads = false, writes = false;
                for (int k = 0; k < 2; k++)
                {
                    reads |= state(k, s.readMode[k]) < 2;
                    writes |= state(k, s.writeMode[k]) < 2;
                }
                if (!reads || !writes)
                {
                    s.readMode[i] = r0;
                    s.writeMode[i] = w0;
                    return 4;
                }
                arrayAliases[i] = text(b, 16 + 124);
                ports[i].alias = text(b, 16 + 672 + 46);
                s.saved = false;
            }
            if (f == 11)
                s.readMs[i] = s.writeMs[i] = 0;
            path(b, s, i);
            return 0;
        case 10:
            for (PathSet each : sets)
                if (s.lun < 0 || each == s)
                    each.readMs[0] = each.readMs[1] = each.writeMs[0] = each.writeMs[1] = 0;
            return 0;
        case 14:
            s.saved = true;
            return 0;
        case 15:
            generation++;
            break;
        default:
            return 6;
        }
        pathSet(b, s);
        return 0;
    }

    private Fibre port(long wwpn)
    {
        for (Fibre p : ports)
            if (p.wwpn() == wwpn)
                return p;
        return null;
    }

    /** A set lists a failed path only while its configuration is saved. */
    private boolean shown(PathSet s, int i)
    {
        return ports[i].linkUp || s.saved;
    }

    /** Path state: active, standby (alternate), disabled, or failed with the port's link down. */
    private int state(int i, int mode)
    {
        return ports[i].linkUp ? mode : 3;
    }

    /** MpIoctlPathSet at 16: paths, status, flags, balance, LUN, identifier, inquiry names, alias. */
    private void pathSet(ByteBuffer b, PathSet s)
    {
        int usable = 0, failed = 0;
        for (int i = 0; i < 2; i++)
        {
            usable += state(i, s.readMode[i]) < 2 || state(i, s.writeMode[i]) < 2 ? 1 : 0;
            failed += ports[i].linkUp ? 0 : 1;
        }
        b.put(16, (byte) ((shown(s, 0) ? 1 : 0) + (shown(s, 1) ? 1 : 0))).put(17, (byte) (usable == 0 ? 1 : failed > 0 ? 2 : 0)).put(18, (byte) (s.saved ? 1 : 0));
        b.put(19, (byte) s.read).put(20, (byte) s.write).put(21, (byte) Math.max(s.lun, 0));
        byte[] id = id(s);
        b.putShort(22, (short) id.length).put(48, (byte) 0);
        Session.put(b, 24, "STANDIN", 8);
        Session.put(b, 32, "SIM ARRAY", 16);
        Session.put(b, 58, s.alias, 20);
        b.position(96);
        b.put(id).clear();
    }

    /** MpIoctlPath at 16: modes, states, the array port, statistics, identifiers, alias and the controller. */
    private void path(ByteBuffer b, PathSet s, int i)
    {
        long reads = 120 * s.readMs[i] / 1000, writes = 80 * s.writeMs[i] / 1000;
        b.put(7, (byte) (i == 1 && shown(s, 0) ? 1 : 0));
        b.putShort(16, (short) 0).put(18, (byte) Math.max(s.lun, 0)).put(19, (byte) (s.saved ? 1 : 0));
        b.put(20, (byte) s.readMode[i]).put(21, (byte) s.writeMode[i]);
        b.put(22, (byte) state(i, s.readMode[i])).put(23, (byte) state(i, s.writeMode[i]));
        b.duplicate().putLong(24, ARRAY + 1 + i).putLong(40, ARRAY);
        b.put(56, (byte) 8).put(58, (byte) (ports[i].linkUp ? 0 : 1)).putInt(60, 0x020100 + (i << 8));
        long[] counters = {reads << 16, writes << 16, reads + writes, reads, writes, 2 * (reads + writes), 2 * reads, 2 * writes};
        for (int c = 0; c < counters.length; c++)
            b.putLong(64 + 8 * c, counters[c]);
        b.putInt(128, ports[i].linkUp ? 0 : 1);
        byte[] id = id(s);
        b.putShort(132, (short) id.length).putShort(134, (short) (id.length + 1));
        Session.put(b, 140, arrayAliases[i], 20);
        b.position(176);
        b.put(id).position(432);
        b.put(id).put((byte) i).clear();
        ctrl(b, 16 + 672, ports[i]);
    }

    /** MpIoctlCtrlInfo at o: the FC port's names, identify flags, ids, PCI location, topology, link, speed, alias. */
    private static void ctrl(ByteBuffer b, int o, Fibre p)
    {
        b.duplicate().putLong(o, p.wwpn()).putLong(o + 16, p.wwnn());
        b.put(o + 32, (byte) 8).put(o + 34, (byte) (p.identifying ? 3 : 2)).put(o + 35, (byte) 1).putInt(o + 36, p.portId);
        b.put(o + 40, (byte) p.adapter.bus).put(o + 41, (byte) p.adapter.dev).put(o + 42, (byte) p.adapter.fn);
        b.put(o + 43, (byte) (p.loop() ? 0 : 1)).put(o + 44, (byte) (p.linkUp ? 0 : 1)).put(o + 45, (byte) p.speed());
        Session.put(b, o + 46, p.alias, 20);
    }

    /** An alias field (20 bytes, NUL-padded). */
    private static String text(ByteBuffer b, int o)
    {
        byte[] s = new byte[20];
        ((ByteBuffer) b.duplicate().position(o)).get(s);
        return new String(s, StandardCharsets.US_ASCII).trim();
    }

    /** The set's identifier: the array's name, then the LUN for a LUN's set. */
    private static byte[] id(PathSet s)
    {
        ByteBuffer id = ByteBuffer.allocate(s.lun < 0 ? 8 : 16).putLong(ARRAY);
        if (s.lun >= 0)
            id.putLong(s.lun);
        return id.array();
    }
}
