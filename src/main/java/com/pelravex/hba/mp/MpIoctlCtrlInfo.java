/*
 * Reads and writes one 96-byte controller record inside a shared ByteBuffer, starting at the
 * inherited offset, and turns its raw codes into Topology, LinkSpeed and WWN values. Each accessor
 * uses an absolute index, so the buffer's position and limit are not used and several views can
 * share one buffer. The port and node names share one length byte, so both setters rewrite it and
 * the last call decides the length read back for both. The record also serves as its own attribute
 * set, which getAttributes hands out.
 */
package com.pelravex.hba.mp;

import com.pelravex.hba.LinkSpeed;
import com.pelravex.hba.Topology;
import com.pelravex.hba.WWNImpl;
import com.pelravex.system.device.WWN;

import java.nio.ByteBuffer;

class MpIoctlCtrlInfo
	extends MpIoctlStruct
	implements Aliasable, ControllerInfo, ControllerInfo.Attributes
{

	/**
	 * Byte length of the record; MpIoctlPath finds an embedded copy of it at 96 * 7.
	 */
	public static final int SIZE = 96;

	/**
	 * Topology codes as stored in byte 43; getTopology(byte) shows how each maps.
	 */
	private static final byte MPCI_TOP_LOOP = 0;
	private static final byte MPCI_TOP_PTP = 1;
	private static final byte MPCI_TOP_UNKNOWN = 2;
	private static final byte MPCI_TOP_NOT_APPL = 3;

	/**
	 * Link speed codes as stored in byte 45, decoded by getLinkSpeed(byte).
	 */
	private static final byte MPCI_SPEED_1GB = 0;
	private static final byte MPCI_SPEED_1_5GB = 1;
	private static final byte MPCI_SPEED_2GB = 2;
	private static final byte MPCI_SPEED_3GB = 3;
	private static final byte MPCI_SPEED_4GB = 4;
	private static final byte MPCI_SPEED_6GB = 5;
	private static final byte MPCI_SPEED_8GB = 6;
	private static final byte MPCI_SPEED_10GB = 7;
	private static final byte MPCI_SPEED_UNKNOWN = 8;
	private static final byte MPCI_SPEED_NOT_APPL = 9;
	private static final byte MPCI_SPEED_100MB = 10;
	private static final byte MPCI_SPEED_40GB = 11;
	private static final byte MPCI_SPEED_12GB = 12;
	private static final byte MPCI_SPEED_16GB = 13;
	private static final byte MPCI_SPEED_24GB = 14;
	private static final byte MPCI_SPEED_32GB = 15;
	private static final byte MPCI_SPEED_50GB = 16;
	private static final byte MPCI_SPEED_100GB = 17;
	private static final byte MPCI_SPEED_48GB = 18;
	private static final byte MPCI_SPEED_64GB = 19;
	private static final byte MPCI_SPEED_96GB = 20;
	private static final byte MPCI_SPEED_128GB = 21;
	private static final byte MPCI_SPEED_192GB = 22;
	private static final byte MPCI_SPEED_256GB = 23;

	MpIoctlCtrlInfo(final ByteBuffer buffer, final int offset)
	{
		super(buffer, offset);
	}

	public UserAliasable getUserAliasable()
	{
		// No user alias is offered for a controller, so callers get null and must handle it.
		return null;
	}

	public int getSize()
	{
		return SIZE;
	}

	public WWN getPortName()
	{
		// The port name is read from byte 0 on, using the shared length at byte 32; a length of 8
		// gives bytes 0..7.
		return new WWNImpl(getByteArray(0 + offset, getAddrLen()), 0);
	}
	void setPortName(final WWN wwpn)
	{
		final byte[] bytes = wwpn.toBytes();
		super.putByteArray(0 + offset, bytes);
		// The length is written after the bytes, and node name reads use the same length, so a
		// port name of another size changes how getNodeName reads.
		setAddrLen(bytes.length);
	}

	public WWN getNodeName()
	{
		return new WWNImpl(getByteArray(16 + offset, getAddrLen()), 0);
	}
	void setNodeName(final WWN wwnn)
	{
		final byte[] bytes = wwnn.toBytes();
		super.putByteArray(16 + offset, bytes);
		setAddrLen(bytes.length);
	}

	private void setAddrLen(final int length)
	{
		// One length byte at 32 covers both the port name at 0 and the node name at 16.
		buffer.put(32 + offset, (byte) length);
	}
	private int getAddrLen()
	{
		return buffer.get(32 + offset);
	}

	private byte getFlags()
	{
		// Bit 0x01 marks identify in progress and bit 0x02 that identify is supported; no other
		// bits are read here.
		return buffer.get(34 + offset);
	}

	public int getDomainID()
	{
		// Masking with 0xFF yields 0..255 rather than a signed byte.
		return buffer.get(35 + offset) & 0xFF;
	}

	public int getPortID()
	{
		// Four bytes read in the buffer's byte order.
		return buffer.getInt(36 + offset);
	}

	public int getPciBus()
	{
		return buffer.get(40 + offset) & 0xFF;
	}

	public byte getPciDevice()
	{
		// Device and function come back as raw signed bytes, unlike the masked bus number.
		return buffer.get(41 + offset);
	}

	public byte getPciFunction()
	{
		return buffer.get(42 + offset);
	}

	public Topology getTopology()
	{
		return getTopology(buffer.get(43 + offset));
	}

	public boolean isLinkUp()
	{
		// Zero means the link is up; any other value reads as down.
		return buffer.get(44 + offset) == 0 ? true : false;
	}

	public LinkSpeed getLinkSpeed()
	{
		return getLinkSpeed(buffer.get(45 + offset));
	}

	public boolean isIdentifying()
	{
		return (getFlags() & 0x01) != 0 ? true : false;
	}

	public boolean canIdentify()
	{
		return (getFlags() & 0x02) != 0 ? true : false;
	}

	public String getAlias()
	{
		return getPortAlias();
	}
	public String getPortAlias()
	{
		// The alias field is 20 bytes at 46..65; trailing NUL padding and spaces are trimmed on
		// read.
		return super.getString(46 + offset, 20);
	}
	public void setPortAlias(final String alias)
	{
		// A null alias leaves the field unchanged; longer values are cut so that at most 19
		// characters plus a terminating zero are stored.
		if (alias == null)
			return;
		super.setString(alias, 46 + offset, 20);
	}

	public ControllerInfo.Attributes getAttributes()
	{
		// The record itself implements ControllerInfo.Attributes, so later changes to the buffer
		// show through the returned view.
		return this;
	}

	/**
	 * Code 3 (not applicable) yields null, so callers must handle null; any code without a case
	 * gives Topology.UNKNOWN.
	 */
	private static Topology getTopology(final byte code)
	{
		switch (code)
		{
		case MPCI_TOP_LOOP:
			return Topology.LOOP;
		case MPCI_TOP_PTP:
			return Topology.PTP;
		case MPCI_TOP_UNKNOWN:
			return Topology.UNKNOWN;
		case MPCI_TOP_NOT_APPL:
			return null;
		default:
			return Topology.UNKNOWN;
		}
	}

	/**
	 * Code 9 (not applicable) yields null; any code without a case here, including values above
	 * 23, falls to LinkSpeed.UNKNOWN.
	 */
	private static LinkSpeed getLinkSpeed(final byte code)
	{
		switch (code)
		{
		case MPCI_SPEED_1GB:
			return LinkSpeed._1GB;
		case MPCI_SPEED_1_5GB:
			return LinkSpeed._1_5GB;
		case MPCI_SPEED_2GB:
			return LinkSpeed._2GB;
		case MPCI_SPEED_3GB:
			return LinkSpeed._3GB;
		case MPCI_SPEED_4GB:
			return LinkSpeed._4GB;
		case MPCI_SPEED_6GB:
			return LinkSpeed._6GB;
		case MPCI_SPEED_8GB:
			return LinkSpeed._8GB;
		case MPCI_SPEED_10GB:
			return LinkSpeed._10GB;
		case MPCI_SPEED_UNKNOWN:
			return LinkSpeed.UNKNOWN;
		case MPCI_SPEED_NOT_APPL:
			return null;
		case MPCI_SPEED_100MB:
			return LinkSpeed._100MB;
		case MPCI_SPEED_40GB:
			return LinkSpeed._40GB;
		case MPCI_SPEED_12GB:
			return LinkSpeed._12GB;
		case MPCI_SPEED_16GB:
			return LinkSpeed._16GB;
		case MPCI_SPEED_32GB:
			return LinkSpeed._32GB;
		case MPCI_SPEED_50GB:
			return LinkSpeed._50GB;
		case MPCI_SPEED_100GB:
			return LinkSpeed._100GB;
		case MPCI_SPEED_48GB:
			return LinkSpeed._48GB;
		case MPCI_SPEED_64GB:
			return LinkSpeed._64GB;
		case MPCI_SPEED_96GB:
			return LinkSpeed._96GB;
		case MPCI_SPEED_128GB:
			return LinkSpeed._128GB;
		case MPCI_SPEED_192GB:
			return LinkSpeed._192GB;
		case MPCI_SPEED_256GB:
			return LinkSpeed._256GB;
		default:
			return LinkSpeed.UNKNOWN;
		}
	}

}
