/*
 * Maps one 768-byte path record inside a shared ByteBuffer: LUN and flag bytes, read and write
 * modes and states, port and node names, 64-bit traffic counters, two variable-length identifiers
 * and an alias. Bytes 672..767 hold a controller record, reached through getCtrlInfo as a second
 * view over the same buffer. Setters return this so calls can be chained, and those taking a mode
 * or alias do nothing on null. Mode codes are decoded in both directions, but only PREFERRED,
 * ALTERNATE and DISABLED can be written.
 */
package com.pelravex.hba.mp;

import com.pelravex.hba.WWNImpl;
import com.pelravex.system.device.WWN;

import java.math.BigInteger;
import java.nio.ByteBuffer;

class MpIoctlPath
	extends MpIoctlStruct
	implements Aliasable, DataPath.Attributes
{

	/**
	 * Ends exactly where the embedded controller record ends: 672 + 96 = 768.
	 */
	public static final int SIZE = 768;

	/**
	 * Bit in the flags byte at 3 that marks the HP EVA profile.
	 */
	private static final byte MPPF_HP_EVA = 0x04;

	private static final byte MPP_STATE_ACTIVE = 0x00;
	private static final byte MPP_STATE_STANDBY = 0x01;
	private static final byte MPP_STATE_DISABLED = 0x02;
	private static final byte MPP_STATE_FAILED = 0x03;
	/**
	 * 0xFF stands for multiple states; as a byte constant it is -1, which is what buffer.get
	 * returns for that stored value.
	 */
	private static final byte MPP_STATE_MULTIPLE = (byte) 0xFF;

	private static final byte MPP_MODE_PREFERRED = 0x00;
	private static final byte MPP_MODE_ALTERNATIVE = 0x01;
	private static final byte MPP_MODE_DISABLED = 0x02;
	private static final byte MPP_MODE_MULTIPLE = (byte) 0xFF;

	MpIoctlPath(final ByteBuffer buffer, final int offset)
	{
		super(buffer, offset);
	}

	public int getSize()
	{
		return SIZE;
	}

	public int getTargetID()
	{
		// Masked to an unsigned 16-bit target ID, 0..65535.
		return buffer.getShort(0 + offset) & 0xFFFF;
	}

	public int getLun()
	{
		return buffer.get(2 + offset) & 0xFF;
	}
	public MpIoctlPath setLun(final int lun)
	{
		buffer.put(2 + offset, (byte) lun);
		return this;
	}

	public boolean isPersistent()
	{
		return (buffer.get(3 + offset) & 0x01) != 0;
	}
	public MpIoctlPath setPersistent(final boolean persistent)
	{
		// Only bit 0x01 changes and the other flag bits keep their values; flags 0x06 with
		// persistent true become 0x07.
		if (isPersistent() != persistent)
		{
			byte flags = (byte) (buffer.get(3 + offset) & ~0x01);
			flags |= (persistent ? 0x01 : 0x00);
			buffer.put(3 + offset, flags);
		}

		return this;
	}

	public boolean isConfigurable()
	{
		// Bit 0x02 set means not configurable; clear means configurable.
		return (buffer.get(3 + offset) & 0x02) == 0;
	}

	public Profile getProfile()
	{
		return getProfile(buffer.get(3 + offset));
	}

	public DataPath.Mode getReadMode()
	{
		return getMode(buffer.get(4 + offset));
	}
	MpIoctlPath setReadMode(final DataPath.Mode mode)
	{
		if (mode == null)
			return this;
		// The conversion throws IllegalArgumentException for MULTIPLE or UNKNOWN, leaving the byte
		// as it was.
		buffer.put(4 + offset, getMode(mode));
		return this;
	}

	public DataPath.Mode getWriteMode()
	{
		return getMode(buffer.get(5 + offset));
	}
	MpIoctlPath setWriteMode(final DataPath.Mode mode)
	{
		if (mode == null)
			return this;
		buffer.put(5 + offset, getMode(mode));
		return this;
	}

	public DataPath.State getReadState()
	{
		return getState(buffer.get(6 + offset));
	}

	public DataPath.State getWriteState()
	{
		return getState(buffer.get(7 + offset));
	}

	public WWN getPortName()
	{
		// The port name occupies 8..23 and the node name 24..39, both sized by the one length byte
		// at 40.
		return new WWNImpl(getByteArray(8 + offset, getAddrLen()), 0);
	}
	public MpIoctlPath setPortName(final WWN wwpn)
	{
		final byte[] bytes = wwpn.toBytes();
		super.putByteArray(8 + offset, bytes);
		// This also sets the length that getNodeName uses.
		setAddrLen(bytes.length);
		return this;
	}

	public WWN getNodeName()
	{
		return new WWNImpl(getByteArray(24 + offset, getAddrLen()), 0);
	}

	private int getAddrLen()
	{
		return buffer.get(40 + offset);
	}
	private void setAddrLen(final int length)
	{
		buffer.put(40 + offset, (byte) length);
	}

	public boolean isLinkUp()
	{
		// Zero means up; any other value reads as down.
		return buffer.get(42 + offset) == 0;
	}

	public int getPortID()
	{
		return buffer.getInt(44 + offset);
	}

	public BigInteger getBytesRead()
	{
		// Counters at 48..111 are 64-bit and read unsigned, so a stored all-ones value gives 2^64
		// - 1 rather than -1.
		return super.getQword(48 + offset);
	}

	public BigInteger getBytesWritten()
	{
		return super.getQword(56 + offset);
	}

	public BigInteger getCmdsProcessed()
	{
		return super.getQword(64 + offset);
	}

	public BigInteger getReadsProcessed()
	{
		return super.getQword(72 + offset);
	}

	public BigInteger getWritesProcessed()
	{
		return super.getQword(80 + offset);
	}

	public BigInteger getCmdTime()
	{
		return super.getQword(88 + offset);
	}

	public BigInteger getReadTime()
	{
		return super.getQword(96 + offset);
	}

	public BigInteger getWriteTime()
	{
		return super.getQword(104 + offset);
	}

	public BigInteger getErrorCount()
	{
		// 32-bit count, also read unsigned.
		return super.getDword(112 + offset);
	}

	private int getPathSetIdLength()
	{
		// Caps the length at 256, the size of each identifier area, so a stored 300 reads as 256.
		return Math.min(256, buffer.getShort(116 + offset) & 0xFFFF);
	}
	private void setPathSetIdLength(final int length)
	{
		final int val = Math.min(256, length);
		buffer.putShort(116 + offset, (short) val);
	}

	private int getIdentifierLength()
	{
		return Math.min(256, buffer.getShort(118 + offset) & 0xFFFF);
	}
	private void setIdentifierLength(final int length)
	{
		final int val = Math.min(256, length);
		buffer.putShort(118 + offset, (short) val);
	}

	public byte[] getPathSetId()
	{
		// The path set ID area is 160..415 and the identifier area 416..671.
		return super.getByteArray(160 + offset, getPathSetIdLength());
	}
	MpIoctlPath setPathSetId(final byte[] identifier)
	{
		putByteArray(160 + offset, identifier);
		// Bytes go in first, then the length; reads use only the length, so older bytes past it
		// are ignored.
		setPathSetIdLength(identifier.length);
		return this;
	}

	public byte[] getIdentifier()
	{
		return super.getByteArray(416 + offset, getIdentifierLength());
	}
	MpIoctlPath setIdentifier(final byte[] identifier)
	{
		putByteArray(416 + offset, identifier);
		setIdentifierLength(identifier.length);
		return this;
	}

	public String getAlias()
	{
		return getPortAlias();
	}
	public String getPortAlias()
	{
		// 20-byte alias at 124..143, trimmed on read.
		return super.getString(124 + offset, 20);
	}
	public MpIoctlPath setPortAlias(final String alias)
	{
		if (alias == null)
			return this;
		super.setString(alias, 124 + offset, 20);
		return this;
	}

	MpIoctlCtrlInfo getCtrlInfo()
	{
		// 96 * 7 = 672, the start of the embedded 96-byte controller record; the result shares
		// this buffer, so writes through it change this path record.
		return new MpIoctlCtrlInfo(buffer, offset + (96 * 7));
	}

	/**
	 * 0xFF maps to MULTIPLE; codes other than 0..3 and 0xFF give UNKNOWN.
	 */
	private static DataPath.State getState(final byte state)
	{
		switch (state)
		{
		case MPP_STATE_MULTIPLE:
			return DataPath.State.MULTIPLE;
		case MPP_STATE_ACTIVE:
			return DataPath.State.ACTIVE;
		case MPP_STATE_STANDBY:
			return DataPath.State.STANDBY;
		case MPP_STATE_DISABLED:
			return DataPath.State.DISABLED;
		case MPP_STATE_FAILED:
			return DataPath.State.FAILED;
		default:
			return DataPath.State.UNKNOWN;
		}
	}

	private static DataPath.Mode getMode(final byte mode)
	{
		switch (mode)
		{
		case MPP_MODE_MULTIPLE:
			return DataPath.Mode.MULTIPLE;
		case MPP_MODE_PREFERRED:
			return DataPath.Mode.PREFERRED;
		case MPP_MODE_ALTERNATIVE:
			return DataPath.Mode.ALTERNATE;
		case MPP_MODE_DISABLED:
			return DataPath.Mode.DISABLED;
		default:
			return DataPath.Mode.UNKNOWN;
		}
	}

	/**
	 * Inverse of getMode(byte) for the settable modes only; MULTIPLE, UNKNOWN or any other value
	 * throws.
	 */
	private static byte getMode(final DataPath.Mode mode)
	{
		if (mode == DataPath.Mode.PREFERRED)
			return MPP_MODE_PREFERRED;
		if (mode == DataPath.Mode.ALTERNATE)
			return MPP_MODE_ALTERNATIVE;
		if (mode == DataPath.Mode.DISABLED)
			return MPP_MODE_DISABLED;
		throw new IllegalArgumentException("Unmapped mode: " + mode);
	}

	/**
	 * Returns HP_EVA when bit 0x04 of the flags byte is set, otherwise null.
	 */
	private static Profile getProfile(final byte flags)
	{
		if ((flags & MPPF_HP_EVA) == MPPF_HP_EVA)
			return Profile.HP_EVA;
		return null;
	}

}
