// Stand-in for the agent daemon the GUI manages, written for this project from the client code: it is not the real agent.
package standin.agent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The RAID adapter's firmware: SATA disks, RAID groups with their members and partitions, LUN maps,
 * hot spares, background operations that advance once a second and are reported by VDA events,
 * scheduled media scans, features, buzzer and CacheAssure state. {@link #ioctl} answers a VDA
 * ioctl buffer (HwVdaIoctl) in place with the layouts of the hba.vda structs: CFG init, CLI text
 * and the MGT functions. Pass-through disks and mapped partitions are SCSI disks under the adapter
 * for the host; the SES enclosure is the adapter's pass-through device, and each disk's record
 * names it and the disk's slot. Disks are pulled and inserted with {@link #control}.
 */
final class Raid
{
    static final int AVAILABLE = 0xff, ASSIGNED = 1, SPARE = 2, LOCAL_SPARE = 5, PASSTHRU = 9;
    static final int JBOD = -2, DVRAID = -3, RAID0 = 0, RAID1 = 1, RAID4 = 4, RAID5 = 5, RAID6 = 6, RAID10 = 10, RAID50 = 50, RAID60 = 60;
    /** Operation codes: rebuild, erase, conversion, media scan (8 parity scan, 9 parity fix), basic recovery. */
    static final int REBUILD = 1, ERASE = 2, CONVERT = 4, SCAN = 7, RECOVERY = 11;
    private static final int VDA = 32, DMA = 272;
    private static final long RESERVED = 0x3000000;
    private static final String[] STATUS = {"UNKNOWN", "NEW", "WAITING", "ONLINE", "DEGRADED", "OFFLINE"};
    private static final String[] OPNAMES = {"", "Rebuild", "Erase", "WritePattern", "Conversion", "Initialization", "Initialization",
                                             "MediaScan", "ParityScan", "ParityFix"};
    private static final Pattern OPS = Pattern.compile("rg(halt|resume)(rebuild|erase|writepattern|conversion|initialization)");

    final Adapter adapter;
    final List<Disk> disks = new ArrayList<Disk>();
    final List<Group> groups = new ArrayList<Group>();
    final List<Task> tasks = new ArrayList<Task>();
    final Map<Integer, Disk> profiles = new HashMap<Integer, Disk>();
    Agent agent;
    boolean healthEnabled = true;
    private boolean identifying, dirty, verbose;
    private int gen = 1, lastTask, lastSerial, charge, buzzer, seconds;
    private String lastError = "";

    static final class Disk
    {
        final int index;
        final String serial;
        /**
         * Every disk reports this same fixed block count, while a real drive reports its own
         * capacity.
         */
        final long blocks = 3907029168L;
        boolean present = true, stale, ident, metrics;
        int status = AVAILABLE, target = -1, op, progress, scans, errors, totalErrors;
        long scanned;
        /** The group the disk is a member or local spare of. */
        Group group;
        /** Metrics in VdaMetricsData order: data, I/Os, start and stop times (us), I/O times, errors. */
        final long[] counters = new long[17];
        int hours, cycles, temp, realloc;
        final List<byte[]> history = new ArrayList<byte[]>();

        Disk(int index, String serial)
        {
            this.index = index;
            this.serial = serial;
        }
    }

    static final class Group
    {
        String name;
        int type, blockSize, interleave, span, mirror, stripe, axle, features, prefetch, over, op, progress;
        boolean halted, ident;
        long capacity;
        final List<Disk> members = new ArrayList<Disk>();
        final List<Part> parts = new ArrayList<Part>();
    }

    static final class Part
    {
        long start, size;
        int target = -1, lun;
        String serial;
    }

    static final class Task
    {
        int id, type, hour, minute, day, event;
        String group;
        long ran;
    }

    /** Thrown to answer with a VDA status; -4 makes the message the last error text. */
    static final class Refused extends RuntimeException
    {
        final int status;

        Refused(int status, String message)
        {
            super(message);
            this.status = status;
        }

        Refused(String message)
        {
            this(-4, message);
        }
    }

    Raid(Adapter adapter, int count)
    {
        this.adapter = adapter;
        long now = System.currentTimeMillis();
        for (int i = 0; i < count; i++)
        {
            Disk d = new Disk(i, String.format("SIM%08d", 4100 + i));
            d.hours = 1200 + 37 * i;
            d.cycles = 20 + i;
            d.realloc = i == 2 ? 3 : 0;
            for (int h = 3; h > 0; h--)
                Health.record(d, now - h * 3600000L);
            disks.add(d);
        }
    }

    /** Joins the agent: its events and a one-second timer for operations, metrics, schedules and health. */
    void start(final Agent agent)
    {
        this.agent = agent;
        agent.timer.schedule(new TimerTask()
        {
            public void run()
            {
                synchronized (agent)
                {
                    tick();
                }
            }
        }, 1000, 1000);
    }

    /** The SCSI objects the host sees on this adapter: pass-through disks and mapped partitions. */
    List<byte[]> records()
    {
        List<byte[]> all = new ArrayList<byte[]>();
        for (Disk d : disks)
            if (d.present && d.status == PASSTHRU)
                all.add(record(d));
        for (Group g : groups)
            for (Part p : g.parts)
                if (p.target >= 0)
                    all.add(record(g, p));
        return all;
    }

    private byte[] record(Disk d)
    {
        return scsi(d.target, 0, "ATA", "SATA DISK 2TB", 512, d.blocks, d.serial);
    }

    private byte[] record(Group g, Part p)
    {
        return scsi(p.target, p.lun, "RAID", g.name, g.blockSize, p.size, p.serial);
    }

    /** A CfgdSysObj + CfgdScsiDevice record. */
    private byte[] scsi(int target, int lun, String vendor, String product, int blockSize, long blocks, String serial)
    {
        ByteBuffer b = Session.le(144);
        Session.put(b, 0, product, 16);
        Session.put(b, 16, vendor, 8);
        Session.put(b, 24, "1.00", 4);
        b.putLong(32, lun).putInt(40, target).putInt(44, blockSize).putLong(48, blocks).put(56, (byte) 1);
        Session.put(b, 64, "\\\\.\\PhysicalDrive" + (target + 1), 32);
        Session.put(b, 96, serial, 48);
        return Session.sysobj(adapter.id << 8 | 8 * target + lun, adapter.id, 2, b.array());
    }

    /** A VDA ioctl (opcode 6): buf is the HwVdaIoctl buffer after the 16-byte command, answered in place. */
    void ioctl(ByteBuffer b)
    {
        int status;
        try
        {
            switch (b.get(1))
            {
            case 4:
                status = cli(b);
                break;
            case 6:
                status = b.get(16) == 1 ? cfgInit(b) : 0x10;
                break;
            case 7:
                status = mgt(b);
                break;
            default:
                status = 0x10;
            }
        }
        catch (Refused r)
        {
            lastError = "ERROR: " + r.getMessage();
            status = r.status;
        }
        b.put(3, (byte) status);
    }

    /** VDA_CFG_INIT: the release version ("4.10") and the firmware time. */
    private int cfgInit(ByteBuffer b)
    {
        Session.put(b, VDA, (adapter.flash + "    ").substring(0, 4), 4);
        b.putInt(VDA + 4, (int) (System.currentTimeMillis() / 1000));
        return 0;
    }

    private int cli(ByteBuffer b)
    {
        byte[] in = new byte[Math.max(0, Math.min(b.getInt(20), b.capacity() - DMA))];
        ((ByteBuffer) b.duplicate().position(DMA)).get(in);
        String reply = run(new String(in, StandardCharsets.US_ASCII).trim());
        byte[] out = Session.utf8(reply);
        int n = Math.min(out.length, b.capacity() - DMA - 1);
        for (int i = 0; i < b.capacity() - DMA; i++)
            b.put(DMA + i, i < n ? out[i] : 0);
        return n < out.length ? 6 : 0;
    }

    private int mgt(ByteBuffer b)
    {
        int fn = b.get(16) & 0xff, g = b.get(17) & 0xff;
        if (fn != 0 && g != 0xff && g != gen)
        {
            b.put(17, (byte) gen);
            return 0x85;
        }
        switch (fn)
        {
        case 0:
            b.put(17, (byte) gen);
            return 0;
        case 1:
        case 10:
            Disk d = null;
            for (int i = b.getShort(18); d == null && i >= 0 && i < disks.size(); i++)
                d = disks.get(i).present ? disks.get(i) : null;
            if (d == null)
                return 0x81;
            b.putShort(18, (short) d.index);
            devInfo(b, fn == 10 ? DMA : VDA, d);
            return 0;
        case 12:
            for (Disk x : disks)
                if (x.present && Arrays.equals(wwn(x), Arrays.copyOfRange(b.array(), b.arrayOffset() + DMA, b.arrayOffset() + DMA + 8)))
                {
                    b.putShort(18, (short) x.index);
                    devInfo(b, DMA, x);
                    return 0;
                }
            return 0x81;
        case 5:
        case 7:
            // the enclosure is the adapter's one pass-through device; its identify is its disks'
            if (b.getShort(18) > Ses.DEVICE || fn == 7 && b.getShort(18) != Ses.DEVICE)
                return 0x81;
            if (fn == 7 && (b.getShort(VDA + 100) & 2) != 0)
                for (Disk x : disks)
                    x.ident = (b.getShort(VDA + 104) & 2) != 0;
            b.putShort(18, (short) Ses.DEVICE);
            enclosure(b);
            return 0;
        case 6:
            d = disk(b.getShort(18));
            int mask = b.getShort(VDA + 100), field = b.getShort(VDA + 104);
            if ((mask & 2) != 0)
                d.ident = (field & 2) != 0;
            if ((mask & 0x10) != 0)
                passthru(d, (field & 0x10) != 0);
            devInfo(b, VDA, d);
            return 0;
        case 8:
            health(b);
            return 0;
        case 9:
            metrics(b);
            return 0;
        case 11:
            d = disk(b.getShort(18));
            if (b.get(VDA + 63) != SCAN)
                return 0x10;
            if (b.get(VDA + 61) == 1)
            {
                if (d.op != 0 || d.status == ASSIGNED || d.status == PASSTHRU)
                    throw new Refused(0xA1, "The drive is busy or in use");
                d.op = SCAN;
            }
            else
                d.op = 0;
            d.progress = 0;
            devInfo(b, VDA, d);
            return 0;
        case 16:
        case 0x80:
            int o = fn == 16 ? VDA : DMA, index = b.get(o);
            Group grp = find(str(b, o + 1, 15));
            if (str(b, o + 1, 15).isEmpty())
                grp = index >= 0 && index < groups.size() ? groups.get(index) : null;
            if (grp == null)
                return 0x88;
            grpInfo(b, o, grp);
            return 0;
        case 0x81:
            create(b);
            return 0;
        case 0x82:
            delete(group(str(b, DMA + 1, 15)));
            return 0;
        case 0x83:
            expand(b);
            return 0;
        case 0x84:
            rebuild(b);
            return 0;
        case 0x85:
            grp = group(str(b, DMA + 1, 15));
            mask = b.getShort(DMA + 0x28);
            field = b.getShort(DMA + 0x68);
            grp.features = (grp.features & ~mask | field & mask) & 0xfff7;
            for (int i = 0; (mask & 8) != 0 && i < grp.members.size(); i++)
                grp.members.get(i).ident = grp.ident = (field & 8) != 0;
            if (b.get(DMA + 0x6A) != 0)
                grp.prefetch = b.get(DMA + 0x6A);
            dirty = true;
            grpInfo(b, DMA, grp);
            return 0;
        case 0x86:
            grp = group(str(b, DMA + 1, 15));
            operation(grp, b.get(DMA + 0x22), b.get(DMA + 0x21));
            grpInfo(b, DMA, grp);
            return 0;
        case 0x87:
            autoMap(group(str(b, DMA + 1, 15)));
            return 0;
        case 24:
            quickRaid(b.get(VDA + 0x20));
            return 0;
        case 32:
            dirty = false;
            return 0;
        case 33:
            Session.put(b, VDA, lastError, 112);
            return 0;
        case 35:
            if ((b.getInt(VDA + 12) & 1) != 0)
                identifying = (b.getInt(VDA + 8) & 1) != 0;
            // the reply is the adapter info
        case 34:
            clear(b, VDA, 112);
            // defaults and over-provision bounds valid; identify and automatic pass-through known; RAID5, 512, 128 KB
            b.put(VDA + 1, (byte) 6).putInt(VDA + 8, identifying ? 1 : 0).putInt(VDA + 12, 0x11).put(VDA + 51, (byte) RAID5);
            b.putInt(VDA + 52, 512).putInt(VDA + 56, 128 << 10).putShort(VDA + 60, (short) 0x24).put(VDA + 62, (byte) 1);
            b.putShort(VDA + 68, (short) 16).put(VDA + 71, (byte) 30);
            return 0;
        case 48:
            grp = group(str(b, VDA, 16));
            int n = b.getInt(VDA + 16);
            if (n < 0 || n >= grp.parts.size())
                return 0x98;
            Part p = grp.parts.get(n);
            b.putShort(VDA + 20, (short) p.target).putShort(VDA + 22, (short) p.lun).putLong(VDA + 24, p.start).putLong(VDA + 32, p.size);
            b.putInt(VDA + 40, grp.blockSize).put(VDA + 44, (byte) ((p.target >= 0 ? 1 : 0) | ((grp.features & 0x40) != 0 ? 2 : 0)));
            Session.put(b, VDA + 48, p.serial, 32);
            return 0;
        case 49:
        case 50:
        case 52:
            grp = group(str(b, VDA, 16));
            n = b.getInt(VDA + 16);
            if (n < 0 || n >= grp.parts.size())
                return 0x99;
            p = grp.parts.get(n);
            if (fn == 50)
            {
                if (p.target < 0)
                    return 0x9E;
                map(grp, p, -1, 0);
            }
            else if (p.target >= 0)
                return 0x9A;
            else if (fn == 52)
                split(grp, n, b.getLong(VDA + 32));
            else
                map(grp, p, b.getShort(VDA + 20), b.getShort(VDA + 22));
            return 0;
        case 51:
            for (Group x : groups)
                autoMap(x);
            return 0;
        case 65:
        case 67:
            grp = fn == 67 ? group(str(b, VDA + 1, 15)) : null;
            for (Disk x : members(b, VDA + 0x28, b.get(VDA + 0x27)))
            {
                x.status = grp == null ? SPARE : LOCAL_SPARE;
                x.group = grp;
            }
            dirty = true;
            return 0;
        case 66:
            for (int i = 0; i < b.get(VDA + 0x27); i++)
                if (disk(b.getShort(VDA + 0x28 + 2 * i)).status != SPARE && disks.get(b.getShort(VDA + 0x28 + 2 * i)).status != LOCAL_SPARE)
                    return 0x83;
            for (int i = 0; i < b.get(VDA + 0x27); i++)
                free(disks.get(b.getShort(VDA + 0x28 + 2 * i)));
            dirty = true;
            return 0;
        case 80:
            schedule(b);
            return 0;
        case 81:
            int id = b.getInt(VDA);
            clear(b, VDA, 112);
            for (Task t : tasks)
                if (t.id >= id)
                {
                    b.putInt(VDA, t.id).put(VDA + 5, (byte) t.type).put(VDA + 6, (byte) t.hour).put(VDA + 7, (byte) t.minute);
                    b.put(VDA + 8, (byte) t.day).put(VDA + 10, (byte) t.event);
                    Session.put(b, VDA + 12, t.group, 16);
                    break;
                }
            return 0;
        case 96:
            b.put(VDA, (byte) (charge < 100 ? 2 : 1)).put(VDA + 1, (byte) 1);
            return 0;
        case 112:
            b.put(VDA, (byte) (buzzer > 0 ? 1 : 0)).putInt(VDA + 4, buzzer);
            return 0;
        case 113:
            buzzer = b.get(VDA) != 0 ? b.getInt(VDA + 4) : 0;
            agent.log("Adapter buzzer sounding for " + buzzer + " s");
            return 0;
        default:
            return 0x10;
        }
    }

    /** VdaDevInfo at o; from 272 also the VdaDevInfo2 (v3) scan statistics and hot spare group. */
    private void devInfo(ByteBuffer b, int o, Disk d)
    {
        head(b, o, wwn(d), "ATA", "SATA DISK 2TB");
        b.put(o + 17, (byte) 1);
        Group g = d.status == ASSIGNED ? d.group : null;
        // a member shows its group's operation (a rebuild only on the members being rebuilt)
        int op = g == null ? d.op : g.op != REBUILD || d.stale ? g.op : 0, progress = g == null ? d.progress : g.progress;
        b.putLong(o + 48, d.blocks).putInt(o + 56, 512).put(o + 61, (byte) d.status).put(o + 62, (byte) (d.stale ? 1 : 0));
        b.put(o + 63, (byte) op).put(o + 64, (byte) (g != null && g.halted ? 2 : 0)).put(o + 65, (byte) progress).putShort(o + 66, (short) Ses.DEVICE);
        Session.put(b, o + 68, d.serial, 32);
        b.putShort(o + 100, (short) d.target).putShort(o + 104, (short) ((d.ident ? 2 : 0) | 4 | (d.status == PASSTHRU ? 0x10 : 0)));
        b.put(o + 106, (byte) d.index).put(o + 107, (byte) 6);
        if (o == DMA && b.capacity() >= DMA + 168)
        {
            clear(b, o + 116, 52);
            long scanned = op >= SCAN && op <= 9 ? d.blocks * progress / 100 : d.scanned;
            b.putInt(o + 116, d.errors).putLong(o + 120, scanned).putInt(o + 128, d.errors).putInt(o + 132, 128);
            b.putInt(o + 136, d.totalErrors).putInt(o + 140, d.totalErrors).putInt(o + 144, d.scans);
            if (d.status == LOCAL_SPARE)
                Session.put(b, o + 148, d.group.name, 15);
        }
    }

    /** The enclosure's VdaDevInfo: SES services, identifying while every present disk is. */
    private void enclosure(ByteBuffer b)
    {
        int present = 0, ident = 0;
        for (Disk d : disks)
            if (d.present)
            {
                present++;
                ident += d.ident ? 1 : 0;
            }
        head(b, VDA, Session.le(8).order(ByteOrder.BIG_ENDIAN).putLong(0, Ses.WWN | adapter.id).array(), "STANDIN", "SIM ENCLOSURE");
        b.put(VDA + 60, (byte) 0x0D).put(VDA + 61, (byte) PASSTHRU).putShort(VDA + 66, (short) -1);
        Session.put(b, VDA + 68, "ENC" + adapter.id, 32);
        b.putShort(VDA + 100, (short) Ses.TARGET).putShort(VDA + 104, (short) (present > 0 && ident == present ? 3 : 1));
        b.put(VDA + 107, (byte) 6);
    }

    /** The start of a VdaDevInfo at o: cleared, the device's and the adapter's SAS addresses, vendor, product and revision. */
    private void head(ByteBuffer b, int o, byte[] wwn, String vendor, String product)
    {
        clear(b, o, 112);
        for (int i = 0; i < 8; i++)
            b.put(o + i, wwn[i]).put(o + 8 + i, adapter.nvram[0x10 + i]);
        Session.put(b, o + 20, vendor, 8);
        Session.put(b, o + 28, product, 16);
        Session.put(b, o + 44, "1.00", 4);
    }

    /** VdaGrpInfo at o; from 272 the VdaGrpInfo2 (v1) axle depth and members. */
    private void grpInfo(ByteBuffer b, int o, Group g)
    {
        clear(b, o, 0x70);
        b.put(o, (byte) groups.indexOf(g));
        Session.put(b, o + 1, g.name, 15);
        b.putLong(o + 0x10, g.capacity).putInt(o + 0x18, g.blockSize).putInt(o + 0x1C, g.interleave).put(o + 0x20, (byte) g.type);
        b.put(o + 0x21, (byte) status(g)).put(o + 0x22, (byte) g.op).put(o + 0x23, (byte) g.span).put(o + 0x24, (byte) g.progress);
        b.put(o + 0x25, (byte) g.mirror).put(o + 0x26, (byte) g.stripe).put(o + 0x27, (byte) g.members.size());
        b.putShort(o + 0x68, (short) (g.features | (g.ident ? 8 : 0))).put(o + 0x6A, (byte) g.prefetch).put(o + 0x6C, (byte) g.over);
        // op state: running (halt) or halted (resume), scans also cancel
        if (g.op != 0)
            b.put(o + 0x6B, (byte) ((g.halted ? 0x43 : 0x81) | (g.op >= SCAN && g.op <= 9 ? 0x20 : 0)));
        int at = o == DMA ? o + 0x80 : o + 0x28;
        if (o == DMA)
        {
            clear(b, o + 0x71, 0x180 - 0x71);
            b.put(o + 0x71, (byte) g.axle);
        }
        for (int i = 0; i < g.members.size() && (o == DMA || i < 32); i++)
            b.putShort(at + 2 * i, (short) (g.members.get(i).present ? g.members.get(i).index : -1));
    }

    private void create(ByteBuffer b)
    {
        String name = str(b, DMA + 1, 15);
        if (name.isEmpty())
            throw new Refused(0xA6, "The group has no name");
        if (find(name) != null)
            throw new Refused(0x89, "A RAID group with the same name already exists");
        Group g = new Group();
        g.type = b.get(DMA + 0x20);
        List<Disk> members = members(b, DMA + 0x80, b.get(DMA + 0x27));
        if (min(g.type) < 0)
            throw new Refused(0x8D, "The RAID group type is not supported");
        if (members.size() < min(g.type))
            throw new Refused(String.format("%s needs at least %d drives, %d were given", type(g.type), min(g.type), members.size()));
        if (b.getInt(DMA + 0x18) != 512 && b.getInt(DMA + 0x18) != 4096)
            throw new Refused(0x92, "The block size is not supported");
        g.name = name;
        g.blockSize = b.getInt(DMA + 0x18);
        g.interleave = b.getInt(DMA + 0x1C);
        g.span = Math.max(1, b.get(DMA + 0x23));
        g.mirror = Math.max(1, b.get(DMA + 0x25));
        g.stripe = Math.max(1, b.get(DMA + 0x26));
        g.axle = Math.max(1, b.get(DMA + 0x71));
        g.features = b.getShort(DMA + 0x68) & 0xfff7;
        g.prefetch = b.get(DMA + 0x6A);
        g.over = b.get(DMA + 0x6C);
        add(g, members);
        g.parts.add(part(0, g.capacity));
        int init = b.get(DMA + 0x22);
        if ((init == 5 || init == 6) && tolerance(g) > 0)
            g.op = init;
        groups.add(g);
        dirty = true;
        agent.log("RAID group " + name + " created: " + type(g.type) + ", " + members.size() + " drives");
        grpInfo(b, DMA, g);
    }

    /** DVRAID from every unassigned drive; with a hot spare (-4) the last one becomes a global spare. */
    private void quickRaid(int type)
    {
        List<Disk> free = new ArrayList<Disk>();
        for (Disk d : disks)
            if (d.present && d.status == AVAILABLE)
                free.add(d);
        int spares = type == -4 ? 1 : 0;
        if (type != DVRAID && type != -4)
            throw new Refused(0x8D, "The RAID group type is not supported");
        if (free.size() - spares < 3)
            throw new Refused("The express setup needs at least " + (3 + spares) + " unassigned drives");
        if (find("DVRAID") != null)
            throw new Refused(0x89, "A RAID group with the same name already exists");
        if (spares > 0)
            free.remove(free.size() - 1).status = SPARE;
        Group g = new Group();
        g.name = "DVRAID";
        g.type = DVRAID;
        g.blockSize = 512;
        g.interleave = 256 << 10;
        g.span = g.mirror = g.axle = 1;
        g.stripe = free.size();
        g.features = 0x24;
        g.prefetch = 1;
        add(g, free);
        g.parts.add(part(0, g.capacity));
        groups.add(g);
        autoMap(g);
        dirty = true;
        agent.log("Express setup: DVRAID on " + free.size() + " drives");
    }

    private void delete(Group g)
    {
        for (Part p : g.parts)
            if (p.target >= 0)
                map(g, p, -1, 0);
        for (Disk d : disks)
            if (d.group == g)
                free(d);
        for (Iterator<Task> i = tasks.iterator(); i.hasNext();)
            if (i.next().group.equals(g.name))
                i.remove();
        groups.remove(g);
        dirty = true;
        agent.log("RAID group " + g.name + " deleted");
    }

    /** Adds members along the dimension the expansion mode names, then converts; new capacity becomes a new partition. */
    private void expand(ByteBuffer b)
    {
        Group g = group(str(b, DMA + 1, 15));
        if (g.op != 0 || status(g) != 3)
            throw new Refused(0xA1, "The RAID group is busy or not online");
        List<Disk> more = members(b, DMA + 0x80, b.get(DMA + 0x27));
        int mode = b.get(DMA + 0x20), n = g.members.size() + more.size();
        if (mode != JBOD && mode != RAID0 && mode != RAID1 && mode != RAID50 && mode != RAID60)
            throw new Refused(0x8D, "The expansion is not supported");
        if (g.type == JBOD && mode != JBOD)
        {
            g.type = mode;
            g.span = 1;
        }
        else if (mode == RAID50 || mode == RAID60 || g.type == RAID0 && mode == RAID1 || g.type == RAID1 && mode == RAID0)
            g.type = mode == RAID50 || mode == RAID60 ? mode : RAID10;
        if (mode == RAID0)
            g.stripe = n / (g.span * g.mirror * g.axle);
        else if (mode == RAID1)
            g.mirror = n / (g.span * g.stripe * g.axle);
        else if (mode == JBOD)
            g.span = n / (g.stripe * g.mirror * g.axle);
        else
            g.axle = n / (g.span * g.stripe * g.mirror);
        long old = g.capacity;
        add(g, more);
        if (g.capacity > old)
            g.parts.add(part(old, g.capacity - old));
        g.op = CONVERT;
        g.progress = 0;
        dirty = true;
        agent.log("RAID group " + g.name + " expanding to " + type(g.type) + " on " + n + " drives");
        grpInfo(b, DMA, g);
    }

    /** Member index -1 rebuilds the group (hot spares replace missing members); otherwise members[0] replaces that member. */
    private void rebuild(ByteBuffer b)
    {
        Group g = group(str(b, DMA + 1, 15));
        int m = b.getShort(18);
        if (g.op != 0 && g.op != REBUILD)
            throw new Refused(0xA1, "The RAID group is busy");
        if (m >= g.members.size())
            throw new Refused(0xA6, "No such member");
        if (m >= 0 && b.get(DMA + 0x27) > 0)
        {
            Disk d = disk(b.getShort(DMA + 0x80));
            if (d.status != AVAILABLE && d.status != SPARE && !(d.status == LOCAL_SPARE && d.group == g))
                throw new Refused(0x82, "One of the devices is already in use");
            replace(g, m, d);
        }
        else if (m < 0)
            spare(g);
        boolean stale = false;
        for (Disk d : g.members)
            stale |= d.present && d.stale;
        if (!stale || status(g) != 4)
            throw new Refused(0x90, "No member can be rebuilt: a replacement drive is needed");
        if (g.op == 0)
            operation(g, REBUILD, 1);
        grpInfo(b, DMA, g);
    }

    /** Control 1 start, 2 halt, 3 resume, 4 cancel. */
    private void operation(Group g, int op, int ctrl)
    {
        if (ctrl == 1)
        {
            int status = status(g);
            if (g.op != 0)
                throw new Refused(0xA1, "The RAID group is busy with another operation");
            if (op == RECOVERY)
            {
                if (status != 5)
                    throw new Refused(0xA1, "Only an offline RAID group can be recovered");
                for (Disk d : g.members)
                    if (!d.present)
                        throw new Refused("Every member drive must be present for a basic recovery");
                for (Disk d : g.members)
                    d.stale = false;
                agent.log("RAID group " + g.name + " forced online");
                return;
            }
            if (op == REBUILD ? status != 4 : status != 3)
                throw new Refused(0xA1, "The operation cannot be performed in the current RAID group state");
            if ((op == 8 || op == 9) && (tolerance(g) == 0 || g.type == RAID1 || g.type == RAID10))
                throw new Refused(0x8D, "The RAID group has no parity");
            g.op = op;
            g.progress = 0;
            g.halted = false;
        }
        else if (g.op != op && !(op == 5 && g.op == 6))
            throw new Refused(0xA1, "The operation is not in progress");
        else if (ctrl == 4)
            g.op = g.progress = 0;
        else
            g.halted = ctrl == 2;
        agent.log("RAID group " + g.name + ": operation " + op + (ctrl == 1 ? " started" : ctrl == 2 ? " halted" : ctrl == 3 ? " resumed" : " cancelled"));
    }

    private void split(Group g, int n, long size)
    {
        Part p = g.parts.get(n);
        if (size <= 0 || size >= p.size)
            throw new Refused(0xA0, "The size of the proposed partition is invalid");
        if (g.parts.size() >= 128)
            throw new Refused(0x9F, "The maximum number of partitions would be exceeded");
        g.parts.add(n + 1, part(p.start + size, p.size - size));
        p.size = size;
        dirty = true;
    }

    private void autoMap(Group g)
    {
        for (Part p : g.parts)
            if (p.target < 0)
                map(g, p, freeTarget(), 0);
    }

    /** Maps a partition at target:lun (target -1 unmaps it), with host and VDA LUN events. */
    private void map(Group g, Part p, int target, int lun)
    {
        if (target >= 0 && (target > 127 || lun < 0 || lun > 7))
            throw new Refused(target > 127 ? 0x9B : 0x9C, "The target or LUN is invalid");
        for (Group x : groups)
            for (Part q : x.parts)
                if (target >= 0 && q.target == target && q.lun == lun)
                    throw new Refused(0x9D, "The target ID and LUN are already mapped to another partition");
        if (target >= 0)
        {
            p.target = target;
            p.lun = lun;
            lun(target, lun, record(g, p), 0);
        }
        else
        {
            lun(p.target, p.lun, null, 0);
            p.target = -1;
        }
        dirty = true;
    }

    private void lun(int target, int lun, byte[] record, int flags)
    {
        ByteBuffer e = Session.le(16);
        e.put(0, (byte) 16).put(3, (byte) 2).putInt(4, (record != null ? 1 : 2) | flags).put(8, (byte) 3).putShort(12, (short) target);
        e.put(14, (byte) lun);
        if (agent != null)
        {
            agent.events((short) (record != null ? 1 : 2), adapter.id << 8 | 8 * target + lun, record != null ? record : new byte[0]);
            agent.events((short) 3, adapter.id, e.array());
        }
    }

    private void passthru(Disk d, boolean on)
    {
        if (on == (d.status == PASSTHRU))
            return;
        if (d.status != AVAILABLE && d.status != PASSTHRU)
            throw new Refused(0x82, "The drive is in use");
        if (on)
        {
            d.status = PASSTHRU;
            d.target = freeTarget();
            lun(d.target, 0, record(d), 8);
        }
        else
        {
            lun(d.target, 0, null, 8);
            d.status = AVAILABLE;
            d.target = -1;
        }
        dirty = true;
    }

    private int freeTarget()
    {
        for (int t = 0;; t++)
        {
            boolean used = false;
            for (Disk d : disks)
                used |= d.target == t;
            for (Group g : groups)
                for (Part p : g.parts)
                    used |= p.target == t;
            if (!used)
                return t;
        }
    }

    private void health(ByteBuffer b)
    {
        int request = b.get(VDA);
        if (request == 3)
        {
            healthEnabled = b.get(VDA + 1) != 0;
            dirty = true;
            agent.log("Drive health monitoring " + (healthEnabled ? "enabled" : "disabled"));
        }
        else if (request == 4)
            b.put(VDA + 1, (byte) (healthEnabled ? 1 : 0));
        else
        {
            Disk d = disk(b.getShort(18));
            b.put(VDA + 1, (byte) (healthEnabled ? 1 : 0)).put(VDA + 2, (byte) Health.status(d)).put(VDA + 3, (byte) Health.smart(d, b, DMA));
        }
    }

    /** Action 1 start, 2 stop, 3 read (144-byte records from 272), 4 reset; an empty index list means every disk. */
    private void metrics(ByteBuffer b)
    {
        int action = b.get(VDA + 1), n = b.getShort(VDA + 4), k = 0;
        List<Disk> list = new ArrayList<Disk>();
        for (int i = 0; i < (n == 0 ? disks.size() : n); i++)
            if (n > 0 || disks.get(i).present)
                list.add(n == 0 ? disks.get(i) : disk(b.getShort(VDA + 16 + 2 * i)));
        long us = System.currentTimeMillis() * 1000;
        for (Disk d : list)
        {
            long[] m = d.counters;
            if (action == 1 || action == 2)
            {
                m[action == 1 ? 4 : 5] = m[action == 1 ? 6 : 7] = us;
                d.metrics = action == 1;
            }
            else if (action == 4)
            {
                Arrays.fill(m, 0);
                m[4] = m[6] = d.metrics ? us : 0;
            }
            else if (action == 3 && DMA + 144 * (k + 1) <= b.capacity())
            {
                if (d.metrics)
                    m[5] = m[7] = us;
                int o = DMA + 144 * k++;
                b.putInt(o, d.index).putInt(o + 4, d.metrics ? 3 : 0);
                for (int i = 0; i < m.length; i++)
                    b.putLong(o + 8 + 8 * i, m[i]);
            }
        }
        b.putShort(VDA + 6, (short) k);
    }

    /** VdaScheduleInfo: operation 1 adds a media scan for a group (at most 4 each), 2 cancels by ID. */
    private void schedule(ByteBuffer b)
    {
        if (b.get(VDA + 4) == 2)
        {
            for (Iterator<Task> i = tasks.iterator(); i.hasNext();)
                if (i.next().id == b.getInt(VDA))
                {
                    i.remove();
                    dirty = true;
                    return;
                }
            throw new Refused(0x99, "The item does not exist");
        }
        Group g = group(str(b, VDA + 12, 16));
        int count = 0;
        for (Task t : tasks)
            count += t.group.equals(g.name) ? 1 : 0;
        if (count >= 4)
            throw new Refused(0x8A, "The scheduling limit for this group has been reached");
        Task t = new Task();
        t.id = ++lastTask;
        t.type = b.get(VDA + 5);
        t.hour = b.get(VDA + 6);
        t.minute = b.get(VDA + 7);
        t.day = b.get(VDA + 8);
        t.event = b.get(VDA + 10);
        t.group = g.name;
        tasks.add(t);
        b.putInt(VDA, t.id);
        dirty = true;
    }

    /** Once a second: operations and disk scans advance, metrics count, schedules fire, the cache charges, health is recorded each minute. */
    private void tick()
    {
        long now = System.currentTimeMillis();
        for (Group g : groups)
            if (g.op != 0 && !g.halted)
            {
                // Operations advance by a fixed step each second (4%, or 20% for operation 6),
                // whatever the group's size, whereas a real adapter's progress follows the work
                // actually done on the drives.
                g.progress = Math.min(100, g.progress + (g.op == 6 ? 20 : 4));
                if (g.progress == 100)
                {
                    for (Disk d : g.members)
                        if (g.op == REBUILD)
                            d.stale &= !d.present;
                        else if (g.op >= SCAN)
                            scanned(d);
                    agent.log("RAID group " + g.name + ": operation " + g.op + " complete");
                    g.op = g.progress = 0;
                }
                event(g, g.op == 0 ? 3 : 4);
            }
        for (Disk d : disks)
        {
            if (d.present && d.op != 0 && (d.progress = Math.min(100, d.progress + 4)) == 100)
            {
                d.op = d.progress = 0;
                scanned(d);
                ByteBuffer e = Session.le(24);
                e.put(0, (byte) 24).put(3, (byte) 0x0F).position(4);
                e.put(wwn(d)).put(adapter.nvram, 0x10, 8);
                agent.events((short) 3, adapter.id, e.array());
            }
            if (d.metrics)
            {
                long[] m = d.counters;
                // While metrics are on, the counters grow by fixed amounts each second whatever
                // the host does, whereas real I/O metrics count the traffic the drive actually
                // serves.
                m[0] += 150L << 20;
                m[1] += 100L << 20;
                m[2] += 2400;
                m[3] += 1600;
                m[8] = 2500;
                m[9] = 4000;
                m[10] += 2400 * 400;
                m[11] += 1600 * 600;
            }
        }
        Calendar c = Calendar.getInstance();
        for (Iterator<Task> i = tasks.iterator(); i.hasNext();)
        {
            Task t = i.next();
            Group g = find(t.group);
            if (t.hour == c.get(Calendar.HOUR_OF_DAY) && t.minute == c.get(Calendar.MINUTE) && (t.day == 0 || t.day == c.get(Calendar.DAY_OF_WEEK))
                && now - t.ran > 60000)
            {
                t.ran = now;
                if (g != null && g.op == 0 && status(g) == 3)
                {
                    g.op = t.event == 1 ? SCAN : t.event + 6;
                    g.progress = 0;
                    g.halted = false;
                    event(g, 2);
                    agent.log("Scheduled media scan of " + g.name + " started");
                }
                if (t.type == 0)
                    i.remove();
            }
        }
        if (charge < 100 && (charge += 5) == 100)
            agent.events((short) 3, adapter.id, new byte[] {4, 0, 0, 9});
        buzzer = Math.max(0, buzzer - 1);
        if (++seconds % 60 == 0 && healthEnabled)
            for (Disk d : disks)
                if (d.present)
                {
                    ByteBuffer e = Session.le(0x30 + 512);
                    Session.put(e, 0x10, d.serial, 32);
                    e.position(0x30);
                    e.put(Health.record(d, now));
                    agent.events((short) 10, adapter.id, e.array());
                }
    }

    private void scanned(Disk d)
    {
        d.scans++;
        d.scanned = d.blocks;
        // A finished scan sets one error for disk 2 and none for any other disk, a fixed result,
        // whereas a real media scan reports the errors it finds on the medium.
        d.errors = d.index == 2 ? 1 : 0;
        d.totalErrors += d.errors;
    }

    /** A RAID event (VDA event type 1): change flags, status, operation, progress and its state, name. */
    private void event(Group g, int flags)
    {
        ByteBuffer e = Session.le(28);
        e.put(0, (byte) 28).put(3, (byte) 1).putInt(4, flags).put(8, (byte) status(g)).put(9, (byte) g.op).put(10, (byte) g.progress);
        e.put(11, (byte) (g.op == 0 ? 0 : g.halted ? 3 : 1));
        Session.put(e, 12, g.name, 15);
        agent.events((short) 3, adapter.id, e.array());
    }

    /**
     * A stand-in control: "pull N" takes disk N out (a member of a redundant group is replaced by a
     * hot spare, which is rebuilt), "insert N" puts it back (a member comes back stale). Either
     * changes the scan generation and is reported by a disk change event.
     */
    void control(String command)
    {
        String[] w = command.trim().split("\\s+");
        int n = w.length == 2 && w[1].matches("\\d{1,3}") ? Integer.parseInt(w[1]) : -1;
        if (n < 0 || n >= disks.size() || !w[0].equals("pull") && !w[0].equals("insert"))
        {
            agent.log("Stand-in controls: pull N, insert N (disk N of the RAID adapter, 0-" + (disks.size() - 1) + ")");
            return;
        }
        Disk d = disks.get(n);
        if (d.present == w[0].equals("insert"))
            return;
        d.present = !d.present;
        d.op = 0;
        gen++;
        Group g = d.status == ASSIGNED ? d.group : null;
        if (d.status == PASSTHRU)
            lun(d.target, 0, d.present ? record(d) : null, 8);
        agent.events((short) 3, adapter.id, new byte[] {4, 0, 0, 3});
        if (g != null)
        {
            d.stale = d.present;
            if (!d.present && spare(g) && g.op == 0 && status(g) == 4)
                operation(g, REBUILD, 1);
            if (status(g) == 5)
                g.op = g.progress = 0;
            event(g, 0x21);
        }
        agent.log("Disk " + n + " (" + d.serial + ") " + (d.present ? "inserted" : "pulled"));
    }

    /** Replaces missing members with present hot spares (local to the group or global); true if any was used. */
    private boolean spare(Group g)
    {
        boolean used = false;
        for (int i = 0; i < g.members.size(); i++)
            for (Disk s : disks)
                if (!g.members.get(i).present && s.present && (s.status == SPARE || s.status == LOCAL_SPARE && s.group == g))
                {
                    replace(g, i, s);
                    used = true;
                }
        return used;
    }

    private void replace(Group g, int member, Disk d)
    {
        free(g.members.get(member));
        d.status = ASSIGNED;
        d.group = g;
        d.stale = true;
        d.op = 0;
        g.members.set(member, d);
        dirty = true;
        agent.log("Disk " + d.index + " replaces member " + member + " of " + g.name);
    }

    private void free(Disk d)
    {
        d.status = AVAILABLE;
        d.group = null;
        d.stale = d.ident = false;
    }

    private void add(Group g, List<Disk> members)
    {
        for (Disk d : members)
        {
            d.status = ASSIGNED;
            d.group = g;
            d.op = 0;
            g.members.add(d);
        }
        long per = Long.MAX_VALUE, align = g.interleave / g.blockSize;
        for (Disk d : g.members)
            per = Math.min(per, (d.blocks * 512 - RESERVED) / g.blockSize);
        g.capacity = (align > 0 ? per - per % align : per) * data(g);
    }

    private Part part(long start, long size)
    {
        Part p = new Part();
        p.start = start;
        p.size = size;
        p.serial = String.format("SIMV%08d", ++lastSerial);
        return p;
    }

    /** The listed disks, each present and unassigned. */
    private List<Disk> members(ByteBuffer b, int at, int count)
    {
        List<Disk> list = new ArrayList<Disk>();
        for (int i = 0; i < count; i++)
        {
            Disk d = disk(b.getShort(at + 2 * i));
            if (d.status != AVAILABLE || list.contains(d))
                throw new Refused(0x82, "One of the devices is already in use");
            list.add(d);
        }
        return list;
    }

    private Disk disk(int index)
    {
        if (index < 0 || index >= disks.size())
            throw new Refused(0x81, "The device index is invalid");
        if (!disks.get(index).present)
            throw new Refused(0x84, "The device has disappeared");
        return disks.get(index);
    }

    private Group find(String name)
    {
        for (Group g : groups)
            if (g.name.equals(name))
                return g;
        return null;
    }

    private Group group(String name)
    {
        Group g = find(name);
        if (g == null)
            throw new Refused(0x88, "The RAID group no longer exists");
        return g;
    }

    /** 3 online, 4 degraded (failed members within what the level tolerates), 5 offline. */
    static int status(Group g)
    {
        int bad = 0;
        for (Disk d : g.members)
            bad += !d.present || d.stale ? 1 : 0;
        return bad == 0 ? 3 : bad <= tolerance(g) ? 4 : 5;
    }

    private static int tolerance(Group g)
    {
        switch (g.type)
        {
        case RAID1:
            return g.mirror - 1;
        case RAID4: case RAID5: case RAID10: case DVRAID:
            return 1;
        case RAID6:
            return 2;
        case RAID50:
            return g.axle;
        case RAID60:
            return 2 * g.axle;
        default:
            return 0;
        }
    }

    private static int data(Group g)
    {
        int n = g.members.size();
        switch (g.type)
        {
        case RAID1: case RAID10:
            return n / g.mirror;
        case RAID4: case RAID5: case RAID50: case DVRAID:
            return n - g.span * g.axle;
        case RAID6: case RAID60:
            return n - 2 * g.span * g.axle;
        default:
            return n;
        }
    }

    private static int min(int type)
    {
        switch (type)
        {
        case JBOD:
            return 1;
        case RAID0: case RAID1:
            return 2;
        case RAID4: case RAID5:
            return 3;
        case RAID6: case RAID10:
            return 4;
        case RAID50:
            return 6;
        case RAID60:
            return 8;
        default:
            return -1;
        }
    }

    private static String type(int type)
    {
        return type == JBOD ? "JBOD" : type == DVRAID ? "DVRAID" : "RAID" + type;
    }

    private static byte[] wwn(Disk d)
    {
        return Session.le(8).order(ByteOrder.BIG_ENDIAN).putLong(0, 0x5000000A00000200L + d.index).array();
    }

    /** A NUL-terminated ASCII field (b may be a slice, so not through its array). */
    private static String str(ByteBuffer b, int offset, int max)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + max && i < b.capacity() && b.get(i) != 0; i++)
            sb.append((char) b.get(i));
        return sb.toString();
    }

    private static void clear(ByteBuffer b, int offset, int length)
    {
        for (int i = offset; i < Math.min(offset + length, b.capacity()); i++)
            b.put(i, (byte) 0);
    }

    /** The CLI: the commands the program sends (BinaryCLIImpl, the CLI tab) and a help/info set. */
    private String run(String line)
    {
        List<String> w = new ArrayList<String>();
        for (Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line); m.find();)
            w.add(m.group(1) != null ? m.group(1) : m.group(2));
        String c = w.isEmpty() ? "" : w.get(0).toLowerCase(), arg = w.size() > 1 ? w.get(1) : "";
        StringBuilder out = new StringBuilder();
        Matcher op = OPS.matcher(c);
        try
        {
            if (c.equals("help"))
                out.append("Commands: help, info [brief], get time, get date, get verbosemode, set verbosemode enabled|disabled,\r\n"
                           + "SaveConfiguration, RGDisplay [group], RGDelete \"group\" [FORCE], RGErase \"group\",\r\n"
                           + "RGHalt<op> \"group\", RGResume<op> \"group\" (op: Rebuild, Erase, WritePattern, Conversion, Initialization),\r\n"
                           + "PartitionSplit \"group\" partition count, HSRemove All\r\n");
            else if (c.equals("info"))
            {
                int spares = 0;
                for (Disk d : disks)
                    spares += d.present && (d.status == SPARE || d.status == LOCAL_SPARE) ? 1 : 0;
                out.append(String.format("Device Name      : %s\r\nFirmware Version : %s\r\nDrives           : %d\r\nRAID Groups      : %d\r\n"
                                         + "Hot Spares       : %d\r\nScheduled Tasks  : %d\r\n", adapter.model, adapter.flash,
                                         disks.size(), groups.size(), spares, tasks.size()));
            }
            else if (c.equals("get") && arg.matches("(?i)time|date"))
                out.append(arg.equalsIgnoreCase("time") ? "Time = " : "Date = ")
                   .append(new SimpleDateFormat(arg.equalsIgnoreCase("time") ? "HH:mm:ss" : "MM/dd/yyyy").format(new Date())).append("\r\n");
            else if (c.equals("get") && arg.equalsIgnoreCase("verbosemode"))
                out.append("VerboseMode = ").append(verbose ? "enabled" : "disabled").append("\r\n");
            else if (c.equals("set") && arg.equalsIgnoreCase("verbosemode") && w.size() == 3 && w.get(2).matches("(?i)enabled|disabled"))
                verbose = w.get(2).equalsIgnoreCase("enabled");
            else if (c.equals("saveconfiguration"))
                dirty = false;
            else if (c.equals("rgdisplay"))
            {
                out.append(String.format("%-15s %-7s %-9s %16s %8s %s\r\n", "Name", "Level", "Status", "Blocks", "Members", "Operation"));
                for (Group g : groups)
                    if (arg.isEmpty() || g.name.equals(arg))
                        out.append(String.format("%-15s %-7s %-9s %16d %8d %s\r\n", g.name, type(g.type), STATUS[status(g)], g.capacity,
                                                 g.members.size(), g.op == 0 ? "" : OPNAMES[g.op] + " " + g.progress + "%" + (g.halted ? " halted" : "")));
            }
            else if (c.equals("rgdelete"))
                delete(group(arg));
            else if (c.equals("rgerase") || op.matches())
            {
                String what = op.matches() ? op.group(2) : "erase";
                int type = 1;
                while (!OPNAMES[type].equalsIgnoreCase(what))
                    type++;
                operation(group(arg), type, op.matches() ? op.group(1).equals("halt") ? 2 : 3 : 1);
            }
            else if (c.equals("partitionsplit") && w.size() == 4 && w.get(2).matches("\\d+") && w.get(3).matches("\\d+"))
            {
                Group g = group(arg);
                int n = Integer.parseInt(w.get(2)), count = Integer.parseInt(w.get(3));
                if (n >= g.parts.size() || count < 2 || g.parts.get(n).target >= 0)
                    throw new Refused("The partition cannot be split");
                for (long size = g.parts.get(n).size / count; count > 1; count--)
                    split(g, n++, size);
            }
            else if (c.equals("hsremove") && arg.equalsIgnoreCase("all"))
            {
                for (Disk d : disks)
                    if (d.status == SPARE || d.status == LOCAL_SPARE)
                        free(d);
                dirty = true;
            }
            else if (!c.isEmpty())
                throw new Refused("Invalid command");
        }
        catch (Refused r)
        {
            out.setLength(0);
            out.append("ERROR ").append(r.getMessage()).append("\r\n");
        }
        return out + "Ready." + (dirty ? " *" : "");
    }
}
