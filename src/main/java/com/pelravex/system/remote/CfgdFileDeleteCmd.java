package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * Request input struct for the delete file command.  Holds
 * the fixed structure of the information needed to delete a file, by
 * name or by file id.
 */
final class CfgdFileDeleteCmd extends Struct<CfgdFileDeleteCmd>
{
    private static final int SIZE = 72;
    private static final int FILENAME_OFFSET = 0;
    /**
     * The name field takes 66 bytes, so the id sits at 66 and the 4-byte location at 68, ending at
     * 72.
     */
    private static final int ID_OFFSET = FILENAME_OFFSET + 66;
    private static final int LOCATION_OFFSET = ID_OFFSET + 2;


    private CfgdFileDeleteCmd(ByteBuffer struct)
    {
        super(struct);
    }

    /**
     * Deletes by id; the name field is left as allocated.
     */
    public static CfgdFileDeleteCmd newInstance(short fd)
    {
        return new CfgdFileDeleteCmd(Struct.allocate(SIZE)).setFileId(fd);
    }

    /**
     * Deletes by name; the id field is left as allocated.
     */
    public static CfgdFileDeleteCmd newInstance(String name)
    {
        return new CfgdFileDeleteCmd(Struct.allocate(SIZE)).setFilename(name);
    }

    public short getFileId()
    {
        return super.getShort(ID_OFFSET);
    }
    
    private CfgdFileDeleteCmd setFileId(short fd)
    {
        super.putShort(ID_OFFSET, fd);
        return this;
    }

    /**
     * A struct shorter than 72 bytes reports location 0 instead of reading past its end.
     */
    public int getLocation()
    {
        // Only read the location if the structure is large enough to hold it.
        if (super.getStructSize() >= SIZE)
        {
            return super.getInt(LOCATION_OFFSET);
        }

        return 0;
    }
    
    public CfgdFileDeleteCmd setLocation(int location)
    {
        super.putInt(LOCATION_OFFSET, location);
        return this;
    }

    public String getFilename()
    {
        return super.getString(FILENAME_OFFSET, 65);
    }
    
    private CfgdFileDeleteCmd setFilename(String filename)
    {
        super.setString(filename, FILENAME_OFFSET, 65);
        return this;
    }
}
