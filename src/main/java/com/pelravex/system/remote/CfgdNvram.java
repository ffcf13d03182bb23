/*
 * NVRAM record header at a fixed offset in a buffer shared with a command: type at +0, length at
 * +2, generation at +4, flags at +6, eight reserved bytes, then the NVRAM data from +16. Each
 * accessor adds the offset, so the same class works at whatever position the owning command gives
 * it.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

class CfgdNvram extends Struct<CfgdNvram> {

    private static final int TYPE_OFFSET = 0;
    private static final int LENGTH_OFFSET = TYPE_OFFSET + 2;
    private static final int GEN_OFFSET = LENGTH_OFFSET + 2;
    private static final int FLAGS_OFFSET = GEN_OFFSET + 2;
    private static final int NVRAM_OFFSET = FLAGS_OFFSET + 2 + 8;

    static final int FIXED_SIZE = NVRAM_OFFSET;

    /**
     * The type values are plain codes, while the FLAG_ constants are separate bits (1, 2, 4) meant
     * for the flags field.
     */
    public static final short FC_TYPE = 1;
    public static final short SAS_TYPE = 2;
    public static final short CNA_TYPE = 3;
    public static final short U320_TYPE = 4;
    public static final short FLAG_MODIFIED = 1;
    public static final short FLAG_NEEDS_REBOOT = 2;
    public static final short FLAG_DEFAULT = 4;

    private final int offset;

    CfgdNvram(ByteBuffer struct, int offset) {
        super(struct);
        this.offset = offset;
    }

    public short getType() {
        return super.getShort(TYPE_OFFSET + offset);
    }

    public CfgdNvram setType(short type) {
        super.putShort(TYPE_OFFSET + offset, type);
        return this;
    }

    public short getLength() {
        return super.getShort(LENGTH_OFFSET + offset);
    }

    public CfgdNvram setLength(short length) {
        super.putShort(LENGTH_OFFSET + offset, length);
        return this;
    }

    public short getGeneration() {
        return super.getShort(GEN_OFFSET + offset);
    }

    public CfgdNvram setGeneration(short gen) {
        super.putShort(GEN_OFFSET + offset, gen);
        return this;
    }

    public short getFlags() {
        return super.getShort(FLAGS_OFFSET + offset);
    }

    public CfgdNvram setFlags(short gen) {
        super.putShort(FLAGS_OFFSET + offset, gen);
        return this;
    }

    /**
     * View of the data starting at offset + 16. With the offset of 16 that CfgdNvramCmd passes,
     * this is byte 32.
     */
    public ByteBuffer getData() {
        return super.slice(NVRAM_OFFSET + offset);
    }
}
