/*
 * Reads and writes one popup record in place, at a fixed offset inside a ByteBuffer the caller
 * supplies. Byte 0 holds the level ordinal, bytes 1 to 4 hold the message length in bytes as an
 * int, and the message bytes begin at byte 5. Field access is indexed from offset, but message
 * reads and writes also move the buffer's shared position.
 */
package com.pelravex.service.popups;

import java.nio.ByteBuffer;

@SuppressWarnings("UnqualifiedFieldAccess")
public class PopupData {
    public static final int SIZE = 6;

    private static final byte LEVEL_OFFSET = 0;
    private static final byte MSG_LEN_OFFSET = 1;
    private static final byte MSG_OFFSET = 5;

    private final ByteBuffer buffer;
    private final int offset;

    public PopupData(ByteBuffer buffer, int offset) {
        if (buffer == null) {
            throw new IllegalArgumentException("The input buffer cannot be null");
        }
        this.buffer = buffer;
        this.offset = offset;
    }


    public PopupLevel getLevel() {
        // The stored byte is an index into values(), so reordering PopupLevel constants changes
        // what records already in a buffer mean.
        return PopupLevel.values()[buffer.get(offset + LEVEL_OFFSET)];
    }

    public int getMessageLength() {
        return buffer.getInt(offset + MSG_LEN_OFFSET);
    }

    public String getMessage() {
        byte[] rawBytes = new byte[getMessageLength()];
        buffer.position(offset + MSG_OFFSET);
        buffer.get(rawBytes, 0, getMessageLength());
        return new String(rawBytes);
    }

    public void setLevel(PopupLevel level) {
        if (level == null) {
            throw new IllegalArgumentException("The input level cannot be null");
        }
        buffer.put(offset + LEVEL_OFFSET, (byte)level.ordinal());
    }

    public void setMessage(String message) {
        if (message == null || "".equals(message)) {
            throw new IllegalArgumentException("The input message cannot be null" +
                    "or the empty string");
        }
        // getBytes here and new String in getMessage both use the platform default charset, so the
        // stored length counts bytes, not characters.
        byte[] messageBytes = message.getBytes();
        buffer.putInt(offset + MSG_LEN_OFFSET, messageBytes.length);
        buffer.position(offset + MSG_OFFSET);
        buffer.put(messageBytes, 0, messageBytes.length);
    }
}
