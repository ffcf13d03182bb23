/*
 * Base panel for editing an HBA's NVRAM settings: a scrollable settingsPanel that subclasses fill,
 * above a row of Load, Save, Commit, Restore and Defaults buttons. Subclasses move data both ways,
 * updateDisplay copying nvram values into the widgets and storeSettings copying widget values
 * back, and each button calls these around the matching nvram operation. The first call of
 * selected() fills the display, so the widgets stay unfilled until then. Nested helpers give
 * toggle buttons whose label tracks their state, a variant that paints disabled buttons normally
 * on one platform, and a value type for PCI timer choices.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hba.nvram.InvalidDataException;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.system.OperatingSystem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Common functionality for browsing an HBA's NVRAM Settings
 */

abstract class NvRamPanel extends JPanel
{
  protected static Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");

  /**
   * Shared label strings for the settings widgets that subclasses build.
   */
  public static final String DISABLED = "Disabled";
  public static final String ENABLED = "Enabled";
  public static final String DEFAULT = "Default";
  public static final String YES = "Yes";
  public static final String NO = "No";

  // constraints are:
  // gridx, gridy, gridwidth, gridheight, weightx, weighty,
  // anchor, fill, insets, ipadx, ipady

  protected JButton commitButton = new JButton("Commit");
  protected JButton restoreButton = new JButton("Restore");
  protected JButton defaultButton = new JButton("Defaults");
  protected JButton saveButton = new JButton("Save...");
  protected JButton loadButton = new JButton("Load...");

  protected JPanel buttonPanel = new JPanel(new GridBagLayout());
  protected JPanel settingsPanel = new JPanel();
  /**
   * Shared by every button handler and by selected(); subclasses read and write it through
   * updateDisplay and storeSettings.
   */
  protected final NvRam nvram;

  public NvRamPanel(NvRam nvram)
  {
    this.nvram = nvram;

    // Any failure while building the widgets is printed and swallowed, leaving a partly built
    // panel rather than failing construction.
    try
    {
      jbInit();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception
  {
    setLayout(new BorderLayout());

    commitButton.setToolTipText("Commit configuration settings");
    commitButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          // storeSettings runs first so a parse failure, such as a non-numeric field, reaches the
          // catch before nvram.write is called.
          storeSettings();
          nvram.write();
          STATUS.info("NVRAM settings committed.  A system reboot is required for the changes to take effect.");
        }
        catch (Throwable th)
        {
          // Every failure, errors included, is logged with its cause and then reported with a
          // generic dialog.
          STATUS.log(Level.SEVERE, th.getMessage()
              + ".  No NVRAM configuration changes have been made to your card.", th);
          String msg = "The commit operation failed.";
          JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), msg, "Commit Error",
                                        JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    restoreButton.setToolTipText("Restore NVRAM settings to cached values");
    restoreButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Reverts the nvram object to its cached values, then redisplays so the widgets match.
        nvram.restore();
        updateDisplay();
        STATUS.info("NVRAM settings restored.  These settings reflect the state of your card.");
      }
    });
    defaultButton.setToolTipText("Reset NVRAM settings to default values");
    defaultButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        nvram.getDefault();
        updateDisplay();
        STATUS.info("NVRAM settings reset to default.  Changes will not be enacted until the settings are committed and the system is rebooted.");
      }
    });
    saveButton.setToolTipText("Save configuration settings to a file");
    saveButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          // Popup dialog asking for the file.
          File file = getUserFile("Create Profile", false);
          // A null file means the user canceled the dialog, so nothing is stored.
          if (file != null)
          {
            storeSettings(); // copy the user interface values into the NVRAM settings.
            // file.toURL() turns the chosen path into the URL form that nvram.store takes.
            nvram.store(file.toURL());
            STATUS.info("NVRAM settings stored in " + file.getName());
          }
          else
            STATUS.severe("Selection canceled.");
        }
        catch (Throwable th)
        {
          STATUS.log(Level.SEVERE, "Unable to create NVRAM profile: " + th.getMessage(), th);
          String msg = "The save operation failed.";
          JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), msg, "Save Error",
                                        JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    loadButton.setToolTipText("Load configuration settings from a file");
    loadButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          // Popup dialog asking for profile file.
          File file = getUserFile("Load Profile", true);
          if (file != null)
          {
            // The loaded values are pushed into the widgets right after, so the display matches
            // the file.
            nvram.load(file.toURL());
            updateDisplay();
            STATUS.info("NVRAM settings loaded.  Changes will not be enacted until the settings are committed and the system rebooted.");
          }
          else
            STATUS.severe("Selection canceled.");
        }
        catch (Throwable th)
        {
          // Unlike save, a failed load is only logged; no dialog is shown.
          STATUS.log(Level.SEVERE, "Unable to load NVRAM profile: " + th.getMessage(), th);
        }
      }
    });

    // Buttons sit by gridx from left to right as Load 0, Save 1, Commit 2, Restore 3, Defaults 4;
    // the 16-pixel insets on Save's right and Commit's left open a wider gap between the file
    // buttons and the NVRAM buttons.
    buttonPanel.add(commitButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                        GridBagConstraints.BOTH, new Insets(6, 16, 6, 8), 0, 0));
    buttonPanel.add(restoreButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                                                          GridBagConstraints.CENTER,
                                                          GridBagConstraints.BOTH, new Insets(6, 8, 6,
                                                                                                    8), 0, 0));
    buttonPanel.add(defaultButton, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                                          GridBagConstraints.CENTER,
                                                          GridBagConstraints.BOTH, new Insets(6, 8, 6,
                                                                                                    8), 0, 0));
    buttonPanel.add(saveButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                       GridBagConstraints.BOTH, new Insets(6, 8, 6, 16),
                                                       0, 0));
    buttonPanel.add(loadButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                       GridBagConstraints.BOTH, new Insets(6, 8, 6, 8),
                                                       0, 0));

    // The settings area scrolls while the button row stays fixed at the bottom.
    JScrollPane jScrollPane = new JScrollPane(settingsPanel);
    add(jScrollPane, BorderLayout.CENTER);
    add(buttonPanel, BorderLayout.SOUTH);
  }

  /**
   * Reads the NVRAM settings and updates the user interface accordingly
   */
  protected abstract void updateDisplay();

  /**
   * Sets the configuration setting based upon the contents of the user interface.
   * 
   * @throws InvalidDataException
   *           if a necessary (number) field cannot be parsed
   */
  protected abstract void storeSettings() throws InvalidDataException;


  /**
   * Parses the field text as a decimal int, e.g. "32" gives 32; on text such as "3 2" or an empty
   * field it focuses and selects the field so the user sees the bad entry, then throws
   * InvalidDataException naming the field by getName().
   */
  protected final static Number getNumber(JTextField field) throws InvalidDataException
  {
    try
    {
      return new Integer(field.getText());
    }
    catch (NumberFormatException nfe)
    {
      selectText(field);
      throw new InvalidDataException(field.getName() + " is not parsable", nfe);
    }
  }

  protected final static void selectText(JTextField field)
  {
    field.requestFocus();
    field.selectAll();
  }

  /**
   * Fills the display only on the first selection, guarded by parsed, and reports whether the
   * nvram object fell back to default data because the card could not be read.
   */
  void selected()
  {
    if (!parsed)
    {
      updateDisplay();

      if (nvram.usingDefaultData())
        STATUS.severe("Warning: NVRAM could not be read, defaults returned.");
      else
        STATUS.info("NVRAM settings loaded.");
      parsed = true;
    }
  }

  private boolean parsed = false;

  /**
   * Asks for a file with an AWT FileDialog on Mac OS X and a Swing JFileChooser elsewhere,
   * returning null when the user cancels; open picks a load dialog, otherwise a save dialog.
   */
  private static File getUserFile(String title, boolean open)
  {
    if (OperatingSystem.getLocalInstance().isMacOSX()) // Mac OS X
    {
      FileDialog dlg = new FileDialog(JOptionPane.getRootFrame(), title, (open)
        ? FileDialog.LOAD
          : FileDialog.SAVE);
      dlg.setModal(true);
      dlg.setVisible(true);
      dlg.dispose();
      // getFile is read after the modal dialog closes and is null on cancel; otherwise the
      // directory and name are joined into one File.
      String file = dlg.getFile();
      if (file != null)
        return new File(dlg.getDirectory(), file);
    }
    else
    {
      JFileChooser dlg = new JFileChooser();
      dlg.setDialogTitle(title);
      dlg.setDialogType((open)
        ? JFileChooser.OPEN_DIALOG
          : JFileChooser.SAVE_DIALOG);
      int option = dlg.showDialog(JOptionPane.getRootFrame(), null);
      if (JFileChooser.APPROVE_OPTION == option)
        return dlg.getSelectedFile();
    }

    return null;
  }

  /**
   * Toggle button whose text is the toString of one of two state objects, the selected one when
   * pressed and the unselected one otherwise, so callers read and set the setting as that object.
   */
  protected static class JToggleButton extends javax.swing.JToggleButton
  {
    private Object selected;
    private Object unselected;

    public JToggleButton(Object selected, Object unselected)
    {
      // The button starts unpressed, so the first text is the unselected label.
      super(unselected.toString());
      this.selected = selected;
      this.unselected = unselected;

      // Clicks change the pressed state without going through setSelected, so the label is
      // refreshed here.
      addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          updateText();
        }
      });
    }

    public void setSelected(boolean bSelected)
    {
      super.setSelected(bSelected);
      setText(bSelected
        ? selected.toString()
          : unselected.toString());
    }

    /**
     * Keeps the label in step when the model's state changes from elsewhere.
     */
    private final ChangeListener changeListener = new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        updateText();
      }
    };

    /**
     * Moves the change listener from the old model to the new one so only the current model drives
     * the label.
     */
    public void setModel(ButtonModel model)
    {
      ButtonModel oldModel = getModel();
      if (oldModel != null)
        oldModel.removeChangeListener(changeListener);

      super.setModel(model);

      if (model != null)
        model.addChangeListener(changeListener);

      // The superclass constructor installs a model before selected and unselected are assigned,
      // so the text refresh is skipped while they are null.
      if (selected != null && unselected != null)
        updateText();
    }

    /**
     * Accepts only objects equal to one of the two states: with states ENABLED and DISABLED,
     * setState(DISABLED) unpresses the button, and any other value throws
     * IllegalArgumentException. setSelected is called only when the state actually changes.
     */
    public void setState(Object state) throws IllegalArgumentException
    {
      if (selected.equals(state))
      {
        if (!isSelected())
          setSelected(true);
      }
      else if (unselected.equals(state))
      {
        if (isSelected())
          setSelected(false);
      }
      else
      {
        throw new IllegalArgumentException("Illegal state: " + state);
      }
    }

    public Object getState()
    {
      return isSelected()
        ? selected
            : unselected;
    }

    private void updateText()
    {
      setText(isSelected()
        ? selected.toString()
          : unselected.toString());
    }
  }

  /**
   * When needsHack is true, a disabled button is shown in gray text but painted through the
   * enabled path, using a model that can report itself enabled during painting.
   */
  static class HackToggleButton extends JToggleButton
  {
    private final HackToggleModel model;

    public HackToggleButton(Object selected, Object unselected)
    {
      super(selected, unselected);

      if (needsHack())
      {
        model = new HackToggleModel();
        super.setModel(model);
      }
      else
      {
        model = null;
      }
    }

    public void paintComponent(Graphics g)
    {
      // fakeEnable is set only for the duration of super.paintComponent and reset right after, so
      // the model reports enabled only while painting.
      if (model == null || model.isEnabled())
      {
        super.paintComponent(g);
      }
      else
      {
        model.fakeEnable = true;
        super.paintComponent(g);
        model.fakeEnable = false;
      }
    }

    /**
     * With the special model, the disabled state shows only as gray foreground text, because the
     * painting itself looks enabled.
     */
    public void setEnabled(boolean enabled)
    {
      if (model != null)
        setForeground(enabled
          ? Color.BLACK
            : Color.GRAY);

      super.setEnabled(enabled);
    }

    /**
     * Once the special model is installed it cannot be replaced; the constructor installs it
     * through super.setModel to bypass this check.
     */
    public void setModel(ButtonModel newModel)
    {
      if (model != null)
        throw new IllegalAccessError("The model cannot be replaced");

      super.setModel(newModel);
    }

    /**
     * True only when both the os.name and the java.version system properties match the shown
     * values.
     */
    private static boolean needsHack()
    {
      return System.getProperty("os.name").equals("Mac OS X")
          && System.getProperty("java.version").startsWith("1.4.1");
    }

    static class HackToggleModel extends javax.swing.JToggleButton.ToggleButtonModel
    {
      boolean fakeEnable = false;

      public boolean isEnabled()
      {
        return fakeEnable
          ? true
            : super.isEnabled();
      }
    }
  }

  /**
   * PCITimerValue is a class used by the GUI to represent the PCI timer values edited and
   * set in the advanced NVRAM settings.
   */
  static class PciTimerValue
  {
    private int value;
    private String display;

    /**
     * Uses the number itself as the display text, e.g. 32 shows as "32".
     */
    protected PciTimerValue(int value)
    {
      this(value, Integer.toString(value));
    }

    protected PciTimerValue(int value, String display)
    {
      this.value = value;
      this.display = display;
    }

    public String toString()
    {
      return display;
    }

    /**
     * Equality and hash use only value, so new PciTimerValue(32, "32 clocks") equals new
     * PciTimerValue(32) despite the different display text.
     */
    public boolean equals(Object o)
    {
      return (o instanceof PciTimerValue)
        ? ((PciTimerValue)o).value == this.value
          : false;
    }

    public int hashCode()
    {
      return value;
    }
  }
}
