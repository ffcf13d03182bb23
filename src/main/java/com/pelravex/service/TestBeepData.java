package com.pelravex.service;

import java.nio.ByteBuffer;

/**
 * TestBeepData provides access to the alert test beep data.  This
 * data is considered to be the payload for a packet whose 
 * header opcode is set to TESTBEEP.
 */
public class TestBeepData {
	
	/**
	 * The size of a raw test
	 * beep record.
	 */
	public static final byte SIZE = 5;
	
	/**
	 * The offset, in bytes, within
	 * the record of the beep duration.
	 */
	private static final byte DURATION_OFFSET = 0;
	
	/**
	 * The offset, in bytes, within
	 * the record of the icon switch flag.
	 */
	private static final byte SWITCH_ICON_OFFSET = 4;
	
	/**
	 * The buffer containing the
	 * beep test data bytes.
	 */
	private final ByteBuffer buffer;
	
	/**
	 * The offset, in bytes, within this
	 * alert packet where this beep data 
	 * begins.
	 */
	private final int offset;
	
	/**
	 * Constructs a TestBeepData object from the input 
	 * ByteBuffer.
	 * 
	 * @param buffer The beep data bytes.
	 * @param offset The offset, in bytes, of the test beep data within the buffer.
	 * @throw IllegalArgumentException The input ByteBuffer is null.
	 */
	public TestBeepData(ByteBuffer buffer, int offset) {
		
		// The offset is not checked. Access beyond the buffer end throws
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
	 * @return The length of the beep
	 */
	public int getDuration() {
		
		// This reads a 4-byte int at bytes 0 to 3. With the 1-byte flag at 4, the record is SIZE
		// 5.
		return this.buffer.getInt(this.offset + DURATION_OFFSET);
	}
	
	/**
	 * Indicates the local tray icon switch
	 * should switch icons while the beep
	 * is in progress.
	 * 
	 * @return true if switching icons; false otherwise.
	 */
	public boolean shouldIconSwitch() {
		
		// Only the value 1 means true. Any other byte, for example 2 or -1, reads as false.
		switch(this.buffer.get(this.offset + SWITCH_ICON_OFFSET)) {
		
			case 1 :
				return true;
				
			case 0:
			default:
				return false;
		}
	}

	/**
	 * Sets the length of the beep.
	 *
	 * @param duration The duration of the beep
	 */
	public void setDuration(int duration) {
		
		this.buffer.putInt(this.offset + DURATION_OFFSET, duration);	
	}
	
	/**
	 * Sets whether or not the local tray
	 * icon switch should switch icons
	 * while the beep is in progress.
	 * 
	 * @param iconSwitch true if switching icons; false otherwise.
	 */
	public void setIconSwitch(boolean iconSwitch) {
		
		// Only 0 or 1 is written, which matches what shouldIconSwitch accepts.
		this.buffer.put(this.offset + SWITCH_ICON_OFFSET, 
				(iconSwitch ? (byte)1 : (byte)0));	
	}
}
