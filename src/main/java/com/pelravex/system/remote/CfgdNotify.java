/*
 * Notification record placed at a given offset inside a buffer that a command may share: flags at
 * +0, length at +2, generation at +4 and XML text from +16. Every accessor adds offset to the
 * field position, so a command header can sit in the same buffer before the record.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

class CfgdNotify extends Struct<CfgdNotify> {

    private static final int FLAGS_OFFSET = 0;
    private static final int LENGTH_OFFSET = FLAGS_OFFSET + 2;
    private static final int GEN_OFFSET = LENGTH_OFFSET + 2;
    private static final int XML_OFFSET = GEN_OFFSET + 4 + 8;

    static final int FIXED_SIZE = XML_OFFSET;

    private final int offset;

    private CfgdNotify(ByteBuffer struct, int offset) {
        super(struct);
        this.offset = offset;
    }

    static CfgdNotify wrap(ByteBuffer struct, int offset) {
        return new CfgdNotify(struct, offset);
    }

    static CfgdNotify newInstance(ByteBuffer struct, int offset, byte[] xml) {
        CfgdNotify n = wrap(struct, offset);
        // A null xml leaves both the text area and the length field untouched.
        if (xml != null) {
            n.setData(xml, offset + XML_OFFSET, xml.length);
            n.setLength((short) xml.length);
        }
        return n;
    }

    private short getLength() {
        return super.getShort(offset + LENGTH_OFFSET);
    }

    private CfgdNotify setLength(short length) {
        super.putShort(offset + LENGTH_OFFSET, length);
        return this;
    }

    public int getGeneration() {
        return super.getInt(offset + GEN_OFFSET);
    }

    public CfgdNotify setGeneration(int gen) {
        super.putInt(offset + GEN_OFFSET, gen);
        return this;
    }

    public String getXmlData() {
        // The mask reads the stored short as unsigned, so a stored 0xFFFF means 65535 bytes rather
        // than -1. A zero length yields null.
        int length = getLength()&0xffff;
        return (length != 0) ? super.getString(offset + XML_OFFSET, length) : null;
    }
}
