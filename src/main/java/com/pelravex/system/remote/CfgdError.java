/*
 * Reads a configd error record from a buffer. Fixed fields hold the protocol error code, an
 * error-type number, a flags short, the OS error code and an opcode. Three 2-byte fields at 16, 18
 * and 20 each give the offset of a message string, with 0 meaning none. The getters decode these
 * fields one at a time.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * Provides access to the fields of a configd error structure.
 */
class CfgdError extends Struct<CfgdError>
{
    private static final int ERROR_OFFSET = 0;
    private static final int OS_TYPE_OFFSET = 4;
    private static final int FLAGS_OFFSET = 6;
    private static final int OS_ERR_OFFSET = 8;
    private static final int OPCODE_OFFSET = 12;
    private static final int MSG_OFFSET = 16;
    private static final int OS_MSG_OFFSET = 18;
    private static final int EXTRA_MSG_OFFSET = 20;

    private static final int CFGD_ERROR_FLAGS_WIN32 = 1;
    private static final int CFGD_ERROR_FLAGS_ERRNO = 2;
    private static final int CFGD_ERROR_FLAGS_VDA = 3;
    private static final int CFGD_ERROR_FLAGS_HW = 4;
    private static final int CFGD_ERROR_FLAGS_DRIVER = 5;
    private static final int CFGD_ERROR_FLAGS_FMAPI = 6;
    private static final int CFGD_ERROR_FLAGS_FSAPI = 7;

    private static final short FLAGS_FATAL = 0x01;


    CfgdError(ByteBuffer data)
    {
        super(data);
    }


    public boolean isFatal()
    {
        // Only bit 0 of the flags marks a fatal error, so flags 0x0003 give true and 0x0002 give
        // false.
        return (super.getShort(FLAGS_OFFSET) & FLAGS_FATAL) != 0;
    }

    public int getError()
    {
        return super.getInt(ERROR_OFFSET);
    }

    public long getOsError()
    {
        // Masking with 0xffffffffL reads the 4 bytes as unsigned, so a stored -1 becomes
        // 4294967295 rather than a negative long.
        return (long)super.getInt(OS_ERR_OFFSET) & 0xffffffffL;
    }

    public CfgdException.ErrorClass getErrorClass()
    {
        // Convert the numeric error type into an error class.
        CfgdException.ErrorClass[] classes = CfgdException.ErrorClass.values();
        int value = super.getShort(OS_TYPE_OFFSET);
        // The number indexes ErrorClass in declaration order, so 1 gives WIN32 and 3 gives VDA.
        // Any value of 13 or more, past the last constant, falls back to UNKNOWN.
        if (value >= classes.length)
        {
            return CfgdException.ErrorClass.UNKNOWN;
        }

        return classes[value];
    }

    public int getOpCode()
    {
        return super.getInt(OPCODE_OFFSET);
    }

    public String getMessage()
    {
        // Reference the communication protocol-specific error message.
        int offset = super.getShort(MSG_OFFSET);
        return offset != 0 ? super.getString(offset, 0) : null;
    }

    public String getOsMessage()
    {
        // Reference the operating system-specific error message.
        int offset = super.getShort(OS_MSG_OFFSET);
        return offset != 0 ? super.getString(offset, 0) : null;
    }

    public String getExtraMessage()
    {
        // Reference the extra information message.
        int offset = super.getShort(EXTRA_MSG_OFFSET);
        return offset != 0 ? super.getString(offset, 0) : null;
    }
}
