package com.pelravex.service;

import java.util.EventListener;

/**
 * The PacketListener inferfaces specifies the contract
 * that must be implemented by parties interested in 
 * receiving arrived AlertPackets.
 */
public interface PacketListener extends EventListener {
	
	/**
	 * A packet has been received.
	 * 
	 * @param packet The incoming packet.
	 */
	public void packetReceived(AlertPacket packet);

}
