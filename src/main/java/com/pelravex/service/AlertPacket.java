package com.pelravex.service;

import com.pelravex.service.popups.PopupData;
import com.pelravex.service.popups.PopupData2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * AlertPacket is a  class
 * for creating and accessing an alert packet.
 * 
 */
public class AlertPacket {
	
	/**
	 * The size of an alert packet without
	 * its command specific data - the header
	 * and the data length value.
	 */
	private static final byte SIZE = 10;
	
	/**
	 * The offset, in bytes, of the alert
	 * packet header in the alert packet.
	 * Alert packets always begin with
	 * the header.
	 */
	private static final byte HEADER_OFFSET = 0;
	
	/**
	 * The offset, in bytes, w/in the 
	 * alert packet where the data
	 * length value is stored.
	 */
	private static final byte LENGTH_OFFSET = AlertPacketHeader.SIZE;
	
	/**
	 * The offset, in bytes, of the command
	 * specific data in the alert packet.
	 */
	private static final byte CMD_DATA_OFFSET = 10;
	
	/**
	 * The buffer containing the
	 * alert packet bytes;
	 */
	private final ByteBuffer buffer;
	
	/**
	 * Creates an AlertPacket and intializes
	 * the header's signature and version properties.
	 * 
	 * @param opcode The alert packet command
	 * @param dataLength The length of the command specific data portion of 
	 * the alert packet
	 */
	public AlertPacket(byte opcode, int dataLength) {

		// The packet is the 10-byte header and length field followed by the payload, so a beep
		// payload of 12 bytes gives a 22-byte buffer. The length field at offset 6 is not written
		// here and stays zero.
		this.buffer = ByteBuffer.allocate(SIZE + dataLength); 
		// This order governs every multi-byte field, such as the length int and the payload ints
		// and longs, so it is set before any of them is written.
		this.buffer.order(
				ByteOrder.LITTLE_ENDIAN);
		
		/* Initialize the alert packet header fields */
		AlertPacketHeader aph = new AlertPacketHeader(this.buffer,
			HEADER_OFFSET);
		// setSignature moves the buffer position, and getBytes clears it again before sending.
		aph.setSignature(AlertPacketHeader.SIGNATURE);
		aph.setVersion(AlertPacketHeader.VERSION);
		aph.setOpCode(opcode);
	}
	
	/**
	 * Creates a AlertPacket from the input ByteBuffer and
	 * validates the alert packet header is valid.  The data portion
	 * of the packet can be accessed through the convenience 
	 * methods offered by this class.
	 * 
	 * @param buffer Must include the header and the command specific data.
	 * @throw IllegalArgumentException The input ByteBuffer is null.
	 * @throw InvalidPacketException The alert packet header was invalid.
	 */
	public AlertPacket(ByteBuffer buffer) throws InvalidPacketException {
		
		if (buffer == null) {
			throw new IllegalArgumentException("The input buffer cannot be null");
		}
		
		// The buffer is kept as given, not copied. Its byte order must already be little-endian,
		// as AlertService sets it, or the length and payload values read byte-reversed.
		this.buffer = buffer;
		
		// A buffer too short to hold the signature and version throws an unchecked buffer
		// exception from these reads rather than InvalidPacketException.
		if (AlertPacketHeader.validatePacketHeader(asAlertPacketHeader()) == false) {
			throw new InvalidPacketException(
				asAlertPacketHeader().getSignature(),
				asAlertPacketHeader().getVersion(),
				AlertPacketHeader.SIGNATURE,
				AlertPacketHeader.VERSION);
		}
	}

	/**
	 * Return the ByteBuffer that backs this packet.
	 * 
	 * @return The cleared ByteBuffer backing this packet.
	 */
	public ByteBuffer getBytes() {
		
		// clear resets the position to 0 and the limit to capacity, undoing position moves from
		// header access. sendPacket relies on limit being the whole packet length.
		this.buffer.clear();
		
		return this.buffer;
	}
	
	/**
	 * Returns the length of the command specific data portion
	 * of the packet.  This is only applicable to alert packets
	 * created from received data.  This is not applicable to
	 * outbound packets.
	 * 
	 * @return The length of the data portion of the packet.
	 */
	public int getDataLength() {
		
		// This reads a little-endian int at offset 6, directly after the header.
		return this.buffer.getInt(LENGTH_OFFSET);	
	}
		
	/**
	 * Returns this alert packet's header.
	 * 
	 * @return The alert packet header.
	 */
	public final AlertPacketHeader asAlertPacketHeader() {
		
		return new AlertPacketHeader(buffer, HEADER_OFFSET);
	}
	
	/**
	 * Returns this alert packet's beep data.
	 * 
	 * @return The alert packet beep data.
	 */
	public final BeepData asBeepData() {
		
		// All payload views share this buffer at offset 10, so writes through them change the
		// packet itself.
		return new BeepData(buffer, CMD_DATA_OFFSET); 
	}
	
	/**
	 * Returns this alert packet's test beep data.
	 * 
	 * @return The alert packet test beep data.
	 */
	public final TestBeepData asTestBeepData() {
		
		return new TestBeepData(buffer, CMD_DATA_OFFSET);
	}
	
	/**
	 * Returns this alert packet's popup data.
	 * 
	 * @return The alert packet popup data.
	 */
	public final PopupData asPopupData() {

		return new PopupData(buffer, CMD_DATA_OFFSET);
	}
	
	/**
	 * Returns this alert packet's popup 2 data.
	 * 
	 * @return The alert packet popup data.
	 */
	public final PopupData2 asPopupData2() {

		return new PopupData2(buffer, CMD_DATA_OFFSET);
	}
}
