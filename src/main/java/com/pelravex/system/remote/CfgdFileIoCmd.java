package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * Request input struct for the read/write file commands.  Holds
 * the fixed structure of information needed to read/write data to an opened file:
 * the file id, the operation and the amount of data.
 */
final class CfgdFileIoCmd extends Struct<CfgdFileIoCmd>
{
    /**
     * Sixteen bytes: id at 0, op at 2 and the 4-byte amount at 4; the accessors here use no other
     * bytes.
     */
    private static final int FIXED_SIZE = 16;
    private static final int ID_OFFSET = 0;
    private static final int OP_OFFSET = 2;
    private static final int AMOUNT_OFFSET = 4;

    /** Read from the opened file. */
    public static final short MODE_READ = 1;
    /** Write to the opened file. */
    public static final short MODE_WRITE = 2;


    private CfgdFileIoCmd(ByteBuffer struct)
    {
        super(struct);
    }

    /**
     * The op is stored as given, without checking that it is MODE_READ or MODE_WRITE.
     */
    public static CfgdFileIoCmd newInstance(short fd, short op)
    {
        return new CfgdFileIoCmd(Struct.allocate(FIXED_SIZE)).setFileId(fd).setOp(op);
    }


    public short getFileId()
    {
        return super.getShort(ID_OFFSET);
    }
    
    public CfgdFileIoCmd setFileId(short fd)
    {
        super.putShort(ID_OFFSET, fd);
        return this;
    }

    public short getOp()
    {
        return super.getShort(OP_OFFSET);
    }
    
    public CfgdFileIoCmd setOp(short op)
    {
        super.putShort(OP_OFFSET, op);
        return this;
    }

    public int getAmount()
    {
        return super.getInt(AMOUNT_OFFSET);
    }
    
    /**
     * The amount is not set by newInstance and must be set before each read or write request.
     */
    public CfgdFileIoCmd setAmount(int length)
    {
        super.putInt(AMOUNT_OFFSET, length);
        return this;
    }
}
