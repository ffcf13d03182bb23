/*
 * Gives a read-only view of one 16-byte SMART attribute entry inside a larger shared buffer,
 * reading at a base offset plus the field offset. Nothing is copied at construction, so later
 * changes to the buffer show through.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

class CfgdSmartAttribute {
	
	/**
	 * Entry stride; callers step the offset by this to reach the next attribute.
	 */
	public static final int SIZE = 16;
	
	private static final int ATTR_ID_OFFSET = (0);
	private static final int CURRENT_OFFSET = (1);
	private static final int WORST_OFFSET   = (2);
	private static final int THRESHOLD_OFFSET = (3);
	private static final int RAW_DATA_OFFSET  = (4);
	private static final int RAW_STAT_OFFSET  = (RAW_DATA_OFFSET+6);
	private static final int CALC_STAT_OFFSET = (RAW_STAT_OFFSET+1);
	
	private final ByteBuffer buffer;
	private final int offset;
	
	
	CfgdSmartAttribute(ByteBuffer buffer, int offset) {
		this.offset = offset;
		this.buffer = buffer;
	}
	
	/**
	 * Masked so IDs 128..255 come back positive. The other single-byte values are returned as
	 * signed bytes.
	 */
	public int getAttributeID() {
		return buffer.get(offset+ATTR_ID_OFFSET)&0x00ff;
	}
	
	public byte getCurrentVal() {
		return buffer.get(offset+CURRENT_OFFSET);
	}
	
	public byte getWorstVal() {
		return buffer.get(offset+WORST_OFFSET);
	}
	
	public byte getThreshold() {
		return buffer.get(offset+THRESHOLD_OFFSET);
	}
	
	/**
	 * Reverses the six raw bytes: the buffer byte at position i goes to data[5 - i], so the byte
	 * at offset+9 becomes data[0].
	 */
	public byte[] getRawData() {
		byte[] data = new byte[6];
		for (int i = 0; i < data.length; i++) {
			data[-(i+1-data.length)] = buffer.get(offset+RAW_DATA_OFFSET+i);
		}
		return data;
	}
	
	public byte getStatus() {
		return buffer.get(offset+RAW_STAT_OFFSET);
	}

}
