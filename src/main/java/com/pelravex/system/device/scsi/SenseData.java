/*
 * Decodes the sense key, ASC and ASCQ from a SCSI sense buffer, choosing fixed or descriptor field
 * offsets from the response code in byte 0.
 */
package com.pelravex.system.device.scsi;

import java.nio.ByteBuffer;

/**
 * SCSI sense data in fixed (response codes 0x70, 0x71) or descriptor (0x72, 0x73) format.
 */
public class SenseData
{
    private final ByteBuffer data;

    /**
     * Keeps the bytes from the buffer's position to its limit.
     */
    public SenseData(final ByteBuffer data)
    {
        // Slicing makes index 0 the caller's current position, so all offsets below are relative
        // to it. The slice shares content with the caller's buffer.
        this.data = data.slice();
    }

    public ByteBuffer getData()
    {
        // Read-only view with its own position and limit, so callers cannot change the bytes or
        // move this object's indices.
        return data.asReadOnlyBuffer();
    }

    private int getResponseCode()
    {
        // The top bit is masked off, so for example a byte of 0xF0 reads as 0x70, fixed format.
        return data.get(0) & 0x7F;
    }

    /**
     * True when the response code is one of the fixed or descriptor formats.
     */
    public boolean isValid()
    {
        final int code = getResponseCode();
        // The getters below do not call this, so check it first; with a fixed-format buffer
        // shorter than 14 bytes, ByteBuffer.get throws IndexOutOfBoundsException.
        return code >= 0x70 && code <= 0x73;
    }

    private boolean isDescriptorFormat()
    {
        return getResponseCode() >= 0x72;
    }

    public int getSenseKey()
    {
        // Descriptor format keeps the sense key at byte 1 and fixed format at byte 2; only the low
        // four bits are used.
        return data.get(isDescriptorFormat() ? 1 : 2) & 0x0F;
    }

    public int getASC()
    {
        return data.get(isDescriptorFormat() ? 2 : 12) & 0xFF;
    }

    public int getASCQ()
    {
        return data.get(isDescriptorFormat() ? 3 : 13) & 0xFF;
    }

    @Override
    public String toString()
    {
        // Example: fixed data with key 5, ASC 0x24 and ASCQ 0 prints "KEY: 0x5 ASC: 0x24 ASCQ:
        // 0x0".
        return "KEY: 0x" + Integer.toHexString(getSenseKey()) + " ASC: 0x" + Integer.toHexString(getASC()) + " ASCQ: 0x" + Integer.toHexString(getASCQ());
    }
}
