/*
 * Builds the NVRAM tab for a channel, choosing its content first from the channel's user object
 * and later from the device driver. For a supported HBA a card layout holds a no-driver message,
 * an unsupported-driver message and, once a driver loads, an editor panel picked by the NvRam
 * subtype. Driver events are moved onto the event dispatch thread before they touch the
 * components. Selecting the tab forwards to the editor's selected() so its settings are read on
 * first view.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hba.AttoHBA;
import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.nvram.CnaNvRam;
import com.pelravex.hba.nvram.FibreNvRam;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamNotSupportedException;
import com.pelravex.hba.nvram.SasNvRam;
import com.pelravex.hba.nvram.SymbiosNvRam;
import com.pelravex.hba.nvram.U320NvRam;
import com.pelravex.hbaconfig.tree.ChannelNode;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.event.DeviceDriverEvent;
import com.pelravex.system.event.DeviceDriverListener;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.io.IOException;

import javax.swing.JScrollPane;

public final class NvRamTabPanel extends TabPanel
{
  private final ChannelNode node;
  private Component current = null;
  private final Component component;
  private final Device device;

  public NvRamTabPanel(ChannelNode node)
  {
    super("NVRAM", "Modifies the NVRAM settings");
    this.node = node;
    this.device = node.getDevice();

    Component component;
    try
    {
      // Devices whose user object is not the expected HBA type get only a message and no driver
      // listener.
      if (!(node.getUserObject() instanceof AttoHBA))
      {
        String msg = "This device does not support NVRAM access.";
        jScrollPane.getViewport().setView(new MessagePanel(msg));
        component = jScrollPane;
      }
      else
      {
        jbInit();
        component = mainPanel;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      jScrollPane.getViewport().setView(new MessagePanel(e.toString()));
      component = jScrollPane;
    }

    // Assigned once through the local variable so the final field gets exactly one value on every
    // path; getComponent returns it.
    this.component = component;
  }

  private void jbInit() throws Exception
  {
    final String NO_DRIVER_PANEL = "no driver";
    final String NO_ATTO_DRV_PANEL = "not atto";
    final String MAIN_PANEL = "main";
    final CardLayout cardLayout = new CardLayout();
    mainPanel.setLayout(cardLayout);

    String msg = "The controller driver must be loaded to access NVRAM.";
    jScrollPane.getViewport().setView(new MessagePanel(msg));
    // The no-driver card is added first, so CardLayout shows it until a driver event arrives.
    mainPanel.add(NO_DRIVER_PANEL, jScrollPane);

    msg = "The controller driver loaded does not support NVRAM access.";
    mainPanel.add(NO_ATTO_DRV_PANEL, new JScrollPane(new MessagePanel(msg)));

    node.getHandler().addDriverListener(device, new DeviceDriverListener()
    {
      public void driverLoaded(final DeviceDriverEvent dde)
      {
        // Re-posted with invokeLater so the Swing changes below run on the event dispatch thread.
        EventQueue.invokeLater(new Runnable()
        {
          public void run()
          {
            driverLoaded(dde.getDriver());
          }
        });
      }

      private void driverLoaded(DeviceDriver driver)
      {
        if (driver instanceof AttoHBADriver)
        {
          AttoHBADriver attoDriver = (AttoHBADriver)driver;

          try
          {
            NvRam nvram = attoDriver.getNvRam();
            // The first matching NvRam subtype picks the editor; an unrecognized subtype gets a
            // plain message instead.
            if (nvram instanceof FibreNvRam)
            {
              current = new FibreNvRamPanel((FibreNvRam)nvram);
            }
            else if (nvram instanceof U320NvRam)
            {
              current = new Ultra320NvRamPanel((U320NvRam)nvram);
            }
            else if (nvram instanceof SymbiosNvRam)
            {
              current = new UltraScsiNvRamPanel((SymbiosNvRam)nvram);
            }
            else if (nvram instanceof SasNvRam)
            {
              current = new SasNvRamPanel((SasNvRam)nvram);
            }
            else if (nvram instanceof CnaNvRam)
            {
              current = new CnaNvRamPanel((CnaNvRam)nvram);
            }
            else
            {
              current = new MessagePanel("The type of NVRAM is not recognized.");
            }

            // If the tab is already visible, the new editor is read at once; otherwise its
            // selected() waits for the next tabSelected.
            if (mainPanel.isShowing())
              tabSelected();
          }
          catch (IOException ioe)
          {
            // A NvRamNotSupportedException is shown without a stack trace; the exception's
            // message, or its toString when the message is null, becomes the card.
            if (!(ioe instanceof NvRamNotSupportedException))
              ioe.printStackTrace();

            String msg = ioe.getMessage();
            if (msg == null)
              msg = ioe.toString();

            current = new JScrollPane(new MessagePanel(msg));
          }
          catch (RuntimeException rte)
          {
            rte.printStackTrace();
            current = new JScrollPane(new MessagePanel(rte.toString()));
          }
          finally
          {
            // Each caught outcome sets current, so the main card shows either the editor or the
            // error text.
            if (current != null)
            {
              mainPanel.add(MAIN_PANEL, current);
              cardLayout.show(mainPanel, MAIN_PANEL);
            }
          }
        }
        else
        {
          cardLayout.show(mainPanel, NO_ATTO_DRV_PANEL);
        }
      }

      public void driverUnloaded(DeviceDriverEvent dde)
      {
        EventQueue.invokeLater(new Runnable()
        {
          public void run()
          {
            // Removes the editor card so a later load adds a fresh one, and clears current so
            // tabSelected forwards nothing until then.
            if (current != null)
              mainPanel.remove(current);
            current = null;
            cardLayout.show(mainPanel, NO_DRIVER_PANEL);
          }
        });
      }
    });
  }

  public Component getComponent()
  {
    return component;
  }

  /**
   * Only NvRamPanel editors get selected(); message panels and error panes are skipped.
   */
  void tabSelected()
  {
    super.tabSelected();
    if (current instanceof NvRamPanel)
      ((NvRamPanel)current).selected();
  }

}
