/*
 * Wizard page where the user picks one of three media scan types with radio buttons. A ButtonGroup
 * keeps at most one button selected, and a change listener enables FORWARD while any button is
 * selected. On a backward arrival the page reselects the button for the type already in the
 * context. Going forward, clicked refuses when nothing is chosen and asks for confirmation before
 * accepting PARITY_FIX; leave then writes the type into the MediaScanContext. getNextPage hands on
 * to a new MediaFrequencyPage.
 */
package com.pelravex.hbaconfig.scheduling.wizard.media;

import com.pelravex.hba.vda.MediaScanTask;
import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.scheduling.wizard.SchedulingContext;
import com.pelravex.wizard.DynamicWizardPage;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.basic.BasicWizardPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MediaScanPage extends DynamicWizardPage<SchedulingContext> {

  private static final String TITLE = "Schedule A Task";
  private static final String MESSAGE = "Select a Type of Media Scan";
  private static final ImageIcon ICON = ImageCache.getWandClockImage();
  private static final Logger STATUS =
      Logger.getLogger("com.pelravex.hbaconfig.status");
  private final JRadioButton scanOnlyButton = new JRadioButton("Scan Only");
  private final JRadioButton scanWithVerifyButton = new JRadioButton("Parity Verify");
  /**
   * The first two labels are literals, but this one takes its text from PARITY_FIX's description.
   */
  private final JRadioButton scanWithVerifyFixButton = new JRadioButton(MediaScanTask.Type.PARITY_FIX.getDescription());
  /**
   * Once a button in the group is chosen, clicking another only moves the selection, so the user
   * cannot get back to having none.
   */
  private final ButtonGroup buttonGroup;

  public MediaScanPage(Wizard<SchedulingContext> wizard) {
    super(wizard, new BasicWizardPanel(TITLE, ICON, MESSAGE));
    ButtonSelectionListener listener = new ButtonSelectionListener();
    scanOnlyButton.addChangeListener(listener);
    scanWithVerifyButton.addChangeListener(listener);
    scanWithVerifyFixButton.addChangeListener(listener);
    // Put the buttons in a group to make their selections mutually exclusive.
    buttonGroup = new ButtonGroup();
    buttonGroup.add(scanOnlyButton);
    buttonGroup.add(scanWithVerifyButton);
    buttonGroup.add(scanWithVerifyFixButton);
    JPanel thePanel = ((BasicWizardPanel) getPanel()).getCenterPanel();
    thePanel.setLayout(new GridBagLayout());
    thePanel.add(scanOnlyButton, new GridBagConstraints(0,
                                                        0,
                                                        1,
                                                        1,
                                                        0.0,
                                                        0.0,
                                                        GridBagConstraints.FIRST_LINE_START,
                                                        GridBagConstraints.NONE,
                                                        new Insets(0, 0, 0, 0),
                                                        0,
                                                        0));
    thePanel.add(scanWithVerifyButton, new GridBagConstraints(0,
                                                              1,
                                                              1,
                                                              1,
                                                              0.0,
                                                              0.0,
                                                              GridBagConstraints.FIRST_LINE_START,
                                                              GridBagConstraints.NONE,
                                                              new Insets(0, 0, 0, 0),
                                                              0,
                                                              0));
    thePanel.add(scanWithVerifyFixButton, new GridBagConstraints(0,
                                                                 2,
                                                                 1,
                                                                 1,
                                                                 0.0,
                                                                 0.0,
                                                                 GridBagConstraints.FIRST_LINE_START,
                                                                 GridBagConstraints.NONE,
                                                                 new Insets(0, 0, 0, 0),
                                                                 0,
                                                                 0));
  }

  @Override
  protected SchedulingContext leave(Wizard.ButtonType cause) {
    // As in GroupPage, the shared context must be a MediaScanContext for this cast.
    MediaScanContext theContext = (MediaScanContext) super.leave(cause);
    switch (cause) {
      case FORWARD:
        // setScanType throws IllegalArgumentException on null, and clicked refuses FORWARD while
        // no button is selected.
        theContext.setScanType(getSelectedScanType());
        break;
    }
    return theContext;
  }

  /**
   * The null result is how clicked detects that no choice has been made. The ButtonGroup allows at
   * most one selection, so the order of these checks never has to break a tie.
   */
  private MediaScanTask.Type getSelectedScanType() {
    if (scanOnlyButton.isSelected()) {
      return MediaScanTask.Type.NO_PARITY;
    } else if (scanWithVerifyButton.isSelected()) {
      return MediaScanTask.Type.PARITY_SCAN;
    } else if (scanWithVerifyFixButton.isSelected()) {
      return MediaScanTask.Type.PARITY_FIX;
    }
    // No button is selected.
    return null;
  }

  @Override
  protected Map<Wizard.ButtonType, Boolean> enter(SchedulingContext context,
                                                  Wizard.ButtonType cause) {
    super.enter(context, cause);
    MediaScanContext theContext = (MediaScanContext) context;
    Map<Wizard.ButtonType, Boolean> buttons = new EnumMap<>(Wizard.ButtonType.class);
    // EXIT is offered on every entry. FORWARD is added only when a button is restored below.
    buttons.put(Wizard.ButtonType.EXIT, true);
    switch (cause) {
      // Only a backward arrival restores a selection. A forward arrival comes through
      // GroupPage.getNextPage, which builds a fresh page each time, so no button is selected and
      // FORWARD waits for the listener. Example: after picking Parity Verify and coming back from
      // the frequency page, PARITY_SCAN reselects scanWithVerifyButton.
      case BACKWARD:
        // The type is not null here, because the default is NO_PARITY and setScanType rejects
        // null.
        switch (theContext.getScanType()) {
          case NO_PARITY:
            scanOnlyButton.setSelected(true);
            buttons.put(Wizard.ButtonType.FORWARD, true);
            return buttons;
          case PARITY_SCAN:
            scanWithVerifyButton.setSelected(true);
            buttons.put(Wizard.ButtonType.FORWARD, true);
            return buttons;
          case PARITY_FIX:
            scanWithVerifyFixButton.setSelected(true);
            buttons.put(Wizard.ButtonType.FORWARD, true);
            return buttons;
        }
    }
    return buttons;
  }

  @Override
  protected DynamicWizardPage<SchedulingContext> getNextPage() {
    return new MediaFrequencyPage(getOwner());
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
        MediaScanTask.Type selection = getSelectedScanType();
        // With nothing selected, the problem goes to the status log and the page stays where it
        // is.
        if (selection == null) {
          STATUS.severe("No scan type selected.  Please select a scan type.");
          return false;
        }
        if (selection == MediaScanTask.Type.PARITY_FIX) {
          Object[] options = new Object[]{"Yes", "No"};
          // The initial option is options[1], No, so accepting the default declines. Only index 0,
          // Yes, returns true; closing the dialog returns CLOSED_OPTION, which also declines.
          int choice = JOptionPane.showOptionDialog(JOptionPane.getRootFrame(),
                                                    "<html>Are you certain you would like to<br>schedule a media scan with the 'verify<br>fix' option?",
                                                    "Confirm Selection",
                                                    JOptionPane.YES_NO_OPTION,
                                                    JOptionPane.WARNING_MESSAGE,
                                                    null,
                                                    options,
                                                    options[1]);
          if (choice == 0) {
            return true;
          } else {
            return false;
          }
        } else {
          return true;
        }
      // BACKWARD and EXIT always proceed, and any other button, FINISH included, is refused here.
      case BACKWARD:
      case EXIT:
        return true;
      default:
        return false;
    }
  }

  private final class ButtonSelectionListener implements ChangeListener {

    @Override
    public void stateChanged(ChangeEvent e) {
      // stateChanged fires on rollover and press as well as selection. The state is therefore
      // recomputed from all three buttons each time, so the result does not depend on which button
      // fired, and one listener can serve all three.
      if (!scanOnlyButton.isSelected() && !scanWithVerifyButton.isSelected() && !scanWithVerifyFixButton.isSelected()) {
        setEnabled(Wizard.ButtonType.FORWARD, false);
      } else {
        setEnabled(Wizard.ButtonType.FORWARD, true);
      }
    }
  }
}
