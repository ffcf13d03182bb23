package com.pelravex.attonfcd.statusbar.menu;

import com.pelravex.attonfcd.config.Configuration;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class AdapterBuzzerMenuItem extends CheckboxMenuItem implements ItemListener {
    
    private final Configuration config;
    
    /**
     * Creates a new instance and registers this object as an {@link ItemListener}.
     */
    public AdapterBuzzerMenuItem() {
        super("Buzzer"); //$NON-NLS-1$
        // Registered before setState, but a programmatic setState on a CheckboxMenuItem fires no
        // ItemEvent, so the configuration is not rewritten here.
        addItemListener(this);
        config = Configuration.getInstance();
        setState(config.isAdapterBuzzerEnabled());
    }

    /**
     * Used to control whether the audible buzzer emitted by adapters when alert messages
     * are received from the service is on or off.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        // Stores the checkbox state as it stands after the user's toggle.
        config.setAdapterBuzzerEnabled(getState());
    }
}
