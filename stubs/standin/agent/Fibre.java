// Stand-in for the agent daemon the GUI manages, written for this project from the client code: it is not the real agent.
package standin.agent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * One Fibre Channel port (a channel of the FC adapter) on a fabric switch. Its names are those of
 * its NVRAM block, its link is down when the linkdown setting names its channel, and its NVRAM
 * connection mode and data rate give its topology and speed. It keeps the NPIV virtual ports
 * created on it; {@link #npiv} answers an NpivIoctl buffer in place.
 */
final class Fibre
{
    static final int MAX_VPORTS = 4;
    /** The fabric's name as the switch reports it. */
    static final long FABRIC = 0x10000000000B0001L;
    /** MP link speed codes by the NVRAM data rate bits (1, 8, 2, 16, auto, 32, 4 Gb/s, auto); auto runs at 16. */
    private static final byte[] SPEEDS = {0, 6, 2, 13, 13, 15, 4, 13};

    final Adapter adapter;
    final boolean linkUp;
    final int portId;
    boolean identifying;
    String alias = "";
    /** The virtual ports: port and node name, and the FC id the fabric gave it. */
    final List<long[]> vports = new ArrayList<long[]>();
    private int logins;

    Fibre(Adapter adapter, boolean linkUp)
    {
        this.adapter = adapter;
        this.linkUp = linkUp;
        this.portId = 0x010100 + (adapter.fn << 8);
    }

    long wwpn()
    {
        return ByteBuffer.wrap(adapter.nvram).getLong(18);
    }

    long wwnn()
    {
        return ByteBuffer.wrap(adapter.nvram).getLong(30);
    }

    /** Arbitrated loop only: no fabric login, so no NPIV. */
    boolean loop()
    {
        return (adapter.nvram[40] & 0x30) == 0;
    }

    int speed()
    {
        return SPEEDS[(adapter.nvram[43] >> 5) & 7];
    }

    /** An NPIV ioctl (opcode 39): the 16-byte header (function 1, status 2, length 4), then the payload. */
    void npiv(ByteBuffer b)
    {
        b.put(2, npivStatus(b));
    }

    private byte npivStatus(ByteBuffer b)
    {
        ByteBuffer be = b.duplicate();
        switch (b.get(1))
        {
        case 1:
            b.put(16, (byte) ((linkUp ? 0 : 2) | (loop() ? 4 : 0))).putInt(20, MAX_VPORTS);
            return 0;
        case 2:
            long port = be.getLong(16), node = be.getLong(24);
            if (!linkUp)
                return 8;
            if (loop())
                return 3;
            if (!valid(port) || !valid(node))
                return 7;
            if (index(port) >= -1)
                return 6;
            if (vports.size() >= MAX_VPORTS)
                return 5;
            vports.add(new long[] {port, node, portId + ++logins});
            entry(b, 16, vports.size() - 1);
            return 0;
        case 3:
            int i = index(be.getLong(16));
            if (i < 0)
                return 9;
            vports.remove(i);
            return 0;
        case 4:
            long low = wwpn() & 0xFFFFFFFFFFFFL;
            for (long n = 0; ; n++)
            {
                if (index((0x2400L + n) << 48 | low) == -2)
                {
                    be.putLong(16, (0x2400L + n) << 48 | low).putLong(24, (0x2500L + n) << 48 | low);
                    return 0;
                }
            }
        case 5:
            int need = 32 + 32 * vports.size();
            if (b.getInt(4) < need)
            {
                b.putInt(4, need);
                return 0x0C;
            }
            be.putLong(16, wwpn()).putLong(24, wwnn()).put(32, (byte) vports.size());
            for (i = 0; i < vports.size(); i++)
                entry(b, 48 + 32 * i, i);
            return 0;
        default:
            return 0x0B;
        }
    }

    /** An NpivVPortInfo entry: names, fabric, FC id and link. */
    private void entry(ByteBuffer b, int o, int i)
    {
        b.duplicate().putLong(o, vports.get(i)[0]).putLong(o + 8, vports.get(i)[1]).putLong(o + 16, FABRIC);
        b.putInt(o + 24, (int) vports.get(i)[2]).put(o + 28, (byte) (linkUp ? 1 : 0));
    }

    /** The virtual port with this name, -1 for the physical port, -2 for none. */
    private int index(long port)
    {
        for (int i = 0; i < vports.size(); i++)
            if (vports.get(i)[0] == port)
                return i;
        return port == wwpn() ? -1 : -2;
    }

    /** Names of the IEEE formats (NAA 1, 2) and the registered ones (NAA 5, 6). */
    static boolean valid(long wwn)
    {
        int naa = (int) (wwn >>> 60);
        return naa == 1 || naa == 2 || naa == 5 || naa == 6;
    }

    /** An FC NVRAM image (0x100 bytes, FibreNvRam offsets, revision 1) with the port's names. */
    static byte[] nvram(long wwpn, long wwnn)
    {
        ByteBuffer b = Session.le(0x100);
        b.putShort(4, (short) 1).put(6, (byte) 1).putShort(10, (short) 2048).putShort(12, (short) 256).putShort(14, (short) 32);
        b.put(16, (byte) 8).putShort(40, (short) 0x30).putShort(42, (short) 0x8000).put(44, (byte) 0x40);
        b.put(81, (byte) 5).put(82, (byte) 30).put(83, (byte) 30);
        b.order(ByteOrder.BIG_ENDIAN).putLong(18, wwpn).putLong(30, wwnn);
        return b.array();
    }
}
