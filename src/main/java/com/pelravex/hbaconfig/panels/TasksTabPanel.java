package com.pelravex.hbaconfig.panels;

import com.pelravex.hba.ExpressSasRaid;
import com.pelravex.hbaconfig.raid.EventQueueTrampoline;
import com.pelravex.hbaconfig.scheduling.SchedulingPane;
import com.pelravex.hbaconfig.tree.AdapterNode;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.event.DeviceDriverEvent;
import com.pelravex.system.event.DeviceDriverListener;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.TaskScheduler;

import java.io.IOException;

import javax.swing.JMenu;

/**
 * Displays a list of tasks the controller will run for us.
 */
public class TasksTabPanel extends TabPanel {

    /**
     * The label for this tab panel.
     */
    private static final String TITLE = "Tasks";
    
    /**
     * The description of this tab panel.  This is what shows up in the 
     * tooltip.
     */
    private static final String DESCRIPTION = 
            "Displays a list of scheduled tasks";
    
    /**
     * The text to display when no controller driver is present.
     */
    private static final String NO_DRIVER_MSG = 
            "The controller driver must be loaded to access the task list.";
    
    /**
     * The adapter node this panel belongs to.
     */
    private final AdapterNode parentNode;
    
    /**
     * The JMenu instances supplied by the SchedulingPane, if any.
     */
    private JMenu[] menus;
    
    /**
     * If non-null, our SchedulingPane.  Only set when a driver with a task 
     * scheduler is loaded.
     */
    private SchedulingPane pane;
    
    /**
     * Set once the SchedulingPane has been told that this tab was selected.
     */
    private boolean selected = false;
    
    /**
     * If the Java check fails, no driver listener is registered and the tab shows only the
     * message.
     */
    public TasksTabPanel(AdapterNode node) {
        super(TITLE, DESCRIPTION);
        
        parentNode = node;
        
        try {
            verifyJava5ClassVersionSupport();

            DeviceDriverListener listener = new PanelDriverListener();
            listener = (DeviceDriverListener)EventQueueTrampoline.newInstance(
                    listener, DeviceDriverListener.class);
        
            // The no-driver message goes in before the listener is registered, so a driver
            // callback can replace it and is not overwritten by it.
            super.jScrollPane.setViewportView(new MessagePanel(NO_DRIVER_MSG));
            parentNode.getDevice().addDriverListener(listener);
        } catch(ClassNotFoundException cnfe) {
            MessagePanel messagePanel = new MessagePanel(
                    "The tasks feature requires Java 1.5 or higher.");
            jScrollPane.setViewportView(messagePanel);
        }
    }
    
    /**
     * Stays null until a scheduler pane exists. TabbedPane reads this when the tab is selected, so
     * menus from a newly loaded driver appear on the next selection.
     */
    public JMenu[] getMenus() {
        return menus;
    }
    
    /**
     * A pane is told of selection only once. The flag is reset when the driver unloads.
     */
    void tabSelected() {
        if(pane != null && !selected) {
            pane.tabSelected();
            selected = true;
        }
    }
    
    private class PanelDriverListener implements DeviceDriverListener {

        public void driverLoaded(DeviceDriverEvent e) {
            DeviceDriver driver = e.getDriver();
            if(driver instanceof ExpressSasRaid) {
                
                try {
                    ExpressSasRaid esas = (ExpressSasRaid)driver;
                    RaidManager manager = esas.getRaidManager();
                    TaskScheduler scheduler = manager.getScheduler();
                    
                    if(scheduler != null) {
                        pane = new SchedulingPane(scheduler, manager);
                        jScrollPane.setViewportView(pane);
                        pane.setDividerLocation(0.5);
                        pane.setBorder(null);
                        // The pane's menus come from a client property keyed by JMenu[].class. The
                        // result is null if the pane set none.
                        menus = (JMenu[])pane.getClientProperty(JMenu[].class);
                    } else {
                        String msg = "The tasks feature requires firmware " +
                                "version 3.20 or higher.";
                        jScrollPane.setViewportView(new MessagePanel(msg));
                    }
                } catch(IOException ioe) {
                    jScrollPane.setViewportView(new MessagePanel("An error occurred: " + ioe.getMessage()));
                }
                
            } else {
                String msg = "The controller driver loaded does not support " +
                            "the tasks feature";
                jScrollPane.setViewportView(new MessagePanel(msg));
            }
        }

        public void driverUnloaded(DeviceDriverEvent e) {
            jScrollPane.setViewportView(new MessagePanel(NO_DRIVER_MSG));
            // Cleared together, so the next driver load starts with a fresh pane and a fresh
            // selection flag.
            menus = null;
            pane = null;
            selected = false;
        }

    }
    
}
