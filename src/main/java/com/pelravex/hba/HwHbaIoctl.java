/*
 * Builds a native-order request buffer for two adapter commands. It holds a 64-byte header with
 * version, command code, status and payload length, followed by the command's payload area.
 * getBytes exposes only the header plus the input bytes for sending. getAdapterInfo or
 * getAdapterAddr wraps the payload for reading, and each is allowed only for its own command.
 */
package com.pelravex.hba;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HwHbaIoctl implements IoctlProvider.HwIoctl {

	public enum Function {

		GET_ADAP_INFO( (byte)0, HwiHbaGetAdapInfo.SIZE, 0 ),
		/**
		 * GET_ADAP_ADDR allocates 64 + 260 = 324 bytes but sends 64 + 2 = 66; GET_ADAP_INFO sends
		 * just the 64-byte header.
		 */
		GET_ADAP_ADDR( (byte)1, 260, 2 );

		private final byte code;
		private final int size;
		private final int input;

		private Function( final byte code, final int size, final int inputSize ) {
			this.code = code;
			this.size = size;
			this.input = inputSize;
		}

		public byte getCode() {
			return this.code;
		}

		public int getPayloadSize() {
			return this.size;
		}

		public int getInputSize() {
			return this.input;
		}
	}

	private static final int DATA_OFFSET = 64;

	private final ByteBuffer ioctl;
	private final ByteBuffer data;
	private final Function function;

	protected HwHbaIoctl( final Function fn )
	{
		this.function = fn;
		final int len = fn.getPayloadSize();
		this.ioctl = ByteBuffer.allocate( DATA_OFFSET + len ).order( ByteOrder.nativeOrder() );
		this.ioctl.put( 0, (byte)0 );	// _Version
		this.ioctl.put( 1, fn.getCode()	);// _CmdCode
		this.ioctl.putInt( 4, len );	// _StructLength

		// Setup the data portion
		this.ioctl.position( DATA_OFFSET );
		// slice() starts the view at offset 64 but resets byte order to big-endian, so native
		// order is set again. Position then returns to 0 so each duplicate made in getBytes begins
		// at the header.
		this.data = this.ioctl.slice().order( ByteOrder.nativeOrder() );
		this.ioctl.position( 0 );
	}

	public byte getVersion() {
		return this.ioctl.get(0);
	}

	@Override
	public int getCmdStatus() {
		return this.ioctl.get(2);
	}

	@Override
	public int getStructLength() {
		// The header length field counts only the payload, so the 64 header bytes are added back,
		// giving 324 for GET_ADAP_ADDR.
		return this.ioctl.getInt( 4 ) + DATA_OFFSET;
	}

	@Override
	public int getCapacity() {
		return this.ioctl.capacity();
	}

	@Override
	public ByteBuffer getBytes() {
		final ByteBuffer copy = this.ioctl.duplicate();
		copy.limit( DATA_OFFSET + this.function.getInputSize() );
		return copy;
	}

	@Override
	public int getDriverError() {
		// Driver-specific errors are not reported
		return 0;
	}

	@Override
	public void verify() throws IOException {
	}

	public HwiHbaGetAdapInfo getAdapterInfo()
	{
		if ( Function.GET_ADAP_INFO != this.function )
			throw new IllegalStateException( "Unexpected: " + this.function );
		return new HwiHbaGetAdapInfo( this.data );
	}

	public HwiHbaGetAdapAddr getAdapterAddr()
	{
		if ( Function.GET_ADAP_ADDR != this.function )
			throw new IllegalStateException( "Unexpected: " + this.function );
		return new HwiHbaGetAdapAddr( this.data );
	}
}
