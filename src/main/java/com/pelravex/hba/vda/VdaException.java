/*
 * Carries a one-byte adapter status code alongside an IOException message, so callers can catch it
 * as an I/O failure yet still branch on the exact code. Codes fall into ranges: request errors
 * from 0x00 to 0x10, internal and degraded-mode codes at 0xFB to 0xFD, device, group, partition
 * and test errors built on base 0x80, and flash errors on base 0xB0. When only a code is given,
 * getMessage turns it into fixed English text; when only a message is given, the code becomes
 * RS_CLI_INTERNAL.
 */
package com.pelravex.hba.vda;

import java.io.IOException;

/**
 * Represents an error returned when the adapter executes a binary command.
 */
public class VdaException extends IOException
{
    private static final long serialVersionUID = -8543469924608929484L;

    /**
     * Stored as a signed byte, so 0x80 is -128. Each constant derived from it below is a
     * compile-time constant whose sum still fits in a byte, which lets it be assigned without a
     * cast: RS_DEV_INVALID is -128 + 1 = -127, the byte 0x81. An offset that pushed a sum above
     * 127 would not compile.
     */
    private static final byte RS_VDA_BASE = (byte)0x80;

    /**
     * 0xB0 as a signed byte is -80; the flash codes built on it run from 0xB0 (RS_FLS_ERR_AREA) to
     * 0xB8 (RS_FLS_ERR_FSIZE).
     */
    private static final byte RS_FLS_BASE = (byte)0xB0;

    private static final byte RS_CFG_BASE = (byte)0xC0;

    /**
     * Low codes from 0x00 to 0x10; each except RS_SUCCESS has its own case in getMessage.
     */
    public static final byte RS_SUCCESS = (byte)0x00; // no error
    public static final byte RS_INV_FUNC = (byte)0x01; // invalid function
    public static final byte RS_BUSY = (byte)0x02; // no resources, no start, busy
    public static final byte RS_SEL = (byte)0x03; // no target ID
    public static final byte RS_NO_LUN = (byte)0x04; // invalid LUN
    public static final byte RS_TIMEOUT = (byte)0x05; // timeout
    public static final byte RS_OVERRUN = (byte)0x06; // data overrun
    public static final byte RS_UNDERRUN = (byte)0x07; // data underrun
    public static final byte RS_SCSI_ERROR = (byte)0x08; // scsi error
    public static final byte RS_FCP_ERROR = (byte)0x09; // fcp error
    public static final byte RS_ABORTED = (byte)0x0A; // aborted
    public static final byte RS_RESID_MISM = (byte)0x0B; // residual length incorrect
    public static final byte RS_TM_FAILED = (byte)0x0C; // task management failed
    public static final byte RS_RESET = (byte)0x0D; // aborted due to reset
    public static final byte RS_ERR_DMA_SG = (byte)0x0E; // error reading scatter/gather list
    public static final byte RS_ERR_DMA_DATA = (byte)0x0F; // error transfering data
    public static final byte RS_UNSUPPORTED = (byte)0x10; // operation not supported

    /**
     * Codes at the top of the byte range, -5 to -3 as signed values; RS_CLI_INTERNAL is also the
     * code a message-only exception reports.
     */
    public static final byte RS_DEGRADED = (byte)0xFB;
    public static final byte RS_CLI_INTERNAL = (byte)0xFC;
    public static final byte RS_VDA_INTERNAL = (byte)0xFD;

    /**
     * Device codes, 0x80 to 0x85.
     */
    public static final byte RS_SCAN_FAIL = RS_VDA_BASE;
    public static final byte RS_DEV_INVALID = RS_VDA_BASE + 0x01;
    public static final byte RS_DEV_ASSIGNED = RS_VDA_BASE + 0x02;
    public static final byte RS_DEV_REMOVE = RS_VDA_BASE + 0x03;
    public static final byte RS_DEV_LOST = RS_VDA_BASE + 0x04;
    public static final byte RS_SCAN_GEN = RS_VDA_BASE + 0x05;

    /**
     * RAID group codes, 0x88 to 0x92; 0x86 and 0x87 have no constant and get the default text.
     */
    public static final byte RS_GRP_INVALID = RS_VDA_BASE + 0x08;
    public static final byte RS_GRP_EXISTS = RS_VDA_BASE + 0x09;
    public static final byte RS_GRP_LIMIT = RS_VDA_BASE + 0x0A;
    public static final byte RS_GRP_INTLV = RS_VDA_BASE + 0x0B;
    public static final byte RS_GRP_SPAN = RS_VDA_BASE + 0x0C;
    public static final byte RS_GRP_TYPE = RS_VDA_BASE + 0x0D;
    public static final byte RS_GRP_MEMBERS = RS_VDA_BASE + 0x0E;
    public static final byte RS_GRP_COMMIT = RS_VDA_BASE + 0x0F;
    public static final byte RS_GRP_REBUILD = RS_VDA_BASE + 0x10;
    public static final byte RS_GRP_REBUILD_TYPE = RS_VDA_BASE + 0x11;
    public static final byte RS_GRP_BLOCK_SIZE = RS_VDA_BASE + 0x12;

    /**
     * 0x94, alone between the group and partition ranges.
     */
    public static final byte RS_CFG_SAVE = RS_VDA_BASE + 0x14;

    /**
     * Partition codes, 0x98 to 0xA1; judging by its message text, RS_PART_LAST marks the end of an
     * iteration rather than a failure.
     */
    public static final byte RS_PART_LAST = RS_VDA_BASE + 0x18;
    public static final byte RS_ELEM_INVALID = RS_VDA_BASE + 0x19;
    public static final byte RS_PART_MAPPED = RS_VDA_BASE + 0x1A;
    public static final byte RS_PART_TARGET = RS_VDA_BASE + 0x1B;
    public static final byte RS_PART_LUN = RS_VDA_BASE + 0x1C;
    public static final byte RS_PART_DUP = RS_VDA_BASE + 0x1D;
    public static final byte RS_PART_NOMAP = RS_VDA_BASE + 0x1E;
    public static final byte RS_PART_MAX = RS_VDA_BASE + 0x1F;
    public static final byte RS_PART_CAP = RS_VDA_BASE + 0x20;
    public static final byte RS_PART_STATE = RS_VDA_BASE + 0x21;

    /**
     * Test and metrics codes, 0xA2 to 0xA5, followed by RS_BAD_PARAM at 0xA6.
     */
    public static final byte RS_TEST_IN_PROG = RS_VDA_BASE + 0x22;
    public static final byte RS_METRICS_ERROR = RS_VDA_BASE + 0x23;
    public static final byte RS_HS_ERROR = RS_VDA_BASE + 0x24;
    public static final byte RS_NO_METRICS_TEST = RS_VDA_BASE + 0x25;

    public static final byte RS_BAD_PARAM = RS_VDA_BASE + 0x26;

    /**
     * Flash codes: RS_FLS_ERR_AREA is -80 as a byte and RS_FLS_ERR_FSIZE is -72.
     */
    public static final byte RS_FLS_ERR_AREA = RS_FLS_BASE;
    public static final byte RS_FLS_ERR_BUSY = RS_FLS_BASE + 0x01;
    public static final byte RS_FLS_ERR_RANGE = RS_FLS_BASE + 0x02;
    public static final byte RS_FLS_ERR_BEGIN = RS_FLS_BASE + 0x03;
    public static final byte RS_FLS_ERR_CHECK = RS_FLS_BASE + 0x04;
    public static final byte RS_FLS_ERR_FAIL = RS_FLS_BASE + 0x05;
    public static final byte RS_FLS_ERR_RSRC = RS_FLS_BASE + 0x06;
    public static final byte RS_FLS_ERR_NOFILE = RS_FLS_BASE + 0x07;
    public static final byte RS_FLS_ERR_FSIZE = RS_FLS_BASE + 0x08;

    /**
     * Set once per instance; with the two-argument constructor it is independent of the message
     * text.
     */
    private final byte code;

    /**
     * Constructs an <code>VdaException</code> with the specified detail message.
     *
     * @param vdaMessage A {@link java.lang.String String} describing the exception.
     */
    public VdaException(final String vdaMessage)
    {
        this(vdaMessage, RS_CLI_INTERNAL);
    }

    /**
     * Keeps the caller's message as given and records the code, without looking up the table text.
     */
    VdaException(final String vdaMessage, final byte code)
    {
        super(vdaMessage);
        this.code = code;
    }

    /**
     * Builds the message from the code through getMessage, so even an unlisted code gets text
     * naming its hex value.
     */
    VdaException(final byte code)
    {
        super(getMessage(code));
        this.code = code;
    }

    /**
     * Gets the VDA error code associated with this exception.
     *
     * @return The VDA error code that initiated this exception or
     *         {@link #RS_CLI_INTERNAL} if the exception was created
     *         from a message only.
     */
    public byte getCode()
    {
        return this.code;
    }

    /**
     * Maps a code to fixed English text with one switch over the constants above. Each case label
     * must be a distinct compile-time byte constant, so adding a constant equal to an existing
     * value would make this switch fail to compile.
     */
    static String getMessage(final byte code)
    {
        switch (code)
        {
            case RS_CLI_INTERNAL:
            {
                return "An internal VDA CLI error occurred";
            }
            case RS_VDA_INTERNAL:
            {
                return "An internal VDA error occurred";
            }
            case RS_BUSY:
            {
                return "Insufficient resources";
            }
            case RS_INV_FUNC:
            {
                return "Invalid command";
            }
            case RS_SEL:
            {
                return "No target at Target ID";
            }
            case RS_NO_LUN:
            {
                return "Invalid LUN";
            }
            case RS_TIMEOUT:
            {
                return "Request timeout";
            }
            case RS_OVERRUN:
            {
                return "Data overrun";
            }
            case RS_UNDERRUN:
            {
                return "Data underrun";
            }
            case RS_SCSI_ERROR:
            {
                return "A SCSI error occurred";
            }
            case RS_FCP_ERROR:
            {
                return "An FCP error occurred";
            }
            case RS_ABORTED:
            {
                return "Command aborted";
            }
            case RS_RESID_MISM:
            {
                return "Residual length incorrect";
            }
            case RS_TM_FAILED:
            {
                return "Task management failed";
            }
            case RS_RESET:
            {
                return "Command aborted due to bus reset";
            }
            case RS_ERR_DMA_SG:
            {
                return "Error reading scatter/gather list";
            }
            case RS_ERR_DMA_DATA:
            {
                return "Error transfering DMA data";
            }
            case RS_UNSUPPORTED:
            {
                return "The operation is unsupported";
            }

            case RS_DEGRADED:
            {
                return "Unable to execute command while the adapter is in degraded mode";
            }

            // From here the cases use constants derived from RS_VDA_BASE; their signed values
            // climb from -128 for RS_SCAN_FAIL, and the switch compares those signed values.
            case RS_SCAN_FAIL:
            {
                return "The device scan failed";
            }
            case RS_DEV_INVALID:
            {
                return "One of the devices no longer exists";
            }
            case RS_DEV_ASSIGNED:
            {
                return "One of the devices is already in use";
            }
            case RS_DEV_REMOVE:
            {
                return "One of the devices is currently not assigned";
            }
            case RS_DEV_LOST:
            {
                return "One or more of the devices have disappeared since the last scan";
            }
            case RS_SCAN_GEN:
            {
                return "The devices were externally rescanned";
            }

            // Group cases span RS_GRP_INVALID at 0x88, -120 as a byte, to RS_GRP_BLOCK_SIZE at
            // 0x92.
            case RS_GRP_INVALID:
            {
                return "The RAID group no longer exists";
            }
            case RS_GRP_EXISTS:
            {
                return "A RAID group with the same name already exists";
            }
            case RS_GRP_LIMIT:
            {
                return "The maximum number of RAID groups has been reached";
            }
            case RS_GRP_INTLV:
            {
                return "The interleave size is invalid";
            }
            case RS_GRP_SPAN:
            {
                return "The RAID group span depth is invalid";
            }
            case RS_GRP_TYPE:
            {
                return "The RAID group type is not supported";
            }
            case RS_GRP_MEMBERS:
            {
                return "The proposed group's member count exceeds the maximum value";
            }
            case RS_GRP_COMMIT:
            {
                return "An unknown error prevented creation of the RAID group";
            }
            case RS_GRP_REBUILD:
            {
                return "An unknown error prevented initiating a rebuild";
            }
            case RS_GRP_REBUILD_TYPE:
            {
                return "The specified initialization type is not recognized";
            }
            case RS_GRP_BLOCK_SIZE:
            {
                return "The RAID group's block size is incompatible with the block size of one of the selected devices";
            }

            case RS_CFG_SAVE:
            {
                return "An error occurred saving the configuration";
            }

            case RS_PART_LAST:
            {
                return "The end of the partition iterator has been reached";
            }
            case RS_ELEM_INVALID:
            {
                return "The item does not exist";
            }
            case RS_PART_MAPPED:
            {
                return "The partition is already mapped";
            }
            case RS_PART_TARGET:
            {
                return "The partition cannot be mapped to an invalid target ID";
            }
            case RS_PART_LUN:
            {
                return "The partition cannot be mapped to an invalid LUN";
            }
            case RS_PART_DUP:
            {
                return "The target ID and LUN are already mapped to another partition";
            }
            case RS_PART_NOMAP:
            {
                return "The partition is not currently mapped";
            }
            case RS_PART_MAX:
            {
                return "The maximum number of partitions would be exceeded";
            }
            case RS_PART_CAP:
            {
                return "The size of the proposed partition is invalid";
            }
            case RS_PART_STATE:
            {
                return "The operation cannot be performed in the current RAID group state";
            }

            case RS_TEST_IN_PROG:
            {
                return "The operation is not permitted while a drive test is running";
            }
            case RS_METRICS_ERROR:
            {
                return "The metrics data format is unsupported";
            }
            case RS_HS_ERROR:
            {
                return "An error occurred creating the hot spare(s)";
            }
            case RS_NO_METRICS_TEST:
            {
                return "I/O can only be generated to unassigned drives";
            }

            case RS_BAD_PARAM:
            {
                return "The parameters are invalid";
            }

            // Flash cases cover the nine codes built on RS_FLS_BASE.
            case RS_FLS_ERR_AREA:
            {
                return "The flash area specified in the data is invalid";
            }
            case RS_FLS_ERR_BUSY:
            {
                return "A flash operation is already in progress";
            }
            case RS_FLS_ERR_RANGE:
            {
                return "The flash data is not in the proper range";
            }
            case RS_FLS_ERR_BEGIN:
            {
                return "The flash operation was not properly started";
            }
            case RS_FLS_ERR_CHECK:
            {
                return "An invalid checksum was detected in the flash data";
            }
            case RS_FLS_ERR_FAIL:
            {
                return "The flash could not be properly programmed";
            }
            case RS_FLS_ERR_RSRC:
            {
                return "Unable to allocate the required resources";
            }
            case RS_FLS_ERR_NOFILE:
            {
                return "The specified file could not be found";
            }
            case RS_FLS_ERR_FSIZE:
            {
                return "The file exceeds the maximum size";
            }

            default:
            {
                // Any code without a case ends here, RS_SUCCESS among them. Masking with 0xFF
                // turns the signed byte back into 0 to 255 before formatting, so (byte)0xA7 prints
                // as 0xa7 rather than ffffffa7; the digits are lower case with no zero padding,
                // giving 0x0 for code 0.
                return "An unknown error occurred (code: 0x" + Integer.toHexString(code & 0xFF) + ")";
            }

        }
    }
}
