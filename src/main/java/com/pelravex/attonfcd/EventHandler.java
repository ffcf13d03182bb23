/*
 * Receives alert packets from the AlertService and acts on each one according to its opcode:
 * beeping and icon switching, showing popups, exiting or stopping the alert. It also listens to
 * the SessionMonitor and keeps the latest session state. Beep packets have a visible effect only
 * while that state is ACTIVE. The IconManager and popup menu are the same instances that main
 * attaches to the tray icon.
 */
package com.pelravex.attonfcd;

import com.pelravex.attonfcd.config.Configuration;
import com.pelravex.attonfcd.images.LoadImageException;
import com.pelravex.attonfcd.popups.PopupDialog;
import com.pelravex.attonfcd.session.SessionListener;
import com.pelravex.attonfcd.session.SessionMonitor;
import com.pelravex.attonfcd.session.SessionState;
import com.pelravex.attonfcd.statusbar.IconManager;
import com.pelravex.attonfcd.statusbar.menu.AttoPopupMenu;
import com.pelravex.service.AlertPacket;
import com.pelravex.service.AlertService;
import com.pelravex.service.PacketListener;

import java.awt.Toolkit;
import java.util.logging.Logger;

public class EventHandler implements PacketListener, SessionListener
{
	private final IconManager iconManager;
	private final AttoPopupMenu popupMenu;
	private PopupDialog popupDialog;
	
	/**
	 * The most recent session state as managed by the {@link SessionMonitor} instance.
	 */
	private volatile SessionState sessionState;

	public EventHandler(IconManager iconManager, AttoPopupMenu popupMenu)
	{
		if(iconManager == null)
		{
			throw new IllegalArgumentException("The IconManager instance cannot be null");
		}
		
		if(popupMenu == null)
		{
			throw new IllegalArgumentException("The AttoPopupMenu instance cannot be null");
		}
		
		this.iconManager = iconManager;
		this.popupMenu = popupMenu;
		this.popupDialog = new PopupDialog();
		
		// Seeded before registering so that beeps arriving before the first change event are
		// judged against the real current state.
		this.sessionState = SessionMonitor.getInstance().getSessionState();
		
		// This EventHandler instance will listen to the state of the user session
		SessionMonitor.getInstance().addSessionListener(this);
	}

	@Override
	public void packetReceived(AlertPacket packet)
	{
		// Opcode 1 beeps with icon switching, 2 is a test beep whose switching comes from the
		// packet, 4 shows a popup, 6 exits, 8 stops switching and disables mute; any other opcode
		// is ignored.
		switch(packet.asAlertPacketHeader().getOpCode())
		{
			case 1:
				handleBeepPacket(true, false);

				break;
			case 2:
				handleBeepPacket(packet.asTestBeepData().shouldIconSwitch(), true);
				
				break;
			case 4:
				popupDialog.displayMessage(packet.asPopupData2());
				
				break;
			case 6:
				
				AttonfcdApp.exit(0);
				
				break;
			case 8:
				
				try {
					// If getInstance throws, the exception is swallowed and the mute item is still
					// disabled below.
					IconManager.getInstance().stopIconSwitching();
					IconManager.getInstance().setApplicationIcon();
				} catch (LoadImageException lie) {}
				
				popupMenu.disableMuteMenuItem();
				
				break;
			default:
				break;
		}
	}
	
	@Override
	public void sessionStateChanged(SessionState oldState, SessionState newState)
	{
		// Update the session state accordingly
		this.sessionState = newState;
		
		Logger.getLogger(AttonfcdApp.class.getName()).info(
			"Detected session state change: " + oldState.toString() + " -> " + newState.toString());
	}
	
	/**
	 * Does nothing at all unless the session is ACTIVE. For example, a test packet with iconSwitch
	 * false stops switching, restores the icon, disables mute, beeps and, if the buzzer is
	 * enabled, sends opcode 9. Mute is enabled only for non-test beeps that switch the icon.
	 */
	private void handleBeepPacket(boolean iconSwitch, boolean test)
	{
		if(this.sessionState == SessionState.ACTIVE)
		{
			// Starts or stops the icon switching depending on the iconSwitch arg
			if(iconSwitch)
			{
				iconManager.startIconSwitching();
				
				if(!test)
				{
					popupMenu.enableMuteMenuItem();
				}
			}
			else
			{
				iconManager.stopIconSwitching();
				iconManager.setApplicationIcon();
				
				popupMenu.disableMuteMenuItem();
			}
			
			Toolkit.getDefaultToolkit().beep();
			
			if(Configuration.getInstance().isAdapterBuzzerEnabled())
			{
				// Tell the server to turn on the buzzer
				final AlertPacket packet =
					test
					? new AlertPacket((byte) 9, 0)
					: new AlertPacket((byte) 7, 0); 
				AlertService.getInstance().sendPacket(packet);
			}
		}
	}
}
