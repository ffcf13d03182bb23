package com.pelravex.attonfcd.statusbar.menu;

import java.awt.MenuItem;
import java.awt.PopupMenu;

/**
 * The popup menu associated with the ATTO notification icon. When the user selects
 * the <br>ATTO <br> icon displayed in the notification area, this menu will appear.  It
 * displays the following menu items: <br>* About <br> * Mute Alerts <br> * Adapter Buzzer
 * <br> * Exit <br>
 * 
 *
 */
public final class AttoPopupMenu extends PopupMenu {

    /**
     * Each item is created along with the menu. AboutMenuItem builds its whole frame at this
     * point.
     */
    private final MenuItem aboutMenuItem = new AboutMenuItem();
    private final MenuItem adapterBuzzerMenuItem = new AdapterBuzzerMenuItem();
    private final MenuItem exitMenuItem = new ExitMenuItem();
    private final MenuItem muteMenuItem = new MuteMenuItem();
    
    public AttoPopupMenu() {
        add(aboutMenuItem);
        addSeparator();
        add(muteMenuItem);
        add(adapterBuzzerMenuItem);
        addSeparator();
        add(exitMenuItem);
    }
    
    /**
     * Enables the "Mute Audible Alert" menu item for user interaction.
     */
    public final void enableMuteMenuItem() {
        // The Mute item starts disabled (see MuteMenuItem), so it is usable only after this call.
        muteMenuItem.setEnabled(true);
    }
    
    /**
     * Disables the "Mute Audible Alert" menu item for user interaction.
     */
    public final void disableMuteMenuItem() {
        muteMenuItem.setEnabled(false);
    }
}
