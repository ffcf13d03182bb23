/*
 * Reads a PCI device record that follows the common 48-byte system-object header, which is why the
 * first field, the slot name, starts at offset 48. Every numeric getter reads a fixed offset and
 * masks the value so it comes back unsigned. The PCIe link fields are trusted only when
 * hasPcieLink() passes; otherwise widths read as 0 and speeds as PciTransferRate.valueOf(0).
 * toString gathers all of these behind the base object's own summary.
 */
package com.pelravex.system.remote;

import com.pelravex.system.device.pci.PciTransferRate;

import java.nio.ByteBuffer;

public class CfgdPciDevice extends CfgdSysObj {
	
	private static final int SLOT_OFFSET = 48;
	
	private static final int VID_OFFSET = 64;
	private static final int DID_OFFSET = 66;
	private static final int SSVID_OFFSET = 68;
	private static final int SSDID_OFFSET = 70;
	private static final int CC_OFFSET = 72;
	private static final int REV_OFFSET = 75;
	private static final int BUS_OFFSET = 76;
	private static final int DEV_OFFSET = 77;
	private static final int FUNC_OFFSET = 78;
	private static final int VERS_OFFSET = 79;
	
	private static final int FLAGS_OFFSET = 80;
	private static final int LNK_WIDTH_MAX_OFFSET = 81;
	private static final int LNK_WIDTH_CUR_OFFSET = 82;
	private static final int LNK_SPEED_MAX_OFFSET = 83;
	private static final int LNK_SPEED_MIN_OFFSET = 84;
	
	// Versions
	private static final int VERSION_1 = 1;
	
	// Flags
	private static final int FLAGS_PCIE_LINK = 0x0002;
	
	
	/**
	 * The length is passed straight to CfgdSysObj; CfgdSysObj.wrap builds it as 48 plus the
	 * record's own length field.
	 */
	CfgdPciDevice(ByteBuffer data, int length) {
		super(data, length);
	}
	
	/**
	 * The slot name occupies 16 bytes; an empty result becomes null, so toString prints "null"
	 * rather than a blank.
	 */
	public String getSlot() {
		String slot = super.getString(SLOT_OFFSET, 16);
		
		return (slot.length() > 0) ? slot : null;
	}
	
	public int getVendorID() {
		return super.getShort(VID_OFFSET) & 0xffff;
	}
	
	public int getDeviceID() {
		return super.getShort(DID_OFFSET) & 0xffff;
	}
	
	public int getSubsysVID() {
		return super.getShort(SSVID_OFFSET) & 0xffff;
	}
	
	public int getSubsysDID() {
		return super.getShort(SSDID_OFFSET) & 0xffff;
	}
	
	/**
	 * Reads the four bytes from 71 through 74 and shifts out the lowest-order byte, leaving a
	 * 24-bit value; the unsigned shift keeps it in 0..0xFFFFFF for the %06x format. With
	 * little-endian order the dropped byte is offset 71, so the result is the three bytes at
	 * 72..74.
	 */
	public int getClassCode() {
		return super.getInt(CC_OFFSET - 1) >>> 8;
	}
	
	public int getRevision() {
		return super.getByte(REV_OFFSET) & 0xff;
	}
	
	public int getBusNumber() {
		return super.getByte(BUS_OFFSET) & 0xff;
	}
	
	public int getDevNumber() {
		return super.getByte(DEV_OFFSET) & 0xff;
	}
	
	public int getFuncNumber() {
		return super.getByte(FUNC_OFFSET) & 0xff;
	}
	
	/**
	 * Both checks are needed: records with a version byte of 0 carry no link fields, and the flag
	 * bit 0x0002 must also be set. The version byte is masked, so values of 128 and above still
	 * count as at least VERSION_1.
	 */
	public boolean hasPcieLink() {
		return (super.getByte(VERS_OFFSET) & 0xff) >= VERSION_1 &&
				(super.getByte(FLAGS_OFFSET) & FLAGS_PCIE_LINK) != 0;
	}
	
	public int getLinkWidthMax() {
		if (hasPcieLink())
			return super.getByte(LNK_WIDTH_MAX_OFFSET) & 0xff;
		return 0;
	}
	
	public int getLinkWidthCur() {
		if (hasPcieLink())
			return super.getByte(LNK_WIDTH_CUR_OFFSET) & 0xff;
		return 0;
	}
	
	/**
	 * When there is no link, val stays 0 and the value of 0 is still passed to
	 * PciTransferRate.valueOf rather than returning null.
	 */
	public PciTransferRate getLinkSpeedMax() {
		int val = 0;
		if (hasPcieLink())
			val = super.getByte(LNK_SPEED_MAX_OFFSET) & 0xff;
		return PciTransferRate.valueOf(val);
	}
	
	/**
	 * The current speed is taken from the byte at offset 84.
	 */
	public PciTransferRate getLinkSpeedCur() {
		int val = 0;
		if (hasPcieLink())
			val = super.getByte(LNK_SPEED_MIN_OFFSET) & 0xff;
		return PciTransferRate.valueOf(val);
	}
	
	@Override
	public String toString() {
		// The link fields are formatted only when the link check passes, so older records show
		// this placeholder instead of zeros.
		String pcie = "(unavailable)";
		
		if (hasPcieLink()) {
			pcie = String.format("Speed: %s (max: %s), Width x%d (max x%d)",
					getLinkSpeedCur(), getLinkSpeedMax(),
					getLinkWidthCur(), getLinkWidthMax());
		}
		
		return String.format("PCI Device: {%s},%n  " +
				"Slot -> %s, VID -> %04x, DID -> %04x, SSVID -> %04x, " +
				"SSDID -> %04x,%n  CC -> %06x, Rev -> %02x, Bus:Dev:Fnc -> %02x:%02x:%01x,%n  " +
				"PCIe Link -> %s", super.toString(),
				getSlot(), getVendorID(), getDeviceID(), getSubsysVID(), getSubsysDID(),
				getClassCode(), getRevision(), getBusNumber(), getDevNumber(), getFuncNumber(),
				pcie);
	}

}
