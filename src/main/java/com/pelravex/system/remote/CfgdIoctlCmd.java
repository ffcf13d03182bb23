/*
 * Builds the fixed 16-byte header of a pass-through command for one adapter. passthru allocates
 * the header and stores the adapter id, and the chained setters then fill in the flags and the
 * event offset and size in place.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

class CfgdIoctlCmd extends Struct<CfgdIoctlCmd> {

    /**
     * Layout: opcode at 0, flags at 2, adapter id at 4, event offset at 8, event size at 12 and
     * the ioctl body from 16, which is also FIXED_SIZE.
     */
    private static final int OPCODE_OFFSET = 0;
    private static final int FLAGS_OFFSET = OPCODE_OFFSET + 2;
    private static final int ADAPTER_OFFSET = FLAGS_OFFSET + 2;
    private static final int EVENT_OFFSET = ADAPTER_OFFSET + 4;
    private static final int EVT_SZ_OFFSET = EVENT_OFFSET + 4;
    private static final int IOCTL_OFFSET = EVT_SZ_OFFSET + 4;

    static final int FIXED_SIZE = IOCTL_OFFSET;

    public static final short OP_PASSTHRU = 0;

    public static final short FLAG_SEND_EVENT = 1;

    private CfgdIoctlCmd(ByteBuffer struct) {
        super(struct);
    }

    public short getFlags() {
        return super.getShort(FLAGS_OFFSET);
    }

    public CfgdIoctlCmd setFlags(short flags) {
        super.putShort(FLAGS_OFFSET, flags);
        return this;
    }

    public int getAdapterId() {
        return super.getInt(ADAPTER_OFFSET);
    }

    private CfgdIoctlCmd setAdapterId(int adapterId) {
        super.putInt(ADAPTER_OFFSET, adapterId);
        return this;
    }

    public CfgdIoctlCmd setEventOffset(int offset) {
        super.putInt(EVENT_OFFSET, offset);
        return this;
    }

    /**
     * The cast keeps only the low 16 bits, so a size of 70000 is stored as 4464.
     */
    public CfgdIoctlCmd setEventSize(int size) {
        super.putShort(EVT_SZ_OFFSET, (short)size);
        return this;
    }
    
    /**
     * Allocates only the 16-byte header.
     */
    public static CfgdIoctlCmd passthru(int adapter) {
        return new CfgdIoctlCmd(Struct.allocate(IOCTL_OFFSET)).setAdapterId(adapter);
    }
}
