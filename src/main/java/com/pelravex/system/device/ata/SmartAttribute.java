/*
 * Holds one SMART attribute read from a drive: its ID, current, worst and threshold values, six
 * raw bytes and a 16-bit flag word. The public constructor widens the signed byte and short
 * arguments to unsigned ints before the private one checks them. Getters expose the values,
 * getName maps the ID to a label, and the flag word is decoded into a set of Status flags on
 * demand. Equality compares every field, with the raw bytes compared by content, while the hash
 * uses the ID alone.
 */
package com.pelravex.system.device.ata;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class SmartAttribute implements Serializable {

	private static final long serialVersionUID = -6390826346758794792L;

	public static enum Status {
		CRITICAL, ONLINE_COLLECT, PREFORMANCE, ERROR_RATE, EVENT_COUNT, SELF_PRESERVE;
		// NOTE: Status flags are bits 0 to 5 respectively

		static Set<Status> get(int status) {
			// Tests bit ordinal() of the flag word for each constant, so 0x05 yields CRITICAL and
			// PREFORMANCE; bits above 5 add nothing.
			final EnumSet<Status> set = EnumSet.noneOf(Status.class);
			for (Status s : Status.values())
				if ((status & (1 << s.ordinal())) != 0)
					set.add(s);

			return set;
		}
	}

	private final int id;
	private final int current;
	private final int worst;
	private final int threshold;
	private final byte[] raw;
	private final int status;

	public SmartAttribute(byte id, byte current, byte worst, byte threshold, byte[] raw, short status) {
		// Masking turns the signed arguments into unsigned values, so a byte of -1 becomes 255 and
		// a short of -1 becomes 65535 before the checks run.
		this(id & 0xff, current & 0xff, worst & 0xff, threshold & 0xff, raw, status & 0xffff);
	}

	private SmartAttribute(int id, int current, int worst, int threshold, byte[] raw, int status) {
		// After the masking above, an ID can only fall in 0 to 255, so through the public
		// constructor only ID 0 fails this check.
		if ((id < 1) || (id > 255))
			throw new IllegalArgumentException("Bad ID: " + id);

		if ((threshold < 0) || (threshold > 255))
			throw new IllegalArgumentException("Bad threshold value: " + threshold);

		// raw must hold exactly six bytes; a null array throws NullPointerException here instead
		// of IllegalArgumentException.
		if (raw.length != 6)
			throw new IllegalArgumentException("Bad raw data: " + raw.length);

		this.id = id;
		this.current = current;
		this.worst = worst;
		this.threshold = threshold;
		// The array is kept as passed, so it is the same array that getRawValue later returns.
		this.raw = raw;
		this.status = status;
	}


	/**
	 * IDs with no case, such as 14 through 189, get "Vendor Specific"; some labels repeat under
	 * two IDs, as with 191 and 221, or 194 and 231.
	 */
	public String getName() {
		switch (id) {
			case 1: return "Raw Read Error Rate";
			case 2: return "Throughput Performance";
			case 3: return "Spin Up Time";
			case 4: return "Start/Stop Count";
			case 5: return "Reallocated Sector Count";
			case 6: return "Read Channel Margin";
			case 7: return "Seek Error Rate";
			case 8: return "Seek Time Performance";
			case 9: return "Power on Hours Count";
			case 10: return "Spin Retry Count";
			case 11: return "Recalibration Retries";
			case 12: return "Power Cycle Count";
			case 13: return "Soft Read Error Rate";

			case 190: return "Temperature Difference from 100";
			case 191: return "G-Sense Error Rate";
			case 192: return "Power-off Retract Count";
			case 193: return "Load/Unload Cycle";
			case 194: return "Temperature";
			case 195: return "Hardware ECC Recovered";
			case 196: return "Reallocation Event Count";
			case 197: return "Current Pending Sector Count";
			case 198: return "Uncorrectable Sector Count";
			case 199: return "Ultra DMA CRC Error Count";
			case 200: return "Write Error Rate";
			case 201: return "Soft Read Error Rate";
			case 202: return "Data Address Mark Errors";
			case 203: return "Run Out Cancel";
			case 204: return "Soft ECC Correction";
			case 205: return "Thermal Asperity Rate";
			case 206: return "Flying Height";
			case 207: return "Spin High Current";
			case 208: return "Spin Buzz";
			case 209: return "Offline Seek Performance";

			case 220: return "Disk Shift";
			case 221: return "G-Sense Error Rate";
			case 222: return "Loaded Hours";
			case 223: return "Load/Unload Retry Count";
			case 224: return "Load Friction";
			case 225: return "Load/Unload Cycle Count";
			case 226: return "Load In-Time";
			case 227: return "Torque Amplification Count";
			case 228: return "Power-Off Retract Cycle";
			case 230: return "GMR Head Amplitude";
			case 231: return "Temperature";

			case 240: return "Head Flying Hours";

			case 250: return "Read Error Retry Rate";
		}

		return "Vendor Specific";
	}

	public int getID() {
		return id;
	}

	public int getCurrentValue() {
		return current;
	}

	public int getWorstValue() {
		return worst;
	}

	public int getThreshold() {
		return threshold;
	}

	public byte[] getRawValue() {
		return raw;
	}

	public int getRawStatus() {
		return status;
	}

	/**
	 * Decodes the stored flag word again on every call and wraps the new set so callers cannot
	 * change it.
	 */
	public Set<Status> getStatus() {
		return Collections.unmodifiableSet(Status.get(status));
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof SmartAttribute) {
			final SmartAttribute sm = (SmartAttribute) o;

			// Arrays.equals compares raw by content, so attributes built from separate arrays with
			// equal bytes are equal.
			return (sm.id == id) && (sm.status == status) && (sm.threshold == threshold) && (sm.current == current) && (sm.worst == worst) && Arrays.equals(sm.raw, raw);
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Hashing on id alone agrees with equals, since equal attributes share an id; readings
		// with the same id but different values share a hash.
		return id;
	}

	/**
	 * Caches the text built by toString; being transient, it is null after deserialization and is
	 * built again on the next call.
	 */
	private transient String tostring = null;

	@Override public String toString() {
		if (tostring == null) {
			// The raw bytes are printed as one unsigned big-endian hex number, so leading zero
			// bytes vanish: raw {0,0,0,0,0x01,0x2c} prints as 0x12c, and ID 194 prints as 0xc2.
			tostring =
					"Smart Attribute 0x" + Integer.toHexString(id) +
					" (" + getName() + ")" +
					" = [Value: " + current +
					", Threshold: " + threshold +
					", Worst: " + worst +
					", Raw: 0x" + new BigInteger(1, raw).toString(16) +
					", Flags: " + getStatus() + "]";
		}

		return tostring;
	}

}
