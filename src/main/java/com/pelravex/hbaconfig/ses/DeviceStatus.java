/*
 * Decodes a device element's slot number from bits 16–23 and reads its identify flag from bit
 * 0x200 instead of the base-class bit.
 */
package com.pelravex.hbaconfig.ses;

class DeviceStatus extends ElementStatus {
	static final byte ELEMENT_TYPE = 0x01;
	
	private static final int IDENT = 0x200;

	DeviceStatus(int status) {
		super(status);
	}

	public Number getSlot() {
		return (status >> 16) & 0xFF;
	}

	@Override
	public boolean isIdentifying() {
		return (status & IDENT) != 0;
	}
}
