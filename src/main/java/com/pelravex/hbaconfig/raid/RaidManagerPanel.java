/*
 * Base panel for subclasses that need the RaidManager it is constructed with, laid out with a
 * BorderLayout.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.hbaconfig.swing.NonScrollingPanel;
import com.pelravex.vda.RaidManager;

import java.awt.BorderLayout;

class RaidManagerPanel extends NonScrollingPanel {
    
    protected final RaidManager manager;
    
    RaidManagerPanel(RaidManager manager) {
        super(new BorderLayout());
        this.manager = manager;
    }
}
