/*
 * Builds an NVRAM settings form for a Fibre Channel adapter, with one label and control row for
 * each setting that the FibreNvRam object reports as supported. The constructor lays out the rows
 * once. updateDisplay then copies the current nvram values into the controls, and storeSettings
 * parses and writes them back, stopping at the first value the nvram rejects. All three passes ask
 * the same include hooks (T10-PI asks nvram directly), so a control field is only dereferenced
 * when the matching hook says the setting exists. Subclasses change what is shown by overriding
 * the choice hooks and include hooks rather than the layout code.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hba.nvram.FibreNvRam;
import com.pelravex.hba.nvram.InvalidDataException;
import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigInteger;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * Package-private panel. The non-final control and label fields are left null for any setting
 * whose include hook returned false during layout, and later passes rely on the same hook to skip
 * them.
 */
class FibreNvRamPanel extends NvRamPanel
{
//------------------------------------------------------------------------------
//    Panel configuration
//------------------------------------------------------------------------------
    protected final FibreNvRam nvram;

    // Panel contents
    protected JLabel biosLabel;
    protected JLabel worldWideNameLabel;
    protected JLabel fullDuplexingLabel;
    protected JLabel frameSizeLabel;
    protected JLabel hardAddressEnableLabel;
    protected JLabel hardAddressLabel;
    protected JLabel connectionModeLabel;
    protected JLabel classOfServiceLabel;
    protected JLabel fairnessLabel;
    protected JLabel deviceDiscoveryLabel;
    protected JLabel enableLUNsLabel;
    protected JLabel pciMemoryWriteLabel;
    protected JLabel interruptLevelLabel;
    protected JLabel executionThrottleLabel;
    protected JLabel iocbAllocationLabel;
    protected JLabel loopResetDelayLabel;
    protected JLabel loopRetryCountLabel;
    protected JLabel pciLatencyTimerLabel;
    protected JTextField worldWideNameControl;
    protected JTextField hardAddressControl;
    protected JComboBox biosControl;
    protected JComboBox frameSizeControl;
    protected JComboBox connectionModeControl;
    protected JComboBox deviceDiscoveryControl;
    protected JComboBox classOfServiceControl;
    protected JToggleButton fullDuplexingControl;
    protected JToggleButton hardAddressEnableControl;
    protected JToggleButton fairnessControl;
    protected JToggleButton enableLUNsControl;
    protected JToggleButton pciMemoryWriteControl;
    protected JTextField executionThrottleControl;
    protected JTextField iocbAllocationControl;
    protected JTextField loopResetDelayControl;
    protected JTextField loopRetryCountControl;
    protected JComboBox pciLatencyTimerControl;
    protected JLabel maxLunsPerTargLabel;
    protected JTextField maxLunsPerTargControl;
    protected JLabel dataRateLabel;
    protected JComboBox dataRateControl;
    protected JLabel nodeNameLabel;
    protected JLabel portNameLabel;
    protected JLabel interruptCoalesceLabel;
    protected JTextField nodeNameControl;
    protected JTextField portNameControl;
    protected JComboBox interruptCoalesceControl;
	/**
	 * Unlike most controls, the port-down retry and timeout fields are created when the panel is
	 * built, so they are never null. They are only placed on the panel when their include hook is
	 * true.
	 */
	protected final JTextField portDownRetryField = new JTextField();
	protected final JTextField portDownTimeoutField = new JTextField();
    /**
     * Created in layout only when includeSpinupDelay is true. Its model bounds come from the nvram
     * minimum and maximum.
     */
    protected JSpinner spinupDelayField;
    /**
     * Gated by nvram.supportsT10_PI() directly in all three passes, not by an overridable include
     * hook.
     */
    protected JToggleButton t10_PI_field;
    
//------------------------------------------------------------------------------
//  Hooks used to customize the choices offered by the controls
//------------------------------------------------------------------------------

    protected Object [] getBiosChoices()
        { return nvram.getBiosOptions (); }

    /**
     * Each choice hook returns the array handed straight to a JComboBox. storeSettings casts the
     * selected item back to a FibreNvRam type (or Number for frame size), so an override must
     * return items of that same type.
     */
    protected Object [] getConnectionModeChoices()
        { return nvram.getConnectionModeOptions (); }

    protected Object [] getClassOfServiceChoices()
        { return nvram.getClassOfServiceOptions(); }

    protected Object [] getDataRateChoices()
        { return nvram.getDataRateOptions (); }

    protected Object [] getDeviceDiscoveryChoices()
        { return nvram.getDeviceDiscoveryOptions (); }

    protected Object [] getFrameSizeChoices()
        { return nvram.getMaxFrameSizeOptions(); }

    protected Object[] getInterruptCoalesceChoices ()
        { return nvram.getInterruptCoalesceOptions (); }

    /**
     * Builds a fresh array of seventeen entries on each call. The entry for 0 shows the text
     * "Default" and each other entry shows its number. updateDisplay selects by value equality, so
     * a stored value of 0 selects "Default". A stored value missing from this list, such as 100,
     * equals no entry, and a non-editable JComboBox then keeps its current selection.
     */
    protected Object [] getPciLatencyTimerChoices()
        { return new Object [] { new PciTimerValue (0, "Default"),
                                 new PciTimerValue (8),
                                 new PciTimerValue (16),
                                 new PciTimerValue (24),
                                 new PciTimerValue (32),
                                 new PciTimerValue (40),
                                 new PciTimerValue (48),
                                 new PciTimerValue (56),
                                 new PciTimerValue (64),
                                 new PciTimerValue (80),
                                 new PciTimerValue (96),
                                 new PciTimerValue (112),
                                 new PciTimerValue (128),
                                 new PciTimerValue (160),
                                 new PciTimerValue (192),
                                 new PciTimerValue (224),
                                 new PciTimerValue (248) }; }
//------------------------------------------------------------------------------
//  Hooks used to customize which controls/labels are added to the panel
//------------------------------------------------------------------------------
   protected boolean includeBios () { return nvram.supportsBios(); }
   /**
    * Every include hook is read during layout, again in updateDisplay and again in storeSettings.
    * Its answer must not change between those calls: a control exists only if the hook returned
    * true at layout, and the later passes dereference it whenever the hook returns true.
    */
   protected boolean includeClassOfService () { return nvram.supportsClassOfService(); }
   protected boolean includeConnectionMode () { return nvram.supportsConnectionMode(); }
   protected boolean includeDataRate () { return nvram.supportsDataRate(); }
   protected boolean includeDeviceDiscovery () { return nvram.supportsDeviceDiscovery(); }
   protected boolean includeEnableLUNs () { return nvram.supportsEnableLuns(); }
   protected boolean includeExecutionThrottle () { return nvram.supportsExecutionThrottle(); }
   protected boolean includeFairness () { return nvram.supportsFairness(); }
   protected boolean includeFrameSize () { return nvram.supportsMaxFrameSize(); }
   protected boolean includeFullDuplexing () { return nvram.supportsDuplexing(); }
   protected boolean includeHardAddress () { return nvram.supportsHardAddress(); }
   protected boolean includeIOCBAllocation () { return nvram.supportsIOCBAlloc(); }
   protected boolean includeInterruptCoalesce () { return nvram.supportsInterruptCoalesce(); }
   protected boolean includeLoopResetDelay () { return nvram.supportsLoopResetDelay(); }
   protected boolean includeLoopRetryCount () { return nvram.supportsLoopRetryCount(); }
   protected boolean includeMaxLunsPerTarg () { return nvram.supportsMaxLunsPerTarg(); }
   protected boolean includeNodeName () { return nvram.supportsNodeName(); }
   protected boolean includePciLatencyTimer () { return nvram.supportsPciLatencyTimer(); }
   protected boolean includePciMemoryWrite () { return nvram.supportsPciMemoryWrite(); }
   protected boolean includePortName () { return nvram.supportsPortName(); }
   protected boolean includePortDownRetryCount () { return nvram.supportsPortDownRetryCount(); }
   protected boolean includePortDownTimeout () { return nvram.supportsPortDownTimeout(); }
   protected boolean includeSpinupDelay () { return nvram.supportsSpinupDelay(); }
   protected boolean includeWorldWideName () { return nvram.supportsWWN(); }

//------------------------------------------------------------------------------
//    Panel Construction and Layout
//------------------------------------------------------------------------------
    public FibreNvRamPanel (final FibreNvRam nvram)
    {
        super (nvram);
        this.nvram = nvram;
        // Layout runs after the nvram field is set, because the include and choice hooks it calls
        // all read that field.
        doPanelLayout ();
    }

/**
 * Adds rows in a fixed order, and that order is the on-screen order. Each block creates its label
 * and control, names the control, sets its choices or initial text and adds both to the grid.
 * Combo and toggle selections are not set here; updateDisplay does that.
 */
private void doPanelLayout ()
{
    // The inherited settings panel becomes a container for the new grid panel
    JPanel settingsPanel = new JPanel (new GridBagLayout ());
    // The inherited panel is given a vertical flow layout and receives the new grid panel as its
    // only child added here. The field is then repointed at the grid, so later code in this class
    // adds rows to the grid.
    this.settingsPanel.setLayout(new VerticalFlowLayout (0, 10, 10, true, false));
    this.settingsPanel.add (settingsPanel);
    // After this assignment the inherited field names the inner grid, and the outer panel can be
    // reached only as the grid's parent.
    this.settingsPanel = settingsPanel;

    settingsPanel.setBorder (new TitledBorder (BorderFactory.createEtchedBorder
            (Color.white, new Color (134, 134, 134)), "NVRAM Configuration"));

    // A shared constraint object, used only by the port-down retry, link-down timeout, spinup
    // delay and T10-PI rows, which change its gridx and fill before each add. With gridy RELATIVE,
    // each component drops to the next free row of its column. Adding a label in column 0 and then
    // its control in column 1 therefore keeps the pair on one row.
    GridBagConstraints gbc = new GridBagConstraints (0, GridBagConstraints.RELATIVE,
            1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets (5, 5, 5, 5), 0, 0);

    // The world wide name is display-only: the field is marked read-only, and storeSettings never
    // writes it back.
    if (includeWorldWideName())
    {
        worldWideNameLabel = new JLabel ("World Wide Name:");
        worldWideNameControl = new JTextField (nvram.getWorldWideName ().toString ());
        worldWideNameControl.setName("World Wide Name");
        // Pads a narrow field to at least 150 pixels so the name is not clipped. A preferred width
        // of 120 becomes 150, while 200 is left as is.
        Dimension dim = worldWideNameControl.getPreferredSize ();
        if (dim.width < 150)
        {
            dim.width = 150;
            worldWideNameControl.setPreferredSize (dim);
        }
        TabPanel.setReadOnly (worldWideNameControl);
        settingsPanel.add (worldWideNameLabel,
                           new GridBagConstraints (0, GridBagConstraints.RELATIVE,
                                                   1, 1, 0, 0, GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets (5, 5, 5, 5), 0, 0));
        settingsPanel.add (worldWideNameControl,
                           new GridBagConstraints (1, GridBagConstraints.RELATIVE,
                                                   1, 1, 0, 0, GridBagConstraints.WEST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets (5, 5, 5, 5), 0, 0));
    }

    // Node name follows the same read-only, minimum-150-pixel pattern as the world wide name, and
    // it is also never stored back.
    if (includeNodeName ())
    {
        nodeNameLabel = new JLabel ("Node Name:");
        nodeNameControl = new JTextField (nvram.getNodeName ().toString());
        nodeNameControl.setName("Node Name");
        Dimension dim = nodeNameControl.getPreferredSize ();
        if (dim.width < 150)
        {
            dim.width = 150;
            nodeNameControl.setPreferredSize (dim);
        }
        TabPanel.setReadOnly (nodeNameControl);
        settingsPanel.add (nodeNameLabel,
                           new GridBagConstraints (0, GridBagConstraints.RELATIVE,
                                                   1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets (5, 5, 5, 5), 0, 0));
        settingsPanel.add (nodeNameControl,
                           new GridBagConstraints (1, GridBagConstraints.RELATIVE,
                                                   1, 1, 0, 0, GridBagConstraints.WEST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets (5, 5, 5, 5), 0, 0));
    }

    // Port name is read-only as well, but unlike the two rows above its width is not padded.
    if (includePortName ())
    {
        portNameLabel = new JLabel ("Port Name:");
        portNameControl = new JTextField (nvram.getPortName ().toString());
        portNameControl.setName("Port Name");
        TabPanel.setReadOnly (portNameControl);
        settingsPanel.add (portNameLabel,
                           new GridBagConstraints (0, GridBagConstraints.RELATIVE,
                                                   1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets (5, 5, 5, 5), 0, 0));
        settingsPanel.add (portNameControl,
                           new GridBagConstraints (1, GridBagConstraints.RELATIVE,
                                                   1, 1, 0, 0, GridBagConstraints.WEST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets (5, 5, 5, 5), 0, 0));
    }

    // The boot driver combo is filled from getBiosChoices. Its selected item is later cast to
    // FibreNvRam.Bios in storeSettings.
    if (includeBios ())
    {
        biosLabel = new JLabel ("Boot Driver:");
        biosControl = new JComboBox (getBiosChoices());
        biosControl.setName("Boot driver");
        settingsPanel.add (biosLabel,
                new GridBagConstraints (0, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets (5, 5, 5, 5), 0, 0));
        settingsPanel.add (biosControl,
                new GridBagConstraints (1, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets (5, 5, 5, 5), 0, 0));
    }

    if (includeFullDuplexing ())
    {
        fullDuplexingLabel = new JLabel ("Duplexing:");
        // This toggle takes two state values, FULL and HALF. getState returns one of them, which
        // storeSettings casts back to Duplexing.
        fullDuplexingControl = new JToggleButton (FibreNvRam.Duplexing.FULL,
                                                  FibreNvRam.Duplexing.HALF);
        fullDuplexingControl.setName("Duplexing");
        settingsPanel.add (fullDuplexingLabel,
                new GridBagConstraints (0, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets (5, 5, 5, 5), 0, 0));
        settingsPanel.add (fullDuplexingControl,
                new GridBagConstraints (1, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets (5, 5, 5, 5), 0, 0));
    }

    if (includeFairness ())
    {
        fairnessLabel = new JLabel ("Fairness:");
        // Fairness toggles between ENABLED and DISABLED, and storeSettings casts the toggle state
        // to FibreNvRam.Fairness.
        fairnessControl = new JToggleButton (FibreNvRam.Fairness.ENABLED,
                                             FibreNvRam.Fairness.DISABLED);
        fairnessControl.setName("Fairness");
        settingsPanel.add (fairnessLabel,
                new GridBagConstraints (0, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets (5, 5, 5, 5), 0, 0));
        settingsPanel.add (fairnessControl,
                new GridBagConstraints (1, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets (5, 5, 5, 5), 0, 0));
    }

    if (includeHardAddress ())
    {
        hardAddressEnableLabel = new JLabel ("Hard Address Enable:");
        // This toggle holds plain strings, so its on or off value is read with isSelected instead
        // of getState, both here and in storeSettings.
        hardAddressEnableControl = new JToggleButton ("Enabled", "Disabled");
        hardAddressEnableControl.setName("Hard address enabled");
        // The listener uses hardAddressLabel and hardAddressControl, which are only created
        // further down in this block. That works because the listener runs on a user action, after
        // construction has finished, so those fields must stay in this block.
        hardAddressEnableControl.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                boolean enabled = hardAddressEnableControl.isSelected ();
                hardAddressLabel.setEnabled (enabled);
                hardAddressControl.setEnabled (enabled);
            }
        });
        settingsPanel.add (hardAddressEnableLabel,
                new GridBagConstraints (0, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets (5, 5, 5, 5), 0, 0));
        settingsPanel.add (hardAddressEnableControl,
                new GridBagConstraints (1, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets (5, 5, 5, 5), 0, 0));
        // The hard address field starts with the stored address. Its enabled state is set by
        // updateDisplay and by the listener above.
        hardAddressLabel = new JLabel ("Hard Address:");
        hardAddressControl = new JTextField (nvram.getHardAddress ().toString ());
        hardAddressControl.setName("Hard address");
        settingsPanel.add (hardAddressLabel,
                           new GridBagConstraints (0, GridBagConstraints.RELATIVE,
                                                   1, 1, 0, 0, GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE, new Insets (5, 5, 5, 5), 0, 0));
        settingsPanel.add (hardAddressControl,
                           new GridBagConstraints (1, GridBagConstraints.RELATIVE,
                                                   1, 1, 0, 0, GridBagConstraints.WEST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets (5, 5, 5, 5), 0, 0));

        // The tooltip shows the accepted range from the nvram bounds. With a minimum of 0 and a
        // maximum of 125 it reads "The hard address range is from 0 to 125".
        StringBuffer tip = new StringBuffer (100);
        tip.append ("The hard address range is from ");
        tip.append (nvram.getHardAddressMin ());
        tip.append (" to ");
        tip.append (nvram.getHardAddressMax ());
        hardAddressControl.setToolTipText (tip.toString ());
    }

    if (includeIOCBAllocation ())
    {
        iocbAllocationLabel = new JLabel ("IOCB Allocation Per Target:");
        // The numeric text fields here and below accept any typed text. It is parsed and
        // range-checked only when storeSettings calls getNumber and the nvram setter.
        iocbAllocationControl = new JTextField (nvram.getIOCBAllocation ().toString ());
        iocbAllocationControl.setName("IOCB allocation");
        settingsPanel.add (iocbAllocationLabel,
                new GridBagConstraints (0, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets (5, 5, 5, 5), 0, 0));
        settingsPanel.add (iocbAllocationControl,
                new GridBagConstraints (1, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets (5, 5, 5, 5), 0, 0));

        // Same tooltip pattern as the hard address, built from the IOCB allocation minimum and
        // maximum.
        StringBuffer tip = new StringBuffer (100);
        tip.append ("The IOCB allocation range is from ");
        tip.append (nvram.getIOCBAllocationMin ());
        tip.append (" to ");
        tip.append (nvram.getIOCBAllocationMax ());
        iocbAllocationControl.setToolTipText (tip.toString ());
    }

    if (includeLoopResetDelay ())
    {
        loopResetDelayLabel = new JLabel ("Loop Reset Delay:");
        loopResetDelayControl = new JTextField (nvram.getLoopResetDelay ().toString ());
        loopResetDelayControl.setName("Loop reset delay");
        settingsPanel.add (loopResetDelayLabel,
                new GridBagConstraints (0, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets (5, 5, 5, 5), 0, 0));
        settingsPanel.add (loopResetDelayControl,
                new GridBagConstraints (1, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets (5, 5, 5, 5), 0, 0));

        // Loop reset delay tooltip, built from its own bounds.
        StringBuffer tip = new StringBuffer (100);
        tip.append ("The loop reset delay range is from ");
        tip.append (nvram.getLoopResetDelayMin ());
        tip.append (" to ");
        tip.append (nvram.getLoopResetDelayMax ());
        loopResetDelayControl.setToolTipText (tip.toString ());
    }

    if (includeLoopRetryCount ())
    {
        loopRetryCountLabel = new JLabel ("Loop Retry Count:");
        loopRetryCountControl = new JTextField (nvram.getLoopRetryCount ().toString ());
        loopRetryCountControl.setName("Loop retry count");
        settingsPanel.add (loopRetryCountLabel,
                new GridBagConstraints (0, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets (5, 5, 5, 5), 0, 0));
        settingsPanel.add (loopRetryCountControl,
                new GridBagConstraints (1, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets (5, 5, 5, 5), 0, 0));

        // The bounds come from getLoopRetryMin and getLoopRetryMax, not from methods named after
        // the count itself.
        StringBuffer tip = new StringBuffer (100);
        tip.append ("The loop retry count range is from ");
        tip.append (nvram.getLoopRetryMin ());
        tip.append (" to ");
        tip.append (nvram.getLoopRetryMax ());
        loopRetryCountControl.setToolTipText (tip.toString ());
    }

    if (includeExecutionThrottle ())
    {
        executionThrottleLabel = new JLabel ("Execution Throttle:");
        executionThrottleControl = new JTextField (nvram.getExecutionThrottle ().toString ());
        executionThrottleControl.setName("Execution throttle");
        settingsPanel.add (executionThrottleLabel,
                new GridBagConstraints (0, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets (5, 5, 5, 5), 0, 0));
        settingsPanel.add (executionThrottleControl,
                new GridBagConstraints (1, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets (5, 5, 5, 5), 0, 0));

        // Execution throttle tooltip, built from getExecThrottleMin and getExecThrottleMax.
        StringBuffer tip = new StringBuffer (100);
        tip.append ("The execution throttle range is from ");
        tip.append (nvram.getExecThrottleMin ());
        tip.append (" to ");
        tip.append (nvram.getExecThrottleMax ());
        executionThrottleControl.setToolTipText (tip.toString ());
    }

    if (includeFrameSize ())
    {
        frameSizeLabel = new JLabel ("Frame Size:");
        // Frame size choices are cast to Number in storeSettings, unlike the other combos, which
        // cast to FibreNvRam enum types.
        frameSizeControl = new JComboBox (getFrameSizeChoices ());
        frameSizeControl.setName("Frame size");
        settingsPanel.add (frameSizeLabel,
                new GridBagConstraints (0, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets (5, 5, 5, 5), 0, 0));
        settingsPanel.add (frameSizeControl,
                new GridBagConstraints (1, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets (5, 5, 5, 5), 0, 0));
    }

    if (includeDeviceDiscovery ())
    {
        deviceDiscoveryLabel = new JLabel ("Device Discovery:");
        deviceDiscoveryControl = new JComboBox (getDeviceDiscoveryChoices ());
        deviceDiscoveryControl.setName("Device discovery");
        settingsPanel.add (deviceDiscoveryLabel,
                new GridBagConstraints (0, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets (5, 5, 5, 5), 0, 0));
        settingsPanel.add (deviceDiscoveryControl,
                new GridBagConstraints (1, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets (5, 5, 5, 5), 0, 0));
    }

    if (includeConnectionMode ())
    {
        connectionModeLabel = new JLabel ("Connection Mode:");
        connectionModeControl = new JComboBox (getConnectionModeChoices ());
        connectionModeControl.setName("Connection mode");
        settingsPanel.add (connectionModeLabel,
                new GridBagConstraints (0, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets (5, 5, 5, 5), 0, 0));
        settingsPanel.add (connectionModeControl,
                new GridBagConstraints (1, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets (5, 5, 5, 5), 0, 0));
    }

    if (includeClassOfService ())
    {
        // The label and name read "Class 2", but the control is filled from
        // getClassOfServiceChoices and stored with setClassOfService.
        classOfServiceLabel = new JLabel ("Class 2:");
        classOfServiceControl = new JComboBox (getClassOfServiceChoices ());
        classOfServiceControl.setName("Class 2");
        settingsPanel.add (classOfServiceLabel,
                new GridBagConstraints (0, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets (5, 5, 5, 5), 0, 0));
        settingsPanel.add (classOfServiceControl,
                new GridBagConstraints (1, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets (5, 5, 5, 5), 0, 0));
    }

    if (includeEnableLUNs())
    {
        enableLUNsLabel = new JLabel ("Enable LUNs:");
        // Toggles between EnableLuns.YES and NO. Only YES counts as enabled when deciding whether
        // the max LUNs row is usable.
        enableLUNsControl = new JToggleButton (FibreNvRam.EnableLuns.YES,
                                               FibreNvRam.EnableLuns.NO);
        enableLUNsControl.setName("Enable LUNs");
        // The listener is attached only when the max LUNs row will also exist, because it touches
        // maxLunsPerTargLabel and maxLunsPerTargControl. Those are created in the next block,
        // after this listener is registered, and are null if that row is not included.
        if (includeMaxLunsPerTarg ())
        {
            enableLUNsControl.addActionListener (new ActionListener ()
            {
                public void actionPerformed (ActionEvent e)
                {
                    boolean enabled = enableLUNsControl.getState () ==
                                                FibreNvRam.EnableLuns.YES;
                    maxLunsPerTargLabel.setEnabled (enabled);
                    maxLunsPerTargControl.setEnabled (enabled);
                }
            });
        }

        settingsPanel.add (enableLUNsLabel,
                new GridBagConstraints (0, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                                        GridBagConstraints.NONE,
                                        new Insets (5, 5, 5, 5), 0, 0));
        settingsPanel.add (enableLUNsControl,
                new GridBagConstraints (1, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets (5, 5, 5, 5), 0, 0));
    }

    if (includeMaxLunsPerTarg ())
    {
        maxLunsPerTargLabel = new JLabel ("Max LUNs per Target:");
        maxLunsPerTargControl = new JTextField (nvram.getMaxLunsPerTarg ().
            toString ());
        maxLunsPerTargControl.setName("Max LUNs per target");
        settingsPanel.add (maxLunsPerTargLabel,
                new GridBagConstraints (0, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets (5, 5, 5, 5), 0, 0));
        settingsPanel.add (maxLunsPerTargControl,
                new GridBagConstraints (1, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets (5, 5, 5, 5), 0, 0));

        // Max LUNs tooltip, built from getMaxLunsPerTargMin and getMaxLunsPerTargMax.
        StringBuffer tip = new StringBuffer (100);
        tip.append ("The maximum LUN range is from ");
        tip.append (nvram.getMaxLunsPerTargMin ());
        tip.append (" to ");
        tip.append (nvram.getMaxLunsPerTargMax ());
        maxLunsPerTargControl.setToolTipText (tip.toString ());
    }

    if (includeDataRate ())
    {
        dataRateLabel = new JLabel ("Data Rate:");
        // The selected data rate is cast to FibreNvRam.DataRate when stored.
        dataRateControl = new JComboBox (getDataRateChoices ());
        dataRateControl.setName("Data rate");
        settingsPanel.add (dataRateLabel,
                new GridBagConstraints (0, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets (5, 5, 5, 5), 0, 0));
        settingsPanel.add (dataRateControl,
                new GridBagConstraints (1, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets (5, 5, 5, 5), 0, 0));
    }

    if (includeInterruptCoalesce ())
    {
        interruptCoalesceLabel = new JLabel ("Interrupt Coalesce:");
        // The selected interrupt coalesce item is cast to FibreNvRam.InterruptCoalesce when
        // stored.
        interruptCoalesceControl = new JComboBox (getInterruptCoalesceChoices ());
        interruptCoalesceControl.setName("Interrupt coalesce");
        settingsPanel.add (interruptCoalesceLabel,
                new GridBagConstraints (0, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets (5, 5, 5, 5), 0, 0));
        settingsPanel.add (interruptCoalesceControl,
                new GridBagConstraints (1, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets (5, 5, 5, 5), 0, 0));
    }

	if (includePortDownRetryCount ())
    {
		// An HTML tooltip with a line break, set on both the label and the field. The range is
		// inserted from the nvram port-down retry bounds.
		String tip = "<html>The number of times the driver retries a command to port which<br>" +
				"is currently logged out. The range is from " + nvram.getPortDownRetryMin() + " to " +
				nvram.getPortDownRetryMax() + ".</html>";
        // These rows use the shared gbc instead of fresh constraints. gridx and fill are reset
        // before each of the two adds, so the label stays unstretched and the field fills its
        // cell.
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.NONE;
        JLabel label = new JLabel ("Port Down Retry Count:");
        settingsPanel.add (label, gbc);
        label.setToolTipText(tip);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // Adds the field created when the panel was built, so no new control is made here. Its
        // text is filled in later by updateDisplay.
        settingsPanel.add (portDownRetryField, gbc);
		portDownRetryField.setToolTipText(tip);
        portDownRetryField.setName("Port down retry count");
    }

	if (includePortDownTimeout ())
    {
		// The label reads "Link Down Timeout", while the nvram accessors use the port-down timeout
		// names.
		String tip = "<html>The number of seconds the driver waits for a link down to come<br>" +
				"up before reporting it to the OS. The range is from " + nvram.getPortDownTimeoutMin() + " to " +
				nvram.getPortDownTimeoutMax() + ".</html>";
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.NONE;
        JLabel label = new JLabel ("Link Down Timeout:");
        settingsPanel.add (label, gbc);
        label.setToolTipText(tip);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        settingsPanel.add (portDownTimeoutField, gbc);
        portDownTimeoutField.setToolTipText(tip);
        portDownTimeoutField.setName("Link down timeout");
    }

    if (includeSpinupDelay())
    {
        // The current value must lie within min and max, because SpinnerNumberModel rejects an
        // initial value outside its bounds with IllegalArgumentException. Values then step by 1,
        // and the arrows stop at the bounds.
        int val = nvram.getSpinupDelay().intValue();
        int min = nvram.getSpinupDelayMin();
        int max = nvram.getSpinupDelayMax();
        StringBuilder tip = new StringBuilder(100);
        tip.append("<html>The spinup delay range is from ");
        tip.append(min).append(" to ").append(max).append(".</html>");
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.NONE;
        JLabel label = new JLabel("Spinup Delay:");
        settingsPanel.add (label,gbc);
        label.setToolTipText(tip.toString());
        spinupDelayField = new JSpinner(new SpinnerNumberModel(val,min,max,1));
        spinupDelayField.setName("Spinup Delay");
        spinupDelayField.setToolTipText(tip.toString());
        gbc.gridx = 1;
        // The spinner is added with fill NONE so it keeps its preferred width instead of
        // stretching across the column as the text fields do.
        int oldFill = gbc.fill;
        gbc.fill = GridBagConstraints.NONE;
        settingsPanel.add (spinupDelayField,gbc);
        gbc.fill = oldFill;
    }

    // Unlike the other rows, this one asks nvram directly, so a subclass cannot hide it by
    // overriding a hook.
    if (nvram.supportsT10_PI())
    {
        String tip = "<html>Enables or disables T10 Protection Information processing in the driver.</html>";
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.NONE;
        JLabel label = new JLabel("T10-PI:");
        settingsPanel.add(label,gbc);
        label.setToolTipText(tip);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // Toggles between T10_PI ENABLED and DISABLED. The state is cast back to FibreNvRam.T10_PI
        // in storeSettings.
        t10_PI_field = new JToggleButton(FibreNvRam.T10_PI.ENABLED,
            FibreNvRam.T10_PI.DISABLED);
        t10_PI_field.setToolTipText(tip);
        t10_PI_field.setName("T10-PI");
        settingsPanel.add(t10_PI_field,gbc);
    }

    if (includePciMemoryWrite ())
    {
        pciMemoryWriteLabel = new JLabel ("PCI Memory Write/Invalidate:");
        // Offers DEFAULT and DISABLED as the two states, and the state is cast to
        // FibreNvRam.PciMemoryWrite when stored.
        pciMemoryWriteControl = new JToggleButton (
                                    FibreNvRam.PciMemoryWrite.DEFAULT,
                                    FibreNvRam.PciMemoryWrite.DISABLED);
        pciMemoryWriteControl.setName("PCI memory write/invalidate");
        settingsPanel.add (pciMemoryWriteLabel,
                new GridBagConstraints (0, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets (5, 5, 5, 5), 0, 0));
        settingsPanel.add (pciMemoryWriteControl,
                new GridBagConstraints (1, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets (5, 5, 5, 5), 0, 0));
    }

    if (includePciLatencyTimer ())
    {
        pciLatencyTimerLabel = new JLabel ("PCI Latency Timer:");
        // Each layout call builds new PciTimerValue entries from the hook. Later selection works
        // by value equality, not by object identity.
        pciLatencyTimerControl = new JComboBox (getPciLatencyTimerChoices ());
        pciLatencyTimerControl.setName("PCI latency timer");
        settingsPanel.add (pciLatencyTimerLabel,
                new GridBagConstraints (0, GridBagConstraints.RELATIVE,
                                        1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets (5, 5, 5, 5), 0, 0));
        settingsPanel.add (pciLatencyTimerControl,
                    new GridBagConstraints (1, GridBagConstraints.RELATIVE,
                                            1, 1, 0, 0, GridBagConstraints.WEST,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets (5, 5, 5, 5), 0, 0));
    }
}

//------------------------------------------------------------------------------
//    Update/Refresh methods
//------------------------------------------------------------------------------
    @Override
    protected void updateDisplay ()
    {
        // Copies the nvram values into each control that exists. Combos are set with
        // setSelectedItem, toggles with setState and numeric fields with the text form of the
        // stored Number. No setting is written back to nvram here.
        if (includeBios ())
            biosControl.setSelectedItem (nvram.getBios ());

        if (includeFullDuplexing ())
            fullDuplexingControl.setState (nvram.getDuplexing());

        if (includeFairness ())
            fairnessControl.setState (nvram.getFairness ());

        if (includePciMemoryWrite ())
            pciMemoryWriteControl.setState (nvram.getPciMemoryWrite ());

        // Wraps the stored number in a new PciTimerValue, which equals the list entry with the
        // same value whatever its display text. A stored 0 therefore selects "Default".
        if (includePciLatencyTimer())
            pciLatencyTimerControl.setSelectedItem (
                    new PciTimerValue (nvram.getPciLatencyTimer ().intValue ()));

        if (includeHardAddress ())
        {
            // Sets the enabled state of the label and field from the stored flag, matching what
            // the toggle listener does when the user clicks. The address text is refreshed even
            // when the field ends up disabled.
            boolean enabled = nvram.getHardAddressEnabled ();
            hardAddressEnableControl.setSelected (enabled);
            hardAddressLabel.setEnabled (enabled);
            hardAddressControl.setText (nvram.getHardAddress ().toString ());
            hardAddressControl.setEnabled (enabled);
        }
        if (includeIOCBAllocation ())
            iocbAllocationControl.setText (nvram.getIOCBAllocation ().toString ());

        if (includeLoopResetDelay ())
            loopResetDelayControl.setText (nvram.getLoopResetDelay ().toString ());

        if (includeLoopRetryCount ())
            loopRetryCountControl.setText (nvram.getLoopRetryCount ().toString ());

        if (includeExecutionThrottle ())
            executionThrottleControl.setText (nvram.getExecutionThrottle ().toString ());

        if (includeFrameSize ())
            frameSizeControl.setSelectedItem (nvram.getMaxFrameSize ());

        if (includeDeviceDiscovery ())
            deviceDiscoveryControl.setSelectedItem (nvram.getDeviceDiscovery ());

        if (includeConnectionMode ())
            connectionModeControl.setSelectedItem (nvram.getConnectionMode ());

        if (includeClassOfService ())
            classOfServiceControl.setSelectedItem (nvram.getClassOfService ());

        if (includeEnableLUNs())
            enableLUNsControl.setState (nvram.getEnableLUNs ());

        // The max LUNs text is always refreshed. Its enabled state is tied to EnableLuns only when
        // that toggle exists, the same pairing as the listener in layout.
        if (includeMaxLunsPerTarg ())
        {
            maxLunsPerTargControl.setText (nvram.getMaxLunsPerTarg().toString ());
            if (includeEnableLUNs ())
            {
                boolean enabled = nvram.getEnableLUNs () == FibreNvRam.EnableLuns.YES;
                maxLunsPerTargLabel.setEnabled (enabled);
                maxLunsPerTargControl.setEnabled (enabled);
            }
        }
        if (includeDataRate ())
            dataRateControl.setSelectedItem (nvram.getDataRate ());

        if (includeInterruptCoalesce ())
            interruptCoalesceControl.setSelectedItem (nvram.getInterruptCoalesce ());

		// These two fields are final and always present, but their text is only set when the
		// matching hook is true.
		if (includePortDownRetryCount ())
			portDownRetryField.setText (nvram.getPortDownRetryCount ().toString ());

		if (includePortDownTimeout ())
			portDownTimeoutField.setText (nvram.getPortDownTimeout ().toString ());

        // Sets the spinner to the stored Number. The model's bounds were fixed when the panel was
        // built.
        if (includeSpinupDelay())
            spinupDelayField.setValue(nvram.getSpinupDelay());

        if (nvram.supportsT10_PI())
            t10_PI_field.setState(nvram.getT10_PI());
    }
//------------------------------------------------------------------------------
//    Store the active settings back to the NvRam object
//------------------------------------------------------------------------------

    @Override
    protected void storeSettings () throws InvalidDataException
    {
        // Writes the controls back in a fixed order. Combo and toggle values are cast, and text
        // fields are parsed with getNumber. If a value is rejected, the exception stops the
        // method: settings earlier in the order are already stored in nvram and later ones are not
        // touched.
        if (includeBios ())
            nvram.setBios ((FibreNvRam.Bios) biosControl.getSelectedItem ());

        if (includeFullDuplexing ())
            nvram.setDuplexing ((FibreNvRam.Duplexing)
                                        fullDuplexingControl.getState());

       if (includeFairness ())
            nvram.setFairness ((FibreNvRam.Fairness) fairnessControl.getState());

        if (includePciMemoryWrite ())
            nvram.setPciMemoryWrite ((FibreNvRam.PciMemoryWrite)
                                            pciMemoryWriteControl.getState ());

        // Stores the int held by the selected PciTimerValue, so choosing "Default" stores 0.
        if (includePciLatencyTimer ())
            nvram.setPciLatencyTimer (((PciTimerValue)
                               pciLatencyTimerControl.getSelectedItem ()).value);

        if (includeHardAddress ())
        {
            // The enabled flag is stored first. When it is off, the address text is never parsed,
            // so invalid text in a disabled field causes no error.
            boolean enabled = hardAddressEnableControl.isSelected ();
            nvram.setHardAddressEnabled (enabled);
            if (enabled)
            {
                try
                {
                    // When the nvram rejects the parsed number, the offending field is passed to
                    // selectText and the same exception is rethrown to the caller. The IOCB, loop,
                    // throttle, LUN and port-down fields below use the same pattern.
                    nvram.setHardAddress (getNumber (hardAddressControl));
                } catch (InvalidDataException ide)
                {
                    selectText (hardAddressControl);
                    throw ide;
                }
            }
        }

        if (includeIOCBAllocation ())
        {
            try
            {
                nvram.setIOCBAllocation (getNumber (iocbAllocationControl));
            } catch (InvalidDataException ide)
            {
                selectText (iocbAllocationControl);
                throw ide;
            }
        }

        if (includeLoopResetDelay ())
        {
            try
            {
                nvram.setLoopResetDelay (getNumber (loopResetDelayControl));
            } catch (InvalidDataException ide)
            {
                selectText (loopResetDelayControl);
                throw ide;
            }
        }

        if (includeLoopRetryCount ())
        {
            try
            {
                nvram.setLoopRetryCount (getNumber (loopRetryCountControl));
            } catch (InvalidDataException ide)
            {
                selectText (loopRetryCountControl);
                throw ide;
            }
        }

        if (includeExecutionThrottle ())
        {
            try
            {
                nvram.setExecutionThrottle (getNumber (executionThrottleControl));
            } catch (InvalidDataException ide)
            {
                selectText (executionThrottleControl);
                throw ide;
            }
        }

        // Frame size is stored as a Number taken straight from the combo, so getFrameSizeChoices
        // must supply Number items.
        if (includeFrameSize ())
            nvram.setMaxFrameSize ((Number) frameSizeControl.getSelectedItem ());

        if (includeDeviceDiscovery ())
            nvram.setDeviceDiscovery ((FibreNvRam.DeviceDiscovery)
                    deviceDiscoveryControl.getSelectedItem ());

        if (includeConnectionMode ())
            nvram.setConnectionMode ((FibreNvRam.ConnectionMode)
                                           connectionModeControl.getSelectedItem ());

        if (includeClassOfService ())
            nvram.setClassOfService ((FibreNvRam.ClassOfService)
                    classOfServiceControl.getSelectedItem ());

        // Enable LUNs is stored before max LUNs. If max LUNs is then rejected, the new Enable LUNs
        // state has already been written.
        if (includeEnableLUNs())
            nvram.setEnableLUNs ((FibreNvRam.EnableLuns)
                                            enableLUNsControl.getState ());

        // Max LUNs is parsed and stored even when Enable LUNs is NO and its field is disabled. Bad
        // text there still raises InvalidDataException.
        if (includeMaxLunsPerTarg ())
        {
            try
            {
                nvram.setMaxLunsPerTarg (getNumber (maxLunsPerTargControl));
            } catch (InvalidDataException ide)
            {
                selectText (maxLunsPerTargControl);
                throw ide;
            }
        }

        if (includeDataRate ())
            nvram.setDataRate ((FibreNvRam.DataRate) dataRateControl.getSelectedItem ());

        if (includeInterruptCoalesce ())
            nvram.setInterruptCoalesce ((FibreNvRam.InterruptCoalesce)
                    interruptCoalesceControl.getSelectedItem ());

		// The port-down retry and timeout fields are read with getNumber like the other numeric
		// text fields, and on failure the offending field is passed to selectText.
		if (includePortDownRetryCount ())
		{
			try
			{
				nvram.setPortDownRetryCount (getNumber (portDownRetryField));
			} catch (InvalidDataException ide)
			{
				selectText (portDownRetryField);
				throw ide;
			}
		}

		if (includePortDownTimeout ())
		{
			try
			{
				nvram.setPortDownTimeout (getNumber (portDownTimeoutField));
			} catch (InvalidDataException ide)
			{
				selectText (portDownTimeoutField);
				throw ide;
			}
		}

        if(includeSpinupDelay())
        {
            try
            {
                // The spinner value is already a Number kept within the model bounds, so no text
                // parsing is needed. A rejection is rethrown without passing anything to
                // selectText.
                nvram.setSpinupDelay((Number)(spinupDelayField.getValue()));
            }
            catch(InvalidDataException ide)
            {
                throw ide;
            }
        }

        // T10-PI is stored last, and only when the nvram reports support, the same check used in
        // layout and updateDisplay.
        if (nvram.supportsT10_PI())
            nvram.setT10_PI((FibreNvRam.T10_PI)(t10_PI_field.getState()));
    }

    /**
     * Formats a number as lowercase hex in pairs separated by colons, with no trailing colon. The
     * argument must be a BigInteger, or the cast throws ClassCastException. toString(16) drops
     * leading zeros, so 0x1234567 yields "12:34:56:7": the last group has a single digit.
     */
    protected String formatWWN (Number wwName)
    {
        StringBuffer sb = new StringBuffer ();
        String str = ((BigInteger)wwName).toString (16);
        char []charArray = str.toCharArray ();
        int charCount = 0;
        for (int i = 0; i < str.length (); ++i)
        {
            sb.append (charArray[i]);
            ++charCount;
            // Emits a colon after every second digit unless that digit is the last one. For
            // "abcd", a colon follows "ab" but not "cd".
            if (charCount == 2 && i != (str.length () - 1))
            {
                sb.append (":");
                charCount = 0;
            }
        }
        return sb.toString ();
    }

    /**
     * Pairs the int that is stored in nvram with the text that the combo shows. toString supplies
     * that text, and equals compares only the int.
     */
    static class PciTimerValue
    {
        /**
         * Read directly by storeSettings to get the number to store.
         */
        private int value;
        private String display;

        /**
         * The display text is the decimal form of the value, so new PciTimerValue(32) shows "32".
         */
        protected PciTimerValue (int value)
        {
            this (value, Integer.toString (value));
        }

        protected PciTimerValue (int value, String display)
        {
            this.value = value;
            this.display = display;
        }

        @Override
        public String toString ()
            { return display; }

        @Override
        public boolean equals (Object o)
        {
            // Compares only value, so a display string such as "Default" plays no part in
            // matching. Any object that is not a PciTimerValue, including null, is unequal.
            return o instanceof PciTimerValue ? ((PciTimerValue)o).value == value
                                              : false;
        }
    }
}
