/*
 * Wizard page that lists the RAID groups a media scan can run on and records the one the user
 * picks. Each forward or backward arrival submits a refresh task to the executor behind a modal
 * progress popup. That task asks the manager to probe when it knows no groups, then posts each
 * group onto the event thread. A filter hides every group whose type is not RAID4, RAID5, RAID6 or
 * DVRAID, and a selection listener enables FORWARD only while exactly one row is selected. Leaving
 * forward maps the selected row back to the unfiltered model and stores that group in the
 * MediaScanContext.
 */
package com.pelravex.hbaconfig.scheduling.wizard.media;

import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.raid.ColumnModelFactory;
import com.pelravex.hbaconfig.raid.FilteredTableModel;
import com.pelravex.hbaconfig.raid.JTable;
import com.pelravex.hbaconfig.raid.RaidGroupTableModel;
import com.pelravex.hbaconfig.scheduling.wizard.SchedulingContext;
import com.pelravex.lib.swing.concurrent.IndeterminateProgressPopupTaskWrapper;
import com.pelravex.lib.swing.concurrent.PopupTaskWrapper;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.wizard.DynamicWizardPage;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.basic.BasicWizardPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class GroupPage extends DynamicWizardPage<SchedulingContext> {

  private static final String TITLE = "Schedule A Task";
  private static final String MESSAGE = "Please select a RAID group:";
  private static final ImageIcon ICON = ImageCache.getWandClockImage();
  private static final Logger STATUS =
      Logger.getLogger("com.pelravex.hbaconfig.status");

  private final RaidManager manager;
  private final JTable groupTable;
  private final ExecutorService service;

  /**
   * Holds every group the manager reports. The table sees it only through the type filter, so its
   * row numbers differ from the table's whenever a group is hidden.
   */
  private final RaidGroupTableModel tableModel;

  public GroupPage(Wizard<SchedulingContext> wizard,
                   RaidManager manager,
                   ExecutorService service) {
    super(wizard, new BasicWizardPanel(TITLE, ICON, MESSAGE));
    this.manager = manager;
    this.service = service;
    this.tableModel = new RaidGroupTableModel();
    JScrollPane scroller = new JScrollPane();
    groupTable = new JTable(new FilteredTableModel(tableModel) {

      // Only parity-based groups can be media scanned.
      @Override
      protected boolean include(int row) {
        // The cast relies on getModel returning the wrapped RaidGroupTableModel, so row indexes
        // the full list, not the filtered one.
        RaidGroupTableModel model = (RaidGroupTableModel) getModel();
        RaidGroup group = model.get(row);
        switch (group.getAttributes().getType()) {
          case RAID4:
          case RAID5:
          case RAID6:
          case DVRAID:
            return true;
          default:
            return false;
        }
      }
    }, ColumnModelFactory.getInstance(manager).newRaidGroupModel());
    groupTable.getSelectionModel()
              .setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    groupTable.getSelectionModel()
              .addListSelectionListener(new ButtonSelectionListener());
    scroller.setViewportView(groupTable);
    BasicWizardPanel thePanel = (BasicWizardPanel) getPanel();
    thePanel.getCenterPanel().setLayout(new GridBagLayout());
    thePanel.addToCenter(scroller,
                         new GridBagConstraints(0,
                                                0,
                                                GridBagConstraints.REMAINDER,
                                                GridBagConstraints.REMAINDER,
                                                1.0,
                                                1.0,
                                                GridBagConstraints.FIRST_LINE_START,
                                                GridBagConstraints.BOTH,
                                                new Insets(0, 0, 0, 0),
                                                0,
                                                0));
  }

  @Override
  protected MediaScanContext leave(Wizard.ButtonType cause) {
    // The wizard's shared context must be a MediaScanContext, or this cast fails.
    MediaScanContext theContext = (MediaScanContext) super.leave(cause);
    switch (cause) {
      case FORWARD:
        // Two conversions are needed. groupTable first converts the selected view row, then the
        // filter turns that into a row of tableModel. Example, if the table does not reorder rows:
        // groups A (RAID1), B (RAID5) and C (RAID6) show as B and C, so view row 1 is filtered row
        // 1, which is tableModel row 2, group C. Other causes leave the stored group unchanged.
        int row = groupTable.convertRowIndexToModel(groupTable.getSelectedRow());
        RaidGroup rg = tableModel.get(((FilteredTableModel) groupTable.getModel()).convertRowIndexToModel(row));
        theContext.setRaidGroup(rg);
    }
    return theContext;
  }

  @Override
  protected Map<Wizard.ButtonType, Boolean> enter(SchedulingContext context,
                                                  Wizard.ButtonType cause) {
    super.enter(context, cause);
    // Only EXIT is put here. FORWARD is left out of the map and is switched by
    // ButtonSelectionListener.
    Map<Wizard.ButtonType, Boolean> buttons = new EnumMap<>(Wizard.ButtonType.class);
    switch (cause) {
      case FORWARD:
      case BACKWARD:
        buttons.put(Wizard.ButtonType.EXIT, true);
        service.submit(new IndeterminateProgressPopupTaskWrapper(
                       new UpdateTableTask(),
                       getPanel(),
                       "Refreshing Groups",
                       "Refreshing the list of RAID groups",
                       PopupTaskWrapper.Option.MODAL));
        break;
    }
    return buttons;
  }

  @Override
  protected DynamicWizardPage<SchedulingContext> getNextPage() {
    return new MediaScanPage(getOwner());
  }

  @Override
  public String getDescription() {
    return MESSAGE;
  }

  @Override
  protected boolean clicked(Wizard.ButtonType button,
                            JComponent parent) {
    switch (button) {
      case FORWARD:
        // rows > 0 && rows < 2 accepts exactly one row. A count of 0 breaks out to the final
        // false.
        int rows = groupTable.getSelectedRowCount();
        if (rows > 0 && rows < 2) {
          return true;
        }
        break;
      case EXIT:
        return true;
    }
    return false;
  }

  /**
   * Runs on the executor passed to the constructor. It clears the model, probes only when the
   * manager reports no groups, then hands each group to the event thread with invokeLater.
   */
  private final class UpdateTableTask implements Runnable {

    public UpdateTableTask() {

    }

    @Override
    public void run() {
      tableModel.clear();
      try {
        if (manager.getRaidGroups().isEmpty()) {
          manager.probe();
        }
      } catch (IOException e) {
        // A failed probe is logged to the status logger and the method returns, so the table stays
        // empty.
        STATUS.severe("An error occurred refreshing the system: "
                      + e.getMessage());
        return;
      }
      for (final RaidGroup rg : manager.getRaidGroups()) {
        // Posting each add separately keeps the rows in the manager's order. rg can be captured
        // because the loop variable is final.
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            tableModel.add(rg);
          }
        });
      }
    }
  }

  private final class ButtonSelectionListener implements ListSelectionListener {

    @Override
    public void valueChanged(ListSelectionEvent e) {
      // Ignores events from other sources and events still adjusting, so a drag or key sweep
      // triggers a single enable decision.
      if (e.getSource() == groupTable.getSelectionModel()) {
        if (e.getValueIsAdjusting()) {
          return;
        }
        int rows = groupTable.getSelectedRowCount();
        switch (rows) {
          case 1:
            setEnabled(Wizard.ButtonType.FORWARD, true);
            break;
          default:
            setEnabled(Wizard.ButtonType.FORWARD, false);
            break;
        }
      }
    }
  }
}
