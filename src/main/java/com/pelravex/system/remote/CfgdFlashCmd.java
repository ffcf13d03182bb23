/*
 * Lays out a 74-byte (0x4a) flash command: a flags int at 0, the adapter id int at 4, and the file
 * name from 8. newInstance writes the adapter and the name through private setters, so they cannot
 * change after creation. getFlags reads the flags word, which can be tested against FLAGS_REBOOT.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

class CfgdFlashCmd extends Struct<CfgdFlashCmd>
{
    private static final int FLAGS_OFFSET    = 0x0000;
    private static final int OBJID_OFFSET    = 0x0004;
    private static final int FILENAME_OFFSET = 0x0008;

    private static final int SIZE = 0x004a;

    public static final int FLAGS_REBOOT = 0x01;

    private CfgdFlashCmd(ByteBuffer struct)
    {
        super( struct );
    } // CfgdFlashCmd()

    static CfgdFlashCmd newInstance(int adapter, String filename)
    {
        ByteBuffer buffer = Struct.allocate( SIZE );

        return new CfgdFlashCmd( buffer ).setAdapter( adapter )
                                         .setFilename( filename );

    } // newInstance()

    // Setter and getter pairs
    private CfgdFlashCmd setAdapter(int adapter)
    {
        super.putInt( OBJID_OFFSET, adapter );
        return this;
    } // setAdapter()

    private CfgdFlashCmd setFilename(String filename)
    {
        // A name of up to 65 characters fits in the 66 bytes that remain from offset 8 to the end
        // at 74.
        super.setString( filename, FILENAME_OFFSET, 65 );
        return this;
    } // setFilename()

    public int getFlags()
    {
        return super.getInt( FLAGS_OFFSET );
    } // getFlags()

} // class CfgdFlashCmd
