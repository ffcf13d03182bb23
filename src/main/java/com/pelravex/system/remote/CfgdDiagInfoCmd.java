/*
 * Lays out an 84-byte diagnostic-info command buffer. newInstance allocates it and writes the
 * script id, and callers may set the transfer size. The getters read the file size, transfer size,
 * file name and archive id from fixed offsets of the same buffer.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

final class CfgdDiagInfoCmd extends Struct<CfgdDiagInfoCmd>
{
    private static final int FIXED_SIZE = 84;
    private static final int SCRIPT_ID_OFFSET = 2;
    private static final int XFER_SIZE_OFFSET = 4;
    private static final int FILE_SIZE_OFFSET = 8;
    private static final int OUT_NAME_OFFSET = 16;
    /**
     * The archive id sits in the last two bytes of the fixed block, at 84 - 2 = 82.
     */
    private static final int OUT_ID_OFFSET = FIXED_SIZE - 2;

    private CfgdDiagInfoCmd(ByteBuffer struct)
    {
        super(struct);
    }

    public static CfgdDiagInfoCmd newInstance(short fd)
    {
        return new CfgdDiagInfoCmd(Struct.allocate(FIXED_SIZE)).setScriptId(fd);
    }

    private CfgdDiagInfoCmd setScriptId(short fd)
    {
        super.putShort(SCRIPT_ID_OFFSET, fd);
        return this;
    }

    /**
     * Returns the diagnostic file size.
     */
    public long getFileSize()
    {
        return super.getLong(FILE_SIZE_OFFSET);
    }

    /**
     * Returns the transfer block size of a read/write request.
     */
    public int getTransferSize()
    {
        return super.getInt(XFER_SIZE_OFFSET);
    }

    /**
     * Sets the transfer block size of a diag get request.
     */
    public CfgdDiagInfoCmd setTransferSize(int size)
    {
        super.putInt(XFER_SIZE_OFFSET, size);

        return this;
    }

    public String getFilename()
    {
        // The name field starts at byte 16 and spans up to 65 bytes, through byte 80, so it stays
        // clear of the archive id at 82.
        return super.getString(OUT_NAME_OFFSET, 65);
    }

    public short getArchiveId()
    {
        return super.getShort(OUT_ID_OFFSET);
    }
}
