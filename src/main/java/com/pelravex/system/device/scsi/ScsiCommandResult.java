/*
 * Holds the outcome of one SCSI command: the service response code, the status byte, a transfer
 * count and optional sense data. The constants give the known response codes and status values.
 * Raw sense bytes pass through the private constructor, which wraps them and delegates to the
 * public ByteBuffer constructor. All fields are final, so a result never changes after it is
 * built.
 */
package com.pelravex.system.device.scsi;

import java.nio.ByteBuffer;

public class ScsiCommandResult
{
    /**
     * Service response codes run from 1 to 5 and are stored as an int. The STATUS_ constants below
     * are bytes matched against getStatus.
     */
    public final static int SERVICE_DELIVERY_OR_TARGET_FAILURE = 1;

    public final static int TASK_COMPLETE = 2;

    public final static int LINK_COMMAND_COMPLETE = 3;

    public final static int FUNCTION_COMPLETE = 4;

    public final static int FUNCTION_REJECTED = 5;

    public final static byte STATUS_GOOD = 0x0;

    public final static byte STATUS_CHECK_CONDITION = 0x2;

    public final static byte STATUS_CONDITION_MET = 0x4;

    public final static byte STATUS_BUSY = 0x8;

    public final static byte STATUS_INTERMEDIATE = 0x10;

    public final static byte STATUS_INTERMEDIATE_CONDITION_MET = 0x14;

    public final static byte STATUS_RESERVATION_CONFLICT = 0x18;

    public final static byte STATUS_COMMAND_TERMINATED = 0x22;

    public final static byte STATUS_TASK_SET_FULL = 0x28;

    public final static byte STATUS_ACA_ACTIVE = 0x30;

    private final int response;

    private final byte status;

    private final long transferred;

    /**
     * Is null when no sense buffer was given or when it held fewer than 16 remaining bytes, so
     * callers must check getSenseData for null.
     */
    private final SenseData sense;

    private ScsiCommandResult(final int response,
                              final byte status,
                              final long transferred,
                              final byte[] sense)
    {
        // A null byte array stays null rather than being wrapped, so the public constructor skips
        // sense parsing.
        this(response, status, transferred, sense != null ? ByteBuffer.wrap(sense) : null);
    }

    public ScsiCommandResult(final int response,
                      final byte status,
                      final long transferred,
                      final ByteBuffer sense)
    {
        this.response = response;
        this.status = status;
        this.transferred = transferred;
        // Sense data is only kept when at least 16 bytes are available
        this.sense = sense != null && sense.remaining() >= 16 ? new SenseData(sense) : null;
    }

    public int getServiceResponse()
    {
        return response;
    }

    public byte getStatus()
    {
        return status;
    }

    public long getTransferCount()
    {
        return transferred;
    }

    public SenseData getSenseData()
    {
        return sense;
    }

    @Override
    public String toString()
    {
        // Prints status and transfer count in hex and adds the sense part only when sense data
        // exists. For example, response 2, status 0x02 and 512 bytes give "Response: 2, STATUS:
        // 0x2, transferred: 0x200".
        return "Response: " + response + ", STATUS: 0x" + Integer.toHexString(status) + ", transferred: 0x" + Long.toHexString(transferred) + ( sense != null ? ", SENSE DATA: "  + sense : "");
    }
}
