/*
 * Shows one component as a tab inside the inherited scroll pane, and takes its menus from that
 * component's client property keyed by JMenu[].class.
 */
package com.pelravex.hbaconfig.panels;

import javax.swing.JComponent;
import javax.swing.JMenu;

/**
 * A simple tab that is composed of a {@link JComponent}.
 */
public class ContainerTabPanel extends TabPanel {

    private final JComponent hosted;
    
    public ContainerTabPanel(String label, String description, JComponent hosted) {
        super(label, description);
        this.hosted = hosted;
        
        jScrollPane.setViewportView(hosted);
    }

    @Override
    public JMenu[] getMenus() {
        // getClientProperty returns null when the hosted component has stored no menus.
        return (JMenu[]) hosted.getClientProperty(JMenu[].class);
    }

}
