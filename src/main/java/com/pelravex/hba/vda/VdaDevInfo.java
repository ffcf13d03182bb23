/*
 * Reads and writes one fixed 112-byte device record in a shared ByteBuffer, starting at the
 * inherited offset, and turns its raw status, operation and speed codes into the library's enums.
 * Getters read fields at fixed offsets from the Offset table and decode them through the private
 * switch helpers. Setters write back in place and return this, so calls can be chained. The first
 * 20 bytes hold a device address, which the nested SasAddress parses into two port WWNs and a LUN.
 */
package com.pelravex.hba.vda;

import com.pelravex.vda.Device;
import com.pelravex.vda.DeviceManager;
import com.pelravex.vda.RaidMember;
import com.pelravex.vda.RaidOperation;
import com.pelravex.vda.SasDevice;
import com.pelravex.vda.WWN;

import java.nio.ByteBuffer;
import java.util.EnumSet;

class VdaDevInfo extends VdaStruct
		{
		
		// VDA device address
		static final int DEVADDR_DEVPORT_OFFSET = 0;
		/**
		 * Each port is 8 bytes, so the address layout is devport at 0, hbaport at 8, lun at 16 and
		 * flags at 17, which matches Offset.FLAGS.
		 */
		static final int DEVADDR_HBAPORT_OFFSET = DEVADDR_DEVPORT_OFFSET + 8;
		static final int DEVADDR_LUN_OFFSET     = DEVADDR_HBAPORT_OFFSET + 8;
		static final int DEVADDR_FLAGS_OFFSET   = DEVADDR_LUN_OFFSET + 1;

		// uint64 devport
		// uint64 hbaport
		// uint8 lun
		// uint8 flags
		
	    static final byte VDA_DEVADDRF_SSD  = 0x02;

	    /**
	     * Both sentinels are all-ones in 16 bits. TARGET_INVALID is a short (-1) to match the
	     * signed getTargetId, and SES_INVALID is an int (65535) to match the unsigned
	     * getSesDeviceID.
	     */
	    static final short TARGET_INVALID = (short)0xffff;
	    static final int SES_INVALID      = 0xffff;

		// Feature field of DEVMON_DEV_INFO
		private static short VDADEVFEAT_ENC_SERV = 0x0001;
		private static short VDADEVFEAT_IDENT    = 0x0002;
		private static short VDADEVFEAT_DH_SUPP  = 0x0004;
		private static short VDADEVFEAT_PT_DRIVE = 0x0010;
		
		private static class SizeOf
			{
			static final int STORAGE_ADDRESS = 20;
			}

		private static class Offset
			{
			/**
			 * Offsets are relative to the start of the record, and every accessor adds the
			 * instance offset. The fields are not in ascending order: REV (44) and CAPACITY (48)
			 * sit between PRODUCT (28) and SERIAL (68).
			 */
			static final int ADDR = 0;
			static final int FLAGS = ADDR + 17;
			static final int VENDOR = ADDR + 20;
			static final int PRODUCT = ADDR + 28;
			static final int SERIAL = ADDR + 68;
			static final int REV = ADDR + 44;
			static final int CAPACITY = ADDR + 48;
			static final int BLOCKSIZE = ADDR + 56;
			static final int DEV_TYPE = ADDR + 60;
			static final int DEV_STATUS = ADDR + 61;
			static final int OP_CTRL = ADDR + 61;
			static final int MEMBER_STATUS = ADDR + 62;
			static final int OP_TYPE = ADDR + 63;
			static final int OP_STATE = ADDR + 64;
			static final int PROGRESS = ADDR + 65;
			static final int SESDEV_ID = ADDR + 66;
			static final int TARGET_ID = ADDR + 100;
			static final int ADDR_LUN = ADDR + 102;
			static final int FEAT_FIELD = ADDR + 104;
			
			static final int SESDEV_SLOT = ADDR + 106;
			static final int MBPS = ADDR + 107;
			}

		private final int devIdx;

		public VdaDevInfo(int devIdx, ByteBuffer buffer, int offset)
			{
			super(buffer, offset);
			this.devIdx = devIdx;
			}

		public int getDeviceID()
			{
			return devIdx;
			}
		
		public Device.Address getAddress()
			{
			return new SasAddress(this, 0);
			}

		/**
		 * Only SasAddress instances are accepted; any other Address implementation fails the cast
		 * with ClassCastException. The LUN is narrowed to one byte, so 256 is stored as 0 and
		 * getAddress then reads back 0. The flags byte at 17 is left unchanged.
		 */
		public VdaDevInfo setAddress(Device.Address addr)
			{
			SasAddress sa = (SasAddress)addr;
			setData(sa.devPort.getData(), 0 + offset, 8);
			setData(sa.hbaPort.getData(), 8 + offset, 8);
			buffer.put(16 + offset, (byte)sa.getLun());
			return this;
			}

		public Device.Address[] getAddresses()
			{
			return new Device.Address[] { getAddress() };
			}
		
		public boolean isSata()
			{
			// 0x01 flags a SATA device
			return (buffer.get(Offset.FLAGS + offset) & 0x01) != 0;
			}

		public boolean isSsd()
			{
			return (buffer.get(Offset.FLAGS + offset) & VDA_DEVADDRF_SSD) != 0;
			}

		public String getVendor()
			{
			return getString(Offset.VENDOR + offset, 8);
			}
		
		public String getProduct()
			{
			return getString(Offset.PRODUCT + offset, 16);
			}
		
		public String getRevision()
			{
			return getString(Offset.REV + offset, 4);
			}
		
		public long getCapacity()
			{
			return buffer.getLong(Offset.CAPACITY + offset);
			}
		
		public int getBlockSize()
			{
			return buffer.getInt(Offset.BLOCKSIZE + offset);
			}
		
		public int getDeviceType()
			{
			return buffer.get(Offset.DEV_TYPE + offset) & 0xff;
			}
		
		public DeviceStatus getStatus()
			{
			return toDevStatus(buffer.get(Offset.DEV_STATUS + offset));
			}
		
		public VdaDevInfo setOpCtrl(byte opCtrl)
			{
			buffer.put(Offset.OP_CTRL + offset, opCtrl);
			return this;
			}
		
		public RaidMember.Status getMemberStatus()
			{
			return toMemStatus(buffer.get(Offset.MEMBER_STATUS + offset));
			}
		
		public RaidOperation.Type getRebuildType()
			{
			return toOpType(buffer.get(Offset.OP_TYPE + offset));
			}
		
		/**
		 * The type is encoded by fromRebuildType. Null writes 0, which reads back as no operation;
		 * an unmapped type writes 0xff, which toOpType reads back as UNKNOWN.
		 */
		public VdaDevInfo setRebuildType(RaidOperation.Type type)
			{
			buffer.put(Offset.OP_TYPE + offset, fromRebuildType(type));
			return this;
			}
		
		/**
		 * Writes the same OP_TYPE byte as setRebuildType. Only SECTOR_SCAN maps to a real code
		 * (7), which getRebuildType then reports as SECTOR_SCAN.
		 */
		public VdaDevInfo setOperation(DeviceManager.Operation op)
			{
			buffer.put(Offset.OP_TYPE + offset, fromRebuildType(op));
			return this;
			}
		
		public RaidOperation.State getOpState()
			{
			return toOpState(buffer.get(Offset.OP_STATE + offset));
			}
		
		public int getProgress()
			{
			return buffer.get(Offset.PROGRESS + offset) & 0xff;
			}
		
		public int getSesDeviceID()
			{
			return buffer.getShort(Offset.SESDEV_ID + offset) & 0xffff;
			}
		
		public String getSerialNumber()
			{
			return getString(Offset.SERIAL + offset, 32);
			}
		
		public short getTargetId()
			{
			return buffer.getShort(Offset.TARGET_ID + offset);
			}

		private short getFeaturesMask()
			{
			return buffer.getShort(Offset.TARGET_ID + offset);
			}

		private VdaDevInfo setFeaturesMask(short mask)
			{
			buffer.putShort(Offset.TARGET_ID + offset, mask);
			return this;
			}

		/**
		 * This 16-bit LUN is read at offset 102 and is separate from the one-byte LUN inside the
		 * address at offset 16.
		 */
		public short getLun()
			{
			return buffer.getShort(Offset.ADDR_LUN + offset);
			}

		private short getFeaturesField()
			{
			return buffer.getShort(Offset.FEAT_FIELD + offset);
			}
		
		private VdaDevInfo setFeaturesField(short features)
			{
			buffer.putShort(Offset.FEAT_FIELD + offset, features);
			return this;
			}

		public int getSesElementID()
			{
			return buffer.get(Offset.SESDEV_SLOT + offset) & 0xff;
			}
		
		public Device.Speed getLinkSpeed()
			{
			switch(buffer.get(Offset.MBPS + offset))
				{
				case 0x01:
					return Device.Speed._1GB;
				case 0x02:
					return Device.Speed._1_5GB;
				case 0x03:
					return Device.Speed._2GB;
				case 0x04:
					return Device.Speed._3GB;
				case 0x05:
					return Device.Speed._4GB;
				case 0x06:
					return Device.Speed._6GB;
				case 0x07:
					return Device.Speed._8GB;
				default:
					return Device.Speed.UNKNOWN;
				}
			}
		
		public boolean hasSesDevice()
			{
			return getSesDeviceID() != SES_INVALID;
			}
		
		public boolean isServiceEnclosure()
			{
			return (getFeaturesField() & VDADEVFEAT_ENC_SERV) != 0;
			}
		
		public boolean isIdentifying()
			{
			return (getFeaturesField() & VDADEVFEAT_IDENT) != 0;
			}
		
		public boolean isPassthru()
			{
			return (getFeaturesField() & VDADEVFEAT_PT_DRIVE) != 0;
			}
		
		public boolean supportsHealth()
			{
			return (getFeaturesField() & VDADEVFEAT_DH_SUPP) != 0;
			}
		

		/**
		 * The IDENT bit is ORed into the mask whether ident is true or false, while in the
		 * features field it is set or cleared to match ident. Example: features 0x0011 with ident
		 * false stay 0x0011, and the mask still gains 0x0002.
		 */
		public VdaDevInfo setIdentifying(boolean ident)
			{
			int mask = getFeaturesMask() | VDADEVFEAT_IDENT;
			int bits = getFeaturesField();
			bits = ident ? (bits | VDADEVFEAT_IDENT) : (bits & ~VDADEVFEAT_IDENT);
			return setFeaturesField((short)bits).setFeaturesMask((short)mask);
			}
		
		/**
		 * Follows the same pattern as setIdentifying, for the PT_DRIVE bit 0x0010; for example,
		 * features 0x0003 with passthru true become 0x0013.
		 */
		public VdaDevInfo setPassthru(boolean passthru)
			{
			int mask = getFeaturesMask() | VDADEVFEAT_PT_DRIVE;
			int bits = getFeaturesField();
			bits = passthru ? (bits | VDADEVFEAT_PT_DRIVE) : (bits & ~VDADEVFEAT_PT_DRIVE);
			return setFeaturesField((short)bits).setFeaturesMask((short)mask);
			}
		
		/**
		 * An OP_TYPE of zero decodes to null and yields null here. Any other code builds a
		 * RaidOperation with the current state and progress and an empty action set.
		 */
		public RaidOperation getOperation()
			{
			RaidOperation.Type type = getRebuildType();
			if (type == null)
				return null;
			return new RaidOperation(type, getOpState(), getProgress(), 
					EnumSet.noneOf(RaidOperation.Action.class));
			}

		static final byte VDA_DEV_OP_CTRL_START   = 0x01;
		static final byte VDA_DEV_OP_CTRL_HALT    = 0x02;
		static final byte VDA_DEV_OP_CTRL_RESUME  = 0x03;
		static final byte VDA_DEV_OP_CTRL_CANCEL  = 0x04;
		
	/**
	 * Byte 112, just past the record, is where the static getVersion looks for a version number.
	 */
	public static final int SIZE = 112;
	@Override
	public int getSize()
		{
		return SIZE;
		}

	/**
	 * Zeroes the record, which leaves OP_TYPE at 0 so getOperation returns null, then writes
	 * status 3 (decoded as UNAVAILABLE) and member status 2 (also UNAVAILABLE). When getSize
	 * exceeds 112, the fill also clears the version byte, so an overriding getVersion then reads
	 * 0.
	 */
	void setUnavailable()
		{
		fillData(offset, getSize(), (byte)0);
		buffer.put(Offset.DEV_STATUS + offset, (byte)3); // device status: unavailable
		buffer.put(Offset.MEMBER_STATUS + offset, (byte)2);  // member status: unavailable
		}

	int getVersion()
		{
		return 0;
		}

	/**
	 * Returns 0 when the buffer limit is 112 or less, meaning only a base record is present.
	 * Otherwise it returns the signed byte at 112, so a stored 3 gives 3.
	 */
	static int getVersion(ByteBuffer devInfo)
		{
		if (devInfo.limit() > SIZE)
			return devInfo.get(SIZE);
		return 0;
		}
			
	/**
	 * Code 6 has no case and decodes as UNKNOWN, like any other unlisted value; 0xff decodes as
	 * AVAILABLE.
	 */
	private static DeviceStatus toDevStatus(byte status)
		{
		switch(status & 0xff)
			{
			case 0x00:
				return DeviceStatus.INVALID;
			case 0x01:
				return DeviceStatus.ASSIGNED;
			case 0x02:
				return DeviceStatus.SPARE;
			case 0x03:
				return DeviceStatus.UNAVAILABLE;
			case 0x04:
				return DeviceStatus.PT_MAINT;
			case 0x05:
				return DeviceStatus.LOCAL_HS;
			case 0x07:
				return DeviceStatus.REPLACED;
			case 0x08:
				return DeviceStatus.FAILED;
			case 0x09:
				return DeviceStatus.PASSTHRU;
			case 0xff:
				return DeviceStatus.AVAILABLE;
			default:
				return DeviceStatus.UNKNOWN;
			}
		}

	private static RaidMember.Status toMemStatus(byte state)
		{
		switch(state & 0xff)
			{
			case 0x00:
				return RaidMember.Status.ONLINE;
			case 0x01:
				return RaidMember.Status.DEGRADED;
			case 0x02:
				return RaidMember.Status.UNAVAILABLE;
			case 0x03:
				return RaidMember.Status.FAULTED;
			case 0x04:
				return RaidMember.Status.CANT_READ;
			case 0x05:
				return RaidMember.Status.INCOMPATIBLE;
			default:
				return RaidMember.Status.UNKNOWN;
			}
		}

	/**
	 * Code 0 returns null rather than an enum. Codes 1 to 10 mirror the values produced by
	 * fromRebuildType.
	 */
	private static RaidOperation.Type toOpType(byte op)
		{
		switch(op & 0xff)
			{
			case 0x00:
				return null;
			case 0x01:
				return RaidOperation.Type.REBUILD;
			case 0x02:
				return RaidOperation.Type.ERASE;
			case 0x03:
				return RaidOperation.Type.WRITE_PATTERN;
			case 0x04:
				return RaidOperation.Type.CONVERT;
			case 0x05:
				return RaidOperation.Type.INIT_ADVANCED;
			case 0x06:
				return RaidOperation.Type.INIT_EXPRESS;
			case 0x07:
				return RaidOperation.Type.SECTOR_SCAN;
			case 0x08:
				return RaidOperation.Type.PARITY_SCAN;
			case 0x09:
				return RaidOperation.Type.PARITY_FIX;
			case 0x0a:
				return RaidOperation.Type.RECOVERY_REBUILD;
			default:
				return RaidOperation.Type.UNKNOWN;
			}
		}
	
	/**
	 * Inverse of toOpType for codes 1 to 10. Null gives 0, and UNKNOWN or any other type gives -1,
	 * which is stored as 0xff.
	 */
	private static byte fromRebuildType(RaidOperation.Type type)
		{
		if (type == null)
			return 0;
		switch(type)
			{
			case REBUILD:
				return 1;
			case ERASE:
				return 2;
			case WRITE_PATTERN:
				return 3;
			case CONVERT:
				return 4;
			case INIT_ADVANCED:
				return 5;
			case INIT_EXPRESS:
				return 6;
			case SECTOR_SCAN:
				return 7;
			case PARITY_SCAN:
				return 8;
			case PARITY_FIX:
				return 9;
			case RECOVERY_REBUILD:
				return 10;
			default:
				return -1;
			}
		}

	private static byte fromRebuildType(DeviceManager.Operation op)
		{
		if (op == null)
			return 0;
		switch(op)
			{
			case SECTOR_SCAN:
				return 7;
			default:
				return -1;
			}
		}

	private static RaidOperation.State toOpState(byte opstate)
		{
		switch(opstate & 0xff)
			{
			case 0x00:
				return RaidOperation.State.OK;
			case 0x01:
				return RaidOperation.State.FAULTED;
			case 0x02:
				return RaidOperation.State.HALTED;
			case 0x03:
				return RaidOperation.State.INTERRUPTED;
			default:
				return RaidOperation.State.UNKNOWN;
			}
		}
	
	/**
	 * Equality requires the device port, HBA port and LUN all to match. hashCode uses only the
	 * device port, so equal addresses still hash alike.
	 */
	static class SasAddress implements SasDevice.Address
		{
		private final WWN devPort;
		private final WWN hbaPort;
		private final int lun;
		
		SasAddress(WWN devPort, WWN hbaPort, int lun)
			{
			this.devPort = devPort;
			this.hbaPort = hbaPort;
			this.lun = lun;
			}
		
		/**
		 * Reads at struct.offset plus offset, so the same parser handles both the base record's
		 * address at 0 and the list entries of VdaDevInfo2. The LUN is read unsigned, giving 0 to
		 * 255.
		 */
		SasAddress(VdaStruct struct, int offset)
			{
			int absOffset = struct.offset+offset;
			devPort = new WWN(struct.getData(DEVADDR_DEVPORT_OFFSET + absOffset, 8));
			hbaPort = new WWN(struct.getData(DEVADDR_HBAPORT_OFFSET + absOffset, 8));
			lun = struct.buffer.get(DEVADDR_LUN_OFFSET + absOffset) & 0xff;
			}
		
		/**
		 * Wraps a bare buffer in an anonymous VdaStruct so the parsing constructor can be reused.
		 * Its size is capped at the 20-byte address or at whatever remains in the buffer.
		 */
		static SasAddress create(ByteBuffer buffer, int offset)
			{
			VdaStruct struct = new VdaStruct(buffer, offset)
				{
				public int getSize() { return Math.min(this.buffer.remaining(), SizeOf.STORAGE_ADDRESS); }
				};
			return new SasAddress(struct, 0);
			}
		
		@Override
		public WWN getDevPort()
			{
			return devPort;
			}

		@Override
		public WWN getHbaPort()
			{
			return hbaPort;
			}

		@Override
		public int getLun()
			{
			return lun;
			}

		@Override
		public int hashCode()
			{
			return devPort.hashCode();
			}

		@Override
		public boolean equals(Object o)
			{
			if (o instanceof SasAddress)
				{
				SasAddress other = (SasAddress)o;
                return other.getDevPort().equals(getDevPort())
                        && other.getHbaPort().equals(getHbaPort())
                        && other.getLun() == getLun();
				}
			return false;
			}

		@Override
		public String toString()
			{
			return devPort.toString();
			}
		}
}
