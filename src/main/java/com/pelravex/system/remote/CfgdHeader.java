package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * TODO: need to either:
 *           A) Extract FC/SAS commands into separate classes
 *           B) Make all commands use a single pool so we can use opcode as index
 */
public final class CfgdHeader extends Struct<CfgdHeader>
{
    /**
     * Every packet starts with this 32-byte header: payload length at 0, opcode at 4, task tag at
     * 8.
     */
    static final int SIZE = 32;

    /**
     * The top bit marks a response. With bit 30 also set, the packet is an event.
     */
    public static final int CFGD_OPCODE_SERVICE_FLAG = 0x80000000;
    public static final int CFGD_OPCODE_EVENT_FLAG   = 0x40000000;

    /**
     * All bits are set, so an error packet also tests true for isResponse and isEvent. Check
     * isErrorPacket first.
     */
    public static final int CFGD_OPCODE_ERROR      = 0xFFFFFFFF;
    public static final int CFGD_OPCODE_LOGIN      = 0x0001;
    public static final int CFGD_OPCODE_EVENT      = 0x0002;
    public static final int CFGD_OPCODE_DISCOVERY  = 0x0003;
    public static final int CFGD_OPCODE_HOST       = 0x0004;
    public static final int CFGD_OPCODE_HWIOCTL    = 0x0005;
    public static final int CFGD_OPCODE_VDAIOCTL   = 0x0006;
    /**
     * Carries only the event flag. isEvent needs the service flag too, so it returns false for
     * this value on its own.
     */
    public static final int CFGD_OPCODE_CLIENT_EVENT = CFGD_OPCODE_EVENT_FLAG | 0x0007;

    public static final int CFGD_OPCODE_FILEOPEN   = 0x0008;
    public static final int CFGD_OPCODE_FILECLOSE  = 0x0009;
    public static final int CFGD_OPCODE_FILEIO     = 0x000A;

    public static final int CFGD_OPCODE_FILEGETID  = 0x000D;
    public static final int CFGD_OPCODE_FILEDELETE = 0x000E;
    public static final int CFGD_OPCODE_FILESTAT   = 0x000F;
    public static final int CFGD_OPCODE_FILESYSINFO = 0x0010;
    public static final int CFGD_OPCODE_CREATEOSLOG = 0x0011;

    public static final int CFGD_OPCODE_NOTIFY   = 0x0012;

    public static final int CFGD_OPCODE_NVRAM       = 0x0013;
    public static final int CFGD_OPCODE_FLASH       = 0x0014;
    public static final int CFGD_OPCODE_GETFLASHVER = 0x0015;
    public static final int CFGD_OPCODE_REBOOT      = 0x0016;
    public static final int CFGD_OPCODE_DRIVER_UPDATE = 0x0017; // Download a driver update file to the agent
    public static final int CFGD_OPCODE_HEALTH_OPEN   = 0x0018; // Open a device for health data.
    public static final int CFGD_OPCODE_HEALTH_CLOSE  = 0x0019; // Close the device opened by CFGD_OPCODE_HEALTH_OPEN
    public static final int CFGD_OPCODE_HEALTH_PROBE  = 0x001A; // Get the number of health records available.
    public static final int CFGD_OPCODE_HEALTH_READ   = 0x001B; // Reads a health record from the device.
    public static final int CFGD_OPCODE_BEEP          = 0x001C;
    public static final int CFGD_OPCODE_SCSI_PASSTHRU = 0x001D;
    public static final int CFGD_OPCODE_GETTIME       = 0x001E;
    public static final int CFGD_OPCODE_MPIOCTL       = 0x001F;
    public static final int CFGD_OPCODE_DIAGINFO      = 0x0020;
    public static final int CFGD_OPCODE_SNMP_GET      = 0x0021;
    public static final int CFGD_OPCODE_SNMP_SET      = 0x0022;
    public static final int CFGD_OPCODE_SNMP_TEST     = 0x0023;
    public static final int CFGD_OPCODE_SNMP_STATUS   = 0x0024;
    public static final int CFGD_OPCODE_SNMP_GET_DFLT = 0x0025;
    public static final int CFGD_OPCODE_SNMP_GET_MIBS = 0x0026;
    public static final int CFGD_OPCODE_NPIV_IOCTL    = 0x0027;
    public static final int CFGD_OPCODE_SYSCFG_GET    = 0x0028;
    public static final int CFGD_OPCODE_SYSCFG_SET    = 0x0029;
    public static final int CFGD_OPCODE_SYSCFG_DEFAULT = 0x002A;

    private static final int OPCODE_EVENT_MASK = 0xC0000000;

    private static final int OFF_LENGTH  = 0;
    private static final int OFF_OPCODE  = 4;
    private static final int OFF_TASKTAG = 8;

    public CfgdHeader() {
        this( Struct.allocate( SIZE ) );
    } // CfgdHeader()

    public CfgdHeader(ByteBuffer buffer) {
        super( buffer, SIZE );
    } // CfgdHeader()

    @Override
    public int getStructSize()
    {
        // Always 32, whatever the wrapped buffer holds.
        return SIZE;
    } // getStructSize()

    // Both the service flag and the event flag must be set.
    public boolean isEvent() {
        return (getOpCodeField() & OPCODE_EVENT_MASK) == OPCODE_EVENT_MASK;
    } // isEvent()

    public boolean isResponse() {
        return (getOpCodeField() & CFGD_OPCODE_SERVICE_FLAG) == CFGD_OPCODE_SERVICE_FLAG;
    } // isResponse()

    public boolean isErrorPacket() {
        return getOpCodeField() == CFGD_OPCODE_ERROR;
    } // isErrorPacket()

    public int getPayloadLength() {
        return super.getInt( OFF_LENGTH );
    } // getPayloadLength()

    public CfgdHeader setPayloadLength(int length) {
        super.putInt( OFF_LENGTH, length );
        return this;
    } // setPayloadLength()

    /**
     * Returns the opcode with the service flag cleared, so callers do not
     * have to mask it off themselves.
     */
    public int getOpCode() {
        // Only the service flag is cleared. For example 0xC0000002 becomes 0x40000002, and the
        // error opcode becomes 0x7FFFFFFF.
        return getOpCodeField() & ~CFGD_OPCODE_SERVICE_FLAG;
    } // getOpCode()

    private int getOpCodeField() {
        return super.getInt( OFF_OPCODE );
    } // getOpCodeField()

    public CfgdHeader setOpCode(int op) {
        // Stored as given; no flag is added.
        super.putInt( OFF_OPCODE, op );
        return this;
    } // setOpCode()

    public int getTaskTag() {
        return super.getInt( OFF_TASKTAG );
    } // getTaskTag()

    public CfgdHeader setTaskTag(int taskTag) {
        super.putInt( OFF_TASKTAG, taskTag );
        return this;
    } // setTaskTag()

} // class CfgdHeader
