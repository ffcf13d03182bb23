/*
 * Feed every image byte through update in order, then read the result with getValue.
 */
package com.pelravex.hba.ExpressSAS_IOC340;

/**
 * CRC-32 over an expander firmware image, computed most significant bit first (polynomial
 * 0x04C11DB7, initial value 0xFFFFFFFF, no final inversion).
 */
final class PmcChecksum
{
    private static final int POLYNOMIAL = 0x04C11DB7;

    private int crc = 0xFFFFFFFF;

    public void update(final byte b)
    {
        crc ^= (b & 0xFF) << 24;
        // crc < 0 tests the top bit; when it is set, the polynomial is XORed in after the shift.
        for(int i = 0; i < 8; i++)
            crc = (crc < 0) ? ((crc << 1) ^ POLYNOMIAL) : (crc << 1);
    }

    /**
     * The checksum as an unsigned 32-bit value.
     */
    public long getValue()
    {
        // An int 0xFFFFFFFF is -1; the mask turns it into 4294967295.
        return crc & 0xFFFFFFFFL;
    }
}
