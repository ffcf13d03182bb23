// Stand-in for the agent daemon the GUI manages, written for this project from the client code: it is not the real agent.
package standin.agent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One simulated PCI adapter: its ids and link, the driver bound to it, its NVRAM block (one per
 * adapter, of one NVRAM type) and its firmware version. Pending versions take effect at the next
 * simulated restart. A RAID adapter also owns a {@link Raid}, an FC channel a {@link Fibre} port.
 */
final class Adapter
{
    static final short FC = 1, SAS = 2;

    final int id, vid, did, ssvid, ssid, classCode;
    final String slot, family, driver;
    int revision = 1, bus = 3, dev, fn, widthMax = 8, widthCur = 8, speedMax = 2, speedCur = 2;
    String driverVersion, pendingDriver, flash, pendingFlash;
    String driverVendor = "Stand-in Storage", model = "SAS RAID Adapter", shortModel = "RAID8";
    /** GET_ADAP_INFO feature bits (0x20 NPIV, 0x40 multipath). */
    int features;
    final short nvramType;
    final byte[] nvramDefault;
    byte[] nvram;
    Raid raid;
    Fibre fc;

    Adapter(int id, int vid, int did, int ssvid, int ssid, int classCode, String slot, String family,
            String driver, String driverVersion, String flash, short nvramType, byte[] nvramDefault)
    {
        this.id = id;
        this.vid = vid;
        this.did = did;
        this.ssvid = ssvid;
        this.ssid = ssid;
        this.classCode = classCode;
        this.slot = slot;
        this.family = family;
        this.driver = driver;
        this.driverVersion = driverVersion;
        this.flash = flash;
        this.nvramType = nvramType;
        this.nvramDefault = nvramDefault;
        this.nvram = nvramDefault.clone();
    }

    /** The id firmware bundles list under "Compatibility List/". */
    String compatibleId()
    {
        return String.format("pci%04x,%x", ssvid, ssid);
    }

    /** The discovery record (CfgdSysObj + CfgdPciDevice) with the driver's info. */
    byte[] record()
    {
        ByteBuffer b = Session.le(37);
        Session.put(b, 0, slot, 16);
        b.putShort(16, (short) vid).putShort(18, (short) did).putShort(20, (short) ssvid).putShort(22, (short) ssid);
        b.put(24, (byte) classCode).put(25, (byte) (classCode >> 8)).put(26, (byte) (classCode >> 16)).put(27, (byte) revision);
        b.put(28, (byte) bus).put(29, (byte) dev).put(30, (byte) fn).put(31, (byte) 1).put(32, (byte) 2);
        b.put(33, (byte) widthMax).put(34, (byte) widthCur).put(35, (byte) speedMax).put(36, (byte) speedCur);
        return Session.sysobj(id, 0, 1, b.array(), driver, driverVersion, driverVendor, driver + ".sys", model + " Driver");
    }

    /** Fills the GET_ADAP_INFO payload (HwiHbaGetAdapInfo). */
    void adapterInfo(ByteBuffer d)
    {
        d.putShort(0, (short) vid).putShort(2, (short) did).putShort(4, (short) ssvid).putShort(6, (short) ssid);
        d.put(8, (byte) classCode).put(9, (byte) (classCode >> 8)).put(10, (byte) (classCode >> 16)).put(11, (byte) revision);
        d.put(12, (byte) bus).put(13, (byte) dev).put(14, (byte) fn);
        d.put(15, (byte) widthMax).put(16, (byte) widthCur).put(17, (byte) speedMax).put(18, (byte) speedCur);
        d.put(0x2A, (byte) 1).put(0x2B, (byte) 8);
        d.put(0xBE, (byte) features);
        Session.put(d, 0x80, shortModel, 16);
        Session.put(d, 0x90, model, 32);
    }

    boolean nvramValid(byte[] data)
    {
        // SAS: version byte 0, spin-up delay at most 20 (SasNvRam's bounds); FC: revisions 1, frame size 512-2048
        int frame = data.length > 11 ? Session.le(data).getShort(10) : 0;
        return data.length == nvramDefault.length && (nvramType != SAS || data[4] == 0 && (data[14] & 0xff) <= 20)
               && (nvramType != FC || data[4] == 1 && data[6] == 1 && (frame == 512 || frame == 1024 || frame == 2048));
    }

    /** A SAS NVRAM image (0x100 bytes, SasNvRam offsets) with its SAS address. */
    static byte[] sasNvram(long sasAddress)
    {
        ByteBuffer b = Session.le(0x100);
        b.put(8, (byte) 1).put(9, (byte) 0x10).put(11, (byte) 0x20).put(12, (byte) 3).put(13, (byte) 0x3F).put(94, (byte) 10);
        b.order(ByteOrder.BIG_ENDIAN).putLong(0x10, sasAddress);
        return b.array();
    }
}
