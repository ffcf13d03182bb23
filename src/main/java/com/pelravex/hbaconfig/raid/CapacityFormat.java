package com.pelravex.hbaconfig.raid;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * A format class for capacity values which include multiples of 1024. Values
 * will be formatted using a sensible length and unit suffix of <em>bytes</em>,
 * <em>KB</em>, <em>MB</em>, <em>GB</em>, <em>TB</em>, <em>PB</em>, <em>EB</em>,
 * <em>ZB</em>, or <em>YB</em>, unless a fixed magnitude has been set.
 */
@SuppressWarnings("serial")
public class CapacityFormat extends Format
{
	/** Unit prefixes from bytes to yottabytes */
	public static enum Magnitude
	{
		BYTES("bytes"),
		KB,
		MB,
		GB,
		TB,
		PB,
		EB,
		ZB,
		YB;

		private final String tostring;

		/**
		 * Uses the constant name as the unit suffix.
		 */
		Magnitude()
		{
			this.tostring = name();
		}

		/**
		 * Uses the given text as the unit suffix.
		 */
		Magnitude(String tostring)
		{
			this.tostring = tostring;
		}

		/**
		 * Utility method to translate values in this magnitude to bytes.
		 * @param capacity the numeric value to convert based on this magnitude
		 * @return an integer value in bytes. Values larger than {@link Long#MAX_VALUE}
		 *         will be reported as {@code Long.MAX_VALUE}.
		 */
		public long toBytes(double capacity)
		{
			// The ordinal is the power of 1024, so GB (ordinal 3) turns 2.5 into 2.5 × 1073741824
			// = 2684354560 bytes.
			double factor = Math.pow(1024, ordinal());
			capacity *= factor;

			// Results above Long.MAX_VALUE are clamped to it. By the language's cast rules, NaN
			// becomes 0.
			return capacity > Long.MAX_VALUE
				? Long.MAX_VALUE : (long) capacity;
		}

		/**
		 * Utility method to translate values in this magnitude to bytes.
		 * @param capacity the numeric value to convert based on this magnitude
		 * @return an integer value in bytes, with any fractional bytes dropped.
		 */
		public BigInteger toBytes(Number capacity)
		{
			BigInteger factor = BigInteger.valueOf(1024).pow(ordinal());

			// Floating values go through their decimal text, so 0.1 is taken as exactly 0.1. 0.1
			// KB gives 102.4, truncated to 102. NaN or infinity throws NumberFormatException.
			if (capacity instanceof Double || capacity instanceof Float)
				capacity = new BigDecimal(capacity.toString());

			if (capacity instanceof BigDecimal) {
				BigDecimal bd = (BigDecimal) capacity;
				return bd.multiply(new BigDecimal(factor)).toBigInteger();
			} else if (capacity instanceof BigInteger) {
				return ((BigInteger) capacity).multiply(factor);
			} else {
				// Other Number types are read from their decimal text. A type whose text is not an
				// integer throws NumberFormatException.
				return new BigInteger(capacity.toString()).multiply(factor);
			}
		}

		@Override
		public String toString()
		{
			return tostring;
		}
	}

	/**
	 * Index equals ordinal, which equals the power of 1024 for that unit.
	 */
	private static final Magnitude[] MAGNITUDE = Magnitude.values();

	/** Field identifier for the integer digits of the formatted number. */
	public static final int SIZE_INTEGER_FIELD = 0;
	/** Field identifier for the fractional digits of the formatted number. */
	public static final int SIZE_FRACTION_FIELD = 1;
	/** Field identifier for the whole formatted number, without the unit. */
	public static final int SIZE_FIELD = 2;
	/** Field identifier for the unit shown. */
	public static final int MAGNITUDE_FIELD = 3;

	private final NumberFormat nf;
	private Magnitude magnitude;
	private boolean lenient = false;

	protected CapacityFormat(Locale locale)
	{
		nf = NumberFormat.getNumberInstance(locale);
	}

	public static CapacityFormat getInstance()
	{
		return new CapacityFormat(Locale.getDefault());
	}

	/**
	 * Changes the preferred unit magnitude of formatted values to
	 * ensure display consistency between values in the same domain.
	 * @param magnitude the magnitude to always use, or {@code null}
	 *  to choose a sensible magnitude based on the value formatted.
	 */
	public void setMagnitude(Magnitude magnitude)
	{
		this.magnitude = magnitude;
	}

	/**
	 * @return the static unit magnitude requested for this format instance,
	 * or {@code null} if no fixed magnitude has been established.
	 */
	public Magnitude getMagnitude()
	{
		return magnitude;
	}

	/**
	 * Returns the delegate number format of this capacity formatter. This instance
	 * is not a copy and should not be modified.
	 * @return the instance used to format values in a specific magnitude
	 */
	public NumberFormat getNumberFormat()
	{
		return nf;
	}

	public boolean isLenient()
	{
		return lenient;
	}

	/**
	 * When lenient, numbers without a valid unit are accepted as plain values.
	 * Otherwise values without valid units will fail to parse.
	 */
	public void setLenient(boolean lenient)
	{
		this.lenient = lenient;
	}

	/**
	 * Formats a number representing a capacity value (in bytes) as a number,
	 * a space and a unit suffix, e.g. 10.72 GB, appending it to the provided buffer.
	 * 
	 * @param pos if the field is {@link #SIZE_INTEGER_FIELD} or
	 *  {@link #SIZE_FRACTION_FIELD}, the position of that part of the number is
	 *  recorded; {@link #SIZE_FIELD} records the whole number and
	 *  {@link #MAGNITUDE_FIELD} the unit. Other fields are not recorded.
	 */
	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
	{
		int magnitude = 0;

		try {
			// A null obj throws NullPointerException. A non-Number becomes
			// IllegalArgumentException below, as the Format contract expects.
			double val = ((Number) obj).doubleValue();

			// Find smallest non overflowing unit and display results using
			// available number of digits.
			if (this.magnitude == null) {
				int min = nf.getMinimumIntegerDigits();

				// Divides by 1024 while the value is at least 1024. For example, 11510511353 bytes
				// becomes 10.72 after three divisions and is shown as GB.
				while (val >= 1024) {
					double tmp = val / 1024;

					// Stops at the last unit, so YB absorbs anything larger and the index never
					// leaves the array.
					if (Double.toString(tmp).length() < min
						|| magnitude >= MAGNITUDE.length - 1)
					{
						break;
					}
	
					val = tmp;
					magnitude++;
				}
			}
			// Preferred magnitude specified, format to match
			else {
				magnitude = this.magnitude.ordinal();
				// A fixed unit applies whatever the size, so a small value may show as a tiny
				// fraction of a large unit.
				val /= Math.pow(1024, magnitude);
			}
	
			// [0] whole number, [1] passed to the number format, [2] unit
			FieldPosition[] pos2 = new FieldPosition[3];

			// Delegate to the selected field only
			int field = pos.getField();

			// SIZE_INTEGER_FIELD and SIZE_FRACTION_FIELD equal NumberFormat.INTEGER_FIELD and
			// FRACTION_FIELD (0 and 1), so the delegate fills pos directly. Changing their values
			// breaks that.
			if (field == SIZE_FIELD) {
				pos2[0] = pos;
				pos2[1] = pos2[2] = new FieldPosition(0);
			}
			else if (field != SIZE_INTEGER_FIELD
				&& field != SIZE_FRACTION_FIELD)
			{
				if (field == MAGNITUDE_FIELD) {
					// Unused slots share one scratch position whose result is discarded.
					pos2[0] = pos2[1] = new FieldPosition(0);
					pos2[2] = pos;
				}
				else
					pos2[0] = pos2[1] = pos2[2] = new FieldPosition(0);
			}
			else {
				pos2[0] = pos2[2] = new FieldPosition(0);
				pos2[1] = pos;
			}

			pos2[0].setBeginIndex(toAppendTo.length());
			nf.format(val, toAppendTo, pos2[1]).append(' ');
			// The end index excludes the space appended after the number.
			pos2[0].setEndIndex(toAppendTo.length() - 1);

			pos2[2].setBeginIndex(toAppendTo.length());
			toAppendTo.append(MAGNITUDE[magnitude]);
			pos2[2].setEndIndex(toAppendTo.length());
		}
		catch (ClassCastException cce) {
			throw new IllegalArgumentException(cce);
		}

		return toAppendTo;
	}

	/**
	 * Parses the provided string while supporting Strings of the form
	 * <em>72.4 MB</em> or <em>10 GB</em>, with a single space before the unit.
	 * Plain numbers such as <em>199</em> are accepted only when lenient.
	 */
	@Override
	public Number parseObject(String source, ParsePosition pos)
	{
		int original = pos.getIndex();
		Number num = (Number) nf.parseObject(source, pos);

		if (num != null) {
			int next = pos.getIndex();

			// A number at the end of the text has no unit and succeeds only when lenient.
			if (pos.getIndex() < source.length()) {
				// Only one whitespace character allowed before specification
				if (source.charAt(next) == ' ') {
					++next;

					// Units are tried in enum order, case-insensitively, and the first prefix
					// match wins. Text after the unit is left for the caller.
					for (int i = 0; i < MAGNITUDE.length; ++i) {
						String mag = MAGNITUDE[i].toString();

						if (source.regionMatches(true, next,
							mag, 0, mag.length()))
						{
							// Advances past the single space and the unit.
							pos.setIndex(pos.getIndex() + mag.length() + 1);
							// The result is always a Double in bytes, e.g. "72.4 MB" gives 72.4 ×
							// 1048576 = 75916902.4.
							return new Double(num.doubleValue() * Math.pow(1024, i));
						}
					}
				}
			}

			// Do not contaminate the provided ParsePosition
			// until we're actually successful.
			if (!lenient) {
				// The error index points where the unit was expected.
				pos.setErrorIndex(next);
				pos.setIndex(original);
				return null;
			}
		}

		// When lenient, the number is returned unscaled, with the index just after it. If the
		// number itself fails to parse, the result is null with the delegate's error index.
		return num;
	}
}
