package com.pelravex.service;

import java.nio.ByteBuffer;

/**
 * A view over six header bytes at a given offset: a 4-byte signature, the version at 4 and the
 * opcode at 5. It holds no copy, so reads and writes go straight to the shared buffer. AlertPacket
 * places its length field at offset SIZE.
 */
public class AlertPacketHeader {
	
	/**
	 * The size of the header's raw bytes.
	 */
	public static final byte SIZE = 6;
	
	/**
	 * The signature value used to identify
	 * ATTO Netxiom Alert Packets.
	 */
	public static final String SIGNATURE = "ATT0";
	
	/**
	 * The packet version of ATTO Alert
	 * Protocol packets recognized by
	 * this application.
	 */
	public static final byte VERSION = 1;
	
	/**
	 * The offset, in bytes, that ATTO
	 * Netxiom packet signatures begin 
	 * within the packet.
	 */
	private static final byte SIGNATURE_OFFSET = 0;
	
	/**
	 * The offset, in bytes, that all
	 * ATTO Netxiom packets contain their
	 * packet version.
	 */
	private static final byte VERSION_OFFSET = 4;
	
	/**
	 * The offset, in bytes, of the opcode
	 * value within the header.
	 */
	private static final byte OPCODE_OFFSET = VERSION_OFFSET + 1;
	
	/**
	 * The opcode of the alerting beep 
	 * action.  Opcode is the means by
	 * which the contents of a command
	 * specfic data is identified within
	 * the AlertPacket class.
	 */
	public static final byte OPCODE_BEEP = 1;
	
	/**
	 * The opcode of the alerting test beep 
	 * action.  Opcode is the means by
	 * which the contents of a command
	 * specfic data is identified within
	 * the AlertPacket class.
	 */
	public static final byte OPCODE_TESTBEEP = 2;

	/**
	 * The opcode of the alerting stop beep 
	 * action.  Opcode is the means by
	 * which the contents of a command
	 * specfic data is identified within
	 * the AlertPacket class.
	 */
	public static final byte OPCODE_STOPBEEP = 3;
	
	/**
	 * The opcode of the alerting popup 
	 * action.  Opcode is the means by
	 * which the contents of a command
	 * specfic data is identified within
	 * the AlertPacket class.
	 */
	public static final byte OPCODE_POPUP = 4;
	
	/**
	 * The opcode of the ping
	 * action.  Opcode is the means by
	 * which the contents of a command
	 * specfic data is identified within
	 * the AlertPacket class.
	 */
	public static final byte OPCODE_PING = 5;	
	
	/**
	 * The opcode of the termination
	 * action.  Opcode is the means by
	 * which the contents of a command
	 * specfic data is identified within
	 * the AlertPacket class.
	 */
	public static final byte OPCODE_TERM = 6;	

	/**
	 * The opcode of the alerting beep 
	 * action in response to receiving
	 * a CLI adapter alert.
	 */
	public static final byte OPCODE_BEEPADAP = 7;

	/**
	 * The opcode of the stop alert 
	 * action CLI disconnect alert
	 * case.
	 */
	public static final byte OPCODE_STOPICON = 8;
	
	/**
	 * The opcode of the alerting beep 
	 * action when testing port or
	 * adapter alerts.
	 */
	public static final byte OPCODE_BEEPADAPTEST = 9;
	
	/**
	 * The ByteBuffer providing
	 * access to the raw bytes
	 * of the ATTO Netxiom Alert
	 * Header.
	 */
	private final ByteBuffer buffer;
	
	/**
	 * The offset, in bytes, within the
	 * specified ByteBuffer this
	 * AlertPacketHeader begins.
	 */
	private final int offset;
	
	/**
	 * Creates an AlertPacketHeader using the specified
	 * ByteBuffer.  The AlertPacketHeader either obtains
	 * or sets the header data to/from the buffer.
	 * 
	 * @param buffer The ByteBuffer containing the alert header bytes.
	 * @param offset The offset, in bytes, of the header within the buffer.
	 */
	public AlertPacketHeader(ByteBuffer buffer, int offset) {
		
		// The offset is not checked here. An offset too close to the buffer end fails later, on
		// the first read or write.
		if (buffer == null) {
			throw new IllegalArgumentException("The input buffer cannot be null");
		}
		
		this.buffer = buffer;
		this.offset = offset;
	}
	
	/**
	 * This utility method performs basic validation of an ATTO Netxiom
	 * packet header.
	 * 
	 * Currently the Signature and Version number is validated.
	 * 
	 * @param header The AlertPacketHeader to be validated.
	 * @return true if the header is valid; false otherwise.
	 */
	public static boolean validatePacketHeader(AlertPacketHeader header) {

		if (header == null) {
			throw new IllegalArgumentException("The input AlertPacketHeader cannot be null");
		}
		
		// The signature must match exactly, but any version up to VERSION passes. Because byte is
		// signed, that includes zero and negative versions such as 0xFF, which reads as -1.
		return (header.getSignature().equals(SIGNATURE) && (header.getVersion() <= VERSION));
	}
	
	/**
	 * Returns the packet signature obtained from the raw
	 * bytes of the ByteBuffer specified when the
	 * AlertPacketHeader was constructed.
	 * 
	 * @return The packet signature.
	 */
	public String getSignature() {
		
		// The array size comes from the expected signature, so exactly 4 bytes are read. The
		// String is decoded with the platform default charset.
		byte[] rawBytes = new byte[SIGNATURE.length()];
		
		// This is a relative get, so it leaves the buffer position 4 bytes past the signature.
		this.buffer.position(this.offset + SIGNATURE_OFFSET);
		this.buffer.get(rawBytes, 0, rawBytes.length);
		
		return new String(rawBytes);
	}
	
	/**
	 * Returns the packet version obtained from the raw
	 * bytes of the ByteBuffer specified when the
	 * AlertPacketHeader was constructed.
	 * 
	 * @return The packet version.
	 */
	public byte getVersion() {
		
		return this.buffer.get(this.offset + VERSION_OFFSET);
	}
	
	/**
	 * Returns the packet opcode obtained from the raw
	 * bytes of the ByteBuffer specified when the
	 * AlertPacketHeader was constructed.
	 * 
	 * @return The packet opcode.
	 */
	public byte getOpCode() {
		
		return this.buffer.get(this.offset + OPCODE_OFFSET);
	}
	
	/**
	 * Sets this alert packet's signature.
	 * 
	 * @param signature The alert packet's signature value.
	 */
	public void setSignature(String signature) {
		
		this.buffer.position(this.offset + SIGNATURE_OFFSET);
		// Exactly SIGNATURE.length() bytes are written. A longer argument is cut to that length,
		// and a shorter one throws IndexOutOfBoundsException.
		this.buffer.put(signature.getBytes(), 0, SIGNATURE.length());
	}
	
	/**
	 * Sets this alert packet's version.
	 * 
	 * @param version The alert packet's version value.
	 */
	public void setVersion(byte version) {
		
		// This is an absolute put, so the buffer position is not moved.
		this.buffer.put(this.offset + VERSION_OFFSET, version);
	}
	
	/**
	 * Sets this alert packet's opcode.
	 * 
	 * @param opCode The alert packet's opcode value.
	 */
	public void setOpCode(byte opCode) {
		
		this.buffer.put(this.offset + OPCODE_OFFSET, opCode);
	}
}
