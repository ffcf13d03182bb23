/*
 * Describes one SCSI pass-through request in a fixed 352-byte buffer. The caller fills in the
 * target object, the CDB, the data direction, the timeout and the data length through the chained
 * setters. The status, service response, transferred count and sense bytes are then read back from
 * the same buffer. The CDB area is offsets 0..31, and sense data starts at 56, leaving up to 296
 * bytes for it.
 */
package com.pelravex.system.remote;

import com.pelravex.service.host.ScsiPassthruService;

import java.nio.ByteBuffer;

class CfgdScsiPassthruCmd extends Struct<CfgdScsiPassthruCmd> {
	private static final int FIXED_SIZE = 352;
	
	private static final int CDB_OFFSET = 0;
	private static final int CDB_LENGTH_OFFSET = 32;
	private static final int SENSE_LENGTH_OFFSET = 33;
	private static final int SERVICE_RSP_OFFSET = 34;
	private static final int SCSI_STATUS_OFFSET = 35;
	private static final int FLAGS_OFFSET = 36;
	private static final int TIMEOUT_OFFSET = 40;
	private static final int DATA_LENGTH_OFFSET = 44;
	private static final int DEVICE_OFFSET = 48;
	private static final int TRANSFERRED_OFFSET = 52;
	private static final int SENSE_DATA_OFFSET = 56;
	

	private CfgdScsiPassthruCmd(ByteBuffer data) {
		super(data);
	}
	
	public static CfgdScsiPassthruCmd allocate() {
		return new CfgdScsiPassthruCmd(Struct.allocate(FIXED_SIZE));
	}
	
	/**
	 * Takes the system-object identifier of the target device, as returned by
	 * CfgdSysObj.getIdentifier.
	 */
	public CfgdScsiPassthruCmd setDevice(int sysobj) {
		super.putInt(DEVICE_OFFSET, sysobj);
		return this;
	}
	
	/**
	 * Returns only as many bytes as the stored length byte says, not the whole 32-byte area.
	 */
	public byte[] getCdb() {
		return super.getData(CDB_OFFSET, getCdbLength());
	}
	
	/**
	 * The length byte is written after the data and read back masked, so lengths 0..255
	 * round-trip. A CDB longer than 32 bytes would run into the length byte at offset 32.
	 */
	public CfgdScsiPassthruCmd setCdb(byte[] cdb) {
		super.setData(cdb, CDB_OFFSET, cdb.length);
		super.putByte(CDB_LENGTH_OFFSET, (byte) cdb.length);
		return this;
	}
	
	/**
	 * IN maps to 0x01 and OUT to 0x02; any other phase stores 0 in the 32-bit flags word.
	 */
	public CfgdScsiPassthruCmd setDirection(ScsiPassthruService.DataPhase phase) {
		int flags = 0;
		switch (phase) {
		case IN:
			flags = 0x01;
			break;
		case OUT:
			flags = 0x02;
			break;
		default:
			break;
		}
		super.putInt(FLAGS_OFFSET, flags);
		return this;
	}
	
	/**
	 * The byte is read signed and widened, so 0xFF comes back as -1.
	 */
	public int getServiceResponse() {
		return super.getByte(SERVICE_RSP_OFFSET);
	}
	
	public byte getScsiStatus() {
		return super.getByte(SCSI_STATUS_OFFSET);
	}
	
	public CfgdScsiPassthruCmd setTimeout(int timeo) {
		super.putInt(TIMEOUT_OFFSET, timeo);
		return this;
	}
	
	public CfgdScsiPassthruCmd setDataLength(int length) {
		super.putInt(DATA_LENGTH_OFFSET, length);
		return this;
	}
	
	public int getTransferLength() {
		return super.getInt(TRANSFERRED_OFFSET);
	}
	
	/**
	 * The sense length is a single unsigned byte, so at most 255 sense bytes are returned.
	 */
	public byte[] getSenseData() {
		int length = super.getByte(SENSE_LENGTH_OFFSET)&0xff;
		return super.getData(SENSE_DATA_OFFSET, length);
	}
	
	private int getCdbLength() {
		return super.getByte(CDB_LENGTH_OFFSET)&0xff;
	}

}
