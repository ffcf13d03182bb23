/*
 * Builds a driver-update command. newInstance writes the file name into a 65-byte field at offset
 * 2 of a new buffer, and wrap views an existing buffer with the same layout. The flags short at
 * offset 0 can be read and set, and NEEDS_REBOOT and NO_HBA_PRESENT name values for it.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

final class CfgdDriverUpdateCmd extends Struct<CfgdDriverUpdateCmd>
{
    private static final int FLAGS_OFFSET = 0;
    private static final int FILENAME_OFFSET = 2;
    private static final int MSG_LEN_OFFSET = 68;
    private static final int MESSAGE_OFFSET = 72;
    private static final int SIZE = 68;

    public static final int NEEDS_REBOOT = 1;  // reboot is required
    public static final int NO_HBA_PRESENT = 2;  // no hba present for update


    private CfgdDriverUpdateCmd(ByteBuffer struct)
    {
        super(struct);
    }

    static CfgdDriverUpdateCmd wrap(ByteBuffer struct)
    {
        return new CfgdDriverUpdateCmd(struct);
    }

    public static CfgdDriverUpdateCmd newInstance(String file)
    {
        return new CfgdDriverUpdateCmd(Struct.allocate(SIZE)).setFilename(file);
    }

    public short getFlags()
    {
        return super.getShort(FLAGS_OFFSET);
    }

    public CfgdDriverUpdateCmd setFlags(short flags)
    {
        super.putShort(FLAGS_OFFSET, flags);

        return this;
    }
    
    private CfgdDriverUpdateCmd setFilename(String name)
    {
        super.setString(name, FILENAME_OFFSET, 65);
        return this;
    }

    public String getMessage()
    {
        int length = super.getInt(MSG_LEN_OFFSET);
        // A stored length of 0 means there is no message, and the method returns null. Otherwise
        // that many bytes are read starting at offset 72.
        if (length != 0)
        {
            return super.getString(MESSAGE_OFFSET, length);
        }
        
        return null;
    }
}
