/*
 * Builds and reads reboot/shutdown command buffers: a fixed 32-byte header (opcode, flags, delay,
 * two timestamps, message length), optionally followed by a UTF-8 message at offset 32. The static
 * factories allocate a buffer and stamp the opcode, while wrap reads a buffer that is already
 * filled. The size is taken from the buffer once, at construction, and getStructSize reports it.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

final class CfgdRebootCmd extends Struct<CfgdRebootCmd> {
	private static final int OPCODE_OFFSET = 0;
	private static final int FLAGS_OFFSET = 2;
	private static final int DELAY_OFFSET = 4;
	private static final int START_TIME_OFFSET = 8;
	private static final int CUR_TIME_OFFSET = 12;
	private static final int MSGLEN_OFFSET = 16;
	private static final int MSG_OFFSET = 32;
	private static final int FIXED_SIZE = 32;
	
	public static final short OP_QUERY = 0;
	public static final short OP_SHUTDOWN = 1;
	public static final short OP_CANCEL = 2;
	
	public static final short FLAG_FORCE = 0x01;
	public static final short FLAG_HALT = 0x02;
	public static final short FLAG_PENDING = 0x04;
	
	/**
	 * Set from buffer.remaining() when the object is built, so it covers the header plus any
	 * message bytes.
	 */
	private final int length;
	
	
	private CfgdRebootCmd(ByteBuffer buffer, short op) {
		// Java requires the delegating constructor to run first; it sets length before the opcode
		// is written.
		this(buffer); // initializes length
		super.putShort(OPCODE_OFFSET, op);
	}
	
	private CfgdRebootCmd(ByteBuffer buffer) {
		super(buffer);
		length = buffer.remaining();
	}
	
	public static CfgdRebootCmd newQueryCmd() {
		return new CfgdRebootCmd(allocate(FIXED_SIZE), OP_QUERY);
	}
	
	public static CfgdRebootCmd newShutdownCmd(String message) {
		return newMessageCmd(OP_SHUTDOWN, message);
	}
	
	public static CfgdRebootCmd newCancelCmd() {
		return new CfgdRebootCmd(allocate(FIXED_SIZE), OP_CANCEL);
	}
	
	public static CfgdRebootCmd wrap(ByteBuffer struct) {
		return new CfgdRebootCmd(struct);
	}

	@Override
	public int getStructSize() {
		return length;
	}
	
	public short getOpCode() {
		return super.getShort(OPCODE_OFFSET);
	}
	
	private CfgdRebootCmd setOpCode(short op) {
		super.putShort(OPCODE_OFFSET, op);
		return this;
	}
	
	public short getFlags() {
		return super.getShort(FLAGS_OFFSET);
	}
	
	public CfgdRebootCmd setFlags(short flags) {
		super.putShort(FLAGS_OFFSET, flags);
		return this;
	}
	
	/**
	 * The stored 32-bit value is read signed, so a stored value of 0xFFFFFFFF comes back as -1.
	 */
	public long getDelay() {
		return super.getInt(DELAY_OFFSET);
	}
	
	/**
	 * Only the low 32 bits of the delay are kept.
	 */
	public CfgdRebootCmd setDelay(long delay) {
		super.putInt(DELAY_OFFSET, (int)delay);
		return this;
	}
	
	/**
	 * The stored value is unsigned 32-bit seconds, so it is masked to a long before being
	 * converted to milliseconds; for example, 0x80000000 gives 2147483648000 ms, not a negative
	 * value.
	 */
	public long getInitiatedTime() {
		return TimeUnit.SECONDS.toMillis(super.getInt(START_TIME_OFFSET)&0x0ffffffffL);
	}
	
	public long getCurrentTime() {
		return TimeUnit.SECONDS.toMillis(super.getInt(CUR_TIME_OFFSET)&0x0ffffffffL);
	}
	
	/**
	 * A length of 0 means no message and gives null. The length is read as a signed short.
	 */
	public String getMessage() {
		int len = super.getShort(MSGLEN_OFFSET);
		return (len != 0) ? super.getString(MSG_OFFSET, len) : null;
	}
	
	private CfgdRebootCmd setMessage(byte[] msg) {
		// The message bytes are written before the length field, and the length is cast to short,
		// so only 16 bits of it are kept.
		setData(msg, MSG_OFFSET, msg.length);
		putShort(MSGLEN_OFFSET, (short)msg.length);
		return this;
	}
	
	/**
	 * A null or empty message yields a header-only 32-byte command. Otherwise one byte is reserved
	 * past the message, so "reboot" (6 bytes) gives a 39-byte buffer with the text at 32..37 and a
	 * length of 6 at offset 16.
	 */
	private static CfgdRebootCmd newMessageCmd(short opcode, String message) {
		
		if ((message == null) || (message.length() == 0)) {
			return new CfgdRebootCmd(allocate(FIXED_SIZE), opcode);
		}
		
		byte[] msg = encodeUtf8(message);
		ByteBuffer struct = allocate(FIXED_SIZE + msg.length + 1);
		
		return new CfgdRebootCmd(struct, opcode).setMessage(msg);
	}
}
