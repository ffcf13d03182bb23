package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * Request input struct for the close file command.  Holds
 * the fixed structure of the information needed to close an opened file.
 */
final class CfgdFileCloseCmd extends Struct<CfgdFileCloseCmd>
{
    /**
     * Holds only the 2-byte id of the file to close.
     */
    private static final int SIZE = 2;
    private static final int ID_OFFSET = 0;


    private CfgdFileCloseCmd(ByteBuffer struct)
    {
        super(struct);
    }

    /**
     * The id is set at creation and cannot be changed afterwards, since setFileId is private.
     */
    public static CfgdFileCloseCmd newInstance(short fd)
    {
        return new CfgdFileCloseCmd(Struct.allocate(SIZE)).setFileId(fd);
    }

    private CfgdFileCloseCmd setFileId(short fd)
    {
        super.putShort(ID_OFFSET, fd);
        return this;
    }
}
