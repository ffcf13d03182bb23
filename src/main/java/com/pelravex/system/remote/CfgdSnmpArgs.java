/*
 * Carries SNMP service requests and replies in a 16-byte header (flags, XML length and
 * generation), optionally followed by UTF-8 XML at offset 16. newInput builds an outgoing request
 * from a generation and a payload, while newOutput wraps a reply buffer for reading. The flags
 * hold two 2-bit state fields, one for the SNMP daemon and one for the trap daemon.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

final class CfgdSnmpArgs extends Struct<CfgdSnmpArgs> {
	/**
	 * Bits 0-1 give the snmpd state; compare (getFlags() & FLAGS_SNMPD_MASK) with the values
	 * below.
	 */
	public static final int FLAGS_SNMPD_MASK	= 0x0003;
	public static final int FLAGS_SNMPD_UNKNOWN = 0x0000;
	public static final int FLAGS_SNMPD_NOT_INST = 0x0001;
	public static final int FLAGS_SNMPD_INSTALLED = 0x0002;
	public static final int FLAGS_SNMPD_RUNNING = 0x0003;

	/**
	 * Bits 2-3 give the trap daemon state, tested the same way with this mask.
	 */
	public static final int FLAGS_TRAPD_MASK	= 0x000c;
	public static final int FLAGS_TRAPD_UNKNOWN	= 0x0000;
	public static final int FLAGS_TRAPD_NOT_INST  = 0x0004;
	public static final int FLAGS_TRAPD_INSTALLED = 0x0008;
	public static final int FLAGS_TRAPD_RUNNING   = 0x000C;

	private static final int FLAGS_OFFSET = 0;
	private static final int LENGTH_OFFSET = 2;
	private static final int GEN_OFFSET = 4;
	private static final int XML_OFFSET = 16;
	static final int FIXED_SIZE = 16;
	
	private CfgdSnmpArgs(ByteBuffer struct) {
		super(struct);
	}

	/**
	 * A null or empty payload gives a header-only buffer. Otherwise one byte is reserved past the
	 * XML; "<a/>" (4 bytes) gives a 21-byte buffer with a length of 4.
	 */
	public static CfgdSnmpArgs newInput(int generation, String payload) {
		CfgdSnmpArgs snmp;
		
		if ((payload != null) && (payload.length() > 0)) {
			byte[] xml = encodeUtf8(payload);
			snmp = new CfgdSnmpArgs(allocate(FIXED_SIZE+xml.length+1));
			snmp.setData(xml, XML_OFFSET, xml.length);
			snmp.setLength((short) xml.length);
		} else {
			snmp = new CfgdSnmpArgs(allocate(FIXED_SIZE));
		}
		
		return snmp.setGeneration((short) generation);
	}
	
	public static CfgdSnmpArgs newOutput(ByteBuffer struct) {
		return new CfgdSnmpArgs(struct);
	}
	
	public short getFlags() {
		return super.getShort(FLAGS_OFFSET);
	}
	
	private short getLength() {
		return super.getShort(LENGTH_OFFSET);
	}
	
	private CfgdSnmpArgs setLength(short length) {
		super.putShort(LENGTH_OFFSET, length);
		return this;
	}
	
	/**
	 * Stored as 16 bits and read back unsigned, so setting 70000 reads back 4464.
	 */
	public int getGeneration() {
		return super.getShort(GEN_OFFSET)&0xffff;
	}
	
	public CfgdSnmpArgs setGeneration(int gen) {
		super.putShort(GEN_OFFSET, (short)gen);
		return this;
	}
	
	/**
	 * Returns "" when the length is 0 or would run past the buffer; for example, a stored length
	 * of 10 in a 20-byte struct is rejected because 16 + 10 > 20.
	 */
	public String getXmlData() {
		int length = getLength()&0xffff;
		return (length == 0 || FIXED_SIZE+length > super.getStructSize()) ?
				"" : super.getString(XML_OFFSET, length);
	}

}
