/*
 * Builds the byte buffer for a hardware VDA ioctl request and reads back its header fields. The
 * buffer holds a 16-byte header (version, function code, hardware status, VDA status and a 4-byte
 * data length), then a command area, then, from byte 272, an optional data area. Multi-byte fields
 * use the platform's native byte order. Subclasses fill the command area and decode the reply, and
 * toString gives a hex dump for logging.
 */
package com.pelravex.hba.vda;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class HwVdaIoctl
  {
    static final int STS_SUCCESS = 0x00;    // request was successful
    static final int STS_FAILED = 0x01;    // request had error
    static final int STS_INV_VERSION = 0x02;    // incompatible ioctl version
    static final int STS_OUT_OF_RSRC = 0x03;    // out of internal resources
    static final int STS_INV_FUNC = 0x04;    // invalid function code
    static final int STS_UNSUPPORTED = 0x05;    // command not supported
    static final int STS_INV_ADAPTER = 0x06;    // invalid adapter specified
    static final int STS_INV_DRVR_VER = 0x07;    // incompatible driver version
    static final int STS_INV_PARAM = 0x08;    // invalid parameter in ioctl
    static final int STS_TIMEOUT = 0x09;    // ioctl timed out
    static final int STS_NOT_APPL = 0x0a;    // command not applicable for target device
    static final int STS_DEGRADED = 0x0b;    // adapter is in degraded mode

    /**
     * Header size; command fields are written relative to this offset.
     */
    static final int COMMAND_OFFSET = 16;

    /**
     * The command area is 256 bytes, so the data area begins at 16 + 256 = 272.
     */
    static final int DATA_OFFSET = COMMAND_OFFSET + 256;

    final ByteBuffer data;

    HwVdaIoctl(int version, HwVdaFunc func, int cmdLength, int dataLength)
      {
        // With no data the buffer ends after the command, e.g. a cmdLength of 128 gives 144 bytes;
        // with data it is 272 + dataLength, e.g. 100 gives 372, regardless of cmdLength.
        final int length = (dataLength == 0) ? COMMAND_OFFSET + cmdLength : DATA_OFFSET + dataLength;
        // Native order applies to every putInt and getInt on this buffer.
        data = ByteBuffer.wrap(new byte[length]).order(ByteOrder.nativeOrder());

        data.put(0, (byte) version);
        data.put(1, func.getValue());
        data.putInt(4, dataLength);
      }

    public byte getVersion()
      {
        return data.get(0);
      }

    public byte getHwStatus()
      {
        return data.get(2);
      }

    public byte getVdaStatus()
      {
        return data.get(3);
      }

    public int getLength()
      {
        // Declared data length plus the 272-byte data offset, not the buffer capacity; for a
        // request with no data this is 272 even when the buffer is smaller.
        return data.getInt(4) + 272;
      }

    public int getCapacity()
      {
        return data.capacity();
      }

    /**
     * Does nothing here; it is a hook where subclasses can check a reply and throw IOException.
     */
    public void verify() throws IOException
      {
      }

    public byte[] array()
      {
        // Returns the backing array itself, so changes made through it and through data are seen
        // by both.
        return data.array();
      }

    private static final String newLine = System.getProperty("line.separator",
        "\n");

    @Override
    public String toString()
      {
        final StringBuilder string = new StringBuilder(2048);
        final ByteBuffer buffer = data.asReadOnlyBuffer();
        // The dump covers getLength() bytes but never goes past the capacity, which keeps it
        // inside short command-only buffers.
        buffer.limit(Math.min(Math.abs(getLength()), buffer.capacity()));
        for (int offset = 0; buffer.hasRemaining();)
          {
            final StringBuilder hex = new StringBuilder("00000000 ");
            final StringBuilder ascii = new StringBuilder(19);
            final String off = Integer.toHexString(offset);
            // Right-aligns the hex offset in eight zero-padded digits, e.g. offset 32 becomes
            // 00000020.
            hex.replace(8 - off.length(), 8, off);
            ascii.append('|');
            int i = 0;
            for (; i < 16;)
              {
                if (buffer.hasRemaining())
                  {
                    final int val = 0xff & (int) buffer.get();
                    final String s = Integer.toHexString(val);
                    // An extra space before byte 8 splits each row into two groups of eight.
                    if (i == 8)
                      hex.append("  ");
                    else
                      hex.append(" ");
                    if (s.length() == 1)
                      hex.append('0');
                    hex.append(s);
                    // Only printable ASCII from 32 to 126 is shown as itself; any other byte
                    // appears as a dot.
                    if (val < 32 || val > 126)
                      ascii.append('.');
                    else
                      ascii.append((char) val);
                    i++;
                  }
                else
                  {
                    final char[] fill = new char[49];
                    Arrays.fill(fill, ' ');
                    // Pads a short last row so the ASCII column lines up: three spaces per missing
                    // byte, plus one for the group gap when it has not yet been written; with 5
                    // bytes left this is 11 * 3 + 1 = 34 spaces.
                    hex.append(fill, 0, i <= 8 ? ((16 - i) * 3) + 1
                        : (16 - i) * 3);
                    ascii.append(fill, 0, 16 - i);
                    break;
                  }
              }
            ascii.append('|');
            string.append(hex).append("  ").append(ascii).append(newLine);
            offset += 16;
          }
        string.append(newLine);
        buffer.flip();
        return string.toString();
      }

    enum HwVdaFunc
      {
        /**
         * Function codes, written as one byte at header offset 1.
         */
        SCSI(0), FLASH(1), DIAG(2), AE(3), CLI(4), SMP(5), CFG(6), MGT(7), GSV(8);

        private final byte value;

        HwVdaFunc(int value)
          {
            this.value = (byte) value;
          }

        byte getValue()
          {
            return value;
          }
      }

  }
