/*
 * Holds a channel's addresses keyed by type, copied once at construction.
 */
package com.pelravex.hba;

import java.util.EnumMap;
import java.util.Set;

/**
 * The addresses an adapter channel reports, by type.
 */
public class AddressList {

	private final EnumMap<AddressType, Object> addresses;

	public AddressList( final EnumMap<AddressType, Object> addresses ) {
		// The copy keeps later changes to the caller's map out of this list.
		this.addresses = new EnumMap<AddressType, Object>( addresses );
	}

	public Set<AddressType> getSupportedAddresses() {
		// The key set is a live view of the internal map.
		return this.addresses.keySet();
	}

	/**
	 * Null when the address of that type is not available.
	 */
	public Object getAddress( final AddressType type ) {
		return this.addresses.get( type );
	}
}
