// Stand-in for the agent daemon the GUI manages, written for this project from the client code: it is not the real agent.
package standin.agent;

import com.pelravex.hba.flash.FlashBundleFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLSocket;

/**
 * One client connection: 32-byte little-endian headers (length, opcode, tag), requests handled in
 * arrival order, each reply written whole with one write and never longer than the client's
 * buffers for it. Login state, the discovery cursor and open files belong to the connection.
 */
final class Session implements Runnable
{
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Agent agent;
    private final Host host;
    private final SSLSocket socket;
    private OutputStream out;
    volatile boolean loggedIn, events;
    private List<byte[]> discovery;
    private int next;
    private final Map<Short, File> names = new HashMap<Short, File>();
    private final Map<Short, RandomAccessFile> files = new HashMap<Short, RandomAccessFile>();
    private short lastId;

    Session(Agent agent, SSLSocket socket)
    {
        this.agent = agent;
        this.host = agent.host;
        this.socket = socket;
    }

    public void run()
    {
        try
        {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = socket.getOutputStream();
            send(0x80000001, 0, loginInit());
            byte[] head = new byte[32];
            while (true)
            {
                in.readFully(head);
                ByteBuffer h = le(head);
                byte[] payload = new byte[h.getInt(0)];
                in.readFully(payload);
                int op = h.getInt(4), tag = h.getInt(8);
                ByteBuffer reply;
                try
                {
                    synchronized (agent)
                    {
                        reply = handle(op, le(payload));
                    }
                }
                catch (Agent.Failure f)
                {
                    send(0xFFFFFFFF, tag, error(f.code, op, f.getMessage()).putShort(4, (short) (f.vda != 0 ? 3 : 0)).putInt(8, f.vda));
                    continue;
                }
                send(op | 0x80000000, tag, reply);
            }
        }
        catch (IOException e)
        {
            // the client went away or the connection was dropped
        }
        finally
        {
            close();
        }
    }

    void close()
    {
        agent.sessions.remove(this);
        loggedIn = false;
        for (RandomAccessFile f : files.values())
        {
            try
            {
                f.close();
            }
            catch (IOException e)
            {
            }
        }
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
        }
    }

    /** Writes header and payload with a single write, so no TLS record ends inside a leading buffer. */
    synchronized void send(int op, int tag, ByteBuffer payload)
    {
        ByteBuffer b = le(32 + payload.remaining());
        b.putInt(payload.remaining()).putInt(op).putInt(tag).position(32);
        b.put(payload);
        try
        {
            out.write(b.array());
            out.flush();
        }
        catch (IOException e)
        {
            close();
        }
    }

    private ByteBuffer handle(int op, ByteBuffer p) throws IOException
    {
        if (op != 1 && !loggedIn)
            throw Agent.fail(3, "Not logged in");
        switch (op)
        {
        case 1:
            return login(p);
        case 3:
            return discovery(p);
        case 4:
            return host.hostInfo(agent.pending != null);
        case 5:
            return hwIoctl(p);
        case 6:
            Adapter a = host.adapter(p.getInt(4));
            if (a.raid == null)
                throw Agent.fail(10, "The adapter has no RAID support");
            a.raid.ioctl(slice(p, 16));
            return p;
        case 8:
            return open(p);
        case 9:
            RandomAccessFile f = files.remove(p.getShort(0));
            if (f == null)
                throw Agent.fail(14, "The file is not open");
            f.close();
            return p;
        case 10:
            return fileIo(p);
        case 14:
            return delete(p);
        case 17:
            return created(write("system.log", agent.logText().getBytes(UTF8)));
        case 18:
            return agent.config.notify(p);
        case 19:
            return nvram(p);
        case 20:
            return flash(p);
        case 21:
            p.putInt(0, 2);
            put(p, 0x20, host.adapter(p.getInt(4)).flash, 48);
            return p;
        case 22:
            return reboot(p);
        case 24: case 25: case 26: case 27:
            return Health.handle(host, op, p);
        case 23:
            return driverUpdate(p);
        case 29:
            return Ses.passthru(host, p);
        case 31: case 39:
            Fibre fc = host.adapter(p.getInt(4)).fc;
            if (fc == null)
                throw Agent.fail(10, "The adapter has no Fibre Channel port");
            if (op == 39)
                fc.npiv(slice(p, 16));
            else if (host.multipath != null)
                host.multipath.ioctl(fc, slice(p, 16));
            else
                p.put(16 + 3, (byte) 6);
            return p;
        case 32:
            return diagnostics(p);
        case 38:
            return created(agent.config.mibs());
        case 33: case 34: case 35: case 36: case 37:
            return agent.config.snmp(op, p);
        case 40: case 41: case 42:
            return agent.config.syscfg(op, p);
        default:
            throw Agent.fail(7, "Unsupported request " + op);
        }
    }

    /** The login-init block: identity, offered logins (null, OS), versions and optional commands. */
    private ByteBuffer loginInit()
    {
        ByteBuffer b = le(64);
        b.putShort(0, (short) 1).putShort(4, (short) 48);
        b.order(ByteOrder.BIG_ENDIAN).putLong(16, host.uuid.getMostSignificantBits()).putLong(24, host.uuid.getLeastSignificantBits());
        b.putLong(48, agent.instance.getMostSignificantBits()).putLong(56, agent.instance.getLeastSignificantBits());
        b.order(ByteOrder.LITTLE_ENDIAN).putShort(32, (short) 3).putShort(34, agent.protVersion).putInt(36, Agent.AGENT_VERSION);
        b.put(40, (byte) 3);
        return b;
    }

    private ByteBuffer login(ByteBuffer p)
    {
        switch (p.getShort(0))
        {
        case 1:
            return loginInit();
        case 2:
            String user = str(p, 16 + p.getShort(16), 256), password = str(p, 16 + p.getShort(18), 256);
            if (user.length() > 0 && !password.equals(agent.users.get(user)))
            {
                agent.log("Login refused for " + user);
                throw Agent.fail(4, "The user name or password is incorrect.");
            }
            loggedIn = true;
            agent.log("Logged in" + (user.length() > 0 ? " as " + user : " (null login)"));
            p.limit(16);
            return p;
        default:
            throw Agent.fail(7, "This login type is not offered");
        }
    }

    private ByteBuffer discovery(ByteBuffer p)
    {
        ByteBuffer r = le(32);
        r.putShort(0, p.getShort(0));
        switch (p.getShort(0))
        {
        case 1:
            discovery = host.sysobjs();
            next = 0;
            events = (p.getShort(2) & 1) != 0;
            r.putShort(4, (short) discovery.size());
            return r;
        case 3:
            if (discovery == null || next >= discovery.size())
                throw Agent.fail(6, "No more objects");
            byte[] obj = discovery.get(next++);
            ByteBuffer n = le(32 + obj.length);
            n.putShort(0, (short) 3).putShort(4, (short) discovery.size()).putShort(6, (short) (discovery.size() - next));
            n.position(32);
            n.put(obj).flip();
            return n;
        case 5:
            discovery = null;
            return r;
        default:
            throw Agent.fail(14, "Unknown discovery operation");
        }
    }

    /** HW ioctl: 16-byte command, 64-byte ioctl header; the reply carries the whole payload. */
    private ByteBuffer hwIoctl(ByteBuffer p)
    {
        Adapter a = host.adapter(p.getInt(4));
        if (p.get(17) != 0)
            throw Agent.fail(10, "Unsupported adapter request " + p.get(17));
        ByteBuffer r = le(16 + 64 + p.getInt(20));
        r.put((ByteBuffer) p.duplicate().limit(80)).clear();
        a.adapterInfo(slice(r, 80));
        return r;
    }

    private ByteBuffer open(ByteBuffer p) throws IOException
    {
        File f = agent.file(p.limit() >= 88 ? p.getInt(84) : 0, str(p, 0, 65));
        boolean read = p.getShort(68) == 1;
        if (read && !f.isFile())
            throw Agent.fail(11, "No such file: " + f.getName());
        short id = open(f, read);
        p.putShort(66, id).putLong(72, f.length());
        int xfer = p.getInt(80);
        p.putInt(80, xfer > 0 && xfer < 65536 ? xfer : 65536);
        return p;
    }

    private short open(File f, boolean read) throws IOException
    {
        RandomAccessFile raf = new RandomAccessFile(f, read ? "r" : "rw");
        if (!read)
            raf.setLength(0);
        files.put(++lastId, raf);
        names.put(lastId, f);
        return lastId;
    }

    private ByteBuffer fileIo(ByteBuffer p) throws IOException
    {
        RandomAccessFile f = files.get(p.getShort(0));
        if (f == null)
            throw Agent.fail(14, "The file is not open");
        int amount = p.getInt(4);
        if (p.getShort(2) == 2)
        {
            amount = Math.min(amount, p.limit() - 16);
            f.write(p.array(), 16, amount);
            p.putInt(4, amount).limit(16);
            return p;
        }
        byte[] data = new byte[Math.min(amount, 65536)];
        int n = Math.max(f.read(data), 0);
        ByteBuffer r = le(16 + n);
        r.put(p.array(), 0, 16).put(data, 0, n).putInt(4, n).clear();
        return r;
    }

    private ByteBuffer delete(ByteBuffer p) throws IOException
    {
        String name = str(p, 0, 65);
        File f = name.length() > 0 ? agent.file(p.getInt(68), name) : names.get(p.getShort(66));
        RandomAccessFile raf = files.remove(p.getShort(66));
        if (name.length() == 0 && raf != null)
            raf.close();
        if (f == null || !f.delete())
            throw Agent.fail(11, "No such file");
        return p;
    }

    private File write(String name, byte[] data) throws IOException
    {
        File f = agent.file(0, name);
        FileOutputStream fo = new FileOutputStream(f);
        try
        {
            fo.write(data);
        }
        finally
        {
            fo.close();
        }
        return f;
    }

    /** Opens a file the agent made for reading (CfgdCreateFileArgs reply). */
    private ByteBuffer created(File f) throws IOException
    {
        ByteBuffer r = le(16);
        r.putShort(2, open(f, true)).putInt(4, 65536).putLong(8, f.length());
        return r;
    }

    private ByteBuffer nvram(ByteBuffer p)
    {
        Adapter a = host.adapter(p.getInt(4));
        int length = p.getShort(18) & 0xFFFF;
        if (p.getShort(16) != a.nvramType)
            throw Agent.fail(14, "The adapter has no NVRAM of type " + p.getShort(16));
        short op = p.getShort(0);
        if (op == 1)
        {
            byte[] data = new byte[length];
            System.arraycopy(p.array(), 32, data, 0, Math.min(length, p.limit() - 32));
            if (!a.nvramValid(data))
                throw Agent.fail(14, "An NVRAM value is out of range");
            a.nvram = data;
            host.rebootNeeded = true;
            agent.save();
            agent.log("NVRAM of adapter " + a.id + " written");
            agent.events((short) 4, a.id, new byte[0]);
            p.putShort(22, (short) 3).limit(32);
            return p;
        }
        if (op != 0 && op != 2)
            throw Agent.fail(14, "Unknown NVRAM operation");
        byte[] data = op == 2 ? a.nvramDefault : a.nvram;
        ByteBuffer r = le(32 + length);
        r.put(p.array(), 0, 32).put(data, 0, Math.min(length, data.length)).clear();
        r.putShort(22, (short) (op == 2 ? 4 : 0));
        return r;
    }

    private ByteBuffer flash(ByteBuffer p)
    {
        Adapter a = host.adapter(p.getInt(4));
        File f = agent.file(0, str(p, 8, 65));
        if (!f.isFile())
            throw Agent.fail(11, "No such file: " + f.getName());
        try
        {
            a.pendingFlash = new FlashBundleFile(f).getData(host.os(), a.compatibleId()).getVersion().trim();
        }
        catch (IOException e)
        {
            throw Agent.fail(21, "The flash image is not valid: " + e.getMessage());
        }
        host.rebootNeeded = true;
        agent.save();
        agent.log("Firmware " + a.pendingFlash + " written to adapter " + a.id + "; active after a restart");
        agent.events((short) 5, a.id, new byte[0]);
        p.putInt(0, 1);
        return p;
    }

    private ByteBuffer reboot(ByteBuffer p)
    {
        short op = p.getShort(0);
        if (op == 1)
        {
            if (agent.pending != null)
                throw Agent.fail(37, "A restart is already pending");
            agent.schedule(p.getShort(2), p.getInt(4), str(p, 32, p.getShort(16)));
        }
        else if (op == 2)
        {
            if (agent.pending == null)
                throw Agent.fail(36, "No restart is pending");
            agent.cancelRestart();
            return p;
        }
        Object[] r = agent.pending;
        if (r == null)
            return p;
        byte[] msg = utf8((String) r[3]);
        ByteBuffer b = le(32 + msg.length + 1);
        b.putShort(0, op).putShort(2, (short) ((Short) r[0] | 4)).putInt(4, (Integer) r[1]).putInt(8, (Integer) r[2]);
        b.putInt(12, (int) (System.currentTimeMillis() / 1000)).putShort(16, (short) msg.length).position(32);
        b.put(msg).clear();
        return b;
    }

    /** Takes the version from the package's "version" entry (and the driver name from "driver"). */
    private ByteBuffer driverUpdate(ByteBuffer p) throws IOException
    {
        File f = agent.file(0, str(p, 2, 65));
        if (f.length() == 0)
            throw Agent.fail(11, "The driver package is missing or empty");
        String version, driver;
        try
        {
            ZipFile zip = new ZipFile(f);
            try
            {
                ZipEntry v = zip.getEntry("version"), d = zip.getEntry("driver");
                if (v == null)
                    throw Agent.fail(41, "The driver package holds no version");
                version = read(zip, v);
                driver = d == null ? null : read(zip, d);
            }
            finally
            {
                zip.close();
            }
        }
        catch (IOException e)
        {
            throw Agent.fail(39, "The driver package is not valid: " + e.getMessage());
        }
        String msg = "No adapter uses driver " + driver + ".";
        short flags = 2;
        for (Adapter a : host.adapters)
        {
            if (driver == null || driver.equalsIgnoreCase(a.driver))
            {
                a.pendingDriver = version;
                host.rebootNeeded = true;
                flags = 1;
                msg = "Driver " + a.driver + " " + version + " is installed; it is loaded when the system restarts.";
            }
        }
        agent.save();
        agent.log(msg);
        byte[] m = utf8(msg);
        ByteBuffer r = le(72 + m.length + 1);
        r.put(p.array(), 0, 68).putShort(0, flags).putInt(68, m.length).position(72);
        r.put(m).clear();
        return r;
    }

    /** The support archive: host description, state and log, a zip on Windows and a gzipped tar elsewhere. */
    private ByteBuffer diagnostics(ByteBuffer p) throws IOException
    {
        boolean windows = host.os().isWindows();
        String name = "diag-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + (windows ? ".zip" : ".tgz");
        File f = agent.file(1, name);
        StringBuilder sb = new StringBuilder(host.os().getName() + "\r\nReboot needed: " + host.rebootNeeded + "\r\n");
        for (Adapter a : host.adapters)
            sb.append(String.format("Adapter %d: %04x:%04x %04x:%04x slot %s, driver %s %s, firmware %s%n",
                    a.id, a.vid, a.did, a.ssvid, a.ssid, a.slot, a.driver, a.driverVersion, a.flash));
        Map<String, String> files = new LinkedHashMap<String, String>();
        files.put("host.txt", sb.toString());
        files.put("agent.log", agent.logText());
        files.put("state.txt", agent.state.toString().replaceAll("users=[^,}]*", "users=***")
                .replaceAll("(?s)<Password>.*?</Password>", "<Password>***</Password>"));
        OutputStream out = new FileOutputStream(f);
        out = windows ? new ZipOutputStream(out) : new GZIPOutputStream(out);
        try
        {
            for (Map.Entry<String, String> e : files.entrySet())
                if (windows)
                    entry((ZipOutputStream) out, e.getKey(), e.getValue());
                else
                    tar(out, e.getKey(), utf8(e.getValue()));
            if (!windows)
                out.write(new byte[1024]);
        }
        finally
        {
            out.close();
        }
        agent.log("Diagnostics archive " + name + " built");
        short id = open(f, true);
        p.putInt(4, 65536).putLong(8, f.length()).putShort(82, id);
        put(p, 16, name, 65);
        return p;
    }

    /** A ustar entry: its header block, then the data padded to whole 512-byte blocks. */
    private static void tar(OutputStream out, String name, byte[] data) throws IOException
    {
        ByteBuffer h = ByteBuffer.allocate(512);
        put(h, 0, name, 100);
        put(h, 100, "0000644", 8);
        put(h, 108, "0000000", 8);
        put(h, 116, "0000000", 8);
        put(h, 124, String.format("%011o", data.length), 12);
        put(h, 136, String.format("%011o", System.currentTimeMillis() / 1000), 12);
        put(h, 148, "        0", 9);
        put(h, 257, "ustar", 6);
        put(h, 263, "00", 2);
        int sum = 0;
        for (byte x : h.array())
            sum += x & 0xff;
        put(h, 148, String.format("%06o", sum), 7);
        out.write(h.array());
        out.write(data);
        out.write(new byte[-data.length & 511]);
    }

    static void entry(ZipOutputStream zip, String name, String text) throws IOException
    {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(UTF8));
        zip.closeEntry();
    }

    private static String read(ZipFile zip, ZipEntry e) throws IOException
    {
        byte[] data = new byte[(int) e.getSize()];
        new DataInputStream(zip.getInputStream(e)).readFully(data);
        return new String(data, UTF8).trim();
    }

    /** The error payload (CfgdError): code, opcode and the message, also as OS message for logins. */
    static ByteBuffer error(int code, int op, String msg)
    {
        byte[] m = utf8(msg);
        ByteBuffer b = le(24 + m.length + 1);
        b.putInt(0, code).putInt(12, op).putShort(16, (short) 24).putShort(20, (short) 24);
        if (code == 4 || code == 57)
            b.putShort(18, (short) 24);
        b.position(24);
        b.put(m).clear();
        return b;
    }

    /** A discovery record: the 48-byte CfgdSysObj header, the type's body, then driver strings. */
    static byte[] sysobj(int id, int parent, int type, byte[] body, String... driver)
    {
        int size = 48 + body.length;
        for (String s : driver)
            size += utf8(s).length + 1;
        ByteBuffer b = le(size);
        b.putInt(0, id).putInt(4, parent).putShort(8, (short) type).putShort(10, (short) (driver.length > 0 ? 1 : 0));
        b.putShort(12, (short) (size - 48)).position(48);
        b.put(body);
        for (int i = 0; i < driver.length; i++)
        {
            b.putShort(16 + 2 * i, (short) (b.position() - 16));
            b.put(utf8(driver[i])).put((byte) 0);
        }
        return b.array();
    }

    static ByteBuffer le(int size)
    {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    static ByteBuffer le(byte[] data)
    {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    static ByteBuffer slice(ByteBuffer b, int offset)
    {
        ByteBuffer d = b.duplicate();
        d.position(offset);
        return d.slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    static byte[] utf8(String s)
    {
        return s.getBytes(UTF8);
    }

    /** A NUL-terminated UTF-8 string of at most max bytes. */
    static String str(ByteBuffer b, int offset, int max)
    {
        int end = offset;
        while (end < b.limit() && end < offset + max && b.get(end) != 0)
            end++;
        return offset >= end ? "" : new String(b.array(), offset, end - offset, UTF8);
    }

    /** Writes s into a field of size bytes, NUL-padded and cut at the field. */
    static void put(ByteBuffer b, int offset, String s, int size)
    {
        byte[] data = utf8(s);
        for (int i = 0; i < size; i++)
            b.put(offset + i, i < data.length ? data[i] : 0);
    }
}
