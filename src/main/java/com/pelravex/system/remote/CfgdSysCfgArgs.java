/*
 * Carries system-configuration XML between caller and service, using the same 16-byte header and
 * XML-at-16 layout as CfgdSnmpArgs. newInput builds a request with the generation and optional
 * payload, and newOutput wraps a reply for reading flags, generation and XML.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

final class CfgdSysCfgArgs extends Struct<CfgdSysCfgArgs> {

	private static final int FLAGS_OFFSET = 0;
	private static final int LENGTH_OFFSET = 2;
	private static final int GEN_OFFSET = 4;
	private static final int XML_OFFSET = 16;
	static final int FIXED_SIZE = 16;
	
	private CfgdSysCfgArgs(ByteBuffer struct) {
		super(struct);
	}

	/**
	 * Without a payload only the 16-byte header is allocated; with one, the buffer holds the UTF-8
	 * bytes plus one extra byte.
	 */
	public static CfgdSysCfgArgs newInput(int generation, String payload) {
		CfgdSysCfgArgs cfg;
		
		if ((payload != null) && (payload.length() > 0)) {
			byte[] xml = encodeUtf8(payload);
			cfg = new CfgdSysCfgArgs(allocate(FIXED_SIZE+xml.length+1));
			cfg.setData(xml, XML_OFFSET, xml.length);
			cfg.setLength((short) xml.length);
		} else {
			cfg = new CfgdSysCfgArgs(allocate(FIXED_SIZE));
		}
		
		return cfg.setGeneration((short) generation);
	}
	
	public static CfgdSysCfgArgs newOutput(ByteBuffer struct) {
		return new CfgdSysCfgArgs(struct);
	}
	
	public short getFlags() {
		return super.getShort(FLAGS_OFFSET);
	}
	
	private short getLength() {
		return super.getShort(LENGTH_OFFSET);
	}
	
	private CfgdSysCfgArgs setLength(short length) {
		super.putShort(LENGTH_OFFSET, length);
		return this;
	}
	
	public int getGeneration() {
		return super.getShort(GEN_OFFSET)&0xffff;
	}
	
	public CfgdSysCfgArgs setGeneration(int gen) {
		super.putShort(GEN_OFFSET, (short)gen);
		return this;
	}
	
	/**
	 * The length is checked against the real struct size so that a corrupt length field yields ""
	 * instead of a read past the end.
	 */
	public String getXmlData() {
		int length = getLength()&0xffff;
		return (length == 0 || FIXED_SIZE+length > super.getStructSize()) ?
				"" : super.getString(XML_OFFSET, length);
	}

}
