/*
 * Base for fixed-layout binary records that read and write fields at absolute offsets in a private
 * view of a ByteBuffer. The constructors duplicate the caller's buffer, so its position and limit
 * never move, while writes still land in the shared bytes. The view's limit is the struct size and
 * is what the string helpers treat as the end. Buffers from allocate and slice are little-endian,
 * while a wrapped buffer keeps the order it came with. String fields are UTF-8, with a NUL
 * terminator when space allows.
 */
package com.pelravex.system.remote;

/**
 * A binary structure that is connected to a local {@link java.nio.ByteBuffer}.
 *
 * @param <S> this {@link Struct} implementing class
 */
abstract class Struct<S extends Struct<S>> {

    private static final String ENCODING = "UTF-8";

    private final java.nio.ByteBuffer struct;

    /**
     * Initializes this structure over the specified buffer, keeping its byte
     * order.
     *
     * @param data the {@link java.nio.ByteBuffer} used for reading/writing this
     *             structure
     */
    protected Struct(final java.nio.ByteBuffer data) {
        this(data, data.limit());
    }

    protected Struct(final java.nio.ByteBuffer data, final int length) {
        // The limit applies to the duplicate only. A length beyond the capacity makes
        // ByteBuffer.limit throw IllegalArgumentException.
        this.struct = data.duplicate().order(data.order());
        this.struct.limit(length);
    }

    /**
     * Retrieves a new buffer holding this struct's data.
     *
     * @return the struct as a {@link java.nio.ByteBuffer}
     */
    public final java.nio.ByteBuffer getBuffer() {
        // Each call returns a fresh duplicate, so callers may move its position and limit without
        // affecting this struct, while the bytes stay shared.
        return struct.duplicate().order(struct.order());
    }

    /**
     * Allocates and returns a {@link java.nio.ByteBuffer} with the specified
     * size and the remote protocol byte order.
     *
     * @param size the buffer size
     * @return the allocated {@link java.nio.ByteBuffer}
     */
    static java.nio.ByteBuffer allocate(final int size) {
        return java.nio.ByteBuffer.allocate(size).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Retrieves a "sliced" {@link java.nio.ByteBuffer} of the encapsulated
     * {@link java.nio.ByteBuffer} starting at the specified offset.
     *
     * @param offset the start position of the "sliced" buffer
     * @return the "sliced" {@link java.nio.ByteBuffer} with the remote
     *         protocol byte order
     */
    final java.nio.ByteBuffer slice(final int offset) {
        // The slice starts at offset and runs to the struct's limit, sharing its bytes; with limit
        // 64, slice(16) covers 48 bytes. ByteBuffer.slice resets the byte order, so little-endian
        // is set again explicitly.
        final java.nio.ByteBuffer buf = struct.duplicate();
        buf.position(offset);

        return buf.slice().order(java.nio.ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Sets the limit of the encapsulated {@link java.nio.ByteBuffer} to the
     * specified limit.
     *
     * @param length the new limit
     * @return {@code true} if the specified limit does not exceed the
     *         encapsulated {@link java.nio.ByteBuffer} capacity, otherwise
     *         {@code false}
     */
    final boolean limit(final int length) {
        // Clamps instead of throwing: limit(200) on a 128-byte buffer sets the limit to 128 and
        // returns false.
        if (length > struct.capacity()) {
            struct.limit(struct.capacity());
            return false;
        } else {
            struct.limit(length);
            return true;
        }
    }

    static byte[] encodeUtf8(final String txt) {
        try {
            return txt.getBytes(ENCODING);
        } catch (final java.io.UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch only wraps the
            // checked exception.
            throw (java.lang.InternalError) new InternalError(e.getMessage()).initCause(e);
        }
    }

    /**
     * Retrieves the current size of this struct in bytes.
     *
     * @return this struct size
     */
    public int getStructSize() {
        return struct.limit();
    }

    /**
     * Retrieves a single byte from the encapsulated {@link java.nio.ByteBuffer}
     * at the specified offset.
     *
     * @param offset the offset in the encapsulated {@link java.nio.ByteBuffer}
     *               byte buffer
     * @return the byte value
     */
    protected final byte getByte(final int offset) {
        return struct.get(offset);
    }

    /**
     * Sets a single byte at the specified offset.
     *
     * @param offset the offset in the encapsulated {@link java.nio.ByteBuffer}
     *               byte buffer
     * @param b      the byte value to write
     * @return this {@link Struct}
     */
    protected final Struct<S> putByte(final int offset, final byte b) {
        struct.put(offset, b);
        return this;
    }

    protected final short getShort(final int offset) {
        return struct.getShort(offset);
    }

    protected final Struct<S> putShort(final int offset, final short s) {
        struct.putShort(offset, s);
        return this;
    }

    protected final int getInt(final int offset) {
        return struct.getInt(offset);
    }

    protected final Struct<S> putInt(final int offset, final int i) {
        struct.putInt(offset, i);
        return this;
    }

    protected final long getLong(final int offset) {
        return struct.getLong(offset);
    }

    protected final Struct<S> putLong(final int offset, final long l) {
        struct.putLong(offset, l);
        return this;
    }

    /**
     * Reads from start until a NUL byte, the field end, or, when length is 0, the struct limit.
     * The array starts at length bytes, or 128 for length 0, and doubles when full. Unused zero
     * bytes at the end of the array decode to NUL characters, which trim removes, so a 16-byte
     * field holding "abc" and NULs yields "abc".
     */
    protected String getString(final int start, final int length) {
        try {
            byte[] content = new byte[length > 0 ? length : 128];
            int i = 0;

            int end = length == 0 ? struct.limit() : (start + length);
            for (int cur = start; end > cur; cur++) {
                final byte b = struct.get(cur);
                if (b == 0) {
                    break; // Null terminated string
                }

                if (i == content.length) {
                    // Resize the buffer if we exceed its length
                    byte[] tmp = new byte[content.length * 2];
                    System.arraycopy(content, 0, tmp, 0, content.length);
                    content = tmp;
                }

                content[i] = b;
                i++;
            }

            return new String(content, ENCODING).trim();
        } catch (final java.io.UnsupportedEncodingException uee) {
            throw new Error(uee);
        }
    }

    /**
     * Sets a string value into this structure at the specified offset.
     *
     * @param value  a string value
     * @param start  byte position in the structure to start writing the string
     * @param length length of field to write the string to; null terminated if
     *               larger than the string
     * @return the number of bytes written
     */
    protected int setString(final String value, final int start, final int length) {
        // A positive length truncates the bytes to the field and NUL-pads the rest, and the count
        // includes one terminator: setString("abc", 10, 8) writes 3 bytes and 5 NULs and returns
        // 4. A value too long for its field is cut with no terminator, so length 2 returns 2. With
        // a length of 0 or less, the whole string is written, followed by a NUL only if the limit
        // exceeds start + size + 1: "abc" at 0 with limit 10 returns 4.
        try {
            final byte[] data = value.getBytes(ENCODING);
            int strlen = data.length;

            if (length > 0) {
                // Always truncate the string at the field length
                strlen = java.lang.Math.min(data.length, length);
            }

            setData(data, start, strlen);

            if (length - strlen > 0) {
                // Fill the remainder of the field with NULs after the string
                fillData(start + strlen, length - strlen, (byte) 0);
                strlen++; // Character for terminating NUL
            } else if (length <= 0 && struct.limit() > start + strlen + 1) {
                // The string is null terminated if no length exists and space
                // is available
                struct.put(start + strlen, (byte) 0);
                strlen++;
            }

            return strlen;
        } catch (final java.io.UnsupportedEncodingException uee) {
            throw new Error(uee);
        }
    }

    /**
     * Zeros out characters starting at a byte offset in this structure.
     * The clearing of the field will stop at the end of the byte buffer.
     *
     * @param start  byte position in the structure to begin zeroing characters
     * @param length number of bytes to zero out
     */
    protected void clearString(final int start, final int length) {
        // Zeroes forward from start until an existing NUL, length bytes, or the struct limit,
        // whichever comes first; a length of 0 or less sets no count. Over "abc\0xyz" with length
        // 0, only the three bytes of abc are cleared.
        int i = 0;
        int maxLen = length <= 0 ? Integer.MAX_VALUE : length;

        for (int cur = start; struct.limit() > cur; cur++) {
            final byte ch = struct.get(cur);
            if (ch == 0 || i >= maxLen) {
                break;
            }

            struct.put(cur, (byte) 0);
            i++;
        }
    }

    /**
     * Retrieves a byte array from the encapsulated byte buffer at the specified
     * offset for the requested number of bytes.
     *
     * @param start  the offset from the beginning of the encapsulated byte
     *               buffer to start retrieving data
     * @param length the number of bytes to retrieve
     * @return the byte data
     */
    protected byte[] getData(final int start, int length) {
        // Fills the copy from the last byte backwards, using the decremented length as the index,
        // so data[k] holds the byte at start + k. For start 4 and length 3, offsets 6, 5 and 4 go
        // into data[2], data[1] and data[0].
        byte[] data = new byte[length];

        for (int i = start + length - 1; i >= start; i--) {
            length -= 1;
            data[length] = struct.get(i);
        }

        return data;
    }

    /**
     * Sets an array of bytes in this structure.
     *
     * @param data   an array of bytes
     * @param start  the start location in the buffer for writing
     * @param length the amount of data to write; assumed less than or equal to
     *               the size of the array
     */
    protected void setData(byte[] data, int start, int length) {
        // Absolute puts leave the struct's position untouched, and only the local copy of start
        // advances.
        for (int i = 0; i < length; i++) {
            struct.put(start++, data[i]);
        }
    }

    /**
     * Fills a range of this structure with a provided byte. Used to pad a
     * string field after the string.
     *
     * @param start  position to start writing the byte fill
     * @param length number of bytes to be filled
     * @param fill   byte to fill in the data field with
     */
    protected void fillData(int start, int length, byte fill) {
        // Uses the same absolute-put pattern; a length of 0 or less writes nothing.
        for (int i = 0; i < length; i++) {
            struct.put(start++, fill);
        }
    }
}
