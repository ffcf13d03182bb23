/*
 * Base for fixed-layout views over a ByteBuffer, holding the buffer and the start offset that
 * subclasses add to each field position. Its helpers read and write strings, byte arrays and
 * unsigned integers at absolute indexes.
 */
package com.pelravex.hba.mp;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;

abstract class MpIoctlStruct
{

	static final String ENCODING = "US-ASCII";

	final ByteBuffer buffer;

	final int offset;

	protected MpIoctlStruct(final ByteBuffer buffer, final int offset)
	{
		this.buffer = buffer;
		this.offset = offset;
	}

	public abstract int getSize();

	protected String getString(final int start, final int length)
	{
		try
		{
			// trim drops the NUL padding written by setString as well as spaces.
			return new String(buffer.array(), start, length, ENCODING).trim();
		}
		catch (final UnsupportedEncodingException uee)
		{
			// US-ASCII is a charset every Java platform must support, so this branch is not
			// expected to run.
			throw new Error(uee);
		}
	}

	protected void setString(final String value, final int start, final int length)
	{
		try
		{
			final byte[] data = value.getBytes(ENCODING);
			final int strlen = Math.min(data.length, length);
			// only the part that fits the field is written
			putByteArray(start, Arrays.copyOf(data, strlen));
			// Zero-fills from the end of the text to the end of the field, then forces the last
			// byte to zero, so a 25-character value in a 20-byte field keeps only 19 characters.
			for (int i = length - strlen - 1; i >= 0; --i)
				buffer.put(start + strlen + i, (byte) 0);
			buffer.put(start + length - 1, (byte) 0);
		}
		catch (final UnsupportedEncodingException uee)
		{
			throw new Error(uee);
		}
	}

	protected byte[] getByteArray(final int offset, final int len)
	{
		final byte[] id = new byte[len];

		// Works on a read-only duplicate so the shared buffer's position and limit stay untouched.
		final ByteBuffer copy = buffer.asReadOnlyBuffer();
		ByteBuffer.wrap(id).put((ByteBuffer) copy.position(offset).limit(offset + len));

		return id;
	}

	protected void putByteArray(final int offset, final byte[] data)
	{
		final ByteBuffer copy = buffer.duplicate();
		copy.position(offset);
		copy.put(data);
	}

	protected BigInteger getDword(final int offset)
	{
		final byte[] be = new byte[4];
		ByteBuffer.wrap(be).putInt(buffer.getInt(offset));
		// Rewriting the value as big-endian bytes with signum 1 makes it unsigned: an int of -1
		// gives 4294967295.
		return new BigInteger(1, be);
	}

	protected BigInteger getQword(final int offset)
	{
		final byte[] be = new byte[8];
		ByteBuffer.wrap(be).putLong(buffer.getLong(offset));
		return new BigInteger(1, be);
	}

}
