/*
 * Tray entry that starts disabled and, when chosen, stops the tray blinking, restores the
 * application icon, sends the service an alert packet with zero duration carrying the last
 * sequence number seen, then disables itself again. A packet listener registered in the
 * constructor keeps that sequence number current: packets with op code 1 can raise it and packets
 * with op code 8 reset it to 0.
 */
package com.pelravex.attonfcd.statusbar.menu;

import com.pelravex.attonfcd.images.LoadImageException;
import com.pelravex.attonfcd.statusbar.IconManager;
import com.pelravex.service.AlertPacket;
import com.pelravex.service.AlertService;
import com.pelravex.service.BeepData;
import com.pelravex.service.PacketListener;

import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MuteMenuItem extends MenuItem implements ActionListener {
    
    private static final String LABEL = "Mute Audible Alert";
    /**
     * Written by the packet listener and read when the item is chosen.
     */
    private long seqnum;
    
    /**
     * Creates a new instance of this MenuItem subclass.
     */
    public MuteMenuItem() {
        super(LABEL);
        addActionListener(this);
        setEnabled(false);
        seqnum = 0;
        AlertService.getInstance().addPacketListener(new EventHandler());
    }
    
    /**
     * Invoked when the user selects the <br>"Mute Audible Alert"<br> menuitem displayed in
     * the popup menu. This method sends a packet to the service.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // Stopping first and then setting the application icon leaves the tray on the normal
            // image rather than whatever the last toggle showed.
            IconManager.getInstance().stopIconSwitching();
            IconManager.getInstance().setApplicationIcon();
        }
        catch (LoadImageException lie) { /* Do nothing */ }
        
        // If the icons cannot be loaded, the packet below is still sent.
        AlertPacket packet = new AlertPacket((byte) 3, 12);
        BeepData bd = packet.asBeepData();
        bd.setDuration(0);
        bd.setSequenceNumber(seqnum);
        AlertService.getInstance().sendPacket(packet);
        setEnabled(false);
    }
    
    private final class EventHandler implements PacketListener {

        @Override
        public void packetReceived(AlertPacket packet) {
            switch (packet.asAlertPacketHeader().getOpCode()) {
            case 1:
                BeepData bd = packet.asBeepData();
                long sn = bd.getSequenceNumber();
                // Math.max keeps the highest number seen: with seqnum 7, a packet with 5 leaves it
                // at 7, one with 9 raises it to 9.
                if (sn != seqnum) {
                    seqnum = Math.max(seqnum, sn);
                }
                break;
            case 8:
                seqnum = 0;
                break;
            default:
                break;
            }
        }
    }

}
