/*
 * Shows NPIV status for a channel in a scroll pane whose content follows the driver state of the
 * channel's device. Driver-load events swap in an NpivPanel built from the driver's NpivManager,
 * and driver-unload events restore the no-driver message. The display is probed the first time it
 * is visible, either right at load or later when the scroll pane is shown. The initialized flag is
 * shared by both paths so the probe runs once per loaded driver.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hba.CelerityFC;
import com.pelravex.hba.npiv.NpivManager;
import com.pelravex.hbaconfig.npiv.NpivPanel;
import com.pelravex.hbaconfig.raid.EventQueueTrampoline;
import com.pelravex.hbaconfig.tree.ChannelNode;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.event.DeviceDriverEvent;
import com.pelravex.system.event.DeviceDriverListener;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.util.logging.Logger;

public class NpivTabPanel extends TabPanel
{
  private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");
  private static final String NO_DRIVER_MESSAGE =
      "The controller driver must be loaded to access the NPIV configuration.";
  private NpivPanel npivDisplay;
  private boolean initialized = false;
  private NpivManager manager = null;

  public NpivTabPanel(ChannelNode node)
  {
    super("NPIV", "NPIV Status");

    jScrollPane.setViewportView(new MessagePanel(NO_DRIVER_MESSAGE));
    jScrollPane.addComponentListener( new ComponentAdapter()
    {
      public void componentShown(ComponentEvent e)
      {
        // Covers a driver that loaded while the tab was hidden: the first time the pane is shown
        // with a display present, the deferred probe runs.
        if (!initialized && npivDisplay != null && npivDisplay.isShowing())
          reprobe();
      }
    });

    DeviceDriverListener l = EventQueueTrampoline.newInstance(
        new DeviceDriverListener()
        {
          public void driverLoaded(DeviceDriverEvent e)
          {
            DeviceDriver driver = e.getDriver();
            if (driver instanceof CelerityFC)
            {
              CelerityFC drv = (CelerityFC)driver;

              try
              {
                // getNpivManager may throw IOException; the catch then shows its message in place
                // of the display.
                manager = drv.getNpivManager();
                npivDisplay = new NpivPanel(manager);
                jScrollPane.setViewportView(npivDisplay);

                // Is it currently visible?
                if (npivDisplay.isShowing())
                {
                  initialized = true;
                  reprobe();
                }
              }
              catch (IOException ioe)
              {
                ioe.printStackTrace();
                jScrollPane.setViewportView(new MessagePanel(ioe.getMessage()));
              }
            }
            else
            {
              String msg = "The controller driver loaded does not support NPIV";
              jScrollPane.setViewportView(new MessagePanel(msg));
            }
          }

          public void driverUnloaded(DeviceDriverEvent e)
          {
            jScrollPane.setViewportView(new MessagePanel(NO_DRIVER_MESSAGE));
            // Clearing both fields lets the next load build a fresh display and probe it again.
            npivDisplay = null;
            initialized = false;
          }
        }, DeviceDriverListener.class);

    node.getDevice().addDriverListener(l);
  }

  /**
   * Probes through the current display, if any, and marks it initialized so the shown listener
   * does not probe a second time.
   */
  private void reprobe()
  {
    if (npivDisplay != null)
    {
      npivDisplay.reprobe();
      initialized = true;
    }
  }
}
