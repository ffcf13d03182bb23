package com.pelravex.service;

import com.pelravex.attonfcd.AttonfcdApp;
import com.pelravex.service.popups.PopupData2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.event.EventListenerList;

/**
 * AlertService encapsulates sending and receiving
 * AlertPackets via multicast traffic.  The interface
 * supports adding an alert listener that is notified 
 * with packets are received.
 */
public class AlertService {

	/**
	 * The singleton instance of
	 * this class.
	 */
	private static volatile AlertService INSTANCE;
	
	/**
	 * The port used to send and receive alert packets.
	 */
	public static final int PORT = Integer.getInteger("com.pelravex.service.alertservice.port", 7374);
		
	/**
	 * The multicast address used to send and receive
	 * alert packets.
	 */
	public static final String MULTICAST_ADDRESS = System.getProperty("com.pelravex.service.alertservice.multicastgroup", "239.192.0.128");
	
	/**
	 * The maximum allowable size of
	 * a packet.
	 */
	private static final int BUFFER_SIZE = 0xFFE3;
	
	/**
	 * The MulticastSocket used in the
	 * multicasting of AlertPackets.
	 */
	private MulticastSocket socket;
		
	/**
	 * The InetAddress of the multicast
	 * group to send AlertPackets to.
	 */
	private InetAddress multicastGroup;
	
	/**
	 * List of interested parties desiring
	 * events when AlertPackets are received.
	 */
	private final EventListenerList listeners;
	
	/**
	 * The boolean determining the
	 * while loop listening for data
	 * should continue.
	 */
	private volatile boolean shouldRun = true;
	
	
	/**
	 * Creates the AlertService singleton instance.  The AlertService object
	 * must be initialized via the init method to be ready for sending and
	 * receiving packets via multicasting.
	 */
	private AlertService() {
				
		this.listeners = new EventListenerList();
	}
	
	/**
	 * Provides access to the AlertService
	 * singleton instance.
	 * 
	 * @return The AlertService singleton instance.
	 */
	public static AlertService getInstance() {
		
		if (INSTANCE == null) {
			INSTANCE = new AlertService();
		}
		
		return INSTANCE;
	}

	/**
	 * Add a listener that is notified with incoming
	 * AlertPackets.
	 * 
	 * @param listener A PacketListener implementation.
	 */
	public synchronized void addPacketListener(PacketListener listener) {
		
		this.listeners.add(PacketListener.class, listener);
	}
	
	/**
	 * Remove a listener that is notified with incoming
	 * AlertPackets.
	 * 
	 * @param listener A PacketListener implementation.
	 */
	public synchronized void removePacketListener(PacketListener listener) {
		
		this.listeners.remove(PacketListener.class, listener);
	}
	
	/**
	 * Initializes the AlertService instance.  The AlertService
	 * object must be initialized to be able to send and receive
	 * AlertPackets using multicasting. 
	 * 
	 * @return true on success; false on failure.
	 */
	public boolean init() {
				
		// The && short-circuits, so no socket is opened when the group address cannot be resolved.
		return (initSocketAddress() && initSocket());
	}
	
	/**
	 * The main loop used to listen for packets that arrive
	 * on the socket.  This loop runs from the time the 
	 * AlertService instance is initialized (through a call
	 * to the init method) until the release method is called.
	 * 
	 * When a packet is received, it is broadcasted to all 
	 * interested parties.
	 */
	public void run() {
		
		boolean valid = false;
		
		/* Loop until asked to release */
		while (this.shouldRun) {
			
			/* Wrap data from socket into an AlertPacket
			 * once validated and dispatch it */
			byte[] buffer = new byte[BUFFER_SIZE];
			// 0xFFE3 is 65507, the largest UDP payload over IPv4 (65535 minus a 20-byte IP header
			// and an 8-byte UDP header), so no datagram is truncated.
			DatagramPacket dgPacket = new DatagramPacket(
					buffer, buffer.length);
			
			try {
				
				// This blocks until a datagram arrives. release unblocks it only by closing the
				// socket.
				this.socket.receive(dgPacket);
				valid = true;
				
			} catch (IOException ioe) {
				
				/* A release may cause an exception because
				 * the socket is closed while receiving.
				 * Indicate this packet should be discarded -
				 * if not, log the failure */
				if (this.shouldRun == false) {
					// After release the closed socket throws here. That is expected, so it is not
					// logged, and the loop condition then ends the loop.
					valid = false;
				} else {
					
					getLogger().log(Level.WARNING, 
						"An error occurred receiving data from the socket: " + ioe.getMessage(),
						ioe);
					
					// Any other receive failure is logged, and the loop goes on to the next
					// receive.
					valid = false;
				}
			}
			
			if (valid) {
				
				AlertPacket apPacket = null;
				
				// Trimming to the received length makes the packet buffer's capacity equal the
				// datagram size, and gives each packet its own array.
				buffer = Arrays.copyOf(dgPacket.getData(),
					dgPacket.getLength());
				
				try {
					
					// Little-endian order must be set before AlertPacket reads any multi-byte
					// field.
					apPacket = new AlertPacket(
						ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN));
					
				} catch (InvalidPacketException ipe) {
					
					getLogger().log(Level.WARNING, 
						"Invalid packet detected: " + ipe.getMessage(), ipe);
					/* Ignore the packet */
					continue;
				}
											
				/* Notify all listeners we have a packet */
				firePacketReceived(apPacket);
			}
		} /* End while loop */
	}
	
	/**
	 * Invoke to indicate the AlertService instance
	 * may release itself from duty.  Calling this
	 * method causes the socket and all associated
	 * resources to be closed.
	 */
	public void release() {
		
		// The flag is cleared before closing, so the IOException thrown in a blocked receive is
		// seen as shutdown rather than an error.
		this.shouldRun = false;
		
		if (this.socket != null) {
			this.socket.close();
		}
	}
	
	/**
	 * Sends the specified AlertPacket into the multicast 
	 * group over the socket.
	 * 
	 * @param apPacket The AlertPacket to send.
	 */
	public void sendPacket(AlertPacket apPacket) {
				
		try {
			
			// getBytes clears the buffer, so limit equals capacity, which is the full packet.
			// array() needs a heap buffer, which ByteBuffer.allocate provides.
			DatagramPacket packet = new DatagramPacket(
				apPacket.getBytes().array(), 
				apPacket.getBytes().limit(),
				this.multicastGroup, PORT);	
			
			// This requires a successful init, because socket and multicastGroup are set only
			// there.
			this.socket.send(packet);
			
		} catch (IOException ioe) {
			getLogger().log(Level.WARNING, 
				"An error occurred sending an AlertPacket: " + ioe.getMessage(), ioe);
		}	
	}
	
	/**
	 * Returns the Atto logger.
	 * 
	 * @return The Atto logger.
	 */
	private Logger getLogger() {
		
		return Logger.getLogger(AttonfcdApp.class.getName());
	}
	
	/**
	 * Initializes and creates the InetSocketAddress used to 
	 * send packets to the multicasting group.
	 * 
	 * @return true on success; false otherwise.
	 */
	private boolean initSocketAddress() {
		
		boolean result = true;
		
		try {
			
			/* Create the multicast group */
			this.multicastGroup = 
				InetAddress.getByName(MULTICAST_ADDRESS);
			
		} catch (UnknownHostException uhe) {
			
			getLogger().log(Level.WARNING, "An error occurred resolving the hostname", uhe);
			// displayErrorMessage rejects a null or empty message with IllegalArgumentException.
			displayErrorMessage(uhe.getMessage());
			
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Initializes and creates the MulticastSocket used to transmit
	 * and receive packets through the multicast group.
	 * 
	 * @return true on success; false otherwise.
	 */
	private boolean initSocket() {
		
		boolean result = true;
				
		try {
			
			/* Get the network interfaces to search for the loopback
			 * interface the multicast group is joined on. */
			Enumeration<NetworkInterface>ifaces = 
				NetworkInterface.getNetworkInterfaces();
			
			/* The loopback interface, once found */
			NetworkInterface loopbackIface = null;
			
			/* Get the loopback address */
			InetAddress loopbackAddr = 
				InetAddress.getByName("127.0.0.1");
			
			/* Combine the multicast address and port values */
			SocketAddress mcastAddr = new InetSocketAddress(
					this.multicastGroup, PORT);
			
			/* Create the MulticastSocket on the port */
			this.socket = new MulticastSocket(PORT);
			
			/* Find the loopback interface */
			while (ifaces.hasMoreElements()) {
				NetworkInterface ni = ifaces.nextElement();
				if (ni.isLoopback()) {
					// The first loopback interface found is used. If there is none, it stays null,
					// and joinGroup then falls back to the socket's default interface.
					loopbackIface = ni;
					break;
				}
			}
			
			/* Set the TTL to zero to keep sent packets
			 * on the local host */
			this.socket.setTimeToLive(0);
			
			/* Join the group on the loopback interface */
			this.socket.joinGroup(mcastAddr, loopbackIface);
			
			/* Send multicast packets through the loopback address */
			this.socket.setInterface(loopbackAddr);
			
		} catch (IOException ioe) {
				
			getLogger().log(Level.WARNING, "Unable to open and configure the socket", ioe);
			// This shows a modal dialog and then returns false, so the caller decides whether to
			// continue.
			displayErrorMessage(ioe.getMessage());
			
			result = false;
		}
				
		return result;
	}
	
	/**
	 * Iterates the known interested parties for AlertPackets
	 * and notifies them that a packet has been received.
	 * 
	 * @param packet The received AlertPacket.
	 */
	private synchronized void firePacketReceived(AlertPacket packet) {
		
		/* Perform any logging on the packet for debugging */
		logPacket(packet);
		
		// Listeners run on the receiving thread while the service lock is held, so a slow listener
		// delays the next receive. Nothing here catches a listener exception, so one would end
		// run.
		for (PacketListener pl : this.listeners.getListeners(PacketListener.class)) {
			pl.packetReceived(packet);
		}
	}
	
	/**
	 * Displays the specified message to the user in the form of an alert.
	 * 
	 * @param message The message to display to the user.
	 */
	private void displayErrorMessage(String message) {
		
		if ((message == null) || (message.length() == 0)) {
			throw new IllegalArgumentException(
				"The input message cannot be null or the empty string");
		}
		
		String errMsg = ("An unrecoverable error occured initializing the ATTO Notification Service: " + 
				message + ".  " + "Please contact " + "ATTO Technical Support.");
		
		String[] choice = {"Ok"};
		
		// The dialog is modal and blocks the calling thread until dismissed. A null parent centers
		// it on screen.
		JOptionPane.showOptionDialog(null, errMsg, 
			"ATTO Notification Service", 
			JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, 
			null, choice, choice[0]);
	}
	
	/**
	 * Debugging helper method invoked to log relevant packet
	 * information for the purpose of debugging.
	 * 
	 * @param packet The packet to log.
	 */
	private void logPacket(AlertPacket packet) {
		
		// Boolean.getBoolean is true only when the system property is the string "true".
		// fine-level records still need a logger level that allows them.
		if (Boolean.getBoolean("com.pelravex.attonfcd.debug") == true) {
		
			switch (packet.asAlertPacketHeader().getOpCode()) {

				case AlertPacketHeader.OPCODE_BEEP :
				{
					this.getLogger().fine("Packet received [Opcode: " + 
						packet.asAlertPacketHeader().getOpCode() +
						"] - Beep (seqnum=" + packet.asBeepData().getSequenceNumber() + ")");
					
					break;
				}
				
				case AlertPacketHeader.OPCODE_POPUP:
				{
					PopupData2 data = packet.asPopupData2();
					
					this.getLogger().fine("Packet received [Opcode: " + 
						packet.asAlertPacketHeader().getOpCode() +
						"] - Popup " + 
						"[Level: " + data.getLevel().toString() +
						(data.getAdapterStringLength() > 0 ? " Adapter: " + data.getAdapterString() : "") +
						(data.getAddressStringLength() > 0 ? " Address: " + data.getAddressString() : "") +
						" Message: " + packet.asPopupData2().getMessageString() + "]");
					
					break;
				}
				
				case AlertPacketHeader.OPCODE_TESTBEEP :
				{
					this.getLogger().fine("Packet received [Opcode: " + 
						packet.asAlertPacketHeader().getOpCode() +
						"] - TestBeep " + 
						"[Enable Icon Switch: " + packet.asTestBeepData().shouldIconSwitch() + "]");
										
					break;
				}
				
				case AlertPacketHeader.OPCODE_PING :
				{
					this.getLogger().fine("Packet received [Opcode: " + 
						packet.asAlertPacketHeader().getOpCode() +
						"] - Ping");
														
					break;
				}
				
				case AlertPacketHeader.OPCODE_TERM:
				{
					this.getLogger().fine("Packet received [Opcode: " + 
						packet.asAlertPacketHeader().getOpCode() +
						"] - Term");
														
					break;
				}
				
				case AlertPacketHeader.OPCODE_STOPICON:
				{
					this.getLogger().fine("Packet received [Opcode: " + 
						packet.asAlertPacketHeader().getOpCode() +
						"] - StopIcon");
														
					break;
				}
				
				// Opcodes with no case above, such as stop beep, adapter beep and adapter test
				// beep, are logged here.
				default:
					this.getLogger().fine("Packet received [Opcode: " + 
						packet.asAlertPacketHeader().getOpCode() +
						"] - Not handled");
					break;
			}
		}
	}
}
