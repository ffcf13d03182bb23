/*
 * Reads a SCSI device record laid out after the 48-byte system-object header: product, vendor and
 * revision strings, then type, bus, LUN, target, block size, capacity and an OS name. A version
 * byte at 104 decides whether the serial number field at 144 exists. toString lists everything and
 * shows a placeholder for records too old to carry a serial.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

public class CfgdScsiDevice extends CfgdSysObj {
	
	/**
	 * The product name starts right after the common header, before the vendor field at 64.
	 */
	private static final int PRODUCT_OFFSET = 48;
	
	private static final int VENDOR_OFFSET = 64;
	private static final int REVISION_OFFSET = 72;
	private static final int DEVTYPE_OFFSET = 76;
	private static final int SCSIBUS_OFFSET = 78;
	private static final int SCSILUN_OFFSET = 80;
	private static final int SCSITARG_OFFSET = 88;
	private static final int BLOCKSZ_OFFSET = 92;
	private static final int CAPACITY_OFFSET = 96;
	private static final int VERSION_OFFSET = 104;
	private static final int OSNAME_OFFSET = 112;
	
	private static final int SERIAL_OFFSET = 144;
	
	// Version
	private static final int VERSION_1 = 1;
	
	
	CfgdScsiDevice(ByteBuffer data, int length) {
		super(data, length);
	}
	
	public String getVendor() {
		String vendor = super.getString(VENDOR_OFFSET, 8);
		
		return vendor;
	}
	
	public String getProduct() {
		String product = super.getString(PRODUCT_OFFSET, 16);
		
		return product;
	}
	
	public String getRevision() {
		String revision = super.getString(REVISION_OFFSET, 4);
		
		return revision;
	}
	
	public short getDevType() {
		return super.getShort(DEVTYPE_OFFSET);
	}
	
	public short getScsiBus() {
		return super.getShort(SCSIBUS_OFFSET);
	}
	
	/**
	 * The LUN is read as a raw signed 64-bit value from offset 80.
	 */
	public long getScsiLun() {
		return super.getLong(SCSILUN_OFFSET);
	}
	
	public int getScsiTarget() {
		return super.getInt(SCSITARG_OFFSET);
	}
	
	public int getBlockSize() {
		return super.getInt(BLOCKSZ_OFFSET);
	}
	
	public long getCapacity() {
		return super.getLong(CAPACITY_OFFSET);
	}
	
	public String getSymbolicName() {
		String symbolicName = super.getString(OSNAME_OFFSET, 32);

		return symbolicName;
	}
	
	/**
	 * Version-0 records end before the serial field, so an empty string is returned instead of
	 * reading past them.
	 */
	public String getSerialNumber() {
		if (getVersion() >= VERSION_1)
			return super.getString(SERIAL_OFFSET, 48);
		return "";
	}
	
	@Override
	public String toString() {
		String serial = "(not available)";
		
		if (getVersion() >= VERSION_1)
			serial = getSerialNumber();
		
		return String.format("SCSI Device: {%s},%n  Product -> %s, Vendor -> %s, Rev -> %s,%n  " +
				"Type -> %d, B:T:L -> %d:%d:%d, Block Size -> %d, Capacity -> %d, OS Name -> %s,%n  " +
				"Serial Number -> \"%s\"",
				super.toString(), getProduct(), getVendor(), getRevision(), getDevType(),
				getScsiBus(), getScsiTarget(), getScsiLun(), getBlockSize(),
				getCapacity(), getSymbolicName(), serial);
	}
	
	/**
	 * The version byte is read signed, without masking.
	 */
	private int getVersion() {
		return super.getByte(VERSION_OFFSET);
	}

}
