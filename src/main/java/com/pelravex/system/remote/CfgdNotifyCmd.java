/*
 * Configuration notification command: a 2-byte opcode followed by a CfgdNotify record at byte 2,
 * both in one buffer. The factories allocate 18 bytes plus room for any XML and set the opcode.
 * CfgdNotify.newInstance copies the XML and its length into the record. wrap reuses an existing
 * buffer without writing to it.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

class CfgdNotifyCmd extends Struct<CfgdNotifyCmd> {

    private static final int OPCODE_OFFSET = 0;
    private static final int NOTIFY_OFFSET = OPCODE_OFFSET + 2;

    public static final short OP_GET = 1;
    public static final short OP_SET = 2;
    public static final short OP_TEST = 3;

    /**
     * 2 + 16 = 18 bytes, the size of the command without any XML.
     */
    static final int SIZE = NOTIFY_OFFSET + CfgdNotify.FIXED_SIZE;

    private final CfgdNotify notify;

    private CfgdNotifyCmd(ByteBuffer struct) {
        this(struct, null);
    }

    private CfgdNotifyCmd(ByteBuffer struct, byte[] xml) {
        super(struct);

        notify = CfgdNotify.newInstance(struct, NOTIFY_OFFSET, xml);
    }

    public static CfgdNotifyCmd wrap(ByteBuffer struct) {
        return new CfgdNotifyCmd(struct);
    }

    public static CfgdNotifyCmd newGetCmd() {
        return new CfgdNotifyCmd(Struct.allocate(CfgdNotifyCmd.SIZE)).setOpCode(OP_GET);
    }

    public static CfgdNotifyCmd newSetCmd(String xml) {
        byte[] config = Struct.encodeUtf8(xml);
        // Example: 100 bytes of XML give a 119-byte buffer, with the text at bytes 18 to 117 and
        // one spare byte after it.
        ByteBuffer struct = Struct.allocate(CfgdNotifyCmd.SIZE + config.length + 1);
        return new CfgdNotifyCmd(struct, config).setOpCode(OP_SET);
    }

    public static CfgdNotifyCmd newTestCmd(String xml) {
        byte[] config = Struct.encodeUtf8(xml);
        ByteBuffer struct = Struct.allocate(CfgdNotifyCmd.SIZE + config.length + 1);
        return new CfgdNotifyCmd(struct, config).setOpCode(OP_TEST);
    }

    public short getOpCode() {
        return getShort(OPCODE_OFFSET);
    }

    private CfgdNotifyCmd setOpCode(short op) {
        super.putShort(OPCODE_OFFSET, op);
        return this;
    }

    /**
     * Returns the record built in the constructor, which works on the same buffer as this command.
     */
    public CfgdNotify getPayload() {
        return notify;
    }
}
