/*
 * Decodes the 48-byte header that every system object record starts with: identifier, parent
 * identifier, type, flags, extra length, and driver information at offset 16 when flagged. wrap is
 * the entry point: it reads the type and length at absolute indexes 8 and 12 and picks the PCI,
 * SCSI or generic class. Each subclass then reads its own fields past offset 48.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CfgdSysObj extends Struct<CfgdSysObj> {
	
	
	// CfgdSysObj Values
	private static final int OBJ_ID_OFFSET = 0;
	private static final int PARENT_ID_OFFSET = 4;
	private static final int TYPE_OFFSET = 8;
	private static final int FLAGS_OFFSET = 10;
	private static final int LENGTH_OFFSET = 12;
	private static final int DRIVER_OFFSET = 16;
	static final int SIZE = 48;

	// Types
	public static final short CFGD_SYSOBJ_PCI_DEVICE = 1;
	public static final short CFGD_SYSOBJ_SCSI_DEVICE = 2;
	public static final short CFGD_SYSOBJ_MP_DEVICE = 3;

	// Flags
	private static final short CFGD_SYSOBJ_FLAGS_DRIVER = 0x0001;
	
	/**
	 * Null unless the driver flag bit is set in the header.
	 */
	private final CfgdDriverInfo driverInfo;
	
	
	CfgdSysObj(ByteBuffer data, int length) {
		super(data, length);
		if ((getFlags() & CFGD_SYSOBJ_FLAGS_DRIVER) != 0) {
			// This moves the caller's buffer position to index 16 before slicing, so the driver
			// view starts there and is read little-endian.
			data.position(DRIVER_OFFSET);
			driverInfo = new CfgdDriverInfo(data.slice().order(ByteOrder.LITTLE_ENDIAN));
		} else {
			driverInfo = null;
		}
	}
	
	public static CfgdSysObj wrap(ByteBuffer buffer) {
		
		short type = buffer.getShort(TYPE_OFFSET);
		// The total size is the fixed header plus the signed 16-bit extra length stored at index
		// 12.
		int length = SIZE + buffer.getShort(LENGTH_OFFSET);
		
		switch (type) {
		case CFGD_SYSOBJ_PCI_DEVICE:
			return new CfgdPciDevice(buffer, length);
		case CFGD_SYSOBJ_SCSI_DEVICE:
			return new CfgdScsiDevice(buffer, length);
		// Every other type, including CFGD_SYSOBJ_MP_DEVICE, gets only the common header view.
		default:
			return new CfgdSysObj(buffer, length);
		}
	}
	
	public int getType() {
		return super.getShort(TYPE_OFFSET);
	}
	
	public int getIdentifier() {
		return super.getInt(OBJ_ID_OFFSET);
	}
	
	public int getParentId() {
		return super.getInt(PARENT_ID_OFFSET);
	}
	
	private int getFlags() {
		return super.getShort(FLAGS_OFFSET);
	}
	
	public CfgdDriverInfo getDriverInfo() {
		return driverInfo;
	}
	
	/**
	 * When there is no driver information, the braces print "null".
	 */
	@Override
	public String toString() {
		return String.format(
				"SysObj: ID -> %08x, Parent -> %08x, Flags -> %x, {%s}",
				getIdentifier(),
				getParentId(),
				getFlags(),
				getDriverInfo()
				);
	}

}
