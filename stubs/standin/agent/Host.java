// Stand-in for the agent daemon the GUI manages, written for this project from the client code: it is not the real agent.
package standin.agent;

import com.pelravex.system.Architecture;
import com.pelravex.system.OperatingSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The simulated host: a 64-bit Windows Server 2008 R2 machine with a SAS RAID adapter, the
 * enclosure of its disks and a dual-port FC adapter, or with the os=linux setting a Linux machine
 * with the FC adapter and the multipathed LUNs of an array. Its adapters, in discovery order, make
 * up the device tree; each adds its own sysobj records.
 */
final class Host
{
    UUID uuid;
    final String name = System.getProperty("standin.hostname", "standin-host");
    final List<Adapter> adapters = new ArrayList<Adapter>();
    boolean rebootNeeded;
    Ses ses;
    Multipath multipath;

    // operating system as host info reports it (CfgdHostInfoCmd)
    String osName = "Windows Server 2008 R2", osExtra = "Service Pack 1", osVersion = "6.1.7601";
    short osType = 0x08, arch = 2;
    int major = 6, minor = 1, update = 7601;
    OperatingSystem.Type type = OperatingSystem.Type.WIN_2K8_R2;

    Host()
    {
        if ("linux".equals(System.getProperty("standin.os")))
        {
            osName = "Linux";
            osExtra = "";
            osVersion = "2.6.32";
            osType = 0x41;
            major = 2;
            minor = 6;
            update = 32;
            type = OperatingSystem.Type.LINUX_26;
            multipath = new Multipath(fibre("celerity16fcmp", "1.45"));
            return;
        }
        Adapter raid = new Adapter(0x100, 0x117C, 0x0049, 0x117C, 0x0049, 0x010400, "1", "EsasRaid2",
                                   "esas2rad", "3.20", "4.10", Adapter.SAS, Adapter.sasNvram(0x500000000A000100L));
        raid.raid = new Raid(raid, 8);
        adapters.add(raid);
        ses = new Ses(raid.raid);
        fibre("Clry16FC", "1.30");
    }

    /** A dual-port FC adapter: functions 0 and 1 of one device, each a channel with its Fibre port. */
    private Fibre[] fibre(String driver, String version)
    {
        Fibre[] ports = new Fibre[2];
        for (int fn = 0; fn < 2; fn++)
        {
            long wwn = 0x000000000A000200L + fn;
            Adapter a = new Adapter(0x200 + fn, 0x117C, 0x0064, 0x117C, 0x0064, 0x0C0400, "2", "Celerity16", driver, version,
                                    "2.10", Adapter.FC, Fibre.nvram(0x2100000000000000L | wwn, 0x2000000000000000L | wwn));
            a.bus = 4;
            a.fn = fn;
            a.model = "FC Adapter";
            a.shortModel = "FC16";
            a.features = 0x60;
            a.fc = ports[fn] = new Fibre(a, !String.valueOf(fn + 1).equals(System.getProperty("standin.linkdown")));
            adapters.add(a);
        }
        return ports;
    }

    OperatingSystem os()
    {
        return new OperatingSystem(osName, osExtra, osVersion, type, arch == 2 ? Architecture.X64 : Architecture.X86,
                                   ByteOrder.LITTLE_ENDIAN, major, minor, update);
    }

    /** The host info reply (CfgdHostInfoCmd): offsets of the strings, OS codes and flags. */
    ByteBuffer hostInfo(boolean restartPending)
    {
        String[] strings = {name, osName, osExtra, osVersion};
        ByteBuffer b = Session.le(256);
        b.position(26);
        for (int i = 0; i < strings.length; i++)
        {
            b.putShort(2 * i, (short) b.position());
            b.put(Session.utf8(strings[i])).put((byte) 0);
        }
        b.putShort(8, osType).putInt(10, major).putInt(14, minor).putInt(18, update).putShort(22, arch);
        b.putShort(24, (short) ((rebootNeeded ? 1 : 0) | (restartPending ? 2 : 0)));
        b.flip();
        return b;
    }

    /** Every object of the device tree, parents first. */
    List<byte[]> sysobjs()
    {
        List<byte[]> all = new ArrayList<byte[]>();
        for (Adapter a : adapters)
        {
            all.add(a.record());
            if (a.raid != null)
                all.addAll(a.raid.records());
        }
        if (ses != null)
            all.add(ses.record());
        if (multipath != null)
            all.addAll(multipath.records());
        return all;
    }

    Adapter adapter(int id)
    {
        for (Adapter a : adapters)
            if (a.id == id)
                return a;
        throw Agent.fail(8, "No such adapter: " + id);
    }

    /** Driver parameter sections (one per adapter family) and the settings each holds. */
    Set<String> sections()
    {
        Set<String> s = new LinkedHashSet<String>();
        for (Adapter a : adapters)
            s.add(a.family);
        return s;
    }

    List<String> settings(String section)
    {
        return Arrays.asList("MaxXferSize");
    }

    static boolean valid(String setting, String value)
    {
        try
        {
            int size = Integer.decode(value);
            return size >= 0 && size <= 0x800000 && size % 0x10000 == 0;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }
}
