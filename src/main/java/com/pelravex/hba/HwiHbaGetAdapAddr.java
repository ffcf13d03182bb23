/*
 * Maps AddressType to the driver's short type codes and back, and decodes the returned address.
 * Node and port names become a WWNImpl and other types become a hex string. Callers set the type
 * before the request and read the address after the driver has filled in the reply.
 */
package com.pelravex.hba;

import java.nio.ByteBuffer;

/**
 * View over the 260-byte GET_ADAP_ADDR payload, in native order. The address type (short) at 0x00
 * is the request input; the driver returns the address length (short) at 0x02 and the address
 * bytes from 0x04 (up to 256).
 */
class HwiHbaGetAdapAddr extends Struct {

	static final int SIZE = 260;

	// address type codes at 0x00
	private static final short ADDR_NODE_NAME = 0;
	private static final short ADDR_PORT_NAME = 1;
	private static final short ADDR_PERM_MAC = 2;
	private static final short ADDR_SAS = 3;

	HwiHbaGetAdapAddr(final ByteBuffer data) {
		super(data);
	}

	@Override
	public int getSize() {
		return SIZE;
	}

	public AddressType getAddressType() {
		// Codes other than 0 to 3 give null, and getAddress then falls through to hex formatting.
		switch ( this.buffer.getShort( 0x00 ) ) {
		case ADDR_NODE_NAME:
			return AddressType.NODE_NAME;
		case ADDR_PORT_NAME:
			return AddressType.PORT_NAME;
		case ADDR_PERM_MAC:
			return AddressType.PERM_MAC_ADDR;
		case ADDR_SAS:
			return AddressType.SAS_ADDRESS;
		default:
			return null;
		}
	}

	public void setAddressType( final AddressType type ) {
		final short code;
		switch ( type ) {
		case NODE_NAME:
			code = ADDR_NODE_NAME;
			break;
		case PORT_NAME:
			code = ADDR_PORT_NAME;
			break;
		case PERM_MAC_ADDR:
			code = ADDR_PERM_MAC;
			break;
		// The default branch covers SAS_ADDRESS. A null type makes the switch throw
		// NullPointerException.
		default:
			code = ADDR_SAS;
			break;
		}
		this.buffer.putShort( 0x00, code );
	}

	/**
	 * Node and port names come back as a WWN; other addresses as colon-separated hex, such as
	 * "00:10:86:01:02:03" for a MAC address. Null when the driver returned no address.
	 */
	public Object getAddress() {
		// unsigned short word
		final int len = this.buffer.getShort( 0x02 ) & 0xFFFF;
		// A zero length means the driver returned no address.
		if ( len == 0 )
			return null;
		final byte[] addr = super.getByteArray( 0x04, len );
		final AddressType type = getAddressType();
		if ( (type == AddressType.NODE_NAME) || (type == AddressType.PORT_NAME) )
			return new WWNImpl( addr, 0 );

		// Each byte needs two hex digits plus a colon, hence len * 3.
		final StringBuilder sb = new StringBuilder( len * 3 );
		for ( int i=0; i<addr.length; i++ ) {
			if ( i > 0 )
				sb.append( ':' );
			final String s = Integer.toHexString( addr[i]&0xFF );
			// Single-digit bytes are zero-padded, so 0x0A becomes "a" and then "0a".
			if ( s.length() == 1 )
				sb.append( '0' );
			sb.append( s );
		}
		return sb.toString();
	}
}
