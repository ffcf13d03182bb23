/*
 * Reads and writes one popup record in place, at a fixed offset inside a caller-supplied
 * ByteBuffer. The header holds the level ordinal in byte 0, the timestamp as a long in bytes 1 to
 * 8, and then three int byte lengths for the adapter, address and message strings. The strings
 * follow back to back from byte 21, so each string's start is computed from the lengths stored
 * before it. String reads and writes move the buffer's shared position.
 */
package com.pelravex.service.popups;

import java.nio.ByteBuffer;
import java.util.Date;

@SuppressWarnings("UnqualifiedFieldAccess")
public class PopupData2 {
    public static final int SIZE = 22;

    private static final int LEVEL_OFFSET = 0;
    private static final int TIMESTAMP_OFFSET = 1;
    private static final int ADAPTER_LENGTH_OFFSET = 9;
    private static final int ADDRESS_LENGTH_OFFSET = 13;
    private static final int MESSAGE_LENGTH_OFFSET = 17;
    private static final int STRINGS_OFFSET = 21;

    private final ByteBuffer buffer;
    private final int offset;
    
    public PopupData2(ByteBuffer buffer, int offset) {
        if (buffer == null) {
            throw new IllegalArgumentException("The input buffer cannot be null");
        }
        this.buffer = buffer;
        this.offset = offset;
    }
    
    
    
    public PopupLevel getLevel() {
        return PopupLevel.values()[buffer.get(offset + LEVEL_OFFSET)];
    }
    
    public Date getTimestamp() {
        // The long is taken as milliseconds since the epoch, matching what setTimestamp stores
        // from Date.getTime.
        return new Date(buffer.getLong(offset + TIMESTAMP_OFFSET));
    }
    
    public int getAdapterStringLength() {
        return buffer.getInt(offset + ADAPTER_LENGTH_OFFSET);
    }
    
    public int getAddressStringLength() {
        return buffer.getInt(offset + ADDRESS_LENGTH_OFFSET);
    }
    
    public int getMessageStringLength() {
        return buffer.getInt(offset + MESSAGE_LENGTH_OFFSET);
    }
    
    public String getAdapterString() {
        byte[] rawBytes = new byte[getAdapterStringLength()];
        buffer.position(offset + STRINGS_OFFSET);
        buffer.get(rawBytes, 0, rawBytes.length);
        return new String(rawBytes);
    }
    
    public String getAddressString() {
        byte[] rawBytes = new byte[getAddressStringLength()];
        // The address starts right after the adapter bytes, so its position depends on the stored
        // adapter length. For example, an adapter length of 4 puts the address at offset + 25.
        buffer.position(offset + STRINGS_OFFSET + getAdapterStringLength());
        buffer.get(rawBytes, 0, rawBytes.length);
        return new String(rawBytes);
    }
    
    public String getMessageString() {
        byte[] rawBytes = new byte[getMessageStringLength()];
        // The message follows both earlier strings. For example, an adapter length of 4 and an
        // address length of 10 put it at offset + 35.
        buffer.position(offset + STRINGS_OFFSET + getAdapterStringLength() 
                + getAddressStringLength());
        buffer.get(rawBytes, 0, rawBytes.length);
        return new String(rawBytes);
    }
    
    public void setLevel(PopupLevel level) {
        if (level == null) {
            throw new IllegalArgumentException("The PopupLevel cannot be null");
        }
        buffer.put(offset + LEVEL_OFFSET, (byte)level.ordinal());
    }
    
    @SuppressWarnings("AccessingNonPublicFieldOfAnotherObject")
    public void setTimestamp(Date date) {
        // A null date throws NullPointerException from getTime, not IllegalArgumentException as
        // the other setters do.
        buffer.putLong(offset + TIMESTAMP_OFFSET, date.getTime());
    }
    
    public void setMessageStrings(String adapter, String address, 
            String message) {
        if (message == null || "".equals(message)) {
            throw new IllegalArgumentException("The message cannot be null" +
                    " or the empty string");
        }
        
        // When adapter is null, its length field and bytes are left as they already are in the
        // buffer. The address and message are then placed after whatever adapter length is stored
        // there.
        if (adapter != null) {
            buffer.putInt(offset + ADAPTER_LENGTH_OFFSET, adapter.getBytes().length);
            buffer.position(offset + STRINGS_OFFSET);
            buffer.put(adapter.getBytes());
        }
        
        if (address != null) {
            buffer.putInt(offset + ADDRESS_LENGTH_OFFSET, address.getBytes().length);
            // The position is read back from the length field written just above, so the adapter
            // must be written before the address.
            buffer.position(offset + STRINGS_OFFSET 
                    + getAdapterStringLength());
            buffer.put(address.getBytes());
        }
        
        // The message is written last because its position reads both earlier length fields.
        buffer.putInt(offset + MESSAGE_LENGTH_OFFSET, message.getBytes().length);
        buffer.position(offset + STRINGS_OFFSET + getAdapterStringLength() 
                + getAddressStringLength());
        buffer.put(message.getBytes());
    }
}
