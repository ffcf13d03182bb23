/*
 * Common header of the login commands: opcode at 0, flags at 2 and payload length at 4, with the
 * payload starting at byte 16. Subclasses pass a buffer sized for header plus payload. The
 * constructor fills in the opcode and length before the subclass lays out its payload through
 * getPayload.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

abstract class CfgdLoginCmd<S extends Struct<S>> extends Struct<S> {

    public static final short CFGD_LOGIN_OP_INIT = 1;
    public static final short CFGD_LOGIN_OP_AUTH_OS = 2;
    public static final short CFGD_LOGIN_OP_SSPI_ACQUIRE_CRED = 3;
    public static final short CFGD_LOGIN_OP_SSPI_ACCEPT_CTXT = 4;
    public static final short CFGD_LOGIN_FLG_ASYNC_EVTS = 1;
    private static final int OPCODE_OFFSET = 0;
    private static final int FLAGS_OFFSET = OPCODE_OFFSET + 2;
    static final int LENGTH_OFFSET = FLAGS_OFFSET + 2;
    private static final int PAYLOAD_OFFSET = LENGTH_OFFSET + 4 + 8;
    static final int FIXED_AREA_SIZE = PAYLOAD_OFFSET;

    /**
     * The length is computed from data.remaining(), so a 64-byte buffer at position 0 records a
     * payload length of 48. The cast keeps only 16 bits.
     */
    CfgdLoginCmd(ByteBuffer data, short op) {
        super(data, data.remaining());
        setOpCode(op);
        setDataLength((short) (data.remaining() - PAYLOAD_OFFSET));
    }

    public short getOpCode() {
        return super.getShort(OPCODE_OFFSET);
    }

    private CfgdLoginCmd setOpCode(short opCode) {
        super.putShort(OPCODE_OFFSET, opCode);
        return this;
    }

    public short getFlags() {
        return super.getShort(FLAGS_OFFSET);
    }

    public CfgdLoginCmd setFlags(short flags) {
        super.putShort(FLAGS_OFFSET, flags);
        return this;
    }

    private CfgdLoginCmd setDataLength(short len) {
        super.putShort(LENGTH_OFFSET, len);
        return this;
    }

    /**
     * View of the buffer from byte 16, which subclasses use to place or clear their payload.
     */
    final ByteBuffer getPayload() {
        return super.slice(PAYLOAD_OFFSET);
    }
}
