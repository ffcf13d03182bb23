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
 * The simulated host: a 64-bit Windows Server 2008 R2 machine with one SAS RAID adapter. Its
 * adapters, in discovery order, make up the device tree; each adds its own sysobj records.
 */
final class Host
{
    UUID uuid;
    final String name = System.getProperty("standin.hostname", "standin-host");
    final List<Adapter> adapters = new ArrayList<Adapter>();
    boolean rebootNeeded;

    // operating system as host info reports it (CfgdHostInfoCmd)
    String osName = "Windows Server 2008 R2", osExtra = "Service Pack 1", osVersion = "6.1.7601";
    short osType = 0x08, arch = 2;
    int major = 6, minor = 1, update = 7601;
    OperatingSystem.Type type = OperatingSystem.Type.WIN_2K8_R2;

    Host()
    {
        Adapter raid = new Adapter(0x100, 0x117C, 0x0049, 0x117C, 0x0049, 0x010400, "1", "EsasRaid2",
                                   "esas2rad", "3.20", "4.10", Adapter.SAS, Adapter.sasNvram(0x500000000A000100L));
        raid.raid = new Raid(raid, 4);
        adapters.add(raid);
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
