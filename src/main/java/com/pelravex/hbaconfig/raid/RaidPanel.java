/*
 * Builds the RAID management view: an upper overview with drive counts and a filtered drive table,
 * and a lower card area that switches between detail tabs, a startup chooser and wizards. Table
 * selections are passed into many small action objects (MenuAction subclasses), which recompute
 * their enabled state, names and tips in update(); these actions back the RAID Management menu and
 * the table context menus. Controller work runs as Task objects on one single-thread executor,
 * whose done() step is posted back to the event thread while a progress popup is shown for each
 * queued task. Group, member and drive events create member tabs, set their status icons and
 * refresh actions, and two timers repaint status cells and animated tab icons only while the panel
 * shows.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.hba.vda.Identifiable;
import com.pelravex.hba.vda.MetricsDevice;
import com.pelravex.hba.vda.VdaDeviceHealthMonitor;
import com.pelravex.hba.vda.VdaMetricsManager;
import com.pelravex.hbaconfig.health.DriveHealthPanel;
import com.pelravex.hbaconfig.health.HealthMonitorState;
import com.pelravex.hbaconfig.health.HealthProfileProxy;
import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.raid.wizard.WizardFactory;
import com.pelravex.service.health.DeviceHealthService;
import com.pelravex.service.health.MonitoringDisabledException;
import com.pelravex.system.Host;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.remote.CfgdException;
import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.Device;
import com.pelravex.vda.DeviceManager;
import com.pelravex.vda.EnclosableDevice;
import com.pelravex.vda.EnclosureDevice;
import com.pelravex.vda.HotSpare;
import com.pelravex.vda.ModifiedGeometryBuilder;
import com.pelravex.vda.PassthruUsage;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.RaidMember;
import com.pelravex.vda.RaidOperation;
import com.pelravex.vda.SectorScanData;
import com.pelravex.vda.TaskScheduler;
import com.pelravex.vda.Unallocated;
import com.pelravex.vda.event.BlockDeviceAdapter;
import com.pelravex.vda.event.BlockDeviceEvent;
import com.pelravex.vda.event.BlockDeviceListener;
import com.pelravex.vda.event.BlockDevicePropertyEvent;
import com.pelravex.vda.event.BlockDeviceStatusChangeEvent;
import com.pelravex.vda.event.BlockDeviceUsageChangeEvent;
import com.pelravex.vda.event.EnclosureSlotEvent;
import com.pelravex.vda.event.EnclosureSlotListener;
import com.pelravex.vda.event.RaidGroupAdapter;
import com.pelravex.vda.event.RaidGroupEvent;
import com.pelravex.vda.event.RaidGroupListener;
import com.pelravex.vda.event.RaidGroupPropertyEvent;
import com.pelravex.vda.event.RaidGroupStatusEvent;
import com.pelravex.vda.event.RaidMemberAdapter;
import com.pelravex.vda.event.RaidMemberListener;
import com.pelravex.vda.event.RaidMemberRebuildEvent;
import com.pelravex.vda.event.RaidMemberStatusEvent;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.basic.CompletionCallback;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.reflect.Array;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Field initialisers run after super(manager), so they can use manager; several of the actions
 * built here register listeners with the managers from their own constructors.
 */
public class RaidPanel extends RaidManagerPanel {
  /**
   * User-facing results go to this named logger, at INFO for success and SEVERE for failures;
   * internal warnings go to Logger.global instead.
   */
  private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");

  /**
   * Shortcuts use Meta on Mac OS X and Ctrl elsewhere. Several accelerators add SHIFT to the same
   * key: Ctrl+N creates a group, while Ctrl+Shift+N creates a global hot spare.
   */
  private static final int ACCELERATOR_MODIFIERS =
    OperatingSystem.getLocalInstance().isMacOSX() ? InputEvent.META_MASK : InputEvent.CTRL_MASK;

  /**
   * A blank 16x16 icon that reserves icon space, so menu labels line up with entries that have
   * real icons; ToggleMenuAction drops it outside Mac OS X.
   */
  private static final Icon EMPTY_ICON = new Icon() {
    public int getIconHeight() { return 16; }
    public int getIconWidth() { return 16; }
    public void paintIcon(Component c, Graphics g, int x, int y) {}
  };
  private static final Icon LOCATE_ICON = ImageCache.getFlashGreenLightIcon();
  private static final Icon RED_CROSS_ICON = ImageCache.getRedPlusIcon();

  private static final Icon MAG_GLASS_ICON = ImageCache.getPlainMagnifyingGlassIcon();
  private static final Icon MAG_GLASS_GPLUS = ImageCache.getGreenPlusMagnifyingGlassIcon();
  private static final Icon GRAPH_ICON = ImageCache.getGraphIcon();
  private static final Icon CANCEL_ICON = ImageCache.getRedCancelIcon();

  /**
   * Assigned in createOverviewPanel. The constructor calls that before building DetailTabManager,
   * because the SelectionManager created there needs this table.
   */
  private JTable deviceTable;
  private final DetailTabManager tabManager;
  /**
   * Shared by the overview drive table, the overview counts and the hot spare tab, each of which
   * reads its own filtered view of it.
   */
  private final BlockDeviceTableModel deviceModel;
  private final RaidGroupTableModel groupModel;

  private AbstractAction createGroupAction;
  /**
   * Invoked from the startup page when DVRAID is chosen. After the express setup call returns, it
   * selects the groups tab and brings the tab card back. An IOException is logged rather than
   * propagated, and the cards are then left as they were.
   */
  final AbstractAction createDvRaidAction = new AbstractAction("DVRAID setup", EMPTY_ICON) {
    {
      putValue(Action.SHORT_DESCRIPTION, "Create a preconfigured DVRAID setup");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      try {
        WizardFactory.performExpressSetup(manager, RaidGroup.Type.DVRAID, worker);
        tabManager.showGroupsTable();
        ((CardLayout)cards.getLayout()).show(cards, "tabs");
      } catch (IOException ioe) {
        STATUS.log(Level.SEVERE, "An error occurred creating the DVRAID setup", ioe);
      }
    }
  };
  /**
   * The menu's generic cancel entry. The detail selection listener points it at the group or drive
   * cancel action, depending on which table last fired with a non-empty selection, or at nothing.
   */
  private final DelegatingAction cancelAction;
  private final GroupAction cancelGroupOpAction = new CancelGroupOpAction();
  private final BlockDevAction cancelDevOpAction = new CancelDeviceOpAction(false);
  private Action refreshAction;

  /**
   * Bound to Ctrl/Meta+Shift+A and enabled only while visible with at least one group selected.
   */
  private final Action autoMapAction = new MenuAction<Void>("AutoMap", EMPTY_ICON) {
    {
      KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_A, ACCELERATOR_MODIFIERS | InputEvent.SHIFT_MASK);

      putValue(SHORT_DESCRIPTION, "AutoMap all RAID Groups into the system");
      putValue(ACCELERATOR_KEY, stroke);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Disabling before queuing means a second AutoMap cannot be submitted while one waits or
      // runs; autoMap's done() turns the action back on whether mapping succeeded or not.
      setEnabled(false);
      autoMap();
    }

    @Override
    protected void update() {
      setEnabled(visible && selection.size() > 0);
    }
  };
  private final EnableHealthAction enableHealthAction;
  private final DeviceScanAction deviceScanAction;
  private final RGMediaScanAction rgMediaScanAction;
  private final RGMediaScanAction rgmsParityVerifyAction;
  private final MediaScanReportAction mediaScanResultsAction;
  private final GroupAction basicRecAction = new BasicRecoveryAction();
  /**
   * Opens the performance dialog for one group; the dialog gets the shared SelectionManager.
   */
  private final GroupAction groupMetricsAction = new GroupAction("Performance", EMPTY_ICON) {
    {
      putValue(SHORT_DESCRIPTION, "Perform drive test or obtain metrics for the selected RAID Group");
    }
    @Override
    public void actionPerformed(ActionEvent e) {
      showMetricsDialog(new DriveMetricsPanel((RaidGroup)selected), tabManager.selectionManager);
    }

    @Override
    protected void update() {
      // Enabled only for exactly one visible group that is ONLINE, and only when the device
      // manager can supply metrics.
      if (visible && selection.size() == 1) {
        RaidGroup.Status status = ((RaidGroup)selected).getAttributes().getStatus();
        setEnabled(status == RaidGroup.Status.ONLINE
          && manager.getDeviceManager() instanceof VdaMetricsManager);
      } else {
        setEnabled(false);
      }
    }
  };
  private final MenuAction<BlockDevice> driveMetricsAction = new BlockDevAction("Performance", EMPTY_ICON) {
    {
      putValue(SHORT_DESCRIPTION, "Perform drive test or obtain metrics for the selected drive(s)");
      setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // The recast to MetricsDevice is backed by update(), which enables the action only when
      // every selected object is a MetricsDevice.
      Set<? extends BlockDevice> s = selection;
      Set<MetricsDevice> selection = (Set<MetricsDevice>)s;
      DriveMetricsPanel p = new DriveMetricsPanel(
        (VdaMetricsManager)manager.getDeviceManager(), selection);

      showMetricsDialog(p, tabManager.selectionManager);
    }

    @Override
    protected void update() {
      // Each selected drive must be a MetricsDevice whose usage is a RaidMember; any mismatch
      // disables the action. An empty selection, or a manager without metrics support, also leaves
      // it disabled.
      boolean enabled = manager != null;
      for (Object dev : selection) {
        if (dev instanceof MetricsDevice == false) {
          enabled = false;
        } else {
          BlockDevice.Usage usage = ((MetricsDevice)dev).getUsage();
          if (usage instanceof RaidMember == false) {
            enabled = false;
            break;
          }
        }
      }

      setEnabled(enabled && selection.size() >= 1
        && manager.getDeviceManager() instanceof VdaMetricsManager);
    }
  };
  private AdapterIdentButtonModel adapterIdentModel = null;
  private final DeviceHealthService healthService;

  private final BlockDevAction showHealthAction =
    new BlockDevAction("S.M.A.R.T. Status", RED_CROSS_ICON) {
      {
        putValue(SHORT_DESCRIPTION, "Displays the S.M.A.R.T. data for the selected drive");
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        final Device d = (Device)selected;
        // The profile is fetched on the worker. The proxy or the failure is then handed to
        // completeHealthDisplay on the event thread.
        worker.execute(new Task("Drive Health Service", "Fetching S.M.A.R.T. data for " + d.getAddress() + ".") {
          @Override
          protected Object doInBackground() throws IOException, CfgdException {
            return HealthProfileProxy.open(healthService, d);
          }

          @Override
          protected void done() {
            completeHealthDisplay(d, (HealthProfileProxy)result, thrown);
          }
        });
      }

      @Override
      protected void update() {
        boolean enabled = false;
        // Requires the host health service, exactly one selected drive, and a drive whose enabled
        // features include HEALTH. healthService is null when the host offers no such service.
        if (healthService != null && selection.size() == 1) {
          Set<Device.Feature> f = ((BlockDevice)selected).getAttributes().getEnabledFeatures();
          enabled = f.contains(Device.Feature.HEALTH);
        }

        setEnabled(enabled);
      }
    };
  /**
   * manageMenu is filled in two passes: createOverviewPanel appends the drive entries, and
   * createDetailPanel then inserts the group entries ahead of them by index.
   */
  private final JMenu manageMenu, locateSubMenu = new JMenu("Locate");
  /**
   * One executor with a single thread serves every background task, so submitted tasks run one
   * after another in submission order.
   */
  private final ExecutorHandler worker = new ExecutorHandler();
  private RaidWizardHandler wizardHandler;
  private CardLayout detailCards;
  private JPanel cards;

  /**
   * A cleanup step that, if set, runs on the worker the next time a drag enters the hot spare
   * table, after which the field is cleared.
   */
  private Runnable sparePoolPopupCleaner = null;

  /**
   * Ticks every 125 ms. processHierarchyEvent starts it only while this panel is showing.
   */
  private final Timer identifyTimer = new Timer(125, new ActionListener() {
    @Override
    public void actionPerformed(ActionEvent e) {
      // Update the device model status column.
      int column = BlockDeviceTableModel.Column.STATUS.ordinal();
      // Fires an UPDATE for the STATUS column across all device rows. The overview count listener
      // reacts to STATUS updates, so the counts are also recomputed on every tick.
      TableModelEvent te = new TableModelEvent(deviceModel, 0, deviceModel.getRowCount(), column, TableModelEvent.UPDATE);

      deviceModel.fireTableChanged(te);

      // Update the group table if it's showing.
      if (!tabManager.groupTable.isShowing()) {
        return;
      }

      // The group STATUS column is refreshed only while the group table is on screen.
      column = RaidGroupTableModel.Column.STATUS.ordinal();
      te = new TableModelEvent(groupModel, 0, groupModel.getRowCount(), column, TableModelEvent.UPDATE);

      groupModel.fireTableChanged(te);
    }
  });

  public void reprobe() {
    // Refresh and the health toggle stay disabled until done(), so neither can be started while
    // the probe runs.
    refreshAction.setEnabled(false);
    enableHealthAction.setEnabled(false);

    worker.execute(new Task("Refreshing", "Updating RAID Group and drive inventory.") {
      // A Boolean rather than a boolean, so that null can mean "unknown" and done() then leaves
      // the checkbox alone.
      private Boolean healthEnabled = null;

      @Override
      protected Object doInBackground() throws Exception {
        STATUS.info("Reprobing configuration.");

        // Read on the worker because it queries the device manager. A failure only logs a warning
        // and leaves healthEnabled null.
        try {
          DeviceManager m = manager.getDeviceManager();
          if (m instanceof VdaDeviceHealthMonitor) {
            healthEnabled = ((VdaDeviceHealthMonitor)m).getHealthEnabled();
          }
        } catch (IOException ioe) {
          Logger.global.log(Level.WARNING, "Unable to determine drive health monitoring state", ioe);
        }

        // If the probe throws, the exception lands in Task.thrown and is reported by done() as
        // either an I/O error or an internal error.
        manager.probe();
        return null;
      }

      @Override
      protected void done() {
        // Setting the model's selection only changes the check mark; it does not fire the action,
        // so no enable or disable request is sent.
        if (healthEnabled != null) {
          enableHealthAction.getModel().setSelected(healthEnabled.booleanValue());
        }

        // The controller locate model exists only when the device manager is Identifiable; it is
        // resynced with the fresh probe data.
        if (adapterIdentModel != null) {
          adapterIdentModel.sync();
        }

        refreshAction.setEnabled(true);
        enableHealthAction.setEnabled(true);

        // On success, a controller that has drives but no RAID groups gets the startup chooser; a
        // controller with no drives at all does not.
        if (thrown == null) {
          STATUS.info("Configuration refreshed.");

          // If there are drives but no RAID Groups, show the startup panel.
          if (manager.getDeviceManager().getDevices().size() > 0
            && manager.getRaidGroups().isEmpty()) {

            showStartupPanel();
          }
        } else if (thrown instanceof IOException) {
          STATUS.log(Level.SEVERE, "An error occurred refreshing the configuration: " + thrown.getMessage(), thrown);
        } else {
          STATUS.log(Level.SEVERE, "An internal error occurred refreshing the configuration", thrown);
        }
      }
    });
  }

  private void autoMap() {
    worker.execute(new Task("Auto Mapping", "Mapping RAID Groups into the system.") {
      @Override
      protected Object doInBackground() throws Exception {
        STATUS.info("Auto mapping RAID Groups.");
        // null is passed as the argument to manager.autoMap.
        manager.autoMap(null);
        return null;
      }

      @Override
      protected void done() {
        // Runs on the event thread whatever the outcome, which undoes the disable done in
        // autoMapAction.actionPerformed.
        autoMapAction.setEnabled(true);
        if (thrown == null)
          STATUS.info("All attached RAID Groups have been mapped into the system");
        else
          STATUS.log(Level.SEVERE, "An error occurred auto mapping the RAID Groups: " + thrown.getMessage(), thrown);
      }
    });
  }

  /**
   * Constructs the raid panel.
   *
   * @param host the local host machine.
   * @param manager the raid manager.
   */
  public RaidPanel(Host host, RaidManager manager) {
    super(manager);
    // manageMenu is final and created here; its entries are added later by the two panel builders.
    this.manageMenu = new JMenu("RAID Management");

    locateSubMenu.setIcon(LOCATE_ICON);

    // Initialise table models.
    this.deviceModel = new BlockDeviceTableModel(manager.getDeviceManager());
    // Both models are created before any panel is built, because the panel builders wire listeners
    // to them.
    this.groupModel = new RaidGroupTableModel(manager);

    // The cancel, health, scan and report actions must exist before createOverviewPanel and
    // createDetailPanel, which put them into menus and selection listeners.
    cancelAction = new DelegatingAction("Cancel Operation", null, CANCEL_ICON);
    enableHealthAction = new EnableHealthAction(manager.getDeviceManager());
    deviceScanAction = new DeviceScanAction();
    rgMediaScanAction = new RGMediaScanAction("Scan Only", "Starts a media scan on the selected RAID Group",
                                              MAG_GLASS_ICON, RebuildTask.MEDIA_SCAN);
    rgmsParityVerifyAction = new RGMediaScanAction("Parity Verify", "Starts a media scan with the 'verify' option on " +
                                                   "the selected RAID Group", MAG_GLASS_GPLUS, RebuildTask.PARITY_SCAN);
    mediaScanResultsAction = new MediaScanReportAction();

    // Panel constructed in createOverviewPanel().
    JComponent topPanel = createOverviewPanel();

    // Built between the two panels on purpose: it needs deviceTable from the overview, and
    // createDetailPanel needs its tabs and tables.
    tabManager = new DetailTabManager();

    // Panel constructed in createDetailPanel().
    JComponent bottomPanel = createDetailPanel();
    // The overview sits on top and the detail cards below, with continuous layout while the
    // divider is dragged.
    JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, topPanel, bottomPanel);
    split.setBorder(null);
    split.setOneTouchExpandable(true);
    // The divider starts 285 pixels from the top. A resize weight of 0.5 splits any extra height
    // equally between the two halves.
    split.setDividerLocation(285);
    split.setResizeWeight(0.5);
    add(split, BorderLayout.CENTER);

    // Publishes the panel's top-level menu array under the JMenu[].class client property key, for
    // an enclosing container to read.
    putClientProperty(JMenu[].class, new JMenu[] {manageMenu});
    // Turning hierarchy events on means processHierarchyEvent is called even though no
    // HierarchyListener is registered.
    enableEvents(AWTEvent.HIERARCHY_EVENT_MASK);

    // May be null. showHealthAction checks for that before enabling.
    healthService = host.getService(DeviceHealthService.class);
  }

  /**
   * Overridden to toggle the worker's progress popup and to run the animation timers only while
   * the panel is showing.
   *
   * @param he the {@code HierarchyEvent} to process.
   */
  @Override
  protected void processHierarchyEvent(HierarchyEvent he) {
    final int MASK = HierarchyEvent.SHOWING_CHANGED;
    // Only SHOWING_CHANGED hierarchy changes are handled. The worker shows or hides its progress
    // popup with the panel, and the timers follow visibility.
    if (he.getID() == HierarchyEvent.HIERARCHY_CHANGED && (he.getChangeFlags() & MASK) != 0) {
      worker.setShowable(isShowing());

      // Start/stop the animation timers based on whether the panel is showing.
      if (isShowing() && !identifyTimer.isRunning())
        identifyTimer.start();
      else
        identifyTimer.stop();

      // Member tab animation is re-evaluated too, since adjustTimer also depends on whether this
      // panel is showing.
      tabManager.adjustTimer();
    }

    super.processHierarchyEvent(he);
  }

  /*
   * Updates the overview panel counts.
   */
  private void updateCounts(JLabel devCount, JLabel faultCount, JLabel spareCount) {
    // Works from the unfiltered device model, so hidden drive categories are still counted.
    // Example: rows [RaidMember with status OK, HotSpare with a status other than OK, Unallocated
    // with status OK] give 3 drives, 1 spare and 1 faulted.
    int faulted = 0;
    int spares = 0;
    devCount.setText(Integer.toString(deviceModel.getRowCount()));

    int useColumn = BlockDeviceTableModel.Column.USAGE.ordinal();

    // A HotSpare usage counts as a spare. Any usage whose device is non-null and not OK counts as
    // faulted, so a faulty spare is counted in both.
    for (int i = 0; i < deviceModel.getRowCount(); i++) {
      Object usage = deviceModel.getValueAt(i, useColumn);
      if (usage instanceof HotSpare) {
        spares++;
      }

      // The cast requires every USAGE cell to hold a BlockDevice.Usage; a null device is skipped
      // for the fault count.
      Device device = ((BlockDevice.Usage)usage).getDevice();
      if (device != null && device.getStatus() != Device.Status.OK) {
        faulted++;
      }
    }

    faultCount.setText(Integer.toString(faulted));
    spareCount.setText(Integer.toString(spares));
  }

  /*
   * Constructs the overview panel above the detail panel.
   */
  private JComponent createOverviewPanel() {
    // Builds the counts strip, the drive table with its filter chain and context menu, the view
    // and locate menus, the refresh action and the wizard handler. The many locals are captured by
    // the listeners and actions created here, so they must stay effectively final.
    JPanel info = new JPanel(new GridBagLayout());
    JLabel devCount = new JLabel("0");
    JLabel faultCount = new JLabel("0");
    JLabel spareCount = new JLabel("0");
    JLabel groupCount = new JLabel("0");

    // Hook up a listener to update the drive counts.
    deviceModel.addTableModelListener(new TableModelListener() {
      public void tableChanged(TableModelEvent e) {
        // Recounts on inserts, deletes, whole-row updates (column -1) and USAGE or STATUS updates.
        // Any other single-column update cannot change the counts and is ignored.
        if (e.getType() == TableModelEvent.UPDATE
            && e.getColumn() != -1
            && e.getColumn() != BlockDeviceTableModel.Column.USAGE.ordinal()
            && e.getColumn() != BlockDeviceTableModel.Column.STATUS.ordinal())
          return;
        updateCounts(devCount, faultCount, spareCount);
      }
    });

    // Hook up a listener to manage the group count.
    RaidGroupListener l = EventQueueTrampoline.newInstance(new RaidGroupAdapter() {
      @Override
      public void groupCreated(RaidGroupEvent e) {
        int count = e.getSource().getRaidGroups().size();
        groupCount.setText(Integer.toString(count));
      }

      @Override
      public void groupDeleted(RaidGroupEvent e) {
        int count = e.getSource().getRaidGroups().size();
        groupCount.setText(Integer.toString(count));

      }
    }, RaidGroupListener.class);
    // Only create and delete change the group total; both handlers read the manager's current
    // group list size rather than keeping a running count.
    manager.addRaidGroupListener(l);

    // Define offset insets for the keys and values.
    Insets kInsets = new Insets(5, 5, 5, 4);
    Insets vInsets = new Insets(5, 4, 5, 15);
    // A single row of key/value pairs: gridx RELATIVE places each label after the previous one on
    // row 0, and the insets alternate between key spacing and value spacing.
    GridBagConstraints constraints = new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0,
                                                            0, GridBagConstraints.WEST,
                                                            GridBagConstraints.NONE, kInsets, 0, 0);

    info.add(new JLabel("Drives:"), constraints);
    constraints.insets = vInsets;
    info.add(devCount, constraints);
    constraints.insets = kInsets;
    // This mutates the shared kInsets object, so every key added from here on gets a 15-pixel left
    // gap. "Drives:" keeps 5, because GridBagLayout copies the constraints, including the insets,
    // when a component is added.
    constraints.insets.left = 15;
    info.add(new JLabel("Faulted:"), constraints);
    constraints.insets = vInsets;
    info.add(faultCount, constraints);
    constraints.insets = kInsets;
    info.add(new JLabel("Raid Groups:"), constraints);
    constraints.insets = vInsets;
    info.add(groupCount, constraints);
    constraints.insets = kInsets;
    info.add(new JLabel("Hot Spares:"), constraints);
    constraints.insets = vInsets;
    info.add(spareCount, constraints);

    Icon icon = ImageCache.getRefreshIcon();
    // Bound to Ctrl/Meta+R; it simply calls reprobe(), which disables this action until the probe
    // finishes.
    refreshAction = new AbstractAction("Refresh", icon) {
      {
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_R, ACCELERATOR_MODIFIERS);
        putValue(ACCELERATOR_KEY, stroke);
        putValue(SHORT_DESCRIPTION, "Rescans drive and RAID Group information");
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        reprobe();
      }
    };

    // Create the filtering table models.
    BlockDeviceUsageTableModel blockDevModel = new BlockDeviceUsageTableModel(deviceModel);
    // The drive table shows deviceModel through two filters. The first selects usage categories
    // (members, spares, unallocated, other); the second selects media type (HDD or SSD) and is
    // what the wizard handler switches.
    BlockDeviceTypeTableModel mediaModel = new BlockDeviceTypeTableModel(blockDevModel);

    // Create the view control actions.
    AbstractAction toggleMemberAction = new AbstractAction("RAID Member") {
      {
        putValue(SHORT_DESCRIPTION, "Shows or hides drives used as RAID members");
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        // Each filter action reads the check state from the clicked button, so it works the same
        // from the menu bar and from the popup item.
        blockDevModel.setMembersVisible(((AbstractButton)e.getSource()).isSelected());
      }
    };

    AbstractAction toggleSpareAction = new AbstractAction("Hot Spare") {
      {
        putValue(SHORT_DESCRIPTION, "Shows or hides drives used as hot spares");
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        blockDevModel.setSparesVisible(((AbstractButton)e.getSource()).isSelected());
      }
    };

    AbstractAction toggleUnallocAction = new AbstractAction("Unallocated") {
      {
        putValue(SHORT_DESCRIPTION, "Shows or hides drives that are not in use");
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        blockDevModel.setUnallocatedVisible(((AbstractButton)e.getSource()).isSelected());
      }
    };

    AbstractAction toggleOtherAction = new AbstractAction("Other") {
      {
        putValue(SHORT_DESCRIPTION, "Shows or hides drives that are in a miscellaneous state");
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        blockDevModel.setOtherVisible(((AbstractButton)e.getSource()).isSelected());
      }
    };

    // Initial check marks come from the usage filter, so the menus and the model agree at start;
    // the order must match the actions array below.
    boolean[] selected = {blockDevModel.getMembersVisible(), blockDevModel.getSparesVisible(),
                          blockDevModel.getUnallocatedVisible(), blockDevModel.getOtherVisible()};

    Action[] actions = {toggleMemberAction, toggleSpareAction, toggleUnallocAction, toggleOtherAction};
    JMenu viewMenu = new JMenu("Drive View");
    viewMenu.setToolTipText("Filters the view of the attached drives");
    viewMenu.setIcon(EMPTY_ICON);

    JMenu viewMenuPopup = new JMenu("View");

    // Each filter gets two items, one for the menu bar and one for the popup. They share one
    // ButtonModel and one action, so toggling either updates both.
    for (int i = 0; i < selected.length; i++) {
      JCheckBoxMenuItem item = new JCheckBoxMenuItem(actions[i]);
      JCheckBoxMenuItem popup = new JCheckBoxMenuItem(actions[i]);

      item.setSelected(selected[i]);
      popup.setModel(item.getModel());

      viewMenu.add(item);
      viewMenuPopup.add(popup);
    }

    // New show-all action.
    AbstractAction showAllAction = new AbstractAction("Show All") {
      {
        putValue(SHORT_DESCRIPTION, "Shows all attached drives");
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        // Skips the last two items, the separator and Show All itself. With four filters the menu
        // holds six items, so indexes 0 to 3 are checked. doClick(0) runs each filter action, so
        // the model changes along with the check mark.
        for (int i = 0; i < viewMenu.getItemCount() - 2; i++) {
          if (!viewMenu.getItem(i).isSelected()) {
            viewMenu.getItem(i).doClick(0);
          }
        }
      }
    };

    viewMenu.addSeparator();
    viewMenuPopup.addSeparator();
    // The menu bar and popup Show All items share one model.
    viewMenuPopup.add(showAllAction).setModel(viewMenu.add(showAllAction).getModel());

    DeviceManager devMan = manager.getDeviceManager();
    icon = locateSubMenu.getIcon();
    String tip = "Identify the selected drive(s) by blinking the activity LED(s) of the drive(s)";
    // The drive and enclosure locate actions each get their own DevIdentButtonModel. The icon is
    // the locate icon taken from locateSubMenu.
    ToggleMenuAction<Device> deviceIdentAction =
      new ToggleMenuAction<Device>(new DevIdentButtonModel(devMan), "Drive", tip, icon);

    deviceIdentAction.setVisible(true);

    tip = "Identify enclosure(s) containing the selected drives by blinking all drive activity LED(s)";
    LocateEnclosureMenuAction enclosureIdentAction =
      new LocateEnclosureMenuAction(new DevIdentButtonModel(devMan), "Enclosure", tip, icon);

    enclosureIdentAction.setVisible(true);
    // Registered as a slot listener so the enclosure locate target follows selected drives that
    // move in or out of slots.
    devMan.addEnclosureSlotListener(EventQueueTrampoline.newInstance(enclosureIdentAction, EnclosureSlotListener.class));

    // Create the device property and enclosure submenu actions.
    icon = EMPTY_ICON;
    // Opens a non-modal info dialog for the first selected drive; enabled only for exactly one
    // selection.
    BlockDevAction devicePropertiesAction = new BlockDevAction("Properties", icon) {
      @Override
      public void actionPerformed(ActionEvent e) {
        JDialog dlg = InfoPanelFactory.getInstance().newDialog(selected);
        dlg.setModal(false);
        dlg.setVisible(true);
      }

      @Override
      protected void update() {
        setEnabled(selection.size() == 1);
      }
    };

    AbstractAction selectDrivesAction = new AbstractAction("Select Drives", EMPTY_ICON) {
      {
        putValue(SHORT_DESCRIPTION, "Selects all drives in the enclosure containing the current selection");
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        // Collects every drive in every enclosure that holds a selected drive and selects them all
        // in the device table; 16 per enclosure is only the initial set capacity.
        Set<EnclosureDevice> enclosures = getSelectedEnclosures();
        Set<Device> devs = new HashSet<Device>(enclosures.size() * 16);

        for (EnclosureDevice enc : enclosures) {
          devs.addAll(enc.getEnclosedDevices());
        }

        SelectionManager.setSelected(deviceTable, devs);
      }
    };

    // Backs the Enclosure submenu in the drive popup. It is enabled when any selected drive sits
    // in an enclosure slot.
    final EnclosureSubMenuAction enclosureSubMenuAction = new EnclosureSubMenuAction();
    enclosureSubMenuAction.setVisible(true);

    devMan.addEnclosureSlotListener(EventQueueTrampoline.newInstance(enclosureSubMenuAction, EnclosureSlotListener.class));

    // Controller locate is offered only when the device manager is Identifiable. Its model is kept
    // in a field so reprobe() can resync it.
    if (devMan instanceof Identifiable) {
      tip = "Identify this controller by blinking the LED(s)";
      adapterIdentModel = new AdapterIdentButtonModel(devMan);
      ToggleMenuAction<Void> adapterIdentAction =
        new ToggleMenuAction<Void>(adapterIdentModel, "Controller", tip, icon);

      adapterIdentAction.setVisible(true);

      locateSubMenu.add(newToggleMenuItem(adapterIdentAction, false));
      locateSubMenu.addSeparator();
    }

    locateSubMenu.add(newToggleMenuItem(deviceIdentAction, false));
    locateSubMenu.add(newToggleMenuItem(enclosureIdentAction, false));
    locateSubMenu.addSeparator();

    // The submenu is built from the action, so it takes its label and enabled state from
    // enclosureSubMenuAction.
    final JMenu enclosureSubMenu = new JMenu(enclosureSubMenuAction);

    // The first item is a nested menu, so the label is modified.
    enclosureSubMenu.add(newToggleMenuItem(enclosureIdentAction, true)).setText("Locate Drives");
    // Select Drives is a plain action with no enabled rule of its own, but it is only reachable
    // through the submenu.
    enclosureSubMenu.add(selectDrivesAction);

    // A popup slot that shows either Media Scan or the context cancel action for the selected
    // drive. Which one it shows depends on whether that cancel action is enabled.
    final DelegatingAction scanAction = new DelegatingAction(null, null, null);
    final BlockDevAction cancelDevOpCtxtAction = new CancelDeviceOpAction(true);
    // Enabling before the listener is attached makes the later setEnabled(false) a real change.
    // The listener therefore fires once and leaves scanAction pointing at deviceScanAction, named
    // Media Scan.
    cancelDevOpCtxtAction.setEnabled(true);
    cancelDevOpCtxtAction.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        if ("enabled".equals(e.getPropertyName())) {
          // Disabled means there is no cancellable scan, so the slot offers to start one. Enabled
          // means a scan can be cancelled, so the slot becomes the cancel action, named Cancel
          // Scan.
          if (Boolean.FALSE.equals(e.getNewValue())) {
            scanAction.setAction(deviceScanAction);
            scanAction.putValue(Action.NAME, "Media Scan");
          } else {
            scanAction.setAction(cancelDevOpCtxtAction);
          }
        }
      }
    });
    cancelDevOpCtxtAction.setEnabled(false);

    tip = "Present the selected drive(s) to the host Operating System";
    // Its model asks for confirmation when turning pass-through off and runs the change on the
    // worker.
    ToggleMenuAction<BlockDevice> devicePassthruAction =
      new ToggleMenuAction<BlockDevice>(new PassthruToggleModel(devMan), "Pass-through", tip, EMPTY_ICON);

    devicePassthruAction.setVisible(true);

    // Construct the context menu.
    // The first item of each submenu is also in its parent menu, so the label is modified.
    final JMenu devicePopup = new JMenu();
    // Entries that also appear inside a nested menu are renamed here, for example the drive locate
    // entry becomes just "Locate".
    devicePopup.add(newToggleMenuItem(deviceIdentAction, true)).setText("Locate");
    devicePopup.add(enclosureSubMenu).setIcon(EMPTY_ICON);
    devicePopup.add(newToggleMenuItem(devicePassthruAction, true));
    devicePopup.add(driveMetricsAction);
    devicePopup.add(showHealthAction);
    devicePopup.add(scanAction);
    devicePopup.add(mediaScanResultsAction);
    devicePopup.add(devicePropertiesAction);
    devicePopup.addSeparator();
    devicePopup.add(viewMenuPopup).setIcon(EMPTY_ICON);

    // Extends the basic card switch with drive filtering. While a wizard runs, only unallocated
    // drives of the allowed media are listed; the user's filter choices are restored when it ends.
    wizardHandler = new RaidWizardHandler() {
      // Sized from the item count at this point: six, namely four filters, the separator and Show
      // All. That matches the loop bound in update().
      boolean[] selected = new boolean[viewMenu.getItemCount()];

      @Override
      public void startWizard(Wizard<?> w, boolean showHdd, boolean showSsd) {
        // The wizard card is shown first, then the filters are changed, so the drive table updates
        // beneath the wizard.
        super.startWizard(w, showHdd, showSsd);

        update(false);
        mediaModel.setHddVisible(showHdd);
        mediaModel.setSsdVisible(showSsd);
      }

      @Override
      public void endWizard(Wizard<?> w) {
        mediaModel.setHddVisible(true);
        mediaModel.setSsdVisible(true);
        update(true);

        super.endWizard(w);
      }

      // Example: Members and Spares checked, Unallocated unchecked. Starting records those states
      // and clicks Members and Spares off and Unallocated on; ending clicks all three back.
      // Separators return null and are skipped. Show All is never selected, so it is never
      // clicked.
      private void update(boolean completed) {
        for (int i = 0; i < viewMenu.getItemCount(); i++) {
          JMenuItem item = viewMenu.getItem(i);
          if (item == null)
            continue;

          // Checked filters other than Unallocated are unchecked, and Unallocated is forced on.
          // The clicks go through the filter actions so the model changes too.
          if (!completed) {
            selected[i] = item.isSelected();

            if (selected[i] && item.getAction() != toggleUnallocAction)
              item.doClick();
            else if (item.getAction() == toggleUnallocAction && !item.isSelected())
              item.doClick();
          } else {
            // Restoring compares against the recorded states, so filters the user changed during
            // the wizard are reset to their earlier state.
            if (selected[i] != item.isSelected())
              item.doClick();
          }
        }
      }
    };

    // A 4-pixel etched strip used as a divider between the counts and the drive table.
    JLabel etch = new JLabel();
    etch.setBorder(BorderFactory.createEtchedBorder());
    etch.setPreferredSize(new Dimension(10, 4));

    JPanel panel = new JPanel(new GridBagLayout());
    panel.add(info, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                           new Insets(15, 15, 12, 15), 0, 0));
    panel.add(etch, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                           new Insets(5, 10, 5, 10), 0, 0));
    panel.add(new JLabel("Attached Drives"), new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.CENTER,
                                                              GridBagConstraints.NONE, new Insets(5, 20, 5, 20), 0, 0));

    ColumnModelFactory columnFactory = ColumnModelFactory.getInstance(manager);
    // The model is the media-type filter, the end of the filter chain; the column model comes from
    // the factory tied to this manager.
    deviceTable = new JTable(mediaModel, columnFactory.newBlockDeviceModel(), true);
    // Drags export the selected drives' usages and never accept drops; see
    // BlockDeviceTableTransferHandler.
    deviceTable.setTransferHandler(new BlockDeviceTableTransferHandler());
    deviceTable.setDragEnabled(true);
    deviceTable.setName("Drives");
    // The popup is shared by every row, and its entries act on the current table selection rather
    // than on the clicked row.
    deviceTable.setComponentPopupMenu(devicePopup.getPopupMenu());
    deviceTable.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // A left double-click moves the detail area to the spare tab, or to the clicked drive's
        // group member tab. It then opens drive properties when exactly one drive is selected,
        // which is the properties action's own enabled rule.
        if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
          int row = deviceTable.rowAtPoint(e.getPoint());
          int col = BlockDeviceTableModel.Column.USAGE.ordinal();

          // rowAtPoint returns -1 for a click below the last row; the column is an enum ordinal
          // and is never negative.
          if (row < 0 || col < 0) {
            return;
          }

          // The view row is converted before reading, and USAGE's ordinal is used directly as the
          // model column.
          row = deviceTable.convertRowIndexToModel(row);

          TableModel model = deviceTable.getModel();
          BlockDevice.Usage u = (BlockDevice.Usage)model.getValueAt(row, col);

          if (u instanceof HotSpare) {
            tabManager.showHotSpareTable();
          } else if (u instanceof RaidMember) {
            tabManager.showMemberTable(((RaidMember)u).getGroup());
          }

          if (devicePropertiesAction.isEnabled()) {
            ActionEvent ae = new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, "", 0);
            devicePropertiesAction.actionPerformed(ae);
          }
        }
      }
    });

    deviceTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        // Waits for the final event of a selection gesture, so the actions update once per gesture
        // rather than on every intermediate change.
        if (e.getValueIsAdjusting())
          return;

        // Every drive-scoped action gets the same set, and each recomputes its enabled state, name
        // and tip in update().
        Set<BlockDevice> selected = (Set<BlockDevice>)SelectionManager.getSelected(deviceTable);
        deviceIdentAction.setSelection((Set)selected);
        enclosureIdentAction.setSelection((Set)selected);
        devicePassthruAction.setSelection(selected);
        devicePropertiesAction.setSelection(selected);
        enclosureSubMenuAction.setSelection(selected);
        driveMetricsAction.setSelection(selected);
        showHealthAction.setSelection(selected);
        mediaScanResultsAction.setSelection(selected);
        deviceScanAction.setSelection(selected);
        cancelDevOpAction.setSelection(selected);
        cancelDevOpCtxtAction.setSelection(selected);
      }
    });

    // The drive items are appended now; createDetailPanel later inserts the group items above
    // them.
    manageMenu.add(locateSubMenu);
    manageMenu.add(driveMetricsAction);
    manageMenu.add(newCheckedMenuItem(enableHealthAction));
    manageMenu.add(showHealthAction);
    manageMenu.add(mediaScanResultsAction);
    manageMenu.add(viewMenu);
    manageMenu.addSeparator();
    manageMenu.add(refreshAction);

    // Horizontal scrolling is off, so columns are fitted to the width; the table takes all
    // remaining space.
    panel.add(new JScrollPane(deviceTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                              JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),
              new GridBagConstraints(0, 3, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                     new Insets(5, 20, 20, 20), 0, 0));

    return panel;
  }

  /**
    * Constructs the detail pane below the overview panel.
    */
  private JComponent createDetailPanel() {
    // Returns the card panel holding the tabs card, the startup card and, while one runs, a wizard
    // card.
    final JTabbedPane tabs = tabManager.getTabs();
    final JTable groupTable = tabManager.getRaidGroupsTable();
    final JTable spareTable = tabManager.getHotSpareTable();

    Icon icon = null;

    // Kept in fields because the startup page, the completion callbacks and the DVRAID action all
    // switch cards by name.
    detailCards = new CardLayout();
    cards = new JPanel(detailCards);

    icon = ImageCache.getWandGreenPlusIcon();
    // Bound to Ctrl/Meta+N.
    createGroupAction = new AbstractAction("New Group...", icon) {
      {
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_N, ACCELERATOR_MODIFIERS);
        putValue(SHORT_DESCRIPTION, "Create a new RAID Group");
        putValue(ACCELERATOR_KEY, stroke);
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        Wizard<?> w = null;
        int type = -1;

        // The command picks the wizard. HDD or SSD comes from the startup page or from
        // showStartupPanel; with any other command the type is counted from the unallocated
        // drives. An undecided count shows the startup chooser instead.
        if ("HDD".equals(e.getActionCommand()))
          type = 0;
        else if ("SSD".equals(e.getActionCommand()))
          type = 1;
        else
          type = getWizardType();

        switch (type) {
        case 0 :
          w = WizardFactory.createHddGroup(manager, newWizardCompletion(true), worker);
          break;

        case 1 :
          w = WizardFactory.createSsdGroup(manager, newWizardCompletion(true), worker);
          break;

        default :
          showStartupPanel();
          return;
        }

        // type==0 limits the drive table to HDDs and type==1 limits it to SSDs while the wizard
        // runs.
        wizardHandler.startWizard(w, type == 0, type == 1);
      }

      // Counts unallocated block devices by media type, returning 0 for HDDs only, 1 for SSDs
      // only, and -1 for both or none. It stops as soon as both kinds have been seen. Example: two
      // unallocated HDDs and no SSDs give hdd=2 and ssd=0, so the result is 0.
      private int getWizardType() {
        int ssd = 0, hdd = 0;

        for (Device dev : manager.getDeviceManager().getDevices()) {
          if (dev instanceof BlockDevice) {
            BlockDevice bd = (BlockDevice)dev;
            if (bd.getUsage() instanceof Unallocated) {
              if (bd.isSsd())
                ssd++;
              else
                hdd++;
              // If we have HDDs and SSDs prompt the user to pick.
              if (ssd != 0 && hdd != 0)
                return -1;
            }
          }
        }

        return ssd == hdd ? -1 : (ssd != 0 ? 1 : 0);
      }
    };

    icon = ImageCache.getClockIcon();
    GroupAction scheduleTaskAction = new GroupAction("Schedule...", icon) {
      {
        putValue(SHORT_DESCRIPTION, "Schedule a task");
      }

      @Override
      public void update() {
        // Enabled for exactly one group whose type has parity; unlike most group actions it does
        // not look at the visible flag.
        boolean enabled = selection.size() == 1;
        setEnabled(enabled && selected.getAttributes().getType().hasParity());
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        TaskScheduler scheduler = manager.getScheduler();
        // A null scheduler means scheduling is unavailable; the user is told and nothing opens.
        if (scheduler == null) {
          JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
            "The scheduling feature requires firmware version 3.20 or higher.", "Error", JOptionPane.ERROR_MESSAGE);
          return;
        }

        // The wizard is shown in the wizard card directly rather than through wizardHandler, so
        // the drive filters are left as they are. Its completion callback returns to the groups
        // tab and removes the wizard.
        Wizard<?> w = WizardFactory.scheduleMediaScan(selected, newScheduleWizardCompletion(), worker, scheduler);
        cards.add("wizard", w);
        ((CardLayout)cards.getLayout()).show(cards, "wizard");
      }
    };

    icon = ImageCache.getRedXIcon();
    GroupAction deleteGroupAction = new GroupAction("Delete Group", "Delete Groups", icon) {
      {
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, ACCELERATOR_MODIFIERS);
        putValue(SHORT_DESCRIPTION, "Delete the selected RAID Group(s)");
        putValue(ACCELERATOR_KEY, stroke);
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        // Wording follows the count: one group gives "Group" and "this", several give "Groups" and
        // "one of these". The dialog's default button is No.
        boolean singular = selection.size() == 1;
        String group = "Group" + (singular ? "" : "s");
        Object[] msg = {
          "<html><b>Do not continue if the system booted from " + (singular ? "this" : "one of these") +
          " RAID " + group + "!</b></html>",
          Box.createVerticalStrut(8),
          "Are you sure you want to delete the selected RAID " + group + "?",
          Box.createVerticalStrut(8),
          "All data on the selected RAID " + group + " will be lost.",
          Box.createVerticalStrut(5)};

        int opt = JOptionPane.showOptionDialog(JOptionPane.getRootFrame(), msg, "Delete Confirmation",
                                               JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                                               null, new Object[] {"Yes", "No"}, "No");
        if (opt == JOptionPane.YES_OPTION) {
          String title = "Deleting RAID " + group;
          String message = "The selected RAID " + group + " " + (singular ? "is" : "are") + " being deleted.";
          // Holds the set that was current when the user confirmed; later selections replace the
          // field, not this set.
          final Set<RaidGroup> selected = this.selection;

          // Deletion runs on the worker. deleteGroups reports each failure in its own dialog and
          // then logs a summary.
          worker.execute(new Task(title, message) {
            @Override
            protected Object doInBackground() {
              deleteGroups(selected);
              return null;
            }
          });
        }
      }

      @Override
      protected void update() {
        // Bound to Ctrl/Meta+Backspace; enabled while visible with one or more groups selected.
        setEnabled(visible && selection.size() > 0);
      }
    };

    icon = ImageCache.getGreenPlusIcon();
    GroupAction expandGroupAction = new GroupAction("Expand Capacity...", icon) {
      {
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_E, ACCELERATOR_MODIFIERS);
        putValue(SHORT_DESCRIPTION, "Expand capacity of the selected  RAID Group");
        putValue(ACCELERATOR_KEY, stroke);
        setEnabled(false);
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        Wizard<?> w = WizardFactory.addGroupStorage(selected, newWizardCompletion(true), worker);
        boolean ssd = selected.getAttributes().isSsdMedia();
        wizardHandler.startWizard(w, !ssd, ssd);
      }

      @Override
      protected void update() {
        boolean enabled = false;
        // Needs one visible group with no running operation and room to grow. With a geometry
        // maximum of 8 members and 6 current members it is enabled; at 8 of 8 it is not.
        if (visible && selection.size() == 1) {
          enabled = !hasOperation(selected);
          RaidGroup g = selected;
          // The geometry builder comes from the group's own manager.
          ModifiedGeometryBuilder gb = g.getManager().newGeometryBuilder(g);
          enabled &= gb.getMaxMemberCount() > g.getMembers().size();
        }

        setEnabled(enabled);
      }
    };

    icon = ImageCache.getBlueForwardArrowIcon();
    GroupAction migrateGroupAction = new GroupAction("Migrate RAID Level...", icon) {
      {
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_M, ACCELERATOR_MODIFIERS);
        putValue(SHORT_DESCRIPTION, "Migrate to a higher RAID level");
        putValue(ACCELERATOR_KEY, stroke);
        setEnabled(false);
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        Wizard<?> w = WizardFactory.migrateGroup(selected, newWizardCompletion(true), worker);
        boolean ssd = selected.getAttributes().isSsdMedia();
        wizardHandler.startWizard(w, !ssd, ssd);
      }

      @Override
      protected void update() {
        boolean enabled = false;
        // Needs one visible group with no running operation and at least one migration path
        // reported by the manager parameters.
        if (visible && selection.size() == 1) {
          enabled = !hasOperation(selected) && isMigratable(selected);
        }

        setEnabled(enabled);
      }

      private boolean isMigratable(RaidGroup group) {
        RaidManager.Parameters params = group.getManager().getParameters();
        return !params.getMigrationPaths(group).isEmpty();
      }
    };

    GroupAction groupPropertiesAction = new GroupAction("Properties", EMPTY_ICON) {
      {
        putValue(SHORT_DESCRIPTION, "View or change properties for the selected RAID Group");
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        JDialog dlg = InfoPanelFactory.getInstance().newDialog(selected);
        dlg.setModal(false);
        dlg.setVisible(true);
      }

      @Override
      protected void update() {
        setEnabled(visible && selection.size() == 1);
      }
    };

    groupTable.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
          // Ctrl double-click opens the group's properties and selects the clicked row.
          // DetailTabManager's own listener ignores Ctrl double-clicks and opens the member tab on
          // plain ones.
          if (e.isControlDown()) {
            RaidGroup group = (RaidGroup)getBackingObjectAt(groupTable, e.getPoint());

            if (group != null) {
              int row = groupTable.rowAtPoint(e.getPoint());
              groupTable.getSelectionModel().setSelectionInterval(row, row);
              JDialog dlg = InfoPanelFactory.getInstance().newDialog(group);
              dlg.setModal(false);
              dlg.setVisible(true);
            }

            return;
          }
        }
      }
    });

    // Global and local spare entries reuse the New Group icon.
    icon = (Icon)createGroupAction.getValue(Action.SMALL_ICON);
    AbstractAction createSpareAction = new AbstractAction("Global", icon) {
      {
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_N, ACCELERATOR_MODIFIERS | InputEvent.SHIFT_MASK);
        putValue(SHORT_DESCRIPTION, "Add drives to the hot spare pool");
        putValue(ACCELERATOR_KEY, stroke);

        // Global spares are disabled in JBOD_ONLY mode; the component listener below reapplies
        // that rule whenever the tabs card is shown.
        Set<RaidManager.Mode> modes = manager.getParameters().getEnabledModes();
        setEnabled(!modes.contains(RaidManager.Mode.JBOD_ONLY));
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        // Spare wizards allow both media types, so the drive table lists HDDs and SSDs alike.
        Wizard<?> w = WizardFactory.createHotSpare(manager, newWizardCompletion(false), worker);
        wizardHandler.startWizard(w, true, true);
      }
    };

    GroupAction createLocalSpareAction = new GroupAction("Local", icon) {
      {
        String msg = "Creates a hot spare for the selected RAID Group";
        putValue(SHORT_DESCRIPTION, msg);
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        RaidGroup g = selected;
        Wizard<?> w = WizardFactory.createLocalHotSpare(manager, g, newWizardCompletion(false), worker);
        boolean ssd = g.getAttributes().isSsdMedia();
        wizardHandler.startWizard(w, !ssd, ssd);
      }

      @Override
      protected void update() {
        // A local spare needs one visible group whose type has parity or is mirrored, and a
        // manager not in JBOD_ONLY mode.
        if (visible && selection.size() == 1) {
          RaidManager.Parameters p = selected.getManager().getParameters();
          Set<RaidManager.Mode> modes = p.getEnabledModes();
          boolean enabled = !modes.contains(RaidManager.Mode.JBOD_ONLY);

          RaidGroup.Type type = selected.getAttributes().getType();
          enabled &= (type.hasParity() || type.isMirrored());
          setEnabled(enabled);
        } else {
          setEnabled(false);
        }
      }
    };

    icon = (Icon)deleteGroupAction.getValue(Action.SMALL_ICON);
    // Bound to Ctrl/Meta+Shift+Backspace; the name switches to the plural once more than one spare
    // is selected.
    BlockDevAction deleteSpareAction = new BlockDevAction("Delete Hot Spare", "Delete Hot Spares", icon) {
      {
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, ACCELERATOR_MODIFIERS | InputEvent.SHIFT_MASK);
        putValue(SHORT_DESCRIPTION, "Remove the selected hot spares");
        putValue(ACCELERATOR_KEY, stroke);
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        // The removal runs on the calling thread, not the worker. An IOException is logged to
        // STATUS only.
        Set<BlockDevice> spares = selection;

        if (spares.size() > 0) {
          int yn = JOptionPane.showOptionDialog(JOptionPane.getRootFrame(), "Are you sure you want to remove the " +
                                                "selected spares?", "Hot Spare Removal", JOptionPane.YES_NO_OPTION,
                                                JOptionPane.QUESTION_MESSAGE, null, new Object[] {"Yes", "No"}, "No");
          if (yn == JOptionPane.YES_OPTION) {
            try {
              manager.removeHotSpares(spares);

              String msg = spares.size() > 1 ? "The selected hot spares were removed." :
                                               "The selected hot spare was removed.";

              STATUS.info(msg);
            } catch (IOException ioe) {
              STATUS.log(Level.SEVERE, "Unable to remove hot spares: " + ioe.getMessage(), ioe);
            }
          }
        }
      }

      @Override
      protected void update() {
        setEnabled(visible && selection.size() > 0);
      }
    };

    // One menu entry that changes between start, resume, pause and the operation names; see
    // RebuildMenuAction.
    final GroupAction rebuildAction = new RebuildMenuAction();

    // Construct the dropdown scanning actions.
    icon = EMPTY_ICON;
    // The group popup's scan submenu uses the group actions directly.
    JMenu scanningSubMenu = new JMenu("Media Scan");
    scanningSubMenu.setIcon(EMPTY_ICON);
    scanningSubMenu.add(rgMediaScanAction);
    scanningSubMenu.add(rgmsParityVerifyAction);
    // The menu bar's first scan entry delegates to the group scan or the drive scan, depending on
    // which table was last selected. Its starting name and icon come from the group scan action.
    DelegatingAction startMediaScanAction =
      new DelegatingAction((String)rgMediaScanAction.getValue("Name"), null, (Icon)rgMediaScanAction.getValue("SmallIcon"));
    JMenu mmScanningSubMenu = new JMenu("Media Scan");
    mmScanningSubMenu.setIcon(EMPTY_ICON);
    mmScanningSubMenu.add(startMediaScanAction);
    mmScanningSubMenu.add(rgmsParityVerifyAction);

    // Construct the locate items.
    String tip = "Identify the selected RAID Groups by blinking the activity LED(s) of the members";
    // Group locate uses its own RgIdentButtonModel; the shared locate icon marks it as the main
    // entry.
    final ToggleMenuAction<RaidGroup> groupIdentAction =
      new ToggleMenuAction<RaidGroup>(new RgIdentButtonModel(manager), "Group", tip, LOCATE_ICON);
    List<ToggleMenuAction<RaidGroup>> mirrorIdentActions = new ArrayList<ToggleMenuAction<RaidGroup>>();

    // Eight mirror-set locate entries, numbered 1 to 8, each with its own model index;
    // appendMirrorIdentItems hides all but the first while they are disabled.
    for (int i = 0; i < 8; i++) {
      MirrorIdentButtonModel model = new MirrorIdentButtonModel(manager, i);
      mirrorIdentActions.add(new ToggleMenuAction<RaidGroup>(model, "Mirror Set " + (i + 1), "", EMPTY_ICON));
    }

    // Added to the SelectionManager, so events may come from the group, spare and drive tables. It
    // refreshes every group-scoped action and spare delete, then points the shared cancel and
    // start-scan delegates at whichever table fired with a non-empty selection.
    ListSelectionListener selectionListener = new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting())
          return;

        ListSelectionModel model = (ListSelectionModel)e.getSource();
        Set<RaidGroup> groups = (Set<RaidGroup>)SelectionManager.getSelected(groupTable);

        expandGroupAction.setSelection(groups);
        migrateGroupAction.setSelection(groups);
        deleteGroupAction.setSelection(groups);
        rebuildAction.setSelection(groups);
        basicRecAction.setSelection(groups);
        groupIdentAction.setSelection(groups);
        for (ToggleMenuAction<RaidGroup> a : mirrorIdentActions)
          a.setSelection(groups);
        groupPropertiesAction.setSelection(groups);
        groupMetricsAction.setSelection(groups);
        cancelGroupOpAction.setSelection(groups);
        rgMediaScanAction.setSelection(groups);
        rgmsParityVerifyAction.setSelection(groups);
        scheduleTaskAction.setSelection(groups);
        createLocalSpareAction.setSelection(groups);

        Set<BlockDevice> spares = (Set<BlockDevice>)SelectionManager.getSelected(spareTable);
        deleteSpareAction.setSelection(spares);

        // When the event's source model has no selection, or belongs to another table such as the
        // spare table, both delegates are cleared.
        if (model == groupTable.getSelectionModel() && !model.isSelectionEmpty()) {
          cancelAction.setAction(cancelGroupOpAction);
          startMediaScanAction.setAction(rgMediaScanAction);
        } else if (model == deviceTable.getSelectionModel() && !model.isSelectionEmpty()) {
          cancelAction.setAction(cancelDevOpAction);
          startMediaScanAction.setAction(deviceScanAction);
        } else {
          // Nothing applicable is selected, so there is no operation to cancel or start.
          cancelAction.setAction(null);
          startMediaScanAction.setAction(null);
        }
      }
    };

    tabManager.selectionManager.addListSelectionListener(selectionListener);

    // Group actions are visible only on the Groups tab, and spare delete only on the Hot Spares
    // tab; member tabs hide both. A hidden action's update() disables it.
    ChangeListener cl = new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent ce) {
        int selected = tabs.getSelectedIndex();

        expandGroupAction.setVisible(selected == DetailTabManager.GROUP_TABLE_INDEX);
        migrateGroupAction.setVisible(selected == DetailTabManager.GROUP_TABLE_INDEX);
        deleteGroupAction.setVisible(selected == DetailTabManager.GROUP_TABLE_INDEX);
        rebuildAction.setVisible(selected == DetailTabManager.GROUP_TABLE_INDEX);
        cancelGroupOpAction.setVisible(selected == DetailTabManager.GROUP_TABLE_INDEX);
        basicRecAction.setVisible(selected == DetailTabManager.GROUP_TABLE_INDEX);
        groupIdentAction.setVisible(selected == DetailTabManager.GROUP_TABLE_INDEX);
        for (ToggleMenuAction<RaidGroup> a : mirrorIdentActions)
          a.setVisible(selected == DetailTabManager.GROUP_TABLE_INDEX);
        groupPropertiesAction.setVisible(selected == DetailTabManager.GROUP_TABLE_INDEX);
        groupMetricsAction.setVisible(selected == DetailTabManager.GROUP_TABLE_INDEX);
        createLocalSpareAction.setVisible(selected == DetailTabManager.GROUP_TABLE_INDEX);
        deleteSpareAction.setVisible(selected == DetailTabManager.SPARE_TABLE_INDEX);
        rgMediaScanAction.setVisible(selected == DetailTabManager.GROUP_TABLE_INDEX);
        rgmsParityVerifyAction.setVisible(selected == DetailTabManager.GROUP_TABLE_INDEX);
        scheduleTaskAction.setVisible(selected == DetailTabManager.GROUP_TABLE_INDEX);
      }
    };

    // Called once with null so the actions get their visibility before the first tab change event.
    cl.stateChanged(null);
    tabs.addChangeListener(cl);

    // The group locate entries follow the drive entries already added to locateSubMenu.
    locateSubMenu.add(newToggleMenuItem(groupIdentAction, false));
    appendMirrorIdentItems(locateSubMenu, mirrorIdentActions);

    // The group popup has its own Locate submenu, but it shares the same actions and models as the
    // menu bar.
    final JMenu groupLocateMenu = new JMenu("Locate");
    groupLocateMenu.setIcon(LOCATE_ICON);
    groupLocateMenu.add(newToggleMenuItem(groupIdentAction, false));
    appendMirrorIdentItems(groupLocateMenu, mirrorIdentActions);

    JMenu hotSpareMenu = new JMenu("Create Hot Spare...");
    hotSpareMenu.setIcon((Icon)createGroupAction.getValue(Action.SMALL_ICON));
    hotSpareMenu.add(createSpareAction);
    hotSpareMenu.add(createLocalSpareAction).setIcon(null);

    // Inserted ahead of the drive items that createOverviewPanel appended, so the group commands
    // lead the menu.
    int index = 0;
    manageMenu.insert(createGroupAction, index++);
    manageMenu.insert(deleteGroupAction, index++);
    manageMenu.insert(expandGroupAction, index++);
    manageMenu.insert(migrateGroupAction, index++);
    manageMenu.insertSeparator(index++);
    manageMenu.insert(mmScanningSubMenu, index++);
    manageMenu.insert(rebuildAction, index++);
    manageMenu.insert(basicRecAction, index++);
    manageMenu.insert(cancelAction, index++);
    manageMenu.insert(autoMapAction, index++);
    manageMenu.insert(groupPropertiesAction, index++);
    manageMenu.insertSeparator(index++);
    manageMenu.insert(hotSpareMenu, index++);
    manageMenu.insert(deleteSpareAction, index++);
    manageMenu.insertSeparator(index++);
    manageMenu.insert(scheduleTaskAction, index++);
    manageMenu.insertSeparator(index++);

    // The group context menu reuses the same action objects, so enabled state and labels match the
    // menu bar.
    JMenu groupPopupMenu = new JMenu();
    groupPopupMenu.add(createGroupAction);
    groupPopupMenu.add(deleteGroupAction);
    groupPopupMenu.add(expandGroupAction);
    groupPopupMenu.add(migrateGroupAction);
    groupPopupMenu.addSeparator();
    groupPopupMenu.add(createLocalSpareAction).setText("New Local Hot Spare...");
    groupPopupMenu.addSeparator();
    groupPopupMenu.add(scanningSubMenu);
    groupPopupMenu.add(rebuildAction);
    groupPopupMenu.add(basicRecAction);
    groupPopupMenu.add(cancelGroupOpAction);
    groupPopupMenu.add(autoMapAction);
    groupPopupMenu.addSeparator();
    groupPopupMenu.add(scheduleTaskAction);
    groupPopupMenu.addSeparator();
    groupPopupMenu.add(groupLocateMenu);
    groupPopupMenu.add(groupMetricsAction);
    groupPopupMenu.add(mediaScanResultsAction);
    groupPopupMenu.add(groupPropertiesAction);
    groupTable.setComponentPopupMenu(groupPopupMenu.getPopupMenu());

    // The spare table popup only creates global spares or deletes the selected ones.
    JMenu sparePopupMenu = new JMenu();
    sparePopupMenu.add(createSpareAction).setText("New Hot Spare");
    sparePopupMenu.add(deleteSpareAction);
    spareTable.setComponentPopupMenu(sparePopupMenu.getPopupMenu());

    JPanel panel = new JPanel(new GridBagLayout());
    panel.add(tabs, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                           new Insets(10, 20, 10, 20), 0, 0));

    // Card names used throughout: "tabs", "startup" and "wizard".
    cards.add("tabs", panel);

    // Create but do not show the startup panel.
    JOptionPane startup = new StartupPage();
    // Built once and kept among the cards; showStartupPanel finds it by type among the card
    // components.
    cards.add("startup", startup);

    // Attach listeners to update action enabled states based on the current visibility setting.
    panel.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentShown(ComponentEvent e) { update(e); }
      @Override
      public void componentHidden(ComponentEvent e) { update(e); }

      // Runs when the card layout switches cards. Actions are enabled while the tabs or the
      // startup page show and hidden while a wizard shows, and JBOD_ONLY mode keeps global spare
      // creation off.
      private void update(ComponentEvent e) {
        Set<RaidManager.Mode> modes = manager.getParameters().getEnabledModes();
        int selected = tabs.getSelectedIndex();
        // The actions stay enabled while either the tabs or the startup panel are showing.
        boolean enable = e.getComponent().isShowing() || startup.isShowing();

        // The startup page still needs createGroupAction, which is why showing it keeps the action
        // enabled.
        createGroupAction.setEnabled(enable);
        expandGroupAction.setVisible(enable && selected == DetailTabManager.GROUP_TABLE_INDEX);
        migrateGroupAction.setVisible(enable && selected == DetailTabManager.GROUP_TABLE_INDEX);
        deleteGroupAction.setVisible(enable && selected == DetailTabManager.GROUP_TABLE_INDEX);
        rebuildAction.setVisible(enable && selected == DetailTabManager.GROUP_TABLE_INDEX);
        groupIdentAction.setVisible(enable && selected == DetailTabManager.GROUP_TABLE_INDEX);
        groupPropertiesAction.setVisible(enable && selected == DetailTabManager.GROUP_TABLE_INDEX);
        createSpareAction.setEnabled(enable && !modes.contains(RaidManager.Mode.JBOD_ONLY));
        createLocalSpareAction.setVisible(enable && selected == DetailTabManager.GROUP_TABLE_INDEX);
        deleteSpareAction.setVisible(enable && selected == DetailTabManager.SPARE_TABLE_INDEX);
      }
    });

    return cards;
  }

  /*
   * Convenience method for showing the metrics dialog.
   */
  private static void showMetricsDialog(DriveMetricsPanel p, SelectionManager sm) {
    // The panel gets the SelectionManager so it can follow the table selections.
    p.setSelectionManager(sm);

    // A non-modal, fixed-size dialog owned by the option pane root frame and centred on it.
    JDialog dlg = new JDialog(JOptionPane.getRootFrame(), false);
    dlg.getContentPane().add(p);
    dlg.setTitle(p.getTitle());
    dlg.setResizable(false);
    dlg.pack();
    dlg.setLocationRelativeTo(JOptionPane.getRootFrame());
    dlg.setVisible(true);
  }

  private CompletionCallback newWizardCompletion(final boolean groups) {
    return new CompletionCallback() {
      public void complete(Wizard<?> wizard, boolean finished) {
        // Only a finished wizard switches tabs: to hot spares for spare wizards, or to groups
        // otherwise.
        if (finished) {
          if (!groups) {
            tabManager.showHotSpareTable();
          } else {
            tabManager.showGroupsTable();
          }
        }

        // endWizard always runs, so the card and the drive filters are restored even when the
        // wizard is cancelled.
        wizardHandler.endWizard(wizard);
      }
    };
  }

  private CompletionCallback newScheduleWizardCompletion() {
    return new CompletionCallback() {
      public void complete(Wizard<?> wizard, boolean finished) {
        // Returns to the groups tab and the tab card whether or not the schedule wizard finished;
        // it never touches wizardHandler.
        tabManager.showGroupsTable();
        ((CardLayout)cards.getLayout()).show(cards, "tabs");
        cards.remove(wizard);
      }
    };
  }

  /*
   * Takes care of swapping panels in the card layout.
   */
  private class RaidWizardHandler {
    /**
     * Each wizard is added as the "wizard" card and shown. Adding under the same name again makes
     * the newest component the one shown.
     */
    public void startWizard(Wizard<?> wizard, boolean showHdd, boolean showSsd) {
      cards.add("wizard", wizard);
      ((CardLayout)cards.getLayout()).show(cards, "wizard");
    }

    /**
     * The tab card is shown before the wizard is removed, so the card panel is never left showing
     * the removed component.
     */
    public void endWizard(Wizard<?> wizard) {
      ((CardLayout)cards.getLayout()).show(cards, "tabs");
      cards.remove(wizard);
    }
  }

  /*
   * Logic for bringing up the health monitor panel, or showing information if unable to do so.
   */
  private void completeHealthDisplay(Device d, HealthProfileProxy p, Throwable thrown) {
    try {
      // Three outcomes: a proxy opens the S.M.A.R.T. dialog; a failure is reported; neither means
      // the device has no data.
      if (p != null) {
        final JDialog dlg = new JDialog(JOptionPane.getRootFrame());
        dlg.setTitle(d.getName() + " (" + d.getAddress() + ") S.M.A.R.T. Status");
        dlg.getContentPane().add(new DriveHealthPanel(p, enableHealthAction));
        dlg.setResizable(false);
        dlg.pack();
        dlg.setLocationRelativeTo(JOptionPane.getRootFrame());
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // The proxy belongs to the dialog. It is closed when the dialog is disposed, and a failure
        // to close is only logged.
        dlg.addWindowListener(new WindowAdapter() {
          @Override
          public void windowClosed(WindowEvent e) {
            try {
              p.close();
            } catch (Exception re) {
              Logger.global.log(Level.WARNING, "Unable to close profile for " + d.getSerialNumber(), re);
            }
          }
        });

        STATUS.info("Displaying S.M.A.R.T. status for " + d.getSerialNumber());
        dlg.setVisible(true);
      } else if (thrown != null) {
        if (thrown instanceof RemoteException) {
          // RemoteException is a subclass of IOException, so rethrowing it lets the IOException
          // handler below report it.
          throw (IOException)thrown;
        } else {
          showError("Health Service Error", "An error occurred obtaining data from the health service", thrown);
        }
      } else {
        JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "No S.M.A.R.T. data is available " +
                                      "for this device", "Drive Health Service", JOptionPane.INFORMATION_MESSAGE);
      }
    } catch (CfgdException re) {
      showError("Health Service Error", "An error occurred obtaining data from the health service", re);
    } catch (IOException ioe) {
      showError("Health Service Error", "An error occurred obtaining data from the health service", ioe);
    } catch (MonitoringDisabledException mde) {
      // Offers to turn monitoring on. If accepted, it starts the enable request and waits for the
      // state listener to report completion before retrying the display.
      Object msg[] = {
        "The health monitoring service is disabled, and no data for the device exists.",
        Box.createVerticalStrut(8),
        "Would you like to enable health monitoring now?",
        Box.createVerticalStrut(5)
      };

      int opt = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), msg, "Drive Health Service",
                                              JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
      if (opt == JOptionPane.YES_OPTION) {
        enableHealthAction.getModel();
        enableHealthAction.setMonitoringEnabled(true);

        // setMonitoringEnabled fires its first state change before this listener is added, so the
        // listener first sees the completion event. It then removes itself, and on success reruns
        // showHealthAction for the current selection.
        ChangeListener l = new ChangeListener() {
          public void stateChanged(ChangeEvent e) {
            // Ignores events while a change is still in progress; getMonitoringEnabled reports the
            // settled state.
            if (!enableHealthAction.isChanging()) {
              if (enableHealthAction.getMonitoringEnabled()) {
                showHealthAction.actionPerformed(null);
              }

              enableHealthAction.removeChangeListener(this);
            }
          }
        };

        enableHealthAction.addChangeListener(l);
      } else {
        STATUS.info("S.M.A.R.T. monitoring left disabled");
      }
    }
  }

  /**
   * The menu item shares the action's toggle model, so its check mark is the action's state.
   */
  private static JCheckBoxMenuItem newCheckedMenuItem(TogglingAction a) {
    JCheckBoxMenuItem item = new JCheckBoxMenuItem(a);
    item.setModel(a.getModel());
    return item;
  }

  /**
   * The first mirror entry is always shown; later entries appear only while their action is
   * enabled.
   */
  private static void appendMirrorIdentItems(JMenu menu, List<? extends ToggleMenuAction<?>> actions) {
    menu.addSeparator();

    for (int i = 0; i < actions.size(); i++) {
      final ToggleMenuAction<?> tma = actions.get(i);
      final JCheckBoxMenuItem item = newToggleMenuItem(tma, false);

      // Hide the non-default items while they are not enabled.
      if (i != 0) {
        // The enabled listener keeps visibility in step after later selection changes; the line
        // after it sets the starting state.
        tma.addPropertyChangeListener(new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent e) {
            if (e.getPropertyName().equals("enabled")) {
              boolean visible = ((ToggleMenuAction)e.getSource()).isEnabled();
              item.setVisible(visible);
            }
          }
        });

        item.setVisible(tma.isEnabled());
      }

      menu.add(item);
    }
  }

  private static JCheckBoxMenuItem newToggleMenuItem(ToggleMenuAction<?> a, boolean subMenu) {
    JCheckBoxMenuItem item = new JCheckBoxMenuItem(a);
    // The item shares the action's toggle model, so its check mark reflects the identify state
    // rather than the item's own clicks.
    item.setModel(a.getModel());

    // Items outside a submenu are shown without an icon.
    if (!subMenu)
      item.setIcon(null);

    return item;
  }

  /**
   * Uses "Error" as the dialog title.
   */
  private static void showError(String intro, Throwable e) {
    showError("Error", intro, e);
  }

  private static void showError(String title, String intro, Throwable e) {
    // Splits on the throwable kind: exceptions get a detailed message, errors a generic
    // internal-error dialog.
    if (e instanceof Exception)
      showError(title, intro, (Exception)e);
    else
      showError((Error)e);
  }

  /**
   * The details of an Error are logged but not shown to the user.
   */
  private static void showError(Error e) {
    String message = "An internal error occurred";

    STATUS.log(Level.SEVERE, message, e);
    JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), message, "Error", JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Example: intro "Unable to start basic recovery" with message "timeout" logs "Unable to start
   * basic recovery: timeout" and shows both lines. A RemoteException, or a null message, shows the
   * intro alone.
   */
  private static void showError(String title, String intro, Exception e) {
    String msgBody = null;

    // Remote exception messages are not shown.
    if (e instanceof RemoteException) {
      msgBody = null;
    } else if (msgBody == null) {
      msgBody = e.getMessage();
    }

    String message;
    Object[] msg;

    if (msgBody != null) {
      message = intro + ": " + msgBody;
      msg = new Object[] {intro, Box.createVerticalStrut(8), msgBody, Box.createVerticalStrut(5)};
    } else {
      message = intro;
      msg = new Object[] {intro, Box.createVerticalStrut(5)};
    }

    STATUS.log(Level.SEVERE, message, e);
    JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), msg, title, JOptionPane.ERROR_MESSAGE);
  }

  /*
   * Manages the main and detail tabs.
   */
  private class DetailTabManager {
    /**
     * Groups is always tab 0 and Hot Spares tab 1, since the constructor adds them first; member
     * tabs start at index 2.
     */
    private static final int GROUP_TABLE_INDEX = 0;
    private static final int SPARE_TABLE_INDEX = 1;

    /**
     * Tabs added without an icon get a close icon, so only member tabs can be closed.
     */
    private final JTabbedPaneWithCloseIcons tabs;
    private final JTable groupTable, spareTable;
    private final SelectionManager selectionManager;

    private final ColumnModelFactory columnFactory = ColumnModelFactory.getInstance(manager);

    /**
     * Shared fill constraints for every tab panel; GridBagLayout copies them on each add.
     */
    GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
                                                    GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0);
    /**
     * Runs every 63 ms while some tab icon is an AlternatingIcon (see adjustTimer), revalidating
     * and repainting the tab strip.
     */
    private final Timer animationTimer = new Timer(63, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        tabs.revalidate();
        tabs.repaint();
      }
    });

    /**
      * Constructs a detail tab manager for this {@link RaidPanel}.
      */
    DetailTabManager() {
      // One object acts as the pane's source of the previous tab and also listens for selection
      // and removal, so closing a tab returns to the one viewed before it.
      TabHistoryManager thm = new TabHistoryManager();
      tabs = new JTabbedPaneWithCloseIcons(thm);
      tabs.addChangeListener(thm);
      tabs.addContainerListener(thm);

      groupTable = createRaidGroupTable(groupModel);
      spareTable = createHotSpareTable(manager, deviceModel);

      ImageIcon icon = ImageCache.getRaidGroupIcon();
      insertTable(groupTable, icon);

      icon = ImageCache.getRedPlusIcon();
      insertTable(spareTable, icon);

      Set<RaidManager.Mode> modes = manager.getParameters().getEnabledModes();
      // The spare tab is disabled in JBOD_ONLY mode.
      tabs.setEnabledAt(SPARE_TABLE_INDEX, !modes.contains(RaidManager.Mode.JBOD_ONLY));

      // Needs deviceTable, which is why the RaidPanel constructor builds the overview first.
      selectionManager = new SelectionManager(deviceTable, groupTable, spareTable);

      // Listeners to manage member tables and their tab icons.
      RaidGroupListener l = EventQueueTrampoline.newInstance(new RaidGroupAdapter() {
        @Override
        public void groupCreated(RaidGroupEvent e) {
          updateMemberTab(e.getGroup());
        }

        @Override
        public void groupDeleted(RaidGroupEvent e) {
          removeMemberTable(e.getGroup());
        }

        @Override
        public void groupStatusChanged(RaidGroupStatusEvent e) {
          updateMemberTab(e.getGroup());
        }
      }, RaidGroupListener.class);
      // New and status-changed groups may gain or refresh a member tab; deleted groups lose
      // theirs.
      manager.addRaidGroupListener(l);

      // Member events refresh the owning group's tab icon.
      RaidMemberListener ml = EventQueueTrampoline.newInstance(new RaidMemberAdapter() {
        @Override
        public void memberRebuildStateChanged(RaidMemberRebuildEvent e) {
          RaidOperation old = e.getOldState();
          RaidOperation cur = e.getNewState();

          // Skips events in which the operation type and state are both unchanged, since the tab
          // icon depends only on those. A null on either side always refreshes.
          if (old != null && cur != null && old.getType() == cur.getType()
              && old.getState() == cur.getState()) {
            return;
          }

          updateMemberTab(e.getMember().getGroup());
        }

        @Override
        public void memberStatusChanged(RaidMemberStatusEvent e) {
          updateMemberTab(e.getMember().getGroup());
        }
      }, RaidMemberListener.class);
      manager.addRaidMemberListener(ml);

      groupTable.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          // A plain left double-click on a group that has members opens or focuses its member tab;
          // Ctrl double-clicks are left to the properties listener in createDetailPanel.
          if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
            if (e.isControlDown()) {
              return;
            }

            RaidGroup group = (RaidGroup)getBackingObjectAt(groupTable, e.getPoint());
            if (group != null && group.getMembers().size() > 0) {
              showMemberTable(group);
            }
          }
        }
      });
    }

    /**
      * Returns the underlying tabs of this {@link RaidPanel}.
      *
      * @return the underlying tabs of this {@link RaidPanel}.
      */
    public JTabbedPane getTabs() {
      return tabs;
    }

    /**
      * Returns the underlying group table of this {@link RaidPanel}.
      *
      * @return the underlying group table of this {@link RaidPanel}.
      */
    public JTable getRaidGroupsTable() {
      return groupTable;
    }

    /**
      * Returns the underlying hot spare table of this {@link RaidPanel}.
      *
      * @return the underlying hot spare table of this {@link RaidPanel}.
      */
    public JTable getHotSpareTable() {
      return spareTable;
    }

    /**
      * Shows the underlying group table of this {@link RaidPanel}.
      */
    public void showGroupsTable() {
      // Also used by the completion callbacks and the DVRAID action to bring the groups table
      // forward.
      tabs.setSelectedIndex(GROUP_TABLE_INDEX);
    }

    /**
      * Shows the underlying hot spare table of this {@link RaidPanel}.
      */
    public void showHotSpareTable() {
      tabs.setSelectedIndex(SPARE_TABLE_INDEX);
    }

    /**
      * Shows the underlying detail table of a specific {@link RaidGroup}.
      */
    public void showMemberTable(RaidGroup group) {
      // Reuses an open tab found by the group's name and otherwise creates one; a null group does
      // nothing.
      if (group == null) {
        return;
      }

      int index = getMemberTableIndex(group);

      if (index == -1) {
        JComponent tab = insertMemberTable(group);
        tabs.setSelectedComponent(tab);
      } else {
        tabs.setSelectedIndex(index);
      }
    }

    /**
      * Removes a {@link RaidGroup} detail table from the underlying pane.
      */
    public void removeMemberTable(RaidGroup group) {
      // Looks the tab up by group name; when no such tab is open, nothing is removed.
      int index = getMemberTableIndex(group);

      if (index != -1) {
        tabs.removeTabAt(index);
      }
    }

    /**
     * The tab title is the table's name, "Groups" or "Hot Spares"; a non-null icon means these
     * tabs get no close icon.
     */
    private JComponent insertTable(JTable table, Icon icon) {
      JPanel tab = new JPanel(new GridBagLayout()) {
        // The minimum width never falls below the current width, so layouts that honour minimum
        // size do not narrow the tab.
        public Dimension getMinimumSize() {
          Dimension d = super.getMinimumSize();
          d.width = Math.max(getSize().width, d.width);
          return d;
        }
      };

      tab.add(new JScrollPane(table,
                              JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                              JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), gbc);

      tabs.addTab(table.getName(), icon, tab);
      return tab;
    }

    /**
     * Added with a null icon so the pane wraps it in a close icon, then the status icon is set
     * inside that wrapper. The table belongs to the SelectionManager until the tab is removed.
     */
    private JComponent insertMemberTable(RaidGroup group) {
      JPanel tab = new JPanel(new GridBagLayout());

      RaidGroupDetailPanel panel = new RaidGroupDetailPanel(group);
      JTable table = panel.getTable();

      tab.add(panel, gbc);
      tabs.addTab(group.getName(), null, tab);
      Icon icon = getMemberTabIcon(group);
      if (icon != null)
        tabs.setIconAt(tabs.indexOfComponent(tab), icon);

      // A new tab may carry an AlternatingIcon, so the animation timer is re-evaluated.
      adjustTimer();
      selectionManager.addMemberTable(table);

      // Remove the table from the selection group when closed.
      tabs.addContainerListener(new ContainerAdapter() {
        @Override
        public void componentRemoved(ContainerEvent e) {
          // Matches only this tab's panel. It releases the table from the SelectionManager and
          // unregisters itself, so each member tab cleans up exactly once.
          if (e.getChild() == tab) {
            adjustTimer();
            selectionManager.removeMemberTable(table);
            e.getContainer().removeContainerListener(this);
          }
        }
      });

      return tab;
    }

    /**
     * Tabs 0 and 1 are fixed, so the search starts at 2 and matches by title; the first tab with
     * the group's name wins.
     */
    private int getMemberTableIndex(RaidGroup group) {
      String name = group.getName();

      for (int i = 2; i < tabs.getTabCount(); i++) {
        if (tabs.getTitleAt(i).equals(name)) {
          return i;
        }
      }

      return -1;
    }

    /**
     * A missing tab is opened automatically only for DEGRADED or OFFLINE groups. An existing tab
     * just has its icon refreshed, to null for ONLINE.
     */
    private void updateMemberTab(RaidGroup group) {
      RaidGroup.Status status = group.getAttributes().getStatus();
      int idx = getMemberTableIndex(group);

      if (idx == -1) {
        if (status == RaidGroup.Status.DEGRADED ||
           status == RaidGroup.Status.OFFLINE) {
          insertMemberTable(group);
        }
      } else {
        tabs.setIconAt(idx, getMemberTabIcon(group));
      }

      adjustTimer();
    }

    private JTable createRaidGroupTable(final RaidGroupTableModel groupModel) {
      JTable groupTable = new JTable(groupModel, columnFactory.newRaidGroupModel(), true);
      groupTable.setName("Groups");
      return groupTable;
    }

    private JTable createHotSpareTable(RaidManager manager, BlockDeviceTableModel deviceModel) {
      // Lists only the rows of the shared device model whose usage is a HotSpare.
      JTable spareTable = new JTable(new FilteredTableModel(deviceModel) {
        final int column = BlockDeviceTableModel.Column.USAGE.ordinal();

        @Override
        protected boolean include(int row) {
          return delegate.getValueAt(row, column) instanceof HotSpare;
        }
      }, columnFactory.newHotSpareModel(), true);

      spareTable.setName("Hot Spares");
      spareTable.setToolTipText("Select and then drag unallocated drives into this table to create new hot spares");

      // Drops of drives onto this table are handled by HotSpareCreator.
      HotSpareCreator target = new HotSpareCreator(manager) {
        @Override
        public void dragEnter(DropTargetDragEvent e) {
          super.dragEnter(e);

          // Run any pending spare pool popup cleanup.
          if (sparePoolPopupCleaner != null) {
            // Any pending cleanup is queued on the worker with zero delay, then the field is
            // cleared so it runs at most once.
            worker.schedule(sparePoolPopupCleaner, 0, TimeUnit.NANOSECONDS);
            sparePoolPopupCleaner = null;
          }
        }
      };

      spareTable.setDropTarget(target);
      return spareTable;
    }

    /**
     * Runs the animation only while the outer panel is showing and some tab's underlying icon,
     * beneath any close icon, is an AlternatingIcon; otherwise it stops.
     */
    private void adjustTimer() {
      if (isShowing()) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
          Icon icon = tabs.getRawIconAt(i);
          if (icon instanceof AlternatingIcon) {
            animationTimer.start();
            return;
          }
        }
      }

      animationTimer.stop();
    }

    /**
     * history lists viewed tabs in order, with the current tab last. Choosing Groups or Hot Spares
     * resets it to that single tab.
     */
    private class TabHistoryManager implements ChangeListener, ContainerListener, JTabbedPaneWithCloseIcons.SelectionManager {
      private final List<Component> history = new LinkedList<Component>();

      public Component getPrevious() {
        // Second-to-last, since the last entry is the current tab. For history [Groups, G1, G2],
        // the result is G1.
        return history.size() <= 1 ? null : history.get(history.size() - 2);
      }

      public void stateChanged(ChangeEvent e) {
        Component c = tabs.getSelectedComponent();
        int idx = tabs.getSelectedIndex();

        // Selecting a member tab again moves it to the end rather than adding a duplicate.
        if (idx == GROUP_TABLE_INDEX || idx == SPARE_TABLE_INDEX)
          history.clear();
        else
          history.remove(c);

        history.add(c);
      }

      public void componentAdded(ContainerEvent e) { }

      public void componentRemoved(ContainerEvent e) {
        // Closed tabs leave the history, so getPrevious never returns a removed component.
        history.remove(e.getChild());
      }
    }
  }

  /**
   * Maps RAID operation types to user text. Each constant gives its operation type plus a menu
   * name, tip and status line built from a RebuildAction; EXPRESS_INITIALIZE and RECOVERY_EXTREME
   * reuse the text of ADVANCED_INITIALIZE and RECOVERY_BASIC.
   */
  private enum RebuildTask {
    REBUILD {
      @Override
      public RaidOperation.Type getOperationType() {
        return RaidOperation.Type.REBUILD;
      }

      @Override
      public String getTip(RaidGroup group, RebuildAction action) {
        return action.getTip(group, "rebuilding");
      }

      @Override
      public String getName(RebuildAction action) {
        // Starting a rebuild reads "Rebuild Group"; the other actions read like "Resume Rebuild"
        // or "Pause Rebuild", using RebuildAction.toString().
        if (action == RebuildAction.START)
          return "Rebuild Group";

        return action.toString() + " Rebuild";
      }

      @Override
      public String getStatusMsg(RebuildAction action, RaidGroup group) {
        return action.getStatusMsg("rebuilding", group);
      }
    },
    CONVERSION {
      @Override
      public RaidOperation.Type getOperationType() {
        return RaidOperation.Type.CONVERT;
      }

      @Override
      public String getTip(RaidGroup group, RebuildAction action) {
        return action.getTip(group, "converting");
      }

      @Override
      public String getName(RebuildAction action) {
        return action.toString() + " Conversion";
      }

      @Override
      public String getStatusMsg(RebuildAction action, RaidGroup group) {
        return action.getStatusMsg("conversion", group);
      }
    },
    ERASE {
      @Override
      public RaidOperation.Type getOperationType() {
        return RaidOperation.Type.ERASE;
      }

      @Override
      public String getTip(RaidGroup group, RebuildAction action) {
        return action.getTip(group, "erasing");
      }

      @Override
      public String getName(RebuildAction action) {
        return action.toString() + " Erase";
      }

      @Override
      public String getStatusMsg(RebuildAction action, RaidGroup group) {
        return action.getStatusMsg("erasing", group);
      }
    },
    WPATTERN {
      @Override
      public RaidOperation.Type getOperationType() {
        return RaidOperation.Type.WRITE_PATTERN;
      }

      @Override
      public String getTip(RaidGroup group, RebuildAction action) {
        return action.getTip(group, "pattern writing");
      }

      @Override
      public String getName(RebuildAction action) {
        return action.toString() + " Write Pattern";
      }

      @Override
      public String getStatusMsg(RebuildAction action, RaidGroup group) {
        return action.getStatusMsg("pattern writing", group);
      }
    },
    ADVANCED_INITIALIZE {
      @Override
      public RaidOperation.Type getOperationType() {
        return RaidOperation.Type.INIT_ADVANCED;
      }

      @Override
      public String getTip(RaidGroup group, RebuildAction action) {
        return action.getTip(group, "initializing");
      }

      @Override
      public String getName(RebuildAction action) {
        return action.toString() + " Initialization";
      }

      @Override
      public String getStatusMsg(RebuildAction action, RaidGroup group) {
        return action.getStatusMsg("initializing", group);
      }
    },
    EXPRESS_INITIALIZE {
      @Override
      public RaidOperation.Type getOperationType() {
        return RaidOperation.Type.INIT_EXPRESS;
      }

      @Override
      public String getTip(RaidGroup group, RebuildAction action) {
        return ADVANCED_INITIALIZE.getTip(group, action);
      }

      @Override
      public String getName(RebuildAction action) {
        return ADVANCED_INITIALIZE.getName(action);
      }

      @Override
      public String getStatusMsg(RebuildAction action, RaidGroup group) {
        return ADVANCED_INITIALIZE.getStatusMsg(action, group);
      }
    },
    MEDIA_SCAN {
      @Override
      public RaidOperation.Type getOperationType() {
        return RaidOperation.Type.SECTOR_SCAN;
      }

      @Override
      public String getTip(RaidGroup group, RebuildAction action) {
        return action.getTip(group, "media scanning");
      }

      @Override
      public String getName(RebuildAction action) {
        return action.toString() + " Media Scan";
      }

      @Override
      public String getStatusMsg(RebuildAction action, RaidGroup group) {
        return action.getStatusMsg("media scanning", group);
      }
    },
    PARITY_SCAN {
      @Override
      public RaidOperation.Type getOperationType() {
        return RaidOperation.Type.PARITY_SCAN;
      }

      @Override
      public String getTip(RaidGroup group, RebuildAction action) {
        return action.getTip(group, "parity scanning");
      }

      @Override
      public String getName(RebuildAction action) {
        return action.toString() + " Parity Scan";
      }

      @Override
      public String getStatusMsg(RebuildAction action, RaidGroup group) {
        return action.getStatusMsg("parity scanning", group);
      }
    },
    PARITY_FIX {
      @Override
      public RaidOperation.Type getOperationType() {
        return RaidOperation.Type.PARITY_FIX;
      }

      @Override
      public String getTip(RaidGroup group, RebuildAction action) {
        return action.getTip(group, "parity repairing");
      }

      @Override
      public String getName(RebuildAction action) {
        return action.toString() + " Parity Repair";
      }

      @Override
      public String getStatusMsg(RebuildAction action, RaidGroup group) {
        return action.getStatusMsg("parity repairing", group);
      }
    },
    RECOVERY_REBUILD {
      @Override
      public RaidOperation.Type getOperationType() {
        return RaidOperation.Type.RECOVERY_REBUILD;
      }

      @Override
      public String getTip(RaidGroup group, RebuildAction action) {
        return action.getTip(group, "recovery rebuilding");
      }

      @Override
      public String getName(RebuildAction action) {
        return action.toString() + " Recovery Rebuild";
      }

      @Override
      public String getStatusMsg(RebuildAction action, RaidGroup group) {
        // The status line uses "rebuild recovery" while the tip says "recovery rebuilding".
        return action.getStatusMsg("rebuild recovery", group);
      }
    },
    RECOVERY_BASIC {
      @Override
      public RaidOperation.Type getOperationType() {
        return RaidOperation.Type.RECOVERY_BASIC;
      }

      @Override
      public String getTip(RaidGroup group, RebuildAction action) {
        // Only START and CANCEL have text; RESUME and HALT return null here and in the two methods
        // below.
        switch (action) {
          case START:
            return "Forces a potentially damaged offline RAID Group back online";

          case CANCEL:
            return "Disable recovery mode on " + group.getName();
        }

        return null;
      }

      @Override
      public String getName(RebuildAction action) {
        switch (action) {
          case START:
            return "Basic Recovery";

          case CANCEL:
            return "Disable Recovery Mode";
        }

        return null;
      }

      @Override
      public String getStatusMsg(RebuildAction action, RaidGroup group) {
        switch (action) {
          case START:
            return "Recovery mode has been enabled on " + group.getName();

          case CANCEL:
            return "Recovery mode has been disabled on " + group.getName();
        }

        return null;
      }
    },
    RECOVERY_EXTREME {
      @Override
      public RaidOperation.Type getOperationType() {
        return RaidOperation.Type.RECOVERY_EXTREME;
      }

      @Override
      public String getTip(RaidGroup group, RebuildAction action) {
        return RECOVERY_BASIC.getTip(group, action);
      }

      @Override
      public String getName(RebuildAction action) {
        return RECOVERY_BASIC.getName(action);
      }

      @Override
      public String getStatusMsg(RebuildAction action, RaidGroup group) {
        return RECOVERY_BASIC.getStatusMsg(action, group);
      }
    };

    public abstract RaidOperation.Type getOperationType();

    public abstract String getTip(RaidGroup group, RebuildAction action);

    public abstract String getName(RebuildAction action);

    public abstract String getStatusMsg(RebuildAction action, RaidGroup group);

    /**
     * Every task shares Ctrl/Meta+B, so the rebuild menu entry keeps one shortcut whatever it
     * currently does.
     */
    public KeyStroke getAccelerator() {
      return KeyStroke.getKeyStroke(KeyEvent.VK_B, ACCELERATOR_MODIFIERS);
    }

    /**
     * With no operation, a plain rebuild may be offered. A REBUILD that has FAULTED on an OFFLINE
     * group becomes RECOVERY_REBUILD; the other listed types map one-to-one, and types without a
     * case here, such as the recovery modes, give null.
     */
    static RebuildTask getRebuildTask(RaidGroup group) {
      RaidGroup.Attributes attrs = group.getAttributes();
      RaidOperation op = attrs.getOperation();

      if (op == null)
        return REBUILD;

      switch (op.getType()) {
        case REBUILD :
          if (attrs.getStatus() == RaidGroup.Status.OFFLINE && op.getState() == RaidOperation.State.FAULTED)
            return RebuildTask.RECOVERY_REBUILD;

          return REBUILD;

        case CONVERT :
          return CONVERSION;

        case ERASE :
          return ERASE;

        case WRITE_PATTERN :
          return WPATTERN;

        case INIT_ADVANCED :
          return ADVANCED_INITIALIZE;

        case INIT_EXPRESS :
          return EXPRESS_INITIALIZE;

        case SECTOR_SCAN :
          return MEDIA_SCAN;

        case PARITY_SCAN :
          return PARITY_SCAN;

        case PARITY_FIX :
          return PARITY_FIX;

        case RECOVERY_REBUILD :
          return RECOVERY_REBUILD;
      }

      return null;
    }
  }

  /**
   * The user verbs for an operation. Each one names the controller action it needs, issues the
   * matching call on the group's manager, and formats tips and status lines; START maps to
   * RESTART, and HALT is labelled Pause.
   */
  private enum RebuildAction {
    START {
      @Override
      public RaidOperation.Action getOperationAction() {
        return RaidOperation.Action.RESTART;
      }

      @Override
      public void execute(RaidGroup group, RaidOperation.Type type) throws IOException {
        group.getManager().startOp(group, type);
      }

      public String getTip(RaidGroup group, String op) {
        String name = group != null ? group.getName() : "the selected RAID Group";
        // Example: op "rebuilding" on group "Array1" gives "Start rebuilding Array1"; with a null
        // group, "Start rebuilding the selected RAID Group".
        return String.format(startTip, op, name);
      }

      public String getStatusMsg(String task, RaidGroup group) {
        // Example: "The rebuilding of "Array1" has been started."
        return String.format("The %s of \"%s\" has been %s.", task, group.getName(), "started");
      }

      @Override
      public String toString() {
        return "Start";
      }
    },
    RESUME {
      @Override
      public RaidOperation.Action getOperationAction() {
        return RaidOperation.Action.RESUME;
      }

      @Override
      public void execute(RaidGroup group, RaidOperation.Type type) throws IOException {
        group.getManager().resumeOp(group, type);
      }

      public String getTip(RaidGroup group, String op) {
        String name = group != null ? group.getName() : "the selected RAID Group";
        return String.format(resumeTip, op, name);
      }

      public String getStatusMsg(String task, RaidGroup group) {
        return String.format("The %s of \"%s\" has been %s.", task, group.getName(), "resumed");
      }

      @Override
      public String toString() {
        return "Resume";
      }
    },
    HALT {
      @Override
      public RaidOperation.Action getOperationAction() {
        return RaidOperation.Action.HALT;
      }

      @Override
      public void execute(RaidGroup group, RaidOperation.Type type) throws IOException {
        group.getManager().haltOp(group, type);
      }

      public String getTip(RaidGroup group, String op) {
        String name = group != null ? group.getName() : "the selected RAID Group";
        return String.format(haltTip, op, name);
      }

      public String getStatusMsg(String task, RaidGroup group) {
        return String.format("The %s of \"%s\" has been %s.", task, group.getName(), "halted");
      }

      @Override
      public String toString() {
        return "Pause";
      }
    },
    CANCEL {
      @Override
      public RaidOperation.Action getOperationAction() {
        return RaidOperation.Action.CANCEL;
      }

      @Override
      public void execute(RaidGroup group, RaidOperation.Type type) throws IOException {
        group.getManager().cancelOp(group, type);
      }

      public String getTip(RaidGroup group, String op) {
        String name = group != null ? group.getName() : "the selected RAID Group";
        // Unlike the other tips, this one is built by concatenation rather than a format string.
        return "Cancel the " + op + " operation on " + name;
      }

      public String getStatusMsg(String task, RaidGroup group) {
        return String.format("The %s of \"%s\" has been %s.", task, group.getName(), "cancelled");
      }

      @Override
      public String toString() {
        return "Cancel";
      }
    };

    public abstract RaidOperation.Action getOperationAction();

    public abstract void execute(RaidGroup group, RaidOperation.Type type) throws IOException;

    public abstract String getTip(RaidGroup group, String op);

    public abstract String getStatusMsg(String task, RaidGroup group);

    public abstract String toString();

    /**
     * Only read inside the constant methods, which cannot run before class initialisation has set
     * these fields.
     */
    private static String startTip = "Start %s %s";
    private static String resumeTip = "Resume %s %s";
    private static String haltTip = "Pause the %s operation on %s";
  }

  private class RebuildMenuAction extends GroupAction {
    /**
     * Current pairing of task and verb, recomputed by update() on each selection, reconfiguration
     * or visibility change.
     */
    RebuildTask task = RebuildTask.REBUILD;
    RebuildAction action = RebuildAction.START;
    /**
     * False when the group's operation or its state could not be mapped; update() then shows a
     * disabled Pause Rebuild.
     */
    boolean knownOp = true;

    Icon start = ImageCache.getStartIcon();
    Icon pause = ImageCache.getPauseIcon();

    RebuildMenuAction() {
      super("Rebuild Group", null);
      // Runs after the field initialisers, so both icons exist. With no selection it labels the
      // entry "Rebuild Group".
      update();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      RebuildTask task = this.task;
      RebuildAction action = this.action;
      boolean doOp = true;
      boolean replace = false;

      // Check the members: degraded ones can be rebuilt, faulted or unavailable ones must be replaced.
      if (task == RebuildTask.REBUILD && action == RebuildAction.START) {
        // Only a plain rebuild start scans the members. Any other task or verb runs directly after
        // confirmation.
        doOp = false;

        // Example: members [DEGRADED, FAULTED] set both flags, so the rebuild runs and the member
        // tab then opens for replacement. Members [FAULTED] alone only open the tab.
        for (RaidMember member : ((RaidGroup)selected).getMembers()) {
          RaidMember.Status status = member.getStatus();
          if (status == RaidMember.Status.FAULTED
              || status == RaidMember.Status.UNAVAILABLE) {

            replace = true;
          } else if (status == RaidMember.Status.DEGRADED) {
            doOp = true;
          }
        }
      }

      // Pause runs without confirmation; a plain rebuild with no degraded member skips both the
      // dialog and the call.
      if (action != RebuildAction.HALT && doOp) {
        Object msg = String.format("Are you sure you want to %s the %s process?", action.toString().toLowerCase(),
                                   task.getOperationType().toShortString().toLowerCase());
        int option = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), msg, "Rebuild confirmation",
                                                   JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (option != JOptionPane.YES_OPTION) {
          return;
        }
      }
      try {
        // The call runs on the event thread. A failure is logged and stops before the replacement
        // hint.
        if (doOp) {
          action.execute((RaidGroup)selected, task.getOperationType());
          STATUS.info(task.getStatusMsg(action, (RaidGroup)selected));
        }
      } catch (IOException ioe) {
        STATUS.log(Level.SEVERE, ioe.getMessage(), ioe);
        return;
      }

      if (replace) {
        tabManager.showMemberTable((RaidGroup)selected);
        STATUS.warning("Select and then drag an unallocated drive from the pool above and drop it on the RAID " +
                               "member to replace.");
      }
    }

    protected void update() {
      boolean enabled = false;

      if (visible && selection.size() == 1) {
        RaidGroup.Attributes attrs = ((RaidGroup)selected).getAttributes();
        RaidGroup.Type type = attrs.getType();
        RaidOperation op = attrs.getOperation();

        // The task comes from the group's operation and the verb from that operation's state.
        task = RebuildTask.getRebuildTask((RaidGroup)selected);
        action = getRebuildAction(op);

        knownOp = task != null && action != null;

        // An unknown mapping falls back to a disabled "Pause Rebuild" entry.
        if (!knownOp) {
          task = RebuildTask.REBUILD;
          action = RebuildAction.HALT;
        } else {
          enabled = true;
        }

        // When the group's operation is the one the task names, the controller's allowed action
        // list decides. For example, a running rebuild in state OK shows Pause, enabled only if
        // HALT is allowed.
        if (op != null && op.getType() == task.getOperationType()) {
          enabled &= op.getActions().contains(action.getOperationAction());
        } else {
          // Reached with no operation, or with a RECOVERY_REBUILD task on a FAULTED REBUILD
          // operation; both give START. Example: an OFFLINE group with a faulted REBUILD yields
          // "Start Recovery Rebuild", logs the type mismatch, and is enabled when mirrored or
          // parity.
          assert action == RebuildAction.START;
          if (op != null) {
            Logger.global.warning("Reported op (" + op.getType() + ") does not match assigned action: " + task);
          }

          // Nothing's going on so offer to start an operation if applicable.
          if (task == RebuildTask.REBUILD) {
            enabled &= attrs.getStatus() == RaidGroup.Status.DEGRADED;
            enabled &= type.isMirrored() || type.hasParity();
          } else if (task == RebuildTask.RECOVERY_REBUILD) {
            enabled &= attrs.getStatus() == RaidGroup.Status.OFFLINE;
            enabled &= type.isMirrored() || type.hasParity();
          } else {
            enabled = false;
          }

          // A group in a recovery mode never offers to start a rebuild.
          if (attrs.getStatus() == RaidGroup.Status.RECOVERY_BASIC ||
            attrs.getStatus() == RaidGroup.Status.RECOVERY_EXTREME) {

            enabled = false;
          }
        }
      } else {
        // Without a single visible selection the entry resets to "Rebuild Group" and stays
        // disabled.
        task = RebuildTask.REBUILD;
        action = RebuildAction.START;
      }

      // Name, tip, shortcut and icon are refreshed on every update; the pause icon appears only
      // for HALT.
      putValue(NAME, task.getName(action));
      putValue(SHORT_DESCRIPTION, task.getTip((RaidGroup)selected, action));
      putValue(ACCELERATOR_KEY, task.getAccelerator());
      putValue(SMALL_ICON, action == RebuildAction.HALT ? pause : start);

      setEnabled(enabled);
    }

    /**
     * A null operation starts. State OK means the operation is running, so Pause; HALTED or
     * INTERRUPTED resume; FAULTED starts again; any other state is unknown.
     */
    private RebuildAction getRebuildAction(RaidOperation op) {
      if (op == null)
        return RebuildAction.START;

      switch (op.getState()) {
        case OK :
          return RebuildAction.HALT;

        case HALTED :
        case INTERRUPTED :
          return RebuildAction.RESUME;

        case FAULTED :
          return RebuildAction.START;

        default :
          return null;
      }
    }
  }

  /**
   * Backs the Enclosure submenu; the submenu's own items perform the work, so this action does
   * nothing when invoked.
   */
  private class EnclosureSubMenuAction extends BlockDevAction implements EnclosureSlotListener {
    EnclosureSubMenuAction() {
      super("Enclosure", null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {}

    /**
     * Slot changes of selected drives can change whether any selection sits in an enclosure.
     */
    public void enclosureSlotFilled(EnclosureSlotEvent e) {
      if (selection.contains(e.getDevice())) {
        update();
      }
    }

    public void enclosureSlotCleared(EnclosureSlotEvent e) {
      if (selection.contains(e.getDevice())) {
        update();
      }
    }

    @Override
    protected void update() {
      // Enabled when at least one selected drive reports an enclosure slot, and the action is
      // visible.
      boolean enabled = false;
      for (Object o : selection) {
        if (o instanceof EnclosableDevice && ((EnclosableDevice)o).getEnclosureSlot() != null) {
          enabled = true;
          break;
        }
      }

      setEnabled(enabled && visible);
    }
  }

  /**
   * Locates enclosures rather than drives. The drive selection is translated into the set of
   * enclosures holding those drives, and slot events keep that set current.
   */
  private class LocateEnclosureMenuAction extends ToggleMenuAction<Device> implements EnclosureSlotListener {
    private Set<Device> enclosures = Collections.emptySet();
    private Set<?> selection = Collections.emptySet();

    LocateEnclosureMenuAction(AbstractIdentModel<Device> model, String name, String tip, Icon icon) {
      super(model, name, tip, icon);
    }

    /**
     * Each distinct enclosure appears once, in selection order; drives without a slot are skipped.
     */
    @Override
    public void setSelection(Set<Device> selection) {
      Set<Device> enclosures = new LinkedHashSet<Device>();

      for (Object o : selection) {
        EnclosureDevice.Slot slot = null;
        if (o instanceof EnclosableDevice && (slot = ((EnclosableDevice)o).getEnclosureSlot()) != null) {
          enclosures.add(slot.getEnclosure());
        }
      }

      this.enclosures = enclosures;
      this.selection = selection;
      super.setSelection(enclosures);
    }

    public void enclosureSlotFilled(EnclosureSlotEvent e) {
      EnclosureDevice enclosure = e.getSlot().getEnclosure();

      // A selected drive entering a slot adds its enclosure. A new set is built so the set already
      // handed to the model is never modified.
      if (selection.contains(e.getDevice()) && !enclosures.contains(enclosure)) {
        enclosures = new LinkedHashSet<Device>(enclosures);
        enclosures.add(enclosure);
        super.setSelection(enclosures);
      }
    }

    public void enclosureSlotCleared(EnclosureSlotEvent e) {
      EnclosureDevice enclosure = e.getSlot().getEnclosure();

      // The enclosure is dropped only when none of its remaining drives are selected; the set is
      // again copied before the change.
      if (selection.contains(e.getDevice()) && Collections.disjoint(enclosure.getEnclosedDevices(), selection)) {
        enclosures = new LinkedHashSet<Device>(enclosures);
        enclosures.remove(enclosure);
        super.setSelection(enclosures);
      }
    }
  }

  /**
   * An action that only mirrors an AbstractToggleButtonModel. Menu items share that model, so
   * toggling happens in the model and actionPerformed does nothing.
   */
  private class ToggleMenuAction<E> extends MenuAction<E> {
    private final AbstractToggleButtonModel<E> model;

    ToggleMenuAction(AbstractToggleButtonModel<E> model, String name, String tip, Icon icon) {
      // The plural name is the singular with "s" added, and is used when more than one item is
      // selected.
      super(name, name + "s", icon);
      this.model = model;

      putValue(SHORT_DESCRIPTION, tip);

      // Outside Mac OS X, drop the empty placeholder icon.
      if (icon == EMPTY_ICON && !OperatingSystem.getLocalInstance().isMacOSX())
        putValue(SMALL_ICON, null);

      // The action's enabled state copies the model's on every model change.
      model.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          // Keep the action's enabled state in sync with the button model.
          ToggleMenuAction.this.setEnabled(model.isEnabled());
        }
      });

      // Disable the button model until eligible devices are assigned.
      model.setEnabled(false);
    }

    public final void actionPerformed(ActionEvent e) {}

    @Override
    public void setSelection(Set<E> selection) {
      // The model receives the selection, so it decides eligibility and the action's enabled state
      // follows it.
      model.setSelected(selection);
      this.selection = selection;
    }

    @Override
    public final void setVisible(boolean visible) {
      // Visibility maps to the model's accessible flag rather than to update(), which is empty
      // here.
      model.setAccessible(visible);
      this.visible = visible;
    }

    @Override
    protected final void update() {}

    final AbstractToggleButtonModel<E> getModel() {
      return model;
    }
  }

  /**
   * The S.M.A.R.T. monitoring checkbox action. The checkbox model flips first, then the request
   * runs on the worker, and change listeners are told when the request starts and when it ends.
   */
  private final class EnableHealthAction extends TogglingAction implements HealthMonitorState {
    private final EventListenerList listeners = new EventListenerList();
    private final VdaDeviceHealthMonitor monitor;
    /**
     * Created on first use and reused for every later notification.
     */
    private ChangeEvent changeEvent = null;
    /**
     * True from the click until done(); it blocks a second request and inverts what
     * getMonitoringEnabled reports.
     */
    private boolean inProgress = false;

    EnableHealthAction(DeviceManager manager) {
      super("Monitor S.M.A.R.T.", EMPTY_ICON);
      putValue(SHORT_DESCRIPTION, "Enables protocol specific health monitoring, such as SMART");

      // Without a health monitor the action stays disabled.
      if (manager instanceof VdaDeviceHealthMonitor) {
        monitor = (VdaDeviceHealthMonitor)manager;
      } else {
        monitor = null;
      }

      if (monitor == null)
        setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
      // A click during a running request is ignored, although the checkbox model may already have
      // flipped.
      if (inProgress)
        return;

      inProgress = true;
      fireStateChange();
      setEnabled(false);

      // The checkbox has already toggled, so its new state is the requested one.
      final boolean enableAction = model.isSelected();
      String msg = "Enabling S.M.A.R.T. monitoring.";

      if (!enableAction)
        msg = "Disabling S.M.A.R.T. monitoring.";

      worker.execute(new Task("Drive Health Service", msg) {
        @Override
        protected Object doInBackground() throws Exception {
          monitor.setHealthEnabled(enableAction);
          return null;
        }

        @Override
        protected void done() {
          EnableHealthAction.this.done(enableAction, thrown);
        }
      });
    }

    /**
     * Sets the model and runs the request only when the state actually changes, so a repeated call
     * with the same value sends nothing.
     */
    public void setMonitoringEnabled(boolean enabled) {
      ButtonModel model = getModel();

      if (model.isSelected() != enabled) {
        model.setSelected(enabled);
        actionPerformed(null);
      }
    }

    /**
     * During a request the model already shows the target, so the previous state is reported; once
     * settled, the model's state is reported.
     */
    public boolean getMonitoringEnabled() {
      boolean selected = getModel().isSelected();
      return inProgress ? !selected : selected;
    }

    public boolean isChanging() {
      return inProgress;
    }

    public void addChangeListener(ChangeListener l) {
      listeners.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
      listeners.remove(ChangeListener.class, l);
    }

    private void done(boolean enableAction, Throwable thrown) {
      setEnabled(true);
      inProgress = false;

      // On failure the checkbox is reverted to its state before the click, and the error is shown.
      if (thrown != null) {
        String msg = String.format("Unable to %s S.M.A.R.T. monitoring", enableAction ? "enable" : "disable");
        showError(msg, thrown);
        model.setSelected(!enableAction);
      } else {
        STATUS.log(Level.INFO, "S.M.A.R.T. monitoring {0}.", enableAction ? "enabled" : "disabled");
      }

      fireStateChange();
    }

    /**
     * Listeners are called in the order the list returns them, all sharing one event object.
     */
    private void fireStateChange() {
      for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
        if (changeEvent == null) {
          changeEvent = new ChangeEvent(this);
        }

        l.stateChanged(changeEvent);
      }
    }
  }

  private abstract class TogglingAction extends AbstractAction {
    /**
     * A toggle model owned by the action; menu items built from it share this model.
     */
    final JToggleButton.ToggleButtonModel model = new JToggleButton.ToggleButtonModel();

    protected TogglingAction(String name, Icon icon) {
      super(name, icon);
    }

    JToggleButton.ToggleButtonModel getModel() {
      return model;
    }

    /**
     * Catches "enabled" changes made through putValue and mirrors them onto the model.
     */
    @Override
    public void putValue(String key, Object newValue) {
      super.putValue(key, newValue);

      if ("enabled".equals(key)) {
        model.setEnabled(isEnabled());
      }
    }

    /**
     * Enabling or disabling the action keeps the shared model in step.
     */
    public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      model.setEnabled(enabled);
    }
  }

  /*
   * Implementation of an action applicable to one or more selected block devices.
   */
  private abstract class BlockDevAction extends MenuAction<BlockDevice> implements BlockDeviceListener {
    protected BlockDevAction(String name, Icon icon) {
      this(name, name, icon);
    }

    /**
     * Starts disabled until the first selection arrives, and registers for drive events through
     * EventQueueTrampoline.
     */
    protected BlockDevAction(String singular, String plural, Icon icon) {
      super(singular, plural, icon);
      setEnabled(false);

      DeviceManager m = manager.getDeviceManager();
      m.addBlockDeviceListener(EventQueueTrampoline.newInstance(this, BlockDeviceListener.class));
    }

    public void deviceAdded(BlockDeviceEvent bde) {}
    public void deviceRemoved(BlockDeviceEvent bde) {}

    /**
     * Usage and property changes of a selected drive can change eligibility, so update() reruns;
     * events for other drives are ignored.
     */
    public void deviceUsageChanged(BlockDeviceUsageChangeEvent bduce) {
      if (selection.contains(bduce.getDevice()))
        update();
    }

    public void deviceStatusChanged(BlockDeviceStatusChangeEvent bdsce) {}

    public void devicePropertiesChanged(BlockDevicePropertyEvent bdpe) {
      if (selection.contains(bdpe.getDevice()))
        update();
    }
  }

  /*
   * Implementation of an action applicable to one or more selected RAID Groups.
   */
  private abstract class GroupAction extends MenuAction<RaidGroup> implements RaidGroupListener {
    protected GroupAction(String name, Icon icon) {
      this(name, name, icon);
    }

    /**
     * Starts disabled and registers for group events through EventQueueTrampoline.
     */
    protected GroupAction(String singular, String plural, Icon icon) {
      super(singular, plural, icon);
      this.setEnabled(false);

      RaidGroupListener l = EventQueueTrampoline.newInstance(this, RaidGroupListener.class);
      manager.addRaidGroupListener(l);
    }

    public void groupCreated(RaidGroupEvent e) { }
    public void groupDeleted(RaidGroupEvent e) { }

    public void groupStatusChanged(RaidGroupStatusEvent e) { }

    /**
     * Reconfiguring a selected group reruns update(); create, delete and status events are ignored
     * here.
     */
    public void groupReconfigured(RaidGroupPropertyEvent e) {
      if (selection.contains(e.getGroup()))
        update();
    }
  }

  /*
   * Base action that tracks a selection and a visibility flag, and switches between singular and plural names.
   */
  private abstract class MenuAction<T> extends AbstractAction {
    /**
     * The first element of selection in iteration order, or null when nothing is selected.
     */
    protected T selected;
    /**
     * Replaced, not changed in place, on each setSelection.
     */
    protected Set<T> selection = Collections.emptySet();
    protected boolean visible;
    protected String singular, plural;
    /**
     * True when the two names differ; only then is NAME rewritten on each selection.
     */
    private final boolean pluralName;

    protected MenuAction(String name, Icon icon) {
      this(name, name, icon);
    }

    protected MenuAction(String singular, String plural, Icon icon) {
      super(singular, icon);
      this.singular = singular;
      this.plural = plural;
      this.pluralName = !singular.equals(plural);
    }

    public Set<T> getSelection() {
      return selection;
    }

    public void setSelection(Set<T> selection) {
      this.selection = selection;

      if (selection.size() > 0)
        this.selected = selection.iterator().next();
      else
        this.selected = null;

      // Example: singular "Delete Group" and plural "Delete Groups" show the plural for two
      // selected groups and the singular for one or none.
      if (pluralName)
        putValue(NAME, selection.size() > 1 ? plural : singular);

      // Every selection change ends with update(), which subclasses use to set enabled state,
      // names and tips.
      update();
    }

    public boolean isVisible() {
      return visible;
    }

    /**
     * update() runs only on a real change of the flag.
     */
    public void setVisible(boolean visible) {
      boolean changed = this.visible != visible;
      this.visible = visible;

      if (changed) {
        update();
      }
    }

    protected abstract void update();
  }

  /*
   * Returns the member tab icon reflecting the status of a RAID Group and its members.
   */
  private Icon getMemberTabIcon(RaidGroup group) {
    // ONLINE has no icon and other unlisted statuses get the warning icon. DEGRADED and OFFLINE
    // get the warning or red icon, made to alternate when a member needs attention.
    RaidGroup.Status status = group.getAttributes().getStatus();

    switch (status) {
      case ONLINE :
        return null;

      case DEGRADED :
      case OFFLINE :
        boolean alert = false;
        // An advanced initialisation still running shows the red icon with no animation.
        RaidOperation grpop = group.getAttributes().getOperation();
        if (grpop != null && grpop.getType() == RaidOperation.Type.INIT_ADVANCED &&
            grpop.getState() == RaidOperation.State.OK) {
          return ImageCache.getRedExclamationPointIcon();
        }

        // A DEGRADED, FAULTED or UNAVAILABLE member without a running operation in state OK raises
        // the alert, as does an INCOMPATIBLE member. The first alert stops the scan.
        for (RaidMember m : group.getMembers()) {
          switch (m.getStatus()) {
            case DEGRADED:
            case FAULTED:
            case UNAVAILABLE:
              RaidOperation op = m.getOperation();
              if (op == null || op.getState() != RaidOperation.State.OK) {
                alert = true;
              }
              break;

            case INCOMPATIBLE:
              alert = true;
              break;
          }

          if (alert)
            break;
        }

        // DEGRADED keeps the warning icon and OFFLINE gets the red one. Example: an OFFLINE group
        // with one FAULTED member and no operation gets an AlternatingIcon around the red icon.
        Icon icon = ImageCache.getWarningIcon();
        if (status != RaidGroup.Status.DEGRADED)
          icon = ImageCache.getRedExclamationPointIcon();

        if (alert)
          return new AlternatingIcon(icon);
        else
          return icon;

      default :
        return ImageCache.getWarningIcon();
    }
  }

  /*
   * Retrieves enclosures that contain the current device table selection.
   */
  private Set<EnclosureDevice> getSelectedEnclosures() {
    // Enclosures are collected in selection order without duplicates; drives without a slot
    // contribute nothing.
    Set<?> selected = SelectionManager.getSelected(deviceTable);
    Set<EnclosureDevice> enclosures = new LinkedHashSet<EnclosureDevice>(selected.size());

    for (Object o : selected) {
      if (o instanceof EnclosableDevice) {
        EnclosureDevice.Slot slot = ((EnclosableDevice)o).getEnclosureSlot();
        if (slot != null) {
          enclosures.add(slot.getEnclosure());
        }
      }
    }

    return enclosures;
  }

  /*
   * Gets the object backing the specified point in a table.
   */
  private static Object getBackingObjectAt(JTable table, Point point) {
    int row = table.rowAtPoint(point);

    if (row >= 0)
      return getBackingObjectAt(table, row);

    return null;
  }

  /*
   * Gets the object backing the specified row in a table.
   */
  private static Object getBackingObjectAt(JTable table, int row) {
    if (row < 0) throw new IllegalArgumentException();

    // The table's view row is converted first. Each MappingTableModel in the chain then maps the
    // row to its inner model's row until a non-mapping model is reached.
    row = table.convertRowIndexToModel(row);
    TableModel model = table.getModel();

    while (model instanceof MappingTableModel) {
      MappingTableModel map = (MappingTableModel)model;
      row = map.convertRowIndexToModel(row);
      model = map.getModel();
    }

    // Only a ListTableModel at the bottom yields a row object; any other model gives null.
    if (model instanceof ListTableModel)
      return ((ListTableModel)model).get(row);
    else
      return null;
  }

  /*
   * Determines if a given RAID Group has an operation.
   */
  private static boolean hasOperation(RaidGroup group) {
    // Any operation at all counts, whatever its state.
    return group.getAttributes().getOperation() != null;
  }

  /*
   * Determines if a given block device has a scanning operation.
   */
  private static boolean hasScanningOperation(BlockDevice device) {
    // Only a SECTOR_SCAN operation in the drive's scan data counts; missing scan data means no
    // scan.
    SectorScanData ssd = device.getAttributes().getSectorScanData();
    if (ssd == null)
      return false;

    RaidOperation op = ssd.getOperation();

    return op != null && op.getType() == RaidOperation.Type.SECTOR_SCAN;
  }

  /*
   * Deletes the given RAID Groups and reports the outcome.
   */
  private static void deleteGroups(final Set<RaidGroup> groups) {
    // Called on the worker thread. Each group is attempted even after failures, so one bad group
    // does not stop the rest.
    List<RaidGroup> deleted = new ArrayList<RaidGroup>();

    // Loop through all selected items and report all errors.
    for (final RaidGroup group : groups) {
      try {
        group.getManager().deleteGroup(group);
        deleted.add(group);
      } catch (IOException ioe) {
        final Object msg[] = {
          String.format("An error occurred deleting \"%s\":", group.getName()),
          Box.createVerticalStrut(8),
          ioe.getMessage()
        };

        try {
          // invokeAndWait shows each error on the event thread and blocks the worker until the
          // dialog is dismissed, so the dialogs appear one at a time.
          EventQueue.invokeAndWait(new Runnable() {
            @Override
            public void run() {
              JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), msg,
                                            "Group Delete Error", JOptionPane.ERROR_MESSAGE);
            }
          });
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    // Report successful operations.
    if (deleted.size() == 0) {
      // Summary: none deleted, all deleted (naming the group when there was only one), or a
      // partial failure.
      STATUS.severe("None of the RAID Groups could be deleted.");
    } else if (deleted.size() == groups.size()) {
      final String msg;

      if (deleted.size() == 1)
        msg = String.format("Deleted RAID Group \"%s\".", deleted.get(0).getName());
      else
        msg = "Deleted the selected RAID Groups.";

      STATUS.info(msg);
    } else {
      STATUS.severe("Some of the RAID Groups could not be deleted.");
    }
  }

  /*
   * Shows the startup panel (happens when no groups are defined, but drives are present).
   */
  private void showStartupPanel() {
    // DVRAID starts enabled unless the OEM system property is set. Any unallocated SSD, or any
    // block device already in use, turns it off.
    boolean dvraid = System.getProperty("com.pelravex.hbaconfig.oem") == null;
    boolean hdd = false, ssd = false;

    for (Device d : manager.getDeviceManager().getDevices()) {
      if (d instanceof BlockDevice) {
        BlockDevice bd = (BlockDevice)d;
        if (bd.getUsage() instanceof Unallocated) {
          if (bd.isSsd()) {
            dvraid = false;
            ssd = true;
          } else {
            hdd = true;
          }
        } else {
          // Disable DVRAID if there are already members.
          dvraid = false;
        }
      }
    }

    // Example: three unallocated HDDs and one drive in use give dvraid false, hdd true and ssd
    // false, so the HDD wizard opens directly without the chooser.
    if (!dvraid && hdd != ssd) {
      ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, hdd ? "HDD" : "SSD");
      createGroupAction.actionPerformed(e);
      return;
    }

    // Find the startup page and preselect the available drive type.
    StartupPage sp = null;

    // The startup page is found by type among the cards.
    for (int i = 0; i < cards.getComponentCount(); i++) {
      Component c = cards.getComponent(i);
      if (c instanceof StartupPage) {
        sp = (StartupPage)c;
        break;
      }
    }

    // HDD is preselected when present and SSD otherwise; with no unallocated drives DVRAID is
    // hidden as well.
    if (sp != null) {
      if (hdd)
        sp.bg.setSelected(sp.hddOpt.getModel(), true);
      else
        sp.bg.setSelected(sp.ssdOpt.getModel(), true);

      if (!ssd && !hdd)
        dvraid = false;

      sp.setDvraidVisible(dvraid);
      // SSD is offered when SSDs are present or the manager parameters report SSD support.
      sp.setSsdVisible(ssd || manager.getParameters().supportsSsd());
    }

    ((CardLayout)cards.getLayout()).show(cards, "startup");
  }

  /*
   * Assists in implementing table drag-and-drop by providing a DataFlavor and generating Transferables
   * capable of providing BlockDevice.Usage on demand.
   */
  private final class BlockDeviceTableTransferHandler extends TransferHandler {
    /**
     * JVM-local flavors carry arrays of drive usages; UNALLOCATED is offered only when every
     * dragged drive is unallocated.
     */
    private final DataFlavor FLAVOR;
    private final DataFlavor UNALLOCATED;

    BlockDeviceTableTransferHandler() {
      try {
        FLAVOR = new DataFlavor("application/x-java-jvm-local-objectref; class=\"" +
                                BlockDevice.Usage[].class.getName() + "\"");
        UNALLOCATED = new DataFlavor("application/x-java-jvm-local-objectref; class=\"" +
                                     Unallocated[].class.getName() + "\"");
      } catch (ClassNotFoundException cnfe) {
        // A missing class is treated as a broken installation and rethrown as an Error.
        throw (Error)new NoClassDefFoundError(cnfe.toString()).initCause(cnfe);
      }
    }

    @Override
    public int getSourceActions(JComponent c) {
      // Copy only: the drives stay in the table and the drop target decides what to do.
      return TransferHandler.COPY;
    }

    @Override
    public void exportAsDrag(JComponent comp, InputEvent e, int action) {
      super.exportAsDrag(comp, e, action);
      // The SelectionManager is told a drag is in progress; exportDone clears the flag.
      tabManager.selectionManager.setDragging(true);
    }

    @Override
    protected void exportDone(JComponent source, Transferable data, int action) {
      tabManager.selectionManager.setDragging(false);
      super.exportDone(source, data, action);
    }

    @Override
    protected Transferable createTransferable(JComponent comp) {
      if (comp instanceof JTable) {
        JTable table = (JTable)comp;
        // Usages are captured once, at drag start, from the selected view rows.
        final BlockDevice.Usage[] uses = getSelectedUsages(table);
        boolean unallocated = true;

        for (Object use : uses) {
          if (!(use instanceof Unallocated)) {
            unallocated = false;
            break;
          }
        }

        // An empty selection counts as all unallocated, so both flavors are offered.
        final DataFlavor[] flavors = unallocated ? new DataFlavor[] {UNALLOCATED, FLAVOR} : new DataFlavor[] {FLAVOR};
        return new Transferable() {
          public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException {

            if (isDataFlavorSupported(flavor)) {
              // The returned array has the flavor's element type: asking for UNALLOCATED yields an
              // Unallocated[] and asking for FLAVOR a BlockDevice.Usage[], both holding the same
              // objects.
              Class<?> type = flavor.getRepresentationClass().getComponentType();
              Object data = Array.newInstance(type, uses.length);

              for (int i = 0; i < uses.length; i++) {
                Array.set(data, i, uses[i]);
              }

              return data;
            }

            throw new UnsupportedFlavorException(flavor);
          }

          public boolean isDataFlavorSupported(DataFlavor flavor) {
            // Supported only when every dragged usage is an instance of the flavor's array element
            // type; a non-array flavor has no element type and is rejected.
            Class<?> desired = flavor.getRepresentationClass().getComponentType();

            for (Object use : uses) {
              if (desired == null || !desired.isInstance(use))
                return false;
            }

            return true;
          }

          public DataFlavor[] getTransferDataFlavors() {
            return flavors;
          }
        };
      }

      return null;
    }

    @Override
    public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
      // The drive table never accepts drops.
      return false;
    }

    private BlockDevice.Usage[] getSelectedUsages(JTable table) {
      // Reads the USAGE column of the table's model after converting each selected view row.
      int[] selected = table.getSelectedRows();
      BlockDevice.Usage[] uses = new BlockDevice.Usage[selected.length];
      TableModel model = table.getModel();

      for (int i = 0; i < uses.length; i++) {
        Object o = model.getValueAt(table.convertRowIndexToModel(selected[i]),
                                    BlockDeviceTableModel.Column.USAGE.ordinal());

        uses[i] = (BlockDevice.Usage)o;
      }

      return uses;
    }
  }

  /**
   * A unit of background work. run() calls doInBackground on the worker, stores the result or any
   * throwable, then posts done() to the event thread, where result and thrown can be read.
   */
  private static abstract class Task implements MonitorableTask, Runnable {
    private final String title;
    private final Object message;
    Throwable thrown = null;
    Object result = null;

    public Task(String title, Object message) {
      this.title = title;
      this.message = message;
    }

    public String getTitle() {
      return title;
    }

    public Object getMessage() {
      return message;
    }

    /**
     * Final, so subclasses cannot skip posting done(); every throwable, including Errors, is
     * captured.
     */
    public final void run() {
      try {
        result = doInBackground();
      } catch (Throwable th) {
        thrown = th;
      }

      EventQueue.invokeLater(new Runnable() {
        public void run() {
          Task.this.done();
        }
      });
    }

    /**
     * Performs the work on the worker thread.
     */
    protected Object doInBackground() throws Exception { return null; }

    /**
     * Completes the MonitorableTask in the EDT
     */
    protected void done() {}
  }

  /**
   * The shared worker. Scheduling a MonitorableTask with zero delay queues a progress popup on the
   * event thread and wraps the task so its popup closes when it ends. The tasks list and popup are
   * touched only on the event thread.
   */
  private static final class ExecutorHandler extends ScheduledThreadPoolExecutor {
    private JDialog popup;
    /**
     * Popups queue here in submission order; the head is the one shown.
     */
    private final List<MonitorableTask> tasks = new LinkedList<MonitorableTask>();
    /**
     * Set by setShowable from the panel's visibility; a popup created while false stays hidden.
     */
    private boolean showable = false;
    private final Object[] msg;
    private final JProgressBar progress;
    private JOptionPane optionPane;

    ExecutorHandler() {
      // One daemon thread at minimum priority, named "RAID worker" plus a counter. As a daemon it
      // does not keep the application alive.
      super(1, new ThreadFactory() {
        private int num = 0;

        public Thread newThread(Runnable r) {
          Thread th = new Thread(r, "RAID worker " + (++num));
          th.setDaemon(true);
          th.setPriority(Thread.MIN_PRIORITY);
          return th;
        }
      });

      progress = new JProgressBar();
      msg = new Object[] {"Operation in progress.", Box.createVerticalStrut(10), progress};
      // An option pane with an empty options array, so the popup has no buttons and cannot be
      // dismissed by the user.
      optionPane = new JOptionPane(msg, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[] {});
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
      boolean success = false;

      // ScheduledThreadPoolExecutor.execute submits with zero delay, so worker.execute(task)
      // passes through here.
      if (delay == 0 && command instanceof MonitorableTask) {
        createPopup((MonitorableTask)command, true);
        command = wrapTask(command);
      } else {
        // Non-monitored or delayed commands get no popup, so there is nothing to close if
        // submission fails.
        success = true;
      }

      try {
        ScheduledFuture<?> sf = super.schedule(command, delay, unit);
        success = true;
        return sf;
      } finally {
        if (!success)
          closePopup(command);
      }
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
      boolean success = false;

      if (delay == 0 && callable instanceof MonitorableTask) {
        createPopup((MonitorableTask)callable, true);
        callable = wrapTask(callable);
      } else {
        success = true;
      }

      try {
        ScheduledFuture<V> sf = super.schedule(callable, delay, unit);
        success = true;
        return sf;
      } finally {
        if (!success)
          closePopup(callable);
      }
    }

    /**
     * Closes the popup for the original task, the object that was queued in tasks, after the task
     * returns or throws.
     */
    private <T> Callable<T> wrapTask(final Callable<T> task) {
      return new Callable<T>() {
        public T call() throws Exception {
          try {
            return task.call();
          } finally {
            closePopup(task);
          }
        }
      };
    }

    private Runnable wrapTask(final Runnable task) {
      return new Runnable() {
        public void run() {
          try {
            task.run();
          } finally {
            closePopup(task);
          }
        }
      };
    }

    /**
     * With enqueue set, the task is added on the event thread and a popup is created if none is
     * shown; otherwise it waits in the list behind the current one.
     */
    private void createPopup(final MonitorableTask task, boolean enqueue) {
      if (enqueue) {
        EventQueue.invokeLater(new Runnable() {
          public void run() {
            tasks.add(task);
            createPopup(task, false);
          }
        });
      } else if (popup == null) {
        // The shared message array is updated with this task's message. A clone is given to the
        // option pane so it sees a new array.
        msg[0] = task.getMessage();
        optionPane.setMessage(msg.clone());

        popup = optionPane.createDialog(JOptionPane.getRootFrame(), task.getTitle());
        // The window's close button is ignored; only closePopup removes the popup.
        popup.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        popup.setModal(false);

        displayPopup(showable);
      }
    }

    private void closePopup(final Object task) {
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          // Removing a waiting task just drops it from the list. Removing the head disposes its
          // popup and shows the next task's popup, if any.
          int index = tasks.indexOf(task);
          if (index >= 0) {
            tasks.remove(index);
            if (index == 0) {
              displayPopup(false);
              popup.dispose();
              popup = null;
              if (tasks.size() > 0)
                createPopup(tasks.get(0), false);
            }
          }
        }
      });
    }

    /**
     * Toggles the showable state of the task handler.
     */
    void setShowable(boolean showable) {
      // Event thread only. It shows or hides the current popup to match the panel.
      assert EventQueue.isDispatchThread();

      this.showable = showable;

      if (popup != null) {
        displayPopup(showable);
      }
    }

    private void displayPopup(boolean display) {
      assert EventQueue.isDispatchThread();
      // The progress bar animates only while the popup is shown.
      progress.setIndeterminate(display);
      popup.setVisible(display);
    }
  }

  /*
   * Custom JTabbedPane with per-tab close icons.
   */
  private static class JTabbedPaneWithCloseIcons extends JTabbedPane {
    /**
     * Supplies the tab to return to when the selected tab is closed.
     */
    private final SelectionManager selectionManager;

    /**
     * The close icon pressed on MOUSE_PRESSED; it is cleared on every MOUSE_RELEASED.
     */
    CloseTabIcon armedCloser = null;
    /**
     * Whether the pointer is over the armed close icon; it drives the pressed look and event
     * swallowing.
     */
    boolean overCloser = false;

    public JTabbedPaneWithCloseIcons(SelectionManager selectionManager) {
      this.selectionManager = selectionManager;
      enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    @Override
    public void addTab(String title, Component component) {
      addTab(title, null, component);
    }

    // Tabs added without an icon get a close icon.
    @Override
    public void addTab(String title, Icon extraIcon, Component component) {
      // Only tabs added without an icon get a close icon, which has no inner icon; tabs with an
      // icon cannot be closed.
      Icon icon = extraIcon == null ? new CloseTabIcon(extraIcon) : extraIcon;
      super.addTab(title, icon, component);
    }


    @Override
    public void setIconAt(int index, Icon icon) {
      // A closable tab keeps its close icon, with the new icon painted beside it; the icon is
      // rewrapped only when it actually changes.
      Icon old = super.getIconAt(index);

      if (old instanceof CloseTabIcon) {
        CloseTabIcon cti = (CloseTabIcon)old;

        if (cti.fileIcon != icon) {
          super.setIconAt(index, new CloseTabIcon(icon));
        }
      } else {
        super.setIconAt(index, icon);
      }
    }

    /**
     * Gets the "real" icon associated with this tab.
     */
    public Icon getRawIconAt(int index) {
      // Unwraps a close icon, so callers see the status icon or null.
      Icon icon = super.getIconAt(index);

      if (icon instanceof CloseTabIcon) {
        return ((CloseTabIcon)icon).fileIcon;
      }

      return icon;
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
      // A press on a close icon arms it. A later release still inside its bounds removes the tab
      // under the pointer.
      int tabNumber = -1;
      if (armedCloser == null && e.getID() == MouseEvent.MOUSE_PRESSED
          && (tabNumber = indexAtLocation(e.getX(), e.getY())) >= 0) {

        Icon icon = this.getIconAt(tabNumber);

        if (icon instanceof CloseTabIcon &&
            ((CloseTabIcon)icon).getBounds().contains(e.getX(), e.getY())) {

          armedCloser = (CloseTabIcon)icon;
          overCloser = true;
          repaint(armedCloser.getBounds());
        }
      } else if (armedCloser != null && e.getID() == MouseEvent.MOUSE_RELEASED
                 && armedCloser.getBounds().contains(e.getX(), e.getY())) {

        tabNumber = indexAtLocation(e.getX(), e.getY());
        if (tabNumber >= 0) {
          removeTabAt(tabNumber);
        }
      }

      // A local copy so a click landing on a close icon can be swallowed without changing the
      // field.
      boolean overCloser = this.overCloser;

      if (e.getID() == MouseEvent.MOUSE_CLICKED && (tabNumber = indexAtLocation(e.getX(), e.getY())) >= 0) {
        Icon icon = this.getIconAt(tabNumber);

        if (icon instanceof CloseTabIcon &&
            ((CloseTabIcon)icon).getBounds().contains(e.getX(), e.getY())) {

          overCloser = true;
        }
      }

      // Only process the event further if not over the closer.
      if (!overCloser) {
        // Events over a close icon are not passed on, so pressing it neither selects the tab nor
        // starts other handling.
        super.processMouseEvent(e);
      }

      // Every release ends the press, whether or not a tab was removed.
      if (e.getID() == MouseEvent.MOUSE_RELEASED) {
        this.overCloser = false;
        this.armedCloser = null;
      }
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent e) {
      if (armedCloser != null) {
        boolean wasOver = overCloser;
        overCloser = armedCloser.getBounds().contains(e.getX(), e.getY());

        // Repaints only when the pointer crosses the armed icon's border, toggling between the
        // pressed and raised looks.
        if (overCloser ^ wasOver) {
          repaint(armedCloser.getBounds());
        }
      }

      super.processMouseMotionEvent(e);
    }

    @Override
    public void removeTabAt(int index) {
      // Before the selected tab is removed, the previous tab from the history is selected, or
      // Groups when there is none.
      if (getSelectedIndex() == index) {
        Component c = selectionManager.getPrevious();

        if (c == null) {
          setSelectedIndex(0);
        } else {
          setSelectedComponent(c);
        }
      }

      super.removeTabAt(index);
    }

    /**
     * Adjusts focus when a tab is changed programmatically.
     */
    @Override
    public void setSelectedIndex(int idx) {
      // The previous tab and the focus owner are captured before switching.
      Component old = super.getSelectedComponent();
      Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();

      super.setSelectedIndex(idx);

      if (focused == null || old == null)
        return;

      JTable child = null;
      Component c = getSelectedComponent();

      if (c instanceof JTable) {
        child = (JTable)c;
      } else if (c instanceof Container) {
        child = getTable((Container)c);
      }

      if (child != null) {
        // Tells the new tab's table whether focus was inside the old tab.
        child.setSkipNextFocusHack(SwingUtilities.isDescendingFrom(focused, old));
      }
    }

    /*
     * Convenience method for locating the child JTable of a container.
     */
    private JTable getTable(Container parent) {
      // Depth-first search that returns the first table found.
      Component[] children = parent.getComponents();

      for (Component child : children) {
        if (child instanceof JTable) {
          return (JTable)child;
        } else if (child instanceof Container) {
          child = getTable((Container)child);
          if (child != null) {
            return (JTable)child;
          }
        }
      }

      return null;
    }

    /**
     * Draws a 14x14 bevelled box with an X, and paints the tab's status icon to its right; its
     * bounds are remembered from the last paint.
     */
    private class CloseTabIcon implements Icon {
      private int x_pos;
      private int y_pos;
      private int width;
      private int height;
      private Icon fileIcon;

      public CloseTabIcon(Icon fileIcon) {
        this.fileIcon = fileIcon;
        width = 16;
        height = 16;
      }

      public void paintIcon(Component c, Graphics g, int x, int y) {
        this.x_pos = x;
        this.y_pos = y;

        // Looks pressed only while it is the armed icon and the pointer is over it.
        boolean down = overCloser && armedCloser == this;

        Color col = g.getColor();
        // Drawing starts 2 pixels below the given y.
        int y_p = y + 2;

        if (fileIcon != null) {
          // The status icon is drawn 16 pixels to the right, after the close box.
          fileIcon.paintIcon(c, g, x + width, y_p);
        }

        // The light and dark bevel edges swap when pressed.
        g.setColor(down ? Color.BLACK : Color.WHITE);
        g.drawLine(x + 1, y_p, x + 12, y_p);
        g.drawLine(x, y_p + 1, x, y_p + 12);
        g.setColor(down ? Color.WHITE : Color.BLACK);
        g.drawLine(x + 13, y_p + 1, x + 13, y_p + 12);
        g.drawLine(x + 1, y_p + 13, x + 12, y_p + 13);
        g.setColor(Color.BLACK);

        // When pressed, the X is shifted one pixel down and right.
        if (down) {
          x++;
          y_p++;
        }

        g.drawLine(x + 3, y_p + 3, x + 10, y_p + 10);
        g.drawLine(x + 3, y_p + 4, x + 9, y_p + 10);
        g.drawLine(x + 4, y_p + 3, x + 10, y_p + 9);
        g.drawLine(x + 10, y_p + 3, x + 3, y_p + 10);
        g.drawLine(x + 10, y_p + 4, x + 4, y_p + 10);
        g.drawLine(x + 9, y_p + 3, x + 3, y_p + 9);
        g.setColor(col);
      }

      /**
       * 16 pixels for the close box plus the width of any status icon.
       */
      public int getIconWidth() {
        return width + (fileIcon != null ? fileIcon.getIconWidth() : 0);
      }

      public int getIconHeight() {
        return height;
      }

      /**
       * Uses the position from the last paint; before any paint it is at 0,0.
       */
      public Rectangle getBounds() {
        return new Rectangle(x_pos, y_pos, width, height);
      }
    }

    interface SelectionManager {
      Component getPrevious();
    }
  }

  /*
   * Card used when no groups are present but drives are present.
   */
  private final class StartupPage extends JOptionPane {
    private final AbstractButton dvraidOpt = new JRadioButton("DVRAID");
    private final AbstractButton hddOpt = new JRadioButton("HDD Group");
    private final AbstractButton ssdOpt = new JRadioButton("SSD Group");
    /**
     * The three options are mutually exclusive; DVRAID is selected at first, and showStartupPanel
     * preselects again before each showing.
     */
    private final ButtonGroup bg = new ButtonGroup();

    StartupPage() {
      // A JOptionPane used as a card, so its OK and Cancel buttons set the value property rather
      // than closing a dialog.
      super("", JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);

      bg.add(dvraidOpt);
      bg.add(hddOpt);
      bg.add(ssdOpt);
      bg.setSelected(dvraidOpt.getModel(), true);

      Object[] msg = { "How would you like your drives configured?",
        Box.createVerticalStrut(10),
        dvraidOpt, hddOpt, ssdOpt };

      super.setMessage(msg);

      final JOptionPane startup = this;
      startup.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent pce) {
          Object newVal = pce.getNewValue();

          if (newVal == JOptionPane.UNINITIALIZED_VALUE) {
            return;
          }

          if (newVal instanceof Number) {
            // The value is reset to UNINITIALIZED so the same button can fire again next time; the
            // reset itself is ignored by the check above.
            startup.setValue(JOptionPane.UNINITIALIZED_VALUE);

            // Values set while the page is hidden are ignored.
            if (!startup.isShowing()) {
              return;
            }

            // 0 is OK_OPTION: DVRAID runs the express setup, and HDD or SSD starts the matching
            // wizard. Any other value is Cancel and returns to the tabs card.
            if (((Number)newVal).intValue() == 0) {
              if (bg.isSelected(dvraidOpt.getModel())) {
                ActionEvent e = new ActionEvent(dvraidOpt, ActionEvent.ACTION_PERFORMED, "DVRAID");
                createDvRaidAction.actionPerformed(e);
              } else if (bg.isSelected(hddOpt.getModel())) {
                ActionEvent e = new ActionEvent(hddOpt, ActionEvent.ACTION_PERFORMED, "HDD");
                createGroupAction.actionPerformed(e);
              } else if (bg.isSelected(ssdOpt.getModel())) {
                ActionEvent e = new ActionEvent(ssdOpt, ActionEvent.ACTION_PERFORMED, "SSD");
                createGroupAction.actionPerformed(e);
              }
            } else {
              ((CardLayout)cards.getLayout()).show(cards, "tabs");
            }
          }
        }
      });

      startup.addHierarchyListener(new HierarchyListener() {
        public void hierarchyChanged(HierarchyEvent e) {
          if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 &&
            e.getChanged() == startup && startup.isShowing()) {

            // Each time the page shows, the root pane's default button is cleared, so no default
            // button is active while this card shows.
            JRootPane pane = SwingUtilities.getRootPane(startup);
            if (pane != null)
              pane.setDefaultButton(null);
          }
        }
      });
    }

    /**
     * Hidden options are also disabled.
     */
    void setDvraidVisible(boolean visible) {
      dvraidOpt.setEnabled(visible);
      dvraidOpt.setVisible(visible);
    }

    void setSsdVisible(boolean visible) {
      ssdOpt.setEnabled(visible);
      ssdOpt.setVisible(visible);
    }
  }

  /*
   * RAID Group media scan options
   */
  private class RGMediaScanAction extends GroupAction {
    protected final RebuildTask operation;

    public RGMediaScanAction(String title, String toolTip, Icon icon, RebuildTask operation) {
      // A null icon is replaced with the blank icon so menu labels stay aligned.
      super(title, icon != null ? icon : EMPTY_ICON);

      putValue(SHORT_DESCRIPTION, toolTip);
      this.operation = operation;
    }

    @Override
    protected void update() {
      // Needs one selected group with no running operation and a type with parity; the visible
      // flag is not consulted.
      boolean enabled = selection.size() == 1 && !hasOperation((RaidGroup)selected);

      setEnabled(enabled && ((RaidGroup)selected).getAttributes().getType().hasParity());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // 0 equals YES_OPTION, so only PARITY_FIX asks for confirmation before starting.
      int choice = 0;

      if (operation == RebuildTask.PARITY_FIX) {
        Object[] options = {"Yes", "No"};
        choice = JOptionPane.showOptionDialog(JOptionPane.getRootFrame(),
          "<html>Are you certain you would like to<br>start a media scan with the 'verify<br>fix' option?",
          "Confirm Action", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
      }

      if (choice == JOptionPane.YES_OPTION) {
        final RaidGroup rg = (RaidGroup)selected;
        final RebuildTask operation = this.operation;
        worker.execute(new Task("Starting Scan", "Starting Operation: " + operation.getOperationType().toShortString())
        {
          @Override
          protected Object doInBackground() throws Exception {
            // The start call runs on the worker; done() reports the error or the started status on
            // the event thread.
            RebuildAction.START.execute(rg, operation.getOperationType());
            return null;
          }

          @Override
          protected void done() {
            if (thrown != null) {
              showError("Error", "An error occurred starting the " + operation.getOperationType().toShortString().toLowerCase()
                + " operation", thrown);
            } else {
              STATUS.info(operation.getStatusMsg(RebuildAction.START, rg));
            }
          }
        });
      }
    }
  }

  /*
   * The action that spawns the media scan results dialog
   */
  private class MediaScanReportAction extends BlockDevAction {
    public MediaScanReportAction() {
      super("Scan Report", GRAPH_ICON);
      putValue(SHORT_DESCRIPTION, "View media scan results for the selected device(s)");
    }

    @Override
    protected void update() {
      // Any non-empty drive selection enables the report.
      setEnabled(getSelection().size() != 0);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Creates the results panel for the selection, manager and SelectionManager; no reference to
      // it is kept here.
      new MediaScanResultsPanel(selection, manager, tabManager.selectionManager);
    }
  }

  /*
   * Media scan action for block devices
   */
  private class DeviceScanAction extends BlockDevAction {
    public DeviceScanAction() {
      super("Scan Only", MAG_GLASS_ICON);
      putValue(SHORT_DESCRIPTION, "Start a media scan on the selected device");
    }

    @Override
    protected void update() {
      // One drive that is not a RAID member, not in pass-through use, and not already running a
      // sector scan.
      setEnabled(selected != null
                 && selection.size() == 1
                 && !(((BlockDevice)selected).getUsage() instanceof RaidMember)
                 && !(((BlockDevice)selected).getUsage() instanceof PassthruUsage)
                 && !hasScanningOperation((BlockDevice)selected));
    }

    public void actionPerformed(ActionEvent e) {
      final BlockDevice device = (BlockDevice)selected;
      // The scan is started on the worker through the drive's manager.
      worker.execute(new Task("Starting Operation", "Starting Media Scan for device: " + device.getAddress()) {
        public Object doInBackground() throws Exception {
          device.getManager().startOp(device, DeviceManager.Operation.SECTOR_SCAN);
          return null;
        }

        public void done() {
          String type = DeviceManager.Operation.SECTOR_SCAN.toString().toLowerCase();
          if (thrown != null) {
            showError("Error", "An error occurred starting the " + type + " operation", thrown);
          } else {
            STATUS.info("The " + type + " operation on " + device.getAddress() + " has been started.");
          }
        }
      });
    }
  }

  private class BasicRecoveryAction extends GroupAction {
    BasicRecoveryAction() {
      super("Basic Recovery", EMPTY_ICON);
      putValue(SHORT_DESCRIPTION, "Forces a potentially damaged offline RAID Group back online");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Runs on the event thread; an IOException is shown as a recovery error.
      try {
        ((RaidGroup)selected).getManager().startOp((RaidGroup)selected, RaidOperation.Type.RECOVERY_BASIC);
      } catch (IOException ioe) {
        showError("Recovery Error", "Unable to start basic recovery", ioe);
      }
    }

    @Override
    protected void update() {
      boolean enable;

      if (visible && selection.size() == 1) {
        RaidGroup.Attributes attrs = ((RaidGroup)selected).getAttributes();
        RaidGroup.Status status = attrs.getStatus();
        RaidOperation op = attrs.getOperation();

        // Only an OFFLINE group qualifies.
        enable = status == RaidGroup.Status.OFFLINE;

        if (op != null && enable) {
          // An interrupted conversion or advanced initialisation qualifies only when it cannot be
          // resumed; a faulted one always qualifies.
          if (op.getType() == RaidOperation.Type.CONVERT || op.getType() == RaidOperation.Type.INIT_ADVANCED) {
            boolean resumable = op.getActions().contains(RaidOperation.Action.RESUME);

            enable = (op.getState() == RaidOperation.State.INTERRUPTED && !resumable)
              || op.getState() == RaidOperation.State.FAULTED;
          } else {
            // Any other operation qualifies except an erase or a pattern write.
            enable = !(op.getType() == RaidOperation.Type.ERASE ||
              op.getType() == RaidOperation.Type.WRITE_PATTERN);
          }
        }
      } else {
        enable = false;
      }

      setEnabled(enable);
    }
  }

  /**
   * Cancels a drive's sector scan; the context-menu copy uses shorter names and keeps its last
   * name when nothing is selected.
   */
  private class CancelDeviceOpAction extends BlockDevAction {
    private final boolean contextMenu;
    /**
     * Captured by update() and read at invocation, so the cancel targets the operation seen at the
     * last selection change.
     */
    private DeviceManager.Operation op;

    CancelDeviceOpAction(boolean contextMenu) {
      super("Cancel Operation", CANCEL_ICON);
      this.contextMenu = contextMenu;
    }

    public void actionPerformed(ActionEvent e) {
      final BlockDevice selected = (BlockDevice)this.selected;
      // Copied into locals so the background task is unaffected by later selection changes.
      final DeviceManager.Operation op = this.op;
      worker.execute(new Task("Cancelling Operation", "Cancelling Media Scan for device: " + selected.getAddress()) {
        public Object doInBackground() throws Exception {
          selected.getManager().cancelOp(selected, op);
          return null;
        }

        public void done() {
          if (thrown != null) {
            showError("Error", "An error occurred cancelling the " + op.toString().toLowerCase() + " operation", thrown);
          } else {
            STATUS.info("The " + op.toString().toLowerCase() + " operation on " + selected.getAddress() + " has been cancelled.");
          }
        }
      });
    }

    @Override
    protected void update() {
      boolean enabled = selection.size() == 1;
      if (enabled) {
        BlockDevice.Attributes attrs = ((BlockDevice)selected).getAttributes();
        SectorScanData ssd = attrs.getSectorScanData();
        // Only a SECTOR_SCAN operation maps to a device operation; anything else gives null, which
        // cannot be cancelled.
        op = getOperation(ssd != null ? ssd.getOperation() : null);
        enabled &= isCancellable(op);

        if (contextMenu) {
          putValue(NAME, "Cancel Scan");
        } else {
          putValue(NAME, "Cancel Media Scan");
        }

        putValue(SHORT_DESCRIPTION, "Abort the media scan on the selected device");
      } else {
        // No single selection: the operation is cleared and the tip is removed.
        op = null;

        if (!contextMenu) {
          putValue(NAME, "Cancel Operation");
        }

        putValue(SHORT_DESCRIPTION, null);
      }

      setEnabled(enabled);
    }

    /**
     * Translates the scan data's operation type into a device manager operation; only SECTOR_SCAN
     * has a mapping.
     */
    private DeviceManager.Operation getOperation(RaidOperation op) {
      if (op == null)
        return null;

      switch (op.getType()) {
        case SECTOR_SCAN :
          return DeviceManager.Operation.SECTOR_SCAN;
      }

      return null;
    }

    private boolean isCancellable(DeviceManager.Operation op) {
      return op == DeviceManager.Operation.SECTOR_SCAN;
    }
  }

  private class CancelGroupOpAction extends GroupAction {
    /**
     * Set by update() and used by actionPerformed for the call and its messages.
     */
    private RebuildTask task = null;

    CancelGroupOpAction() {
      super("Cancel Operation", CANCEL_ICON);
    }

    /**
     * The cancel runs on the event thread. A failure message says "disabling" for recovery modes
     * and "cancelling" otherwise.
     */
    public void actionPerformed(ActionEvent e) {
      try {
        RebuildAction.CANCEL.execute((RaidGroup)selected, task.getOperationType());
        STATUS.info(task.getStatusMsg(RebuildAction.CANCEL, (RaidGroup)selected));
      } catch (IOException ioe) {
        String baseOp;

        if (task == RebuildTask.RECOVERY_BASIC || task == RebuildTask.RECOVERY_EXTREME) {
          baseOp = "disabling";
        } else {
          baseOp = "cancelling";
        }

        showError("Error", "An error occurred " + baseOp + " the " + task.getOperationType().toString().toLowerCase() + " operation", ioe);
      }
    }

    @Override
    protected void update() {
      boolean enabled = false;
      task = null;

      if (visible && selection.size() == 1) {
        RaidGroup.Attributes attrs = ((RaidGroup)selected).getAttributes();
        RaidGroup.Status status = attrs.getStatus();

        enabled = true;

        // A group in a recovery mode can always leave it, so those statuses enable the entry
        // without checking an operation.
        switch (status) {
          case RECOVERY_BASIC:
            task = RebuildTask.RECOVERY_BASIC;
            break;

          case RECOVERY_EXTREME:
            task = RebuildTask.RECOVERY_EXTREME;
            break;

          default:
            task = RebuildTask.getRebuildTask((RaidGroup)selected);
            RaidOperation op = attrs.getOperation();

            // Otherwise an operation must exist, map to a task, and list CANCEL among its allowed
            // actions.
            enabled = task != null && op != null && op.getActions().contains(RaidOperation.Action.CANCEL);
            break;
        }
      }

      // Example: a RECOVERY_BASIC group shows "Disable Recovery Mode", and a group with a
      // cancellable rebuild shows "Cancel Rebuild".
      if (task != null) {
        putValue(NAME, task.getName(RebuildAction.CANCEL));
        putValue(SHORT_DESCRIPTION, task.getTip((RaidGroup)selected, RebuildAction.CANCEL));
      } else {
        putValue(NAME, "Cancel Operation");
        putValue(SHORT_DESCRIPTION, null);
      }

      setEnabled(enabled);
    }
  }

  /*
   * Managed state for enabling or disabling passthrough mode on a set of block devices.
   */
  private class PassthruToggleModel extends AbstractToggleButtonModel<BlockDevice> {
    /**
     * The pass-through toggle model. It refreshes a drive only when its usage moves into or out of
     * pass-through.
     */
    PassthruToggleModel(DeviceManager manager) {
      BlockDeviceListener l = EventQueueTrampoline.newInstance(new BlockDeviceAdapter() {
        public void deviceUsageChanged(BlockDeviceUsageChangeEvent e) {
          if ((e.getOldUsage() instanceof PassthruUsage) != (e.getNewUsage() instanceof PassthruUsage))
            update(e.getDevice());
        }
      }, BlockDeviceListener.class);

      manager.addBlockDeviceListener(l);
    }

    @Override
    public void setSelected(boolean b) {
      // Turning pass-through off asks for confirmation first; declining leaves everything
      // unchanged.
      if (!b) {
        Object[] msg = {
          "The selected drives will be removed from the operating system.",
          Box.createVerticalStrut(8),
          "Are you sure you want to continue?",
          Box.createVerticalStrut(5)
        };

        int opt = JOptionPane.showOptionDialog(JOptionPane.getRootFrame(), msg,
                                               "Removal Confirmation", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                                               null, new Object[] {"Yes", "No"}, "No");
        if (opt != JOptionPane.YES_OPTION) {
          return;
        }
      }

      final boolean b2 = b;
      String msg = String.format("%s drive pass-through mode.", b ? "Enabling" : "Disabling");
      // A copy of the model's selection taken at the click, so later selection changes do not
      // affect the running change.
      final Set<BlockDevice> selected = new LinkedHashSet<BlockDevice>(this.selected);

      // Drives are changed one by one on the worker; the first IOException stops the loop.
      worker.execute(new Task("Drive Pass-through", msg) {
        @Override
        protected Object doInBackground() throws IOException {
          for (BlockDevice dev : selected) {
            setAttributeState(dev, b2);
          }

          return null;
        }

        @Override
        protected void done() {
          // The model's selected state is set only after success, through setSelectedBypass; on
          // failure the error is only logged.
          if (thrown == null)
            PassthruToggleModel.super.setSelectedBypass(b2);
          else
            handleSetAttrException(thrown, b2);
        }
      });
    }

    /**
     * A drive counts as on when its usage is PassthruUsage.
     */
    @Override
    protected boolean getAttributeState(BlockDevice device) {
      return device.getUsage() instanceof PassthruUsage;
    }

    @Override
    protected void setAttributeState(BlockDevice device, boolean on) throws IOException {
      device.getManager().passthru(device, on);
    }

    /**
     * Routes the IOException variant to the private Throwable handler, which logs a SEVERE message
     * naming the direction.
     */
    @Override
    protected final void handleSetAttrException(IOException ioe, boolean enable) {
      handleSetAttrException((Throwable)ioe, enable);
    }

    private void handleSetAttrException(Throwable th, boolean enable) {
      String msg = String.format("Unable to %s passthrough mode on the selected objects: %s",
        enable ? "enable" : "disable", th.getMessage());

      STATUS.log(Level.SEVERE, msg, th);
    }
  }
}
