// Stand-in for the agent daemon the GUI manages, written for this project from the client code: it is not the real agent.
package standin.agent;

import java.nio.ByteBuffer;

/**
 * Drive health: each disk's S.M.A.R.T. attributes, drawn from its counters, and its history of
 * 512-byte records (CfgdHealthRecord: sequence 0, time 4, status 16, attribute count 17, 16-byte
 * attributes from 32), read through profiles opened by serial (requests 24-27). While the RAID
 * adapter's monitoring is off, probes and reads fail as the VDA layer reports it (status 0x10).
 */
final class Health
{
    private static int lastProfile;

    /** Writes the disk's attributes (id, current, worst, threshold, raw LSB first, flags) at offset; returns their count. */
    static int smart(Raid.Disk d, ByteBuffer b, int offset)
    {
        int[][] attrs = {{1, 100, 16, 0, 3}, {5, 100 - d.realloc, 5, d.realloc, 3}, {9, 100 - d.hours / 876, 0, d.hours, 2},
                         {12, 100, 0, d.cycles, 2}, {194, 130 - d.temp, 0, d.temp, 2}, {197, 100, 0, d.realloc / 4, 2},
                         {199, 200, 0, 0, 2}};
        for (int i = 0; i < attrs.length; i++)
        {
            int o = offset + 16 * i;
            b.put(o, (byte) attrs[i][0]).put(o + 1, (byte) attrs[i][1]).put(o + 2, (byte) attrs[i][1]).put(o + 3, (byte) attrs[i][2]);
            for (int k = 0; k < 6; k++)
                b.put(o + 4 + k, (byte) ((long) attrs[i][3] >> 8 * k));
            b.put(o + 10, (byte) attrs[i][4]);
        }
        return attrs.length;
    }

    /** 0 while every attribute is above its threshold, 1 once reallocations reach it. */
    static int status(Raid.Disk d)
    {
        return 100 - d.realloc <= 5 ? 1 : 0;
    }

    /** A new record: an hour more power-on time, the temperature drifting, the weak disk (2) reallocating sectors. */
    static byte[] record(Raid.Disk d, long millis)
    {
        d.hours++;
        d.temp = 30 + (d.index + d.history.size()) % 5;
        if (d.index == 2 && d.history.size() % 3 == 2)
            d.realloc++;
        ByteBuffer r = Session.le(512);
        r.putInt(0, d.history.size() + 1).putInt(4, (int) (millis / 1000)).put(16, (byte) status(d)).put(17, (byte) smart(d, r, 32));
        d.history.add(r.array());
        return r.array();
    }

    static ByteBuffer handle(Host host, int op, ByteBuffer p)
    {
        if (op == 24)
        {
            String serial = Session.str(p, 4, 32);
            for (Adapter a : host.adapters)
                for (int i = 0; a.raid != null && i < a.raid.disks.size(); i++)
                {
                    Raid.Disk d = a.raid.disks.get(i);
                    if (d.present && d.serial.equals(serial))
                    {
                        if (a.raid.profiles.size() >= 16)
                            throw Agent.fail(48, "Too many device profiles are open");
                        a.raid.profiles.put(++lastProfile, d);
                        p.putInt(36, lastProfile).putInt(40, d.history.size());
                        return p;
                    }
                }
            throw Agent.fail(45, "No health data is kept for " + serial);
        }
        int id = p.getInt(0);
        for (Adapter a : host.adapters)
        {
            Raid.Disk d = a.raid == null ? null : a.raid.profiles.get(id);
            if (d == null)
                continue;
            if (op == 25)
            {
                a.raid.profiles.remove(id);
                return p;
            }
            if (!a.raid.healthEnabled)
            {
                Agent.Failure f = new Agent.Failure(10, "Drive health monitoring is disabled");
                f.vda = 0x10;
                throw f;
            }
            if (op == 26)
                return p.putInt(4, d.history.size());
            // record number -1 asks for the latest records
            int n = Math.min(p.getInt(8), d.history.size()), first = p.getInt(4) == -1 ? d.history.size() - n + 1 : p.getInt(4);
            n = Math.min(n, d.history.size() - first + 1);
            if (first < 1 || n < 1)
                throw Agent.fail(14, "No such health record");
            ByteBuffer r = Session.le(16 + 512 * n);
            r.put(p.array(), 0, 16).putInt(8, n);
            for (int i = 0; i < n; i++)
                r.put(d.history.get(first - 1 + i));
            r.clear();
            return r;
        }
        throw Agent.fail(14, "The device profile is not open");
    }
}
