// Stand-in for the agent daemon the GUI manages, written for this project from the client code: it is not the real agent.
package standin.agent;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The RAID adapter's disks and its RAID ioctls. For now the disks are all pass-through, so the
 * host sees each one as a SCSI disk under the adapter, and every VDA ioctl is refused.
 */
final class Raid
{
    final Adapter adapter;
    final List<Disk> disks = new ArrayList<Disk>();

    static final class Disk
    {
        final int target;
        final String serial;
        long blocks = 3907029168L;

        Disk(int target, String serial)
        {
            this.target = target;
            this.serial = serial;
        }
    }

    Raid(Adapter adapter, int count)
    {
        this.adapter = adapter;
        for (int i = 0; i < count; i++)
            disks.add(new Disk(i, String.format("SIM%08d", 4100 + i)));
    }

    /** The SCSI objects the host sees on this adapter (CfgdSysObj + CfgdScsiDevice). */
    List<byte[]> records()
    {
        List<byte[]> all = new ArrayList<byte[]>();
        for (Disk d : disks)
        {
            ByteBuffer b = Session.le(144);
            Session.put(b, 0, "SATA DISK 2TB", 16);
            Session.put(b, 16, "ATA", 8);
            Session.put(b, 24, "1.00", 4);
            b.putShort(28, (short) 0).putShort(30, (short) 0).putLong(32, 0).putInt(40, d.target);
            b.putInt(44, 512).putLong(48, d.blocks).put(56, (byte) 1);
            Session.put(b, 64, "\\\\.\\PhysicalDrive" + (d.target + 1), 32);
            Session.put(b, 96, d.serial, 48);
            all.add(Session.sysobj(adapter.id + 1 + d.target, adapter.id, 2, b.array()));
        }
        return all;
    }

    /**
     * A VDA ioctl (opcode 6): buf is the HwVdaIoctl buffer after the 16-byte command, answered in
     * place. Every function is answered with VDA status 0x10 (unsupported).
     */
    void ioctl(ByteBuffer buf)
    {
        buf.put(3, (byte) 0x10);
    }
}
