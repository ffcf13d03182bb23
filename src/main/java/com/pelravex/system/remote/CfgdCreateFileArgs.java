package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * Output of the cfgd create file response.
 */
final class CfgdCreateFileArgs extends Struct<CfgdCreateFileArgs>
{
    /**
     * The file id at 2, the 4-byte transfer size at 4 and the 8-byte file size at 8 fill the 16
     * bytes.
     */
    private static final int SIZE = 16;
    private static final int FLAGS_OFFSET = 0;
    private static final int FILEID_OFFSET = 2;
    private static final int XFER_SIZE_OFFSET = 4;
    private static final int FILESZ_OFFSET = 8;

    private CfgdCreateFileArgs(ByteBuffer struct)
    {
        super(struct);
    }

    /**
     * Allocates an empty output struct to pass with the create request; this class only reads the
     * fields back.
     */
    public static CfgdCreateFileArgs newInstance()
    {
        return new CfgdCreateFileArgs(Struct.allocate(SIZE));
    }

    /**
     * Returns the assigned file id.
     */
    public short getFileId()
    {
        return super.getShort(FILEID_OFFSET);
    }

    /**
     * Returns the transfer block size of a read/write request.
     */
    public int getTransferSize()
    {
        return super.getInt(XFER_SIZE_OFFSET);
    }

    /**
     * Returns the file size.
     */
    public long getFileSize()
    {
        return super.getLong(FILESZ_OFFSET);
    }
}
