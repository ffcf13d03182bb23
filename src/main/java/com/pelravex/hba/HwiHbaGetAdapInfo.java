/*
 * Reads adapter details from the 512-byte GET_ADAP_INFO reply, each from a fixed offset of the
 * wrapped buffer. These include PCI IDs, bus location, link width and speed, port counts, driver
 * revision, model names, feature flags and model code. The 16-bit IDs follow the buffer's byte
 * order, while class code and driver revision are put together byte by byte.
 */
package com.pelravex.hba;

import com.pelravex.system.device.pci.PciTransferRate;

import java.nio.ByteBuffer;
import java.util.EnumSet;

class HwiHbaGetAdapInfo extends Struct {

	static final int SIZE = 0x200;
	static final byte FUNCTION = 0;
	static final int VERSION_0 = 0;
	static final int CUR_VERSION = VERSION_0;

	enum Feature {
		FCOE,
		NIC,
		LOCATE,
		ADAPTER_CONTROL,
		DEVICE_INFO,
		NPIV,
		MP
	}

	HwiHbaGetAdapInfo(final ByteBuffer data) {
		super(data);
	}

	@Override
	public int getSize() {
		return SIZE;
	}

	public int getVendorId() {
		// unsigned short word
		return this.buffer.getShort( 0x00 ) & 0xFFFF;
	}

	public int getDeviceId() {
		// unsigned short word
		return this.buffer.getShort( 0x02 ) & 0xFFFF;
	}

	public int getSubSysVid() {
		// unsigned short word
		return this.buffer.getShort( 0x04 ) & 0xFFFF;
	}

	public int getSubSysDid() {
		// unsigned short word
		return this.buffer.getShort( 0x06 ) & 0xFFFF;
	}

	/**
	 * Little-endian across 0x08 to 0x0A, so bytes 0x00, 0x00, 0x02 give 0x020000.
	 */
	public int getClassCode() {
		// 3 bytes
		return	((this.buffer.get( 0x0A ) & 0xFF) << 16) |
				((this.buffer.get( 0x09 ) & 0xFF) << 8) |
				(this.buffer.get( 0x08 ) & 0xFF);
	}

	public int getRevision() {
		// 1 byte
		return this.buffer.get( 0x0B ) & 0xFF;
	}

	public int getBusNum() {
		// 1 byte
		return this.buffer.get( 0x0C ) & 0xFF;
	}

	public int getDevNum() {
		// 1 byte
		return this.buffer.get( 0x0D );
	}

	public int getFuncNum() {
		// 1 byte
		return this.buffer.get( 0x0E );
	}

	public int getLinkWidthMax() {
		return this.buffer.get( 0x0F ) & 0xFF;
	}

	public int getLinkWidthCur() {
		return this.buffer.get( 0x10 ) & 0xFF;
	}

	public PciTransferRate getLinkSpeedMax() {
		return PciTransferRate.valueOf( this.buffer.get( 0x11 ) );
	}

	public PciTransferRate getLinkSpeedCur() {
		return PciTransferRate.valueOf( this.buffer.get( 0x12 ) );
	}

	public Object getAdapterFlags() {
		// 1 byte
		return this.buffer.get( 0x29 );
	}

	public int getNumPorts() {
		// 1 byte
		return this.buffer.get( 0x2A ) & 0xFF;
	}

	public int getNumPhys() {
		// 1 byte
		return this.buffer.get( 0x2B ) & 0xFF;
	}

	/**
	 * Byte 0x2C is the most significant, so bytes 01 02 03 04 give 0x01020304.
	 */
	public int getDriverRev() {
		// 4 bytes combined
		return	(this.buffer.get( 0x2C ) << 24) |
				((this.buffer.get( 0x2D ) & 0xFF) << 16) |
				((this.buffer.get( 0x2E ) & 0xFF) << 8) |
				(this.buffer.get( 0x2F ) & 0xFF);
	}

	public String getShortModelName() {
		// Decoded with the platform charset; trim drops surrounding spaces and NUL padding, and
		// intern makes equal names share one instance.
		return new String( super.getByteArray(0x80, 16) ).trim().intern();
	}

	/*
	 * The model name, with a leading "ATTO " prefix trimmed off.
	 */
	public String getModelName() {
		// 32 bytes at 0x90
		final String modelName = new String( super.getByteArray(0x90, 32) ).trim();
		if ( modelName.startsWith("ATTO ") )
			return modelName.substring(5).trim().intern();
		else
			return modelName.intern();
	}

	/**
	 * Bit n of byte 0xBE maps to the Feature with ordinal n, so 0x05 gives FCOE and LOCATE. Only
	 * bits 0 to 6 are tested, and reordering the enum constants changes the mapping.
	 */
	public EnumSet<Feature> getSupportedFeatures() {
		final EnumSet<Feature> supported = EnumSet.noneOf( Feature.class );
		// adapFlags2 at 0xBE
		final int adapFlags2 = this.buffer.get( 0xBE );
		for( final Feature f : Feature.values() ) {
			final int bit = (1 << f.ordinal());
			if ( (adapFlags2 & bit) != 0 )
				supported.add( f );
		}
		return supported;
	}

	public AttoHBAModel getAdapterModel() {
		// adapter model at 0xC9
		switch ( this.buffer.get(0xc9) ) {
		case 0:		// HW_ADAP_MODEL_DEFAULT
			return AttoHBAModel.DEFAULT;
		case 1:		// HW_ADAP_MODEL_TFLC_2082
			return AttoHBAModel.TLFC_2082;
		default:
			return AttoHBAModel.UNKNOWN;
		}
	}
}
