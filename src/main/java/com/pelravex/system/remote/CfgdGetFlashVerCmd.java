package com.pelravex.system.remote;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Flash version request for one adapter. The reply carries flags, a version word, 16 bytes of
 * extra text and a 48-byte NVM revision string.
 */
class CfgdGetFlashVerCmd extends Struct<CfgdGetFlashVerCmd>
{
    private static final int SIZE = 80;

    private static final int UNKNOWN_VERSION = -1;
    private static final int FLAGS_DATE      = 0x0001;
    private static final int FLAGS_NVM       = 0x0002;

    // FMAPI versions are unsigned bytes stored in a signed byte; 0xff means no maximum.
    private static final byte FMAPI_NO_MAX = (byte)0xff;

    // The CFGD_GETFLASHINFO structure offsets
    private static final int FLAGS_OFFSET        = 0x0000;
    private static final int OBJID_OFFSET        = 0x0004;
    private static final int VERSION_OFFSET      = 0x0008;
    private static final int FMAPI_VER_OFFSET    = 0x000c;
    private static final int EXTRA_INFO_OFFSET   = 0x0010;
    private static final int FLASH_REV_OFFSET    = 0x0020;

    private CfgdGetFlashVerCmd(ByteBuffer struct)
    {
        super( struct );
    } // CfgdGetFlashVerCmd()

    static CfgdGetFlashVerCmd newInstance(int adapter, byte maxFmapi)
    {
        ByteBuffer buffer = Struct.allocate( SIZE );

        // FLAGS_NVM is written to the same field that getVersion later reads the reply flags from.
        return new CfgdGetFlashVerCmd( buffer ).setAdapter( adapter )
                                               .setMaxFmapi( maxFmapi )
                                               .setFlags( FLAGS_NVM );

    } // newInstance()

    // Setter and getter pairs
    private CfgdGetFlashVerCmd setAdapter(int adapter)
    {
        super.putInt( OBJID_OFFSET, adapter );
        return this;
    } // setAdapter()

    private CfgdGetFlashVerCmd setMaxFmapi(byte fmapi)
    {
        super.putByte( FMAPI_VER_OFFSET, fmapi );
        return this;
    } // setMaxFmapi()

    private CfgdGetFlashVerCmd setFlags(int flags)
    {
        super.putInt( FLAGS_OFFSET, flags );
        return this;
    } // setFlags()

    // TODO: turn this into a FlashVer object to be returned to callers.
    // Returns a String representation of the flash version: the NVM flash revision,
    // a date, or a "major.minor[a|b]build" version decoded from the version field.
    public String getVersion()
    {
        int flags = getFlags();
        int ver   = getVersionField();

        // If the NVM flash revision has a value, then that is what should be used.
        if( ((flags & FLAGS_NVM) != 0) ) {
            // An empty revision string falls through to the version word, even when FLAGS_NVM is
            // set.
            String version = getFlashRevField();
            if( !"".equals( version ) ) {
                return version;
            }
        }

        // We did not get a value for the flash version, if the flash version
        // is unknown then return null.
        if( UNKNOWN_VERSION == ver ) {
            return null;
        }

        if( (flags & FLAGS_DATE) != 0 ) {
            // Date layout: the low 16 bits are the year, bits 16-23 the day and bits 24-31 the
            // month. The month is 1-based, and Calendar months are 0-based.
            int year  = ver & 0x0000FFFF;
            // The compound shift changes ver, so the next line's >>> 8 reaches the original top
            // byte.
            int day   = (ver >>>= 16) & 0xFF;
            int month = ((ver >>> 8)  & 0xFF) - 1;

            Calendar calendar = Calendar.getInstance();
            // Calendar.set keeps the current time of day, but only the date part is formatted.
            calendar.set( year, month, day );

            String date = DateFormat.getDateInstance( DateFormat.LONG ).format( calendar.getTime() );

            String extra = getExtraInfoField();
            if( extra.length() > 0 ) {
                date += "  (" + extra + ")";
            }

            return date;
        }

        StringBuffer buffer = new StringBuffer( 25 );
        DecimalFormat df = new DecimalFormat( "00" );

        // Top byte is the major number; the next byte is the minor, padded to two digits. For
        // example 0x03026107 gives "3.02a7".
        buffer.append( (ver >>> 24) & 0xFF ).append( '.' );
        buffer.append( df.format((ver >>> 16) & 0xFF) );

        // A build number is appended only when the third byte is 'a' or 'b'. Any other value drops
        // both letter and build.
        char ch = (char)((ver >> 8) & 0xFF);
        if( (ch == 'a') || (ch == 'b') ) {
            buffer.append( ch ).append( ver & 0xFF );
        }

        return buffer.toString();

    } // getVersion()

    private int getFlags()
    {
        return super.getInt( FLAGS_OFFSET );
    } // getFlags()

    private int getVersionField()
    {
        return super.getInt( VERSION_OFFSET );
    } // getVersionField()

    private String getExtraInfoField()
    {
        return super.getString( EXTRA_INFO_OFFSET, 16 );
    } // getExtraInfoField()

    private String getFlashRevField()
    {
        return super.getString( FLASH_REV_OFFSET, 48 );
    } // getFlashRevField()

} // class CfgdGetFlashVerCmd
