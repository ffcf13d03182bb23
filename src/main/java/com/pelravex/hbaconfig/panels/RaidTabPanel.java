/*
 * Shows a controller's RAID configuration only while a RAID-capable driver is loaded. The
 * constructor puts up a no-driver message and registers a driver listener on the device. On load,
 * the RaidManager is fetched on a SwingWorker background thread, and done() swaps in a RaidPanel
 * and its menus; unload resets the tab to the message. Each RaidPanel is reprobed once, either
 * right away if it is already on screen or the first time the scroll pane is shown.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hba.ExpressSasRaid;
import com.pelravex.hbaconfig.raid.EventQueueTrampoline;
import com.pelravex.hbaconfig.raid.RaidPanel;
import com.pelravex.hbaconfig.tree.AdapterNode;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.event.DeviceDriverEvent;
import com.pelravex.system.event.DeviceDriverListener;
import com.pelravex.vda.RaidManager;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.swing.JMenu;

import org.jdesktop.swingworker.SwingWorker;

public class RaidTabPanel extends TabPanel {

    private final static String NO_DRIVER_MESSAGE = "The controller driver must be loaded to access the RAID configuration.";

    private RaidPanel           raidDisplay;

    private JMenu[]             menus;

    /**
     * True once the current RaidPanel has been reprobed; reset on unload so the next panel gets
     * its own first probe.
     */
    private boolean             initialized       = false;

    public RaidTabPanel(final AdapterNode node) {
	super("RAID", "Hardware RAID setup");

	try {
	    // Throws ClassNotFoundException when the runtime lacks Java 5 support, which skips all
	    // setup below and leaves the version message.
	    TabPanel.verifyJava5ClassVersionSupport();

	    jScrollPane.setViewportView(new MessagePanel(NO_DRIVER_MESSAGE));
	    jScrollPane.addComponentListener(new ComponentAdapter() {
		public void componentShown(ComponentEvent e) {
		    // Covers a panel that arrived while the tab was hidden; raidDisplay itself must be
		    // showing, not just the scroll pane.
		    if (!initialized && raidDisplay != null && raidDisplay.isShowing()) {
			initialized = true;
			raidDisplay.reprobe();
		    }
		}
	    });

	    DeviceDriverListener driverListener = EventQueueTrampoline.newInstance(new DeviceDriverListener() {

		@Override
		public void driverLoaded(DeviceDriverEvent e) {
		    DeviceDriver driver = e.getDriver();
		    if (driver instanceof ExpressSasRaid) {
			final ExpressSasRaid drv = (ExpressSasRaid) driver;

			SwingWorker<RaidManager, Void> getManager = new SwingWorker<RaidManager, Void>() {
			
			    @Override
			    protected RaidManager doInBackground() throws IOException {
				return drv.getRaidManager();
			    }

			    @Override
			    protected void done() {
				try {
				    // done() runs on the event dispatch thread, so swapping the view here is
				    // allowed; get() returns the manager or rethrows a getRaidManager failure,
				    // such as an IOException, wrapped in ExecutionException.
				    raidDisplay = new RaidPanel(node.getHandler().getHostNode().getHost(), get());
				    // Menus come from a client property keyed by JMenu[].class; if it is unset,
				    // getMenus returns null, as it does before any load.
				    menus = (JMenu[]) raidDisplay.getClientProperty(JMenu[].class);
				    jScrollPane.setViewportView(raidDisplay);
				    // If the tab is already visible, componentShown will not fire again, so the
				    // first reprobe has to happen here.
				    if (raidDisplay.isShowing()) {
					initialized = true;
					raidDisplay.reprobe();
				    }
				}
				catch (InterruptedException ie) {
				    ie.printStackTrace();
				    jScrollPane.setViewportView(new MessagePanel("Internal Error"));
				}
				catch (ExecutionException ee) {
				    Throwable cause = ee.getCause();
				    cause.printStackTrace();
				    jScrollPane.setViewportView(new MessagePanel(cause.toString()));
				}
			    }
			};
			getManager.execute();
		    }
		    else {
			String msg = "The controller driver loaded does not support RAID";
			jScrollPane.setViewportView(new MessagePanel(msg));
		    }
		}

		@Override
		public void driverUnloaded(DeviceDriverEvent e) {
		    jScrollPane.setViewportView(new MessagePanel(NO_DRIVER_MESSAGE));
		    raidDisplay = null;
		    menus = null;
		    initialized = false;
		}

	    }, DeviceDriverListener.class);

	    // The listener stays registered for the panel's lifetime, so each later load or unload
	    // repeats the swap.
	    node.getDevice().addDriverListener(driverListener);
	}
	catch (ClassNotFoundException cnfe) {
	    String msg = "RAID configuration requires Java 5.0 or later.";
	    jScrollPane.setViewportView(new MessagePanel(msg));
	}
    }
    
    @Override
    public JMenu[] getMenus() {
        return menus;
    }
}
