/*
 * Extends the device record with a version byte at 112 and version-dependent tail fields: scan
 * counters, a hot-spare group, RAID position numbers and up to eight device addresses. It always
 * sits at buffer offset 0, so the Offsets table holds absolute positions. Getters for newer fields
 * check getVersion first and return a default on older records, and getSize derives the length
 * from the same byte.
 */
package com.pelravex.hba.vda;

import com.pelravex.vda.Device;

import java.nio.ByteBuffer;

// size = 360 for version = 3
class VdaDevInfo2 extends VdaDevInfo
	{
	public static final int SIZE = 360;
	public static final byte VERSION_1 = 1;
	public static final byte VERSION_2 = 2;
	public static final byte VERSION_3 = 3;
	
	private static final int DEVADDR2_SIZE      = 24;

	private static class Offsets
		{
		/**
		 * The layout works out to CURR_SCANNED 120, HOTSPARE_GROUP 148, STRIPE_NUM 163,
		 * DEV_ADDR_COUNT 167 and DEV_ADDR_LIST 168. Eight 24-byte entries starting at 168 end at
		 * 360, the version 3 SIZE.
		 */
		private static final int CURR_SCAN_ERR = 116;
		private static final int CURR_SCANNED = CURR_SCAN_ERR + 4;
		private static final int CURR_RECOVERED_SE = CURR_SCANNED + 8;
		private static final int SCAN_LENGTH = CURR_RECOVERED_SE + 4;
		private static final int FULL_SCAN_ERR = SCAN_LENGTH + 4;
		private static final int FULL_RECOVERED_SE = FULL_SCAN_ERR + 4;
		private static final int MD3_INFO4 = FULL_RECOVERED_SE + 4;
		private static final int HOTSPARE_GROUP = MD3_INFO4 + 4;
		private static final int STRIPE_NUM = HOTSPARE_GROUP + 15;
		private static final int MIRROR_NUM = STRIPE_NUM + 1;
		private static final int SPAN_NUM = MIRROR_NUM + 1;
		private static final int AXLE_NUM = SPAN_NUM + 1;
		private static final int DEV_ADDR_COUNT = AXLE_NUM + 1;
		private static final int DEV_ADDR_LIST = DEV_ADDR_COUNT + 1;
		}

	public VdaDevInfo2(int devIdx, ByteBuffer buffer)
		{
		super(devIdx, buffer, 0);
		}

	/**
	 * Version 1 ends at 152, just past the MD3_INFO4 word at 148. Version 0 adds nothing, and
	 * unknown or negative versions count as the full 360 bytes.
	 */
	public static int getSize(int version)
		{
		switch(version)
			{
			case 0: return 0;
			case 1: return 152;
			case 2: return 168;
			case 3: return SIZE;
			default: return SIZE;
			}
		}
	
	@Override
	public int getSize()
		{
		return getSize(getVersion());
		}

	@Override
	int getVersion()
		{
		return VdaDevInfo.getVersion(buffer);
		}

	VdaDevInfo2 setVersion(int version)
		{
		// the version byte follows the base device info
		buffer.put(VdaDevInfo.SIZE, (byte)version);
		return this;
		}

	/**
	 * Unsigned 32-bit counters are widened to long through a mask, so 0xffffffff reads as
	 * 4294967295 rather than -1.
	 */
	public long getCurrScanErrs()
		{
		return buffer.getInt(Offsets.CURR_SCAN_ERR) & 0xffffffffL;
		}

	public long getCurrScanned()
		{
		return buffer.getLong(Offsets.CURR_SCANNED);
		}

	public long getCurrRecoveredScanErrs()
		{
		return buffer.getInt(Offsets.CURR_RECOVERED_SE) & 0xffffffffL;
		}

	public int getScanLength()
		{
		return buffer.getInt(Offsets.SCAN_LENGTH);
		}

	public long getTotalScanErrs()
		{
		return buffer.getInt(Offsets.FULL_SCAN_ERR) & 0xffffffffL;
		}

	public long getTotalRecoveredScanErrs()
		{
		return buffer.getInt(Offsets.FULL_RECOVERED_SE) & 0xffffffffL;
		}
	
	public int getScanCount()
		{
		return buffer.getInt(Offsets.MD3_INFO4);
		}

	public String getHotspareGroup()
		{
		if (getVersion() >= 2)
			return super.getString(Offsets.HOTSPARE_GROUP, 15);
		return "";
		}

	public int getStripeNumber()
		{
		if (getVersion() >= 3)
			return buffer.get(Offsets.STRIPE_NUM) & 0xff;
		return 0;
		}

	public int getMirrorNumber()
		{
		if (getVersion() >= 3)
			return buffer.get(Offsets.MIRROR_NUM) & 0xff;
		return 0;
		}

	public int getSpanNumber()
		{
		if (getVersion() >= 3)
			return buffer.get(Offsets.SPAN_NUM) & 0xff;
		return 0;
		}

	public int getAxleNumber()
		{
		if (getVersion() >= 3)
			return buffer.get(Offsets.AXLE_NUM) & 0xff;
		return 0;
		}

	@Override
	public Device.Address[] getAddresses()
		{
		if (getVersion() >= 3)
			{
			// The count byte is signed and capped at 8, so a stored 12 yields 8 entries, while
			// 0x80 and above turn negative and fall back to the single base address. Entry i is
			// parsed at 168 + i*24; for example, the third entry starts at 216.
			int numDevAddr = Math.min((int)buffer.get(Offsets.DEV_ADDR_COUNT), 8);
			if (numDevAddr > 0)
				{
				Device.Address[] addrs = new Device.Address[numDevAddr];
				for(int i=0; i < addrs.length; i++)
					{
					int offset = Offsets.DEV_ADDR_LIST + i * DEVADDR2_SIZE;
					addrs[i] = new SasAddress(this, offset);
					}
				return addrs;
				}
			}
		return super.getAddresses();
		}
    }
