/*
 * Maps one 336-byte path set record inside a shared ByteBuffer: path count, status, flags, read
 * and write load-balance policies, LUN, vendor and product strings, device type, alias and a
 * variable-length identifier that fills the final 256 bytes. Codes are decoded into DataPathSet
 * enums, and unknown values become UNKNOWN. Load-balance policies can be written back only as
 * QUEUE_DEPTH, PRESSURE or ROUND_ROBIN. Setters return this for chaining, except setIdentifier.
 */
package com.pelravex.hba.mp;

import java.nio.ByteBuffer;

class MpIoctlPathSet
	extends MpIoctlStruct
	implements Aliasable, DataPathSet.Attributes
{

	/**
	 * The identifier area 80..335 ends the record: 80 + 256 = 336.
	 */
	public static final int SIZE = 336;

	private static final byte MPPS_STS_ONLINE = 0;
	private static final byte MPPS_STS_OFFLINE = 1;
	private static final byte MPPS_STS_DEGRADED = 2;
	private static final byte MPPS_STS_CHANGED = 3;

	private static final byte MPPSF_HP_EVA = 0x04;

	private static final byte MPPS_LBP_QUEUE_DEPTH = 0;
	private static final byte MPPS_LBP_PRESSURE = 1;
	private static final byte MPPS_LBP_ROUND_ROBIN = 2;
	private static final byte MPPS_LBP_MULTIPLE = (byte) 0xFF;

	MpIoctlPathSet(final ByteBuffer buffer, final int offset)
	{
		super(buffer, offset);
	}

	public int getSize()
	{
		return SIZE;
	}

	public int getNumPaths()
	{
		// Path count as unsigned 0..255.
		return buffer.get(0 + offset) & 0xFF;
	}

	public DataPathSet.Status getStatus()
	{
		return getStatus(buffer.get(1 + offset));
	}

	public boolean isPersistent()
	{
		return (buffer.get(2 + offset) & 0x01) != 0;
	}
	public MpIoctlPathSet setPersistent(final boolean persistent)
	{
		// Only bit 0x01 changes; the other flag bits are preserved.
		if (isPersistent() != persistent)
		{
			byte flags = (byte) (buffer.get(2 + offset) & ~0x01);
			flags |= (persistent ? 0x01 : 0x00);
			buffer.put(2 + offset, flags);
		}

		return this;
	}

	public boolean isConfigurable()
	{
		// Bit 0x02 set means not configurable.
		return (buffer.get(2 + offset) & 0x02) == 0;
	}

	public Profile getProfile()
	{
		// Profile is taken from bit 0x04 of the same flags byte.
		return getProfile(buffer.get(2 + offset));
	}

	public DataPathSet.LoadBalanceMode getReadLoadBalanceMode()
	{
		return getBalanceMode(buffer.get(3 + offset));
	}
	MpIoctlPathSet setReadLoadBalanceMode(final DataPathSet.LoadBalanceMode mode)
	{
		if (mode == null)
			return this;
		// The conversion throws IllegalArgumentException for MULTIPLE or UNKNOWN; a null mode
		// leaves the byte as it was.
		buffer.put(3 + offset, getBalanceMode(mode));
		return this;
	}

	public DataPathSet.LoadBalanceMode getWriteLoadBalanceMode()
	{
		return getBalanceMode(buffer.get(4 + offset));
	}
	MpIoctlPathSet setWriteLoadBalanceMode(final DataPathSet.LoadBalanceMode mode)
	{
		if (mode == null)
			return this;
		buffer.put(4 + offset, getBalanceMode(mode));
		return this;
	}

	public int getLun()
	{
		return buffer.get(5 + offset) & 0xFF;
	}
	public MpIoctlPathSet setLun(final int lun)
	{
		buffer.put(5 + offset, (byte) lun);
		return this;
	}

	private int getIdentifierLength()
	{
		// Capped at 256 so reads stay inside the 256-byte identifier area; a stored 0x0200 reads
		// as 256.
		return Math.min(256, buffer.getShort(6 + offset) & 0xFFFF);
	}
	private void setIdentifierLength(final int length)
	{
		final int val = Math.min(256, length);
		buffer.putShort(6 + offset, (short) val);
	}

	public String getVendorID()
	{
		// Vendor ID sits at 8..15 and product ID at 16..31, both trimmed of spaces and NUL
		// padding.
		return super.getString(8 + offset, 8);
	}

	public String getProductID()
	{
		return super.getString(16 + offset, 16);
	}

	public byte getDeviceType()
	{
		return buffer.get(32 + offset);
	}

	public byte[] getIdentifier()
	{
		return super.getByteArray(80 + offset, getIdentifierLength());
	}
	void setIdentifier(final byte[] identifier)
	{
		putByteArray(80 + offset, identifier);
		setIdentifierLength(identifier.length);
	}

	public String getAlias()
	{
		return getLuAlias();
	}
	public String getLuAlias()
	{
		// 20-byte alias at 42..61.
		return super.getString(42 + offset, 20);
	}
	public MpIoctlPathSet setLuAlias(final String alias)
	{
		if (alias == null)
			return this;
		super.setString(alias, 42 + offset, 20);
		return this;
	}

	/**
	 * Codes 0..3 map to ONLINE, OFFLINE, DEGRADED and CHANGED; others give UNKNOWN.
	 */
	private static DataPathSet.Status getStatus(final byte code)
	{
		switch (code)
		{
		case MPPS_STS_ONLINE:
			return DataPathSet.Status.ONLINE;
		case MPPS_STS_OFFLINE:
			return DataPathSet.Status.OFFLINE;
		case MPPS_STS_DEGRADED:
			return DataPathSet.Status.DEGRADED;
		case MPPS_STS_CHANGED:
			return DataPathSet.Status.CHANGED;
		default:
			return DataPathSet.Status.UNKNOWN;
		}
	}

	private static DataPathSet.LoadBalanceMode getBalanceMode(final byte mode)
	{
		switch (mode)
		{
		case MPPS_LBP_MULTIPLE:
			return DataPathSet.LoadBalanceMode.MULTIPLE;
		case MPPS_LBP_QUEUE_DEPTH:
			return DataPathSet.LoadBalanceMode.QUEUE_DEPTH;
		case MPPS_LBP_PRESSURE:
			return DataPathSet.LoadBalanceMode.PRESSURE;
		case MPPS_LBP_ROUND_ROBIN:
			return DataPathSet.LoadBalanceMode.ROUND_ROBIN;
		default:
			return DataPathSet.LoadBalanceMode.UNKNOWN;
		}
	}

	/**
	 * MULTIPLE, UNKNOWN and other values have no byte code and throw.
	 */
	private static byte getBalanceMode(final DataPathSet.LoadBalanceMode mode)
	{
		if (mode == DataPathSet.LoadBalanceMode.QUEUE_DEPTH)
			return MPPS_LBP_QUEUE_DEPTH;
		if (mode == DataPathSet.LoadBalanceMode.PRESSURE)
			return MPPS_LBP_PRESSURE;
		if (mode == DataPathSet.LoadBalanceMode.ROUND_ROBIN)
			return MPPS_LBP_ROUND_ROBIN;
		throw new IllegalArgumentException("Unmapped load balance: " + mode);
	}

	private static Profile getProfile(final byte flags)
	{
		if ((flags & MPPSF_HP_EVA) == MPPSF_HP_EVA)
			return Profile.HP_EVA;
		return null;
	}

}
