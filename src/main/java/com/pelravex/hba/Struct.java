/*
 * Base for fixed-layout views over a shared ByteBuffer; subclasses read fields at set offsets and
 * report their layout size.
 */
package com.pelravex.hba;

import java.nio.ByteBuffer;

abstract class Struct {

	static final String ENCODING = "US-ASCII";

	final ByteBuffer buffer;

	protected Struct( final ByteBuffer data )
	{
		this.buffer = data;
	}

	public abstract int getSize();

	protected byte[] getByteArray( final int offset, final int len ) {
		final byte [] value = new byte[ len ];
		// A read-only duplicate leaves the shared buffer's position and limit untouched; a range
		// past its limit throws.
		final ByteBuffer copy = this.buffer.asReadOnlyBuffer();
		ByteBuffer.wrap( value ).put( (ByteBuffer)copy.position( offset ).limit( offset+len ) );
		return value;
	}
}
