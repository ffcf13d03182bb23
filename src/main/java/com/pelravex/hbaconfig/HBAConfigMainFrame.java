/*
 * Builds the main window: a horizontal split pane with the device tree on the left and, on the
 * right, the welcome panel, the tabbed pane for the selected tree node, or the contact panel, with
 * a status strip below and File, Network and Help menus above. A handler attached to the shared
 * STATUS logger turns records at INFO and above into coloured HTML text in the status label, so
 * any code logging to that logger updates the strip. setStatusLabel moves every update onto the
 * event dispatch thread. The tree selection listener and the contact checkbox both swap the split
 * pane's right component, and they share the nodeSelected flag to know which panel to restore.
 * Menu actions open the find and delete host dialogs, JavaHelp and an about box, or run
 * diagnostics in a background progress dialog.
 */
package com.pelravex.hbaconfig;

import com.pelravex.gui.AboutBox;
import com.pelravex.hbaconfig.dialogs.DeleteHostDialog;
import com.pelravex.hbaconfig.dialogs.FindHostDialog;
import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.panels.ContactPanel;
import com.pelravex.hbaconfig.panels.TabbedPane;
import com.pelravex.hbaconfig.panels.WelcomePanel;
import com.pelravex.hbaconfig.tree.CustomNode;
import com.pelravex.hbaconfig.tree.DeviceView;
import com.pelravex.service.host.DiagnosticService;
import com.pelravex.system.Host;
import com.pelravex.system.OperatingSystem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

public class HBAConfigMainFrame extends JFrame
{
  private static final String HBACONFIG_MAINFRAME_TITLE = "Acme ConfigTool";

  /**
   * The modifiers for accelerator keys.  On OS X, the shortcuts employ
   * META (Command) instead of the usual CTRL.
   */
  private static final int ACCELERATOR_MODIFIERS =
    OperatingSystem.getLocalInstance().isMacOSX() ? ActionEvent.META_MASK : ActionEvent.CTRL_MASK;

  /** The <code>JLabel</code> to display additional status information. */
  private JLabel statusLabel = new JLabel();

  // Create the parent logger of the status logger.
  static {
    Logger.getLogger("com.pelravex.hbaconfig");
  }

  /** The <code>Logger</code> for status messages shown in the status panel. */
  static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");

  // main component pane is a split pane with the left side containing the device view and
  // the rightside containing the welcome panel or the tabbed pane for the selected device
  private JSplitPane jSplitPane = null;
  /**
   * Device tree on the left of the split pane; its selection decides which panel shows on the
   * right and which host the diagnostics action uses.
   */
  private DeviceView deviceView;
  /**
   * Component of tabbedPane shown on the right while a node is selected; assigned in jbInit from
   * tabbedPane.getComponent(), and the selection listener compares against this same instance.
   */
  private JComponent jTabbedPane = null;

  private JPanel contentPane = null;

  private final WelcomePanel welcomePanel;
  private final ContactPanel contactPanel;
  private HelpDelegate helpDelegate = null;
  private TabbedPane tabbedPane;
  /**
   * True when the last selection event added a path; the contact checkbox reads it to decide
   * whether unchecking restores the tabbed pane or the welcome panel.
   */
  private boolean nodeSelected = false;



  // Construct the frame.
  public HBAConfigMainFrame()
  {
    // The title comes from the OEM property Frame.Text, falling back to the built-in default
    // title.
    super(HBAConfigApp.getOemProperty("Frame.Text", HBACONFIG_MAINFRAME_TITLE));

    // Attach a log handler to display status to the user.
    STATUS.addHandler(new Handler() {
      {
        // isLoggable rejects records below INFO before publish builds any message text.
        setLevel(Level.INFO);
        setFormatter(new SimpleFormatter()); // fall-back formatter

        // Set in the instance initializer so publish works as soon as the handler is added;
        // close() clears it, after which the handler stays attached but drops every record.
        opened = true;
      }

      private boolean opened;

      @Override
      public void publish(LogRecord record)
      {
        // The do-while(false) block runs exactly once and lets each rejection step leave with
        // break instead of nesting ifs.
        do { // control block
          if (!opened)
            break;

          if (!isLoggable(record))
            break;

          // Create color display in status panel.

          Color color = Color.BLACK;

          Level level = record.getLevel();
          // SEVERE and WARNING records both show in red and INFO-level records in black; anything
          // below INFO breaks out and is not displayed.
          if (level.intValue() >= Level.SEVERE.intValue())
          {
            color = Color.RED;
          }
          else if (level.intValue() >= Level.WARNING.intValue())
          {
            color = Color.RED;
          }
          else if (level.intValue() >= Level.INFO.intValue())
          {
            /* nothing to do */
          }
          else
            break; // do-loop

          Throwable th = record.getThrown();

          String msg;
          try
          {
            // formatMessage applies localization and parameter substitution to the message alone,
            // without the timestamp and level header that a full format() call adds.
            msg = getFormatter().formatMessage(record);
          }
          catch (Exception e)
          {
            // A formatting failure goes to the handler's ErrorManager and the raw, unsubstituted
            // message is shown instead.
            reportError(null, e, ErrorManager.FORMAT_FAILURE);
            msg = record.getMessage();
          }

          // if none message given, use the throwable instead

          if (msg == null && th != null)
          {
            msg = th.getMessage();

            // The class name is prefixed for unchecked throwables and for empty messages: a
            // message-less record carrying IllegalStateException("bad") shows
            // java.lang.IllegalStateException (bad), while a checked IOException("disk full")
            // shows just disk full.
            if (th instanceof RuntimeException ||
                th instanceof Error || msg == null || msg.length() == 0)
              msg = th.getClass().getName() + " (" + msg + ")";
          }

        //// Display in the status panel.

          setStatusLabel(msg, color);

        } while (false);
      }

      @Override
      public void flush()
      {
      }

      @Override
      public void close()
      {
        opened = false;
      }
    });

    deviceView = new DeviceView();
    contactPanel = new ContactPanel();

    // Signal that the window is ready.

    HBAConfigApp.signalFrameReady();

    // Exit the application when the window is closed.
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    // Make sure that dialogs' parent frame is this frame.
    JOptionPane.setRootFrame(this);

    // Let the default button follow the focus.
    UIManager.put( "Button.defaultButtonFollowsFocus", Boolean.TRUE );

    // Hide the focus border of table cells.
    UIManager.put("Table.focusCellHighlightBorder",
        BorderFactory.createEmptyBorder(1, 1, 1, 1));

    // Created after the UIManager properties are set, so any buttons or tables built inside it see
    // those defaults, unlike deviceView and contactPanel created above.
    welcomePanel = new WelcomePanel();

    // Initialize the components of this frame.

    try
    {
      // An exception while building the GUI is only printed, so construction still completes.
      jbInit();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  // Component initialization
  private void jbInit() throws Exception
  {
    // Create the complete GUI.

    contentPane = (JPanel)getContentPane();
    contentPane.setLayout(new BorderLayout());

    // The menu bar is created first because it is handed to the TabbedPane constructor, and
    // tabbedPane must exist before jTabbedPane is read from it further down.
    final JMenuBar jMenuBar = new JMenuBar();

    tabbedPane = new TabbedPane(jMenuBar);

    //################### MENU COMPONENTS

    JMenu jMenuFile = new JMenu("File");
    JMenuItem jMenuFileExit = new JMenuItem("Exit");
    jMenuFileExit.addActionListener(new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent e)
          {
            // Exits the JVM directly, the same outcome as closing the window under EXIT_ON_CLOSE.
            System.exit(0);
          }
        });
    jMenuFile.add(jMenuFileExit);

    JMenu networkMenu = new JMenu("Network");
    // Both items take Action objects, so their labels and accelerator keys come from the action
    // classes below.
    JMenuItem networkMenuFind = new JMenuItem(new FindHostAction());
    JMenuItem networkMenuDelete = new JMenuItem(new DeleteHostAction());
    networkMenu.add(networkMenuFind);
    networkMenu.add(networkMenuDelete);

    //################### HELP COMPONENTS

    JMenu jMenuHelp = new JMenu("Help");
    JMenuItem jMenuHelpText = new JMenuItem("Help Text");
    JMenuItem jMenuHelpAbout = new JMenuItem("About");
    final JCheckBoxMenuItem contactCheckBox =
      new JCheckBoxMenuItem("Contact Information");

    contactCheckBox.addActionListener(new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent e)
          {
            // Checking shows the contact panel; unchecking restores the tabbed pane or the welcome
            // panel according to nodeSelected and puts the divider back at 210 pixels, where the
            // split pane starts.
            if (contactCheckBox.isSelected())
            {
              jSplitPane.setRightComponent(contactPanel);
            }
            else
            {
              Component component = (nodeSelected ? jTabbedPane : welcomePanel);
              // Reset to correct component (device panel or welcome panel).

              jSplitPane.setRightComponent(component);
              jSplitPane.setDividerLocation(210);
            }
          }
        });

    jMenuHelpText.addActionListener(new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent e)
          {
            jMenuHelpText_actionPerformed(e);
          }
        });
    jMenuHelpAbout.addActionListener(new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent e)
          {
            jMenuHelpAbout_actionPerformed(e);
          }
        });

    jMenuHelp.add(contactCheckBox);

    // The JavaHelp entry is left out whenever the com.pelravex.hbaconfig.oem system property is
    // set, whatever its value.
    if (System.getProperty("com.pelravex.hbaconfig.oem") == null)
      jMenuHelp.add(jMenuHelpText);

    jMenuHelp.add(new DiagnosticsAction());
    jMenuHelp.add(jMenuHelpAbout);

    // When apple.laf.useScreenMenuBar is true, the File menu and its Exit item are not added.
    if (!Boolean.getBoolean("apple.laf.useScreenMenuBar"))
      jMenuBar.add(jMenuFile);

    jMenuBar.add(networkMenu);
    jMenuBar.add(jMenuHelp);

    jTabbedPane = tabbedPane.getComponent();

    //################### STATUS PANEL (bottom)

    final JPanel statusPanel = new JPanel( new GridBagLayout() );
    statusLabel.setVerticalAlignment( SwingConstants.TOP );

    // weightx 1 with fill BOTH lets the label take all the horizontal space inside the titled
    // status box.
    statusPanel.add( statusLabel, new GridBagConstraints( 0, 0, 1, 1, 1, 0,
                         GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                         new Insets(0,5,0,5), 0, 0) );

    statusPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(134, 134, 134)),"Status"));

    // Create the status panel content.

    final JPanel jPanel1 = new JPanel();
    jPanel1.setLayout(new GridBagLayout());

    ImageIcon jPanel1Image = null;

    // An OEM StatusImage resource path replaces the default banner; a null or empty value falls
    // back to the image cache.
    String resource = HBAConfigApp.getOemProperty("StatusImage", null);
    if (resource != null && !"".equals(resource))
    {
      // Resolved relative to this class's package unless the path starts with a slash.
      final URL url = HBAConfigMainFrame.class.getResource(resource);
      jPanel1Image = new ImageIcon(url);
    }
    else
    {
      jPanel1Image = ImageCache.getAttoLogoInsetBanner();
    }

    final GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0, 0,
        GridBagConstraints.EAST, GridBagConstraints.BOTH,
        new Insets(5, 5, 5, 5), 0, 0);

    // With no image, a 60-pixel vertical strut keeps the strip's height and the horizontal insets
    // are dropped.
    if (jPanel1Image != null)
    {
      jPanel1.add(new JLabel(jPanel1Image), gbc);
    }
    else
    {
      gbc.insets = new Insets(5, 0, 5, 0);
      jPanel1.add(Box.createVerticalStrut(60), gbc);
    }

    // The status box sits in column 1 with weightx 1.0, so it takes whatever width the image in
    // column 0 leaves.
    jPanel1.add(statusPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 2, 0), 0, 0));


    // An event that adds a path shows the tabbed pane for the new node; one that removes it shows
    // the welcome panel. The contact checkbox is cleared first so the menu state matches what the
    // right side now displays.
    deviceView.addTreeSelectionListener(new TreeSelectionListener()
        {
          @Override
          public void valueChanged(final TreeSelectionEvent e)
          {
            // getPath returns the event's first changed path; on removal this is the deselected
            // node, which is then not used.
            final Object node = e.getPath().getLastPathComponent();
            nodeSelected = e.isAddedPath();

            if (contactCheckBox.isSelected())
              contactCheckBox.setSelected(false);

            if (!nodeSelected)
            {
              // Remove the tabbed panel; display the welcome panel
              jSplitPane.setRightComponent(welcomePanel);
            }
            else if (jSplitPane.getRightComponent() != jTabbedPane)
            {
              // Swapping only when the tabbed pane is not already shown leaves the split pane
              // untouched when one node replaces another.
              jSplitPane.setRightComponent(jTabbedPane);
            }

            if (nodeSelected)
            {
              setStatusLabel(node + " information retrieved.", Color.BLACK);
              // The cast relies on every node in the device tree being a CustomNode.
              tabbedPane.setActiveNode((CustomNode)node);
            }
            else
              tabbedPane.setActiveNode(null);
          }
        });

    // JSplitPane honours this minimum when the divider is dragged, and 210 matches the initial
    // divider location.
    deviceView.setMinimumSize(new Dimension(210, 360));

    // The welcome panel is the right component until a node is selected.
    jSplitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, deviceView, welcomePanel );
    jSplitPane.setBorder( BorderFactory.createEmptyBorder() );
    jSplitPane.setDoubleBuffered( true );
    jSplitPane.setOpaque( false );
    jSplitPane.setDividerLocation( 210 );

    contentPane.add(jSplitPane, BorderLayout.CENTER);
    contentPane.add(jPanel1, BorderLayout.SOUTH);
    // Initial size 880 by 680; nothing here makes the frame visible.
    setSize(new Dimension(880, 680));


    ImageIcon frameIcon = null;
    // An OEM Frame.Icon resource replaces the default icon set with a single image.
    String frameIconRsc = HBAConfigApp.getOemProperty("Frame.Icon", null);
    if (frameIconRsc != null && !"".equals(frameIconRsc))
    {
      final URL url = HBAConfigMainFrame.class.getResource(frameIconRsc);
      frameIcon = new ImageIcon(url);
    }
    else
    {
      // Seven sizes from 16 to 512 pixels are supplied so the platform can pick the best fit for
      // each place an icon appears.
      final java.util.List<Image> icons;
      icons = new java.util.ArrayList<Image>();
      icons.add(ImageCache.getAttoIcon(ImageCache.IconSize.ICON_SIZE_16).getImage());
      icons.add(ImageCache.getAttoIcon(ImageCache.IconSize.ICON_SIZE_32).getImage());
      icons.add(ImageCache.getAttoIcon(ImageCache.IconSize.ICON_SIZE_48).getImage());
      icons.add(ImageCache.getAttoIcon(ImageCache.IconSize.ICON_SIZE_64).getImage());
      icons.add(ImageCache.getAttoIcon(ImageCache.IconSize.ICON_SIZE_128).getImage());
      icons.add(ImageCache.getAttoIcon(ImageCache.IconSize.ICON_SIZE_256).getImage());
      icons.add(ImageCache.getAttoIcon(ImageCache.IconSize.ICON_SIZE_512).getImage());

      try
      {
        // Call the 1.6 method reflectively, if available.
        Method method = getClass().getMethod("setIconImages", java.util.List.class);
        // Looked up by reflection so the class still loads on runtimes without
        // Window.setIconImages; there the exception is printed and no default icon is set.
        method.invoke(this, icons);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    // frameIcon is only non-null in the OEM branch above.
    if (frameIcon != null)
      setIconImage(frameIcon.getImage());

    setJMenuBar(jMenuBar);
  }

  // Shows the text as HTML in the status label, on the event dispatch thread.
  private void setStatusLabel(final String statusText, final Color textColor)
  //==============================================================
  {
    // On the event dispatch thread the label is updated directly; from any other thread the same
    // call is re-posted with invokeLater, so background threads such as the diagnostics task never
    // touch the label themselves.
    if (EventQueue.isDispatchThread())
    {
      // The html wrapper makes JLabel render and wrap the text as HTML; a missing trailing period
      // is added, so "Collecting" becomes "Collecting."; the extra 40 characters of capacity cover
      // the tags and period.
      final StringBuilder buf = new StringBuilder(statusText.length() + 40);

      buf.append("<html><body>").append(statusText);

      if (!statusText.endsWith("."))
        buf.append('.');

      buf.append("</body></html>");

      statusLabel.setText(buf.toString());
      statusLabel.setForeground(textColor);
    }
    else
    {
      EventQueue.invokeLater(new Runnable() {
        @Override
        public void run() { setStatusLabel(statusText, textColor); }
      });
    }
  }

  /**
   * Helps manage the loading of Java Help classes.
   */
  private static final class HelpDelegate
  //===================================
  {
    /**
     * Built lazily from help/HelpSet.hs on the first showHelp call and reused afterwards; if the
     * HelpSet fails to load, the error is shown, the broker stays null and the next call tries
     * again.
     */
    private HelpBroker helpBroker = null;

    void showHelp(final JFrame owner)
    {
      if (helpBroker == null)
      {
        final URL url = getClass().getResource("help/HelpSet.hs");

        try {
          helpBroker = new HelpSet(null, url).createHelpBroker();
        } catch (HelpSetException hse) {
          hse.printStackTrace();
          JOptionPane.showMessageDialog(owner, hse.getMessage(), "Java Help Error",
              JOptionPane.ERROR_MESSAGE);
          return;
        }
      }
      helpBroker.setDisplayed(true);
    }
  }

  private void jMenuHelpText_actionPerformed(final ActionEvent e)
  //===================================
  {
    // HelpDelegate is created on first use so the JavaHelp classes are resolved only then; on
    // NoClassDefFoundError helpDelegate stays null and the message appears on every later attempt.
    if (helpDelegate == null)
    {
      // If Java Help class(es) not found; show error and disable.
      try {
        helpDelegate = new HelpDelegate();
      } catch (NoClassDefFoundError ncdfe) {
        ncdfe.printStackTrace();
        JOptionPane.showMessageDialog(this,
            "The Java Help library must be installed to access help.",
            "Java Help Missing", JOptionPane.ERROR_MESSAGE);
        return;
      }
    }
    helpDelegate.showHelp(this);
  }

  private void jMenuHelpAbout_actionPerformed(final ActionEvent e)
  //===================================
  {
    // An OEM WebAddress property overrides the default address shown in the about box.
    final String webAddress = HBAConfigApp.getOemProperty("WebAddress", "https://www.acme.example");

    AboutBox dlg = new AboutBox(this,
        ProductInfo.getModuleName(), ProductInfo.getVersionString(),
        ProductInfo.getCopyrightString(),
        webAddress,
        ProductInfo.getIcon(),
        ProductInfo.getComponentVersions());

    final Dimension dlgSize = dlg.getPreferredSize();
    final Dimension scrnSize = Toolkit.getDefaultToolkit().getScreenSize();

    // Centres on the screen: a 400 by 300 dialog on a 1920 by 1080 screen is placed at (760, 390).
    dlg.setLocation((scrnSize.width - dlgSize.width) / 2,
                    (scrnSize.height - dlgSize.height) / 2);
    // Modal, so setVisible blocks until the about box is closed.
    dlg.setModal(true);
    dlg.setVisible(true);
  }

  void animateWelcomePanel()
  //===============
  {
      // Package-private so other code in this package can start the welcome panel's animation.
      welcomePanel.animate();
  }

  /* ---------------------- Action Classes -----------------------------------------------------------------------------------------------> */

  /**
   * Collects diagnostics from the selected host and saves them to an archive
   * file chosen by the user.
   */

  private class DiagnosticsAction extends AbstractAction
  {
    /**
     * Checks run in order: a host must be selected, logged in, and offer a DiagnosticService; each
     * failed check shows an error dialog and stops. Only then does runScript ask for an output
     * file and start the run.
     */
    DiagnosticsAction() { super("Run Diagnostics..."); }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      Host host = deviceView.getHostOfSelected();
      if (host == null)
      {
        JOptionPane.showMessageDialog(null,
            "Select a host to run diagnostics on it.", "Diagnostics Error",
            JOptionPane.ERROR_MESSAGE);
        return;
      }

      if (host.getState() != Host.State.LOGGED_IN)
      {
        JOptionPane.showMessageDialog(null,
            "The selected host must be connected in order to run diagnostics on it.",
            "Diagnostics Error",
            JOptionPane.ERROR_MESSAGE);
        return;
      }

      // A null service means the host's service does not provide diagnostics.
      DiagnosticService diagnostics = host.getService(DiagnosticService.class);
      if (diagnostics == null)
      {
        Object[] msg = {
            "The service on the selected host does not support running diagnostics.",
            Box.createVerticalStrut(7),
            "Please upgrade it to the lastest version."
        };
        JOptionPane.showMessageDialog(null, msg, "Diagnostics Error",
            JOptionPane.ERROR_MESSAGE);
        return;
      }

      runScript(diagnostics);
    }

    private void runScript(final DiagnosticService service)
    {
      // Get output file for diagnostics.
      final File selected = getOutputFile(service.getHost());
      // A null file means the user cancelled the chooser or declined to overwrite; only a status
      // message is logged.
      if (selected != null)
      {
        // doInBackground runs off the event thread; completed, failed and cancelled each re-enable
        // this action and log the outcome to STATUS, which puts it in the status strip.
        final ProgressDialog pdlg = new ProgressDialog(
            JOptionPane.getRootFrame(), "Diagnostics",
            "Running diagnostic utilities.  This may take several minutes.")
        {
          @Override
          protected Void doInBackground() throws Exception
          {
            if (service != null)
            {
              service.runDiagnostics(selected);
              return null;
            }
            throw new Exception("The connection to the remote system was closed");
          }

          @Override
          protected void completed(Object result)
          {
            DiagnosticsAction.this.setEnabled(true);
            STATUS.info("The diagnostics information has been saved to "
                + selected.getAbsolutePath() + ".");
          }

          @Override
          protected void failed(Throwable cause)
          {
            DiagnosticsAction.this.setEnabled(true);
            String msg = "The diagnostics collection failed.";
            String detail = cause.getMessage();
            if (detail != null)
              msg += "  " + detail;
            // Logged at SEVERE with the cause so the status handler shows it in red; a cause with
            // message timeout gives "The diagnostics collection failed.  timeout".
            STATUS.log(Level.SEVERE, msg, cause);
          }

          @Override
          protected void cancelled()
          {
            DiagnosticsAction.this.setEnabled(true);
            STATUS.info(
                "The diagnostics collection has been cancelled by the user.");
          }
        };

        // Disabled before execute so a second run cannot start while this one is in progress; the
        // callbacks above enable it again.
        setEnabled(false);
        pdlg.setModal(true);
        STATUS.info("Collecting diagnostics from "
            + service.getHost().getHostName() + "...");
        pdlg.execute();
      }
      else
      {
        STATUS.info(
            "The diagnostics collection has been cancelled by the user.");
      }
    }

    private File getOutputFile(Host host)
    {
      FileChooserProxy dlg = FileChooserProxy.newInstance(JOptionPane.getRootFrame());
      dlg.setDialogType(FileChooserProxy.SAVE_DIALOG);
      dlg.setDialogTitle("Save Diagnostics as");

      // Directories, or anything that is not a plain file, stay visible for navigation; files pass
      // only if their lower-cased name ends with the host's archive extension, and with an empty
      // extension every file passes.
      dlg.setAcceptAllFileFilterUsed(false);
      dlg.addChoosableFileFilter(new FileChooserProxy.Filter()
          {
            @Override
            public boolean accept(File f)
            {
              return !f.isFile() || f.getName().toLowerCase().endsWith(getOutputFileExt(host));

            }
            @Override
            public String getDescription()
            {
              return "Diagnostics Archive";
            }
          });
      if (FileChooserProxy.APPROVE_OPTION == dlg.showDialog())
      {
        File file = dlg.getSelectedFile();
        String ext = getOutputFileExt(host);
        // Adds the extension when it is missing: report becomes report.tgz for a non-Windows host.
        if (!file.getName().endsWith(ext))
        {
          file = new File(file.getParentFile(), file.getName() + ext);
        }

        final File selected = file;
        if (selected.exists())
        {
          int yn = JOptionPane.showConfirmDialog(null,
              "The file already exists.  Overwrite?", "Confirm Overwrite",
              JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
          // Only an explicit No cancels; any other answer, including closing the dialog, keeps the
          // chosen file.
          if (yn == JOptionPane.NO_OPTION)
              return null;
        }
        return selected;
      }
      return null;
    }

    private String getOutputFileExt(Host host)
    {
      OperatingSystem os = host.getOperatingSystem();
      // Windows hosts get .zip and other known systems .tgz; an unknown operating system yields an
      // empty extension, so no suffix is added.
      if (os != null)
      {
        if (os.isWindows())
          return ".zip";
        return ".tgz";
      }
      return "";
    }
  }


  private class FindHostAction extends AbstractAction
    //==========================
  {
    FindHostAction()
    {
      super("Find Host...");

        // Ctrl+F, or Command+F on OS X through ACCELERATOR_MODIFIERS.
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_F, ACCELERATOR_MODIFIERS);
        putValue(ACCELERATOR_KEY, stroke);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    //=====================================
    {
        // Parented to JOptionPane's root frame, which the constructor set to this frame.
        FindHostDialog dlg = new FindHostDialog(JOptionPane.getRootFrame(), "Find Host");
        dlg.setVisible(true);
    }
  }

  /**
   * Displays dialog displaying list of available hosts to delete from the
   * device list.
   */
  private class DeleteHostAction extends AbstractAction
    //============================
  {
    public DeleteHostAction()
    {
      super("Delete Host...");

        // Ctrl+D, or Command+D on OS X; unlike find, the dialog is parented directly to this
        // frame.
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_D, ACCELERATOR_MODIFIERS);
        putValue(ACCELERATOR_KEY, stroke);
    }

    @Override
    public void actionPerformed(final ActionEvent e)
      //==============================================
    {
      DeleteHostDialog dialog = new DeleteHostDialog(HBAConfigMainFrame.this, "Delete Host");
      dialog.setVisible( true );
    }
  }

}
