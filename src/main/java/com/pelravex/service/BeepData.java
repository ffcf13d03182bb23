package com.pelravex.service;

import java.nio.ByteBuffer;

/**
 * BeepData provides access to the alert beep data.  This
 * data is considered to be the payload for a packet whose 
 * header opcode is set to BEEP.
 */
public class BeepData {
	
	/**
	 * The size of a raw beep
	 * record.
	 */
	public static final byte SIZE = 12;
	
	/**
	 * The offset, in bytes, within
	 * the record of the beep duration.
	 */
	private static final byte DURATION_OFFSET = 0;
	
	/**
	 * The offset, in bytes, within
	 * the record of the sequence number.
	 */
	private static final byte SEQNUM_OFFSET = 4;
	
	/**
	 * The buffer containing the
	 * beep data bytes.
	 */
	private final ByteBuffer buffer;
	
	/**
	 * The offset, in bytes, within this
	 * alert packet where this beep data 
	 * begins.
	 */
	private final int offset;
	
	/**
	 * Constructs a BeepData object from the input 
	 * ByteBuffer.
	 * 
	 * @param buffer The beep data bytes.
	 * @param offset The offset, in bytes, of the beep data within the buffer.
	 * @throw IllegalArgumentException The input ByteBuffer is null.
	 */
	public BeepData(ByteBuffer buffer, int offset) {
		
		// The offset is not checked. Reads or writes past the buffer end throw
		// IndexOutOfBoundsException.
		if (buffer == null) {
			throw new IllegalArgumentException("The input buffer cannot be null");
		}
		
		this.buffer = buffer;
		this.offset = offset;
	}
	
	/**
	 * Returns the length of the beep.
	 * 
	 * @return The length of the beep.
	 */
	public int getDuration() {
		
		// This reads a 4-byte int at bytes 0 to 3, in the buffer's byte order, which is
		// little-endian for alert packets.
		return this.buffer.getInt(this.offset + DURATION_OFFSET);
	}
	
	/**
	 * Set the length of the beep.
	 * 
	 * @param duration The length of the beep.
	 */
	public void setDuration(int duration) {
		
		this.buffer.putInt(this.offset + DURATION_OFFSET, duration);
	}
	
	/**
	 * Returns the sequence number of this beep.
	 * 
	 * @return The sequence number.
	 */
	public long getSequenceNumber() {
		
		// This reads an 8-byte long at bytes 4 to 11, hence SIZE 12. At payload offset 10 the
		// packet needs 22 bytes.
		return this.buffer.getLong(this.offset + SEQNUM_OFFSET);
	}
	
	/**
	 * Set the sequence number of this beep.
	 * 
	 * @param sequenceNumber The sequence number.
	 */
	public void setSequenceNumber(long sequenceNumber) {
		
		this.buffer.putLong(this.offset + SEQNUM_OFFSET, sequenceNumber);
	}
}
