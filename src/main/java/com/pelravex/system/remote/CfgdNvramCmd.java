/*
 * NVRAM command for one adapter: opcode at 0, adapter id at 4 and an embedded CfgdNvram record
 * from byte 16. Each of the three factories allocates 32 bytes, which fits the 16-byte command
 * area plus the 16-byte record header, and sets the opcode and adapter. getNvram wraps the record
 * over the buffer at offset 16.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

class CfgdNvramCmd extends Struct<CfgdNvramCmd> {

    private static final int FIXED_SIZE = 4 + 4 + 8;
    private static final int OPCODE_OFFSET = 0;
    private static final int OBJID_OFFSET = OPCODE_OFFSET + 4;
    /**
     * The opcode field spans bytes 0 to 3, the adapter id bytes 4 to 7, and 8 reserved bytes
     * follow, which puts the record at 16.
     */
    private static final int NVRAM_OFFSET = OBJID_OFFSET + 4 + 8;

    public static final short OP_GET = 0;
    public static final short OP_SET = 1;
    public static final short OP_DEFAULT = 2;

    private CfgdNvramCmd(ByteBuffer struct) {
        super(struct);
    }

    public static CfgdNvramCmd read(int adapterId) {
        return new CfgdNvramCmd(Struct.allocate(32)).setOpCode(OP_GET).setAdapterId(adapterId);
    }

    public static CfgdNvramCmd write(int adapterId) {
        return new CfgdNvramCmd(Struct.allocate(32)).setOpCode(OP_SET).setAdapterId(adapterId);
    }

    public static CfgdNvramCmd getDefault(int adapterId) {
        return new CfgdNvramCmd(Struct.allocate(32)).setOpCode(OP_DEFAULT).setAdapterId(adapterId);
    }

    public short getOpCode() {
        return super.getShort(OPCODE_OFFSET);
    }

    private CfgdNvramCmd setOpCode(short opCode) {
        super.putShort(OPCODE_OFFSET, opCode);
        return this;
    }

    public int getAdapterId() {
        return super.getInt(OBJID_OFFSET);
    }

    private CfgdNvramCmd setAdapterId(int adapterId) {
        super.putInt(OBJID_OFFSET, adapterId);
        return this;
    }

    /**
     * Builds a new wrapper on each call. Offset 16 puts the record's type, length, generation and
     * flags at bytes 16, 18, 20 and 22.
     */
    CfgdNvram getNvram() {
        return new CfgdNvram(super.getBuffer(), NVRAM_OFFSET);
    }
}
