package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * Input struct for the discovery command.
 */
class CfgdDiscoveryCmd extends Struct<CfgdDiscoveryCmd>
{
    /**
     * Operation codes for the opcode field; a request carries exactly one, with no flags combined
     * into it.
     */
    public static final short OP_OPEN = 1;
    public static final short OP_FIRST = 2;
    public static final short OP_NEXT = 3;
    public static final short OP_RDID = 4;
    public static final short OP_CLOSE = 5;
    public static final short OP_LAST = 6;
    public static final short OP_PREV = 7;
    public static final short OP_CURR = 8;

    /**
     * Only meaningful in the flags field of an OP_OPEN request.
     */
    public static final short FLAG_ASYNC_EVENTS = 0x0001; // receive asynchronous events

    /*
     * The opCode field uses one of the macros above, no flags.  The flags
     * data member is only used for the OPEN request, otherwise this field
     * is unused.  The count is only used for the RDID request, otherwise
     * it is unused.  The remaining data member is only populated on output
     * of a discovery request.
     */
    private static final int OPCODE_OFFSET = 0;
    private static final int FLAGS_OFFSET = 2;
    private static final int COUNT_OFFSET = 4;
    private static final int REMAINING_OFFSET = 6;
    /**
     * The buffer is 32 bytes, though the fields used here lie within the first 8.
     */
    private static final int FIXED_SIZE = 32;


    private CfgdDiscoveryCmd(ByteBuffer buffer)
    {
        super(buffer);
    }


    /**
     * The opcode is fixed at creation; setOpCode is private, so it cannot change afterwards.
     */
    public static CfgdDiscoveryCmd newInstance(short op)
    {
        ByteBuffer buffer = Struct.allocate(FIXED_SIZE);

        return new CfgdDiscoveryCmd(buffer).setOpCode(op);
    }

    public short getOpCode()
    {
        return super.getShort(OPCODE_OFFSET);
    }

    private CfgdDiscoveryCmd setOpCode(short opCode)
    {
        super.putShort(OPCODE_OFFSET, opCode);
        return this;
    }

    public short getFlags()
    {
        return super.getShort(FLAGS_OFFSET);
    }

    public CfgdDiscoveryCmd setFlags(short flags)
    {
        super.putShort(FLAGS_OFFSET, flags);
        return this;
    }

    /**
     * Count and remaining are stored as signed 16-bit values and widened to int with their sign
     * kept.
     */
    public int getCount()
    {
        return super.getShort(COUNT_OFFSET);
    }

    public int getRemaining()
    {
        return super.getShort(REMAINING_OFFSET);
    }
}
