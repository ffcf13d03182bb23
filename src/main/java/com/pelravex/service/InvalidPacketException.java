package com.pelravex.service;

/**
 * InvalidPacketException indicates a packet was invaild, possibly
 * due to an incorrect network signature, version, or otherwise.
 * 
 */
public class InvalidPacketException extends Exception {
	
	/**
	 * The actual signature value used in the packet.
	 */
	private final String signature;
	
	/**
	 * The actual version value used in the packet.
	 */
	private final int version;
	
	/**
	 * The network signature value the packet should have been.
	 */
	private final String expectedSignature;
	
	/**
	 * The network version value the packet should have been.
	 */
	private final int expectedVersion;
	
	/**
	 * Creates a InvalidPacketException.
	 * 
	 * @param signature The actual signature.
	 * @param version The actual version.
	 * @param expectedSignature The expected signature.
	 * @param expectedVersion The expected version.
	 */
	public InvalidPacketException(String signature, byte version,
			String expectedSignature, byte expectedVersion) {
		
		// This is the signature as decoded from the received bytes, which may not be printable
		// text.
		this.signature = signature;
		// The signed byte widens to int, so a version byte of 0xFF is reported as -1.
		this.version = version;
		this.expectedSignature = expectedSignature;
		this.expectedVersion = expectedVersion;
	}
	
	/**
	 * No message is passed to the superclass, so getMessage returns null and only toString carries
	 * the details.
	 */
	@Override
	public String toString() {
		
		return ("Invalid Signature/Version: " + this.signature + 
				"/" + this.version + ".  " + "Expected Signature/Version: " +
				this.expectedSignature + 
				"/" + this.expectedVersion);
	}
}
