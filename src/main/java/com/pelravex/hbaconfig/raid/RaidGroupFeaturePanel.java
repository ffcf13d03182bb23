package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The {@code RaidGroupFeaturePanel} is a panel displaying the features
 * associated with creating and managing a {@link RaidGroup} in the form of
 * checkboxes and radiobuttons.
 *
 */
public final class RaidGroupFeaturePanel extends JPanel {
    
    /**
     * Can be null when the look and feel defines no such key; every use checks for null first.
     */
    private static final Color DISABLED_COLOR = UIManager.getColor("Label.disabledForeground");
    /**
     * A private Object key, so no other code can read or overwrite the label stored on the
     * prefetch combo.
     */
    private static final Object LABEL_KEY = new Object();
    
    private final ButtonGroup speedReadGroup = new ButtonGroup();
    private final JRadioButton speedReadAlways = new JRadioButton("Always");
    private final JRadioButton speedReadAdaptive = new JRadioButton("Adaptive");
    private final JRadioButton speedReadNever = new JRadioButton("Never");
    private final JCheckBox hotswap = new JCheckBox(RaidGroup.Feature.AUTO_REBUILD.toString());
    private final JPanel rebuildPanel = new JPanel(new GridBagLayout());
    private final ButtonGroup rebuildGroup = new ButtonGroup();
    private final JRadioButton rebuildHigh = new JRadioButton("High");
    private final JRadioButton rebuildSame = new JRadioButton("Same");
    private final JRadioButton rebuildLow = new JRadioButton("Low");
    private final JComboBox prefetch;
    private final JCheckBox bootable;
    
    private ChangeEvent changeEvent = null;
    /**
     * Mutated in place by selectionChanged and replaced by a copy in setFeatures. It may hold
     * features this panel has no control for.
     */
    private Set<RaidGroup.Feature> features = EnumSet.noneOf(RaidGroup.Feature.class);
    /**
     * Holds PREFETCH only after setPrefetchValue or a combo selection; empty otherwise.
     */
    private Map<RaidManager.Argument, Object> args = new HashMap<>();

    /**
     * Creates a {@code RaidGroupFeaturePanel} using the supplied
     * {@link RaidManager} for availability verification.
     *
     * @param manager   availability verifier
     */
    public RaidGroupFeaturePanel(RaidManager manager) {
        this(manager, false);
    }

    /**
     * Creates a {@code RaidGroupFeaturePanel} using the supplied
     * {@link RaidManager} for availability verification.  The {@code
     * popupPage} parameter is used to determine which layout to use for the
     * panel.
     *
     * @param manager   availability verifier
     * @param popupPage flag selecting the popup page layout, which also shows
     *                  the prefetch and bootable controls
     */
    public RaidGroupFeaturePanel(RaidManager manager, boolean popupPage) {
        super(new GridBagLayout());
        
        // The checkbox is still created, laid out and listened to when unsupported; it is only
        // disabled.
        if (!manager.getParameters().isSupported(null, RaidGroup.Feature.AUTO_REBUILD))
            hotswap.setEnabled(false);
        hotswap.setToolTipText("Automatically begins the rebuild of a degraded RAID Group when a qualified drive is inserted");

        // Shared constraints: gridx 0 with gridy RELATIVE stacks each add in one column. Later
        // steps edit this same object, so the order of the edits matters.
        GridBagConstraints gbc = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);
        JPanel speedRead = new JPanel(new GridBagLayout());
        speedRead.setBorder(BorderFactory.createTitledBorder("SpeedRead"));
        speedRead.add(speedReadAlways, gbc);
        speedRead.add(speedReadAdaptive, gbc);
        speedRead.add(speedReadNever, gbc);
        speedRead.setToolTipText("SpeedRead performs look-ahead during reads from the RAID Group");
        speedReadAlways.setToolTipText(speedRead.getToolTipText());
        speedReadAdaptive.setToolTipText(speedRead.getToolTipText());
        speedReadNever.setToolTipText(speedRead.getToolTipText());

        // Action commands must be Feature constant names, since selectionChanged passes them to
        // Feature.valueOf.
        speedReadAlways.getModel().setActionCommand(RaidGroup.Feature.SPEED_READ.name());
        speedReadAdaptive.getModel().setActionCommand(RaidGroup.Feature.SPEED_READ_AUTO.name());
        // A null command means choosing "Never" adds no feature. The SPEED_READ or SPEED_READ_AUTO
        // entry is still removed by the deselect event of the button that was on.
        speedReadNever.getModel().setActionCommand(null);
        speedReadGroup.add(speedReadAlways);
        speedReadGroup.add(speedReadAdaptive);
        speedReadGroup.add(speedReadNever);

        hotswap.getModel().setActionCommand(RaidGroup.Feature.AUTO_REBUILD.name());

        rebuildPanel.setBorder(BorderFactory.createTitledBorder("Rebuild Priority"));
        rebuildPanel.add(rebuildHigh, gbc);
        rebuildPanel.add(rebuildSame, gbc);
        rebuildPanel.add(rebuildLow, gbc);
        
        // Widens the rebuild panel so its border title is not clipped, and gives both boxes one
        // size so they line up. For example, a title minimum of 80 with insets 5 and 5 becomes 90.
        // Against a preferred width of 70, both panels get width 90 and the taller of the two
        // heights.
        Dimension min = ((TitledBorder)rebuildPanel.getBorder()).getMinimumSize(rebuildPanel);
        Dimension size = rebuildPanel.getPreferredSize();
        Insets insets = rebuildPanel.getBorder().getBorderInsets(rebuildPanel);
        min.width += insets.left + insets.right;
        size.width = Math.max(min.width, size.width);
        size.height = Math.max(size.height, speedRead.getPreferredSize().height);
        rebuildPanel.setPreferredSize(size);
        speedRead.setPreferredSize(size);
        rebuildPanel.setToolTipText("Prioritizes the rebuild activity versus I/O transactions during the rebuild process");
        rebuildHigh.setToolTipText(rebuildPanel.getToolTipText());
        rebuildSame.setToolTipText(rebuildPanel.getToolTipText());
        rebuildLow.setToolTipText(rebuildPanel.getToolTipText());

        rebuildHigh.getModel().setActionCommand(RaidGroup.Feature.REBUILD_PRI_HIGH.name());
        rebuildSame.getModel().setActionCommand(RaidGroup.Feature.REBUILD_PRI_SAME.name());
        rebuildLow.getModel().setActionCommand(RaidGroup.Feature.REBUILD_PRI_LOW.name());

        rebuildGroup.add(rebuildHigh);
        rebuildGroup.add(rebuildSame);
        rebuildGroup.add(rebuildLow);
        
        // Width 2 leaves columns 0 and 1 under SpeedRead for the prefetch label and combo on the
        // popup layout.
        gbc.gridwidth = 2;
        gbc.gridx = 0;
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 15, 5, 10);
        if (!popupPage)
            gbc.gridheight = GridBagConstraints.REMAINDER;
        add(speedRead, gbc);
        
        if (popupPage)
        {
            JLabel label = new JLabel("Prefetch:");
            // The items are Integer 0 to 6. setPrefetchValue boxes its int so that equals matches
            // these items.
            prefetch = new JComboBox(new Object[] { 0, 1, 2, 3, 4, 5, 6});
            prefetch.putClientProperty(LABEL_KEY, label);
            label.setLabelFor(prefetch);
            // Stays disabled until setPrefetchValue supplies a current value.
            prefetch.setEnabled(false);
            // Must be a RaidManager.Argument name, since selectionChanged passes it to
            // Argument.valueOf.
            prefetch.setActionCommand(RaidManager.Argument.PREFETCH.name());
            
            gbc.gridwidth = 1;
            gbc.insets.right = 4;
            add(label, gbc);
            
            gbc.gridx++;
            gbc.insets.left = gbc.insets.right;
            gbc.insets.right = 15;
            add(prefetch, gbc);
        } else
            prefetch = null;
        
        // Column 2 is just right of SpeedRead, which spans columns 0 and 1.
        gbc.gridx = 2;
        gbc.gridwidth = 1;
        if (popupPage)
            gbc.insets = new Insets(5, 10, 5, 15);
        else
            gbc.insets = new Insets(5, 10, 5, 10);
        add(rebuildPanel, gbc);
        
        if (popupPage)
        {
            add(hotswap, gbc);
            
            String tip = "Indicates whether or not this group has been designated as bootable";
            bootable = new JCheckBox(RaidGroup.Feature.BOOTABLE.toString());
            bootable.getModel().setActionCommand(RaidGroup.Feature.BOOTABLE.name());
            bootable.setToolTipText(tip);

            // Cloned so the bottom row's settings do not leak into gbc.
            GridBagConstraints gbc2 = (GridBagConstraints)gbc.clone();
            // Never enabled in this class. It only reflects the BOOTABLE feature passed to
            // setFeatures.
            bootable.setEnabled(false);
            JPanel bottom = new JPanel(new GridBagLayout());
            gbc2.gridx = 0;
            gbc2.gridy = 0;
            gbc2.insets = new Insets(5, 15, 5, 15);
            bottom.add(bootable, gbc2);
            gbc2.gridy = GridBagConstraints.RELATIVE;
            // REMAINDER with CENTER makes the bottom row span the whole panel, centred.
            gbc2.gridwidth = GridBagConstraints.REMAINDER;
            gbc2.anchor = GridBagConstraints.CENTER;
            gbc2.insets = new Insets(0, 0, 0, 0);
            add(bottom, gbc2);
        } else {
            bootable = null;
        }
        
        if (!popupPage)
        {
            // gridheight is still REMAINDER from SpeedRead, so it is reset before the checkbox
            // goes in column 3.
            gbc.gridheight = 1;
            gbc.gridx++;
            gbc.insets = new Insets(5, 10, 5, 15);
            add(hotswap, gbc);
        }
        
        // Listeners are attached last, so the layout work above fires no selection events.
        ItemListener l = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                selectionChanged(e);
            }
        };
        
        speedReadAlways.addItemListener(l);
        speedReadAdaptive.addItemListener(l);
        speedReadNever.addItemListener(l);
        hotswap.addItemListener(l);
        rebuildHigh.addItemListener(l);
        rebuildSame.addItemListener(l);
        rebuildLow.addItemListener(l);
        // prefetch and bootable exist only on the popup layout.
        if (prefetch != null)
            prefetch.addItemListener(l);
        if (bootable != null)
            bootable.addItemListener(l);
    }

    /**
     * Returns the current set of features represented by this components.  The
     * returned set is unmodifiable.
     *
     * @return selected features
     */
    public Set<RaidGroup.Feature> getFeatures() {
        return Collections.unmodifiableSet(features);
    }

    /**
     * Returns a map of feature arguments and their respective values.  The
     * returned map is unmodifiable.
     *
     * @return feature arguments and their respective values
     */
    public Map<RaidManager.Argument, ?> getFeatureArgs() {
        return Collections.unmodifiableMap(args);
    }

    /**
     * Sets the {@code RaidGroup.Feature}s to use within this component.  If the
     * set is larger than the features represented within this component, then
     * only those relevant to the component are displayed.  If the set is
     * smaller than the set of all represented features, then only those
     * specified will be displayed as {@code true}.
     *
     * @param features features to display
     */
    public void setFeatures(Set<RaidGroup.Feature> features) {
        // Each setSelected call below can fire item events. Those run selectionChanged on the old
        // set and notify listeners while the update is still in progress.
        hotswap.setSelected(features.contains(RaidGroup.Feature.AUTO_REBUILD));
        if (features.contains(RaidGroup.Feature.SPEED_READ))
            speedReadAlways.setSelected(true);
        else if (features.contains(RaidGroup.Feature.SPEED_READ_AUTO))
            speedReadAdaptive.setSelected(true);
        else
            speedReadNever.setSelected(true);

        // With no rebuild priority given, the radio button that was selected before stays selected
        // but disabled.
        boolean rebuildEnabled = true;
        if (features.contains(RaidGroup.Feature.REBUILD_PRI_HIGH))
            rebuildHigh.setSelected(true);
        else if (features.contains(RaidGroup.Feature.REBUILD_PRI_SAME))
            rebuildSame.setSelected(true);
        else if (features.contains(RaidGroup.Feature.REBUILD_PRI_LOW))
            rebuildLow.setSelected(true);
        else
            rebuildEnabled = false;
        
        if (bootable != null)
            bootable.setSelected(features.contains(RaidGroup.Feature.BOOTABLE));
        
        Border b = rebuildPanel.getBorder();
        // Enabling swaps in a fresh TitledBorder because the old one had its title colour changed
        // in place.
        if (b instanceof TitledBorder && DISABLED_COLOR != null)
        {
            if (rebuildEnabled)
            {
                String title = ((TitledBorder)b).getTitle();
                rebuildPanel.setBorder(BorderFactory.createTitledBorder(title));
            } else
            {
                ((TitledBorder)b).setTitleColor(DISABLED_COLOR);
            }
        }
        
        rebuildHigh.setEnabled(rebuildEnabled);
        rebuildSame.setEnabled(rebuildEnabled);
        rebuildLow.setEnabled(rebuildEnabled);

        // Assigned after the button updates so the result equals the argument, not the button
        // state. EnumSet.copyOf throws on an empty collection that is not an EnumSet, hence the
        // isEmpty branch.
        this.features = features.isEmpty() ? EnumSet.noneOf(RaidGroup.Feature.class)
                                           : EnumSet.copyOf(features);
    }
    
    /**
     * Sets the selected "prefetch" value.  This value is also enabled within
     * the component.
     *
     * @param value prefetch value
     */
    public void setPrefetchValue(int value) {
        Number cur = value;
        args.put(RaidManager.Argument.PREFETCH, cur);
        // A value outside 0 to 6 leaves the combo selection unchanged, while args still records
        // it. A change of selection fires selectionChanged, which stores the selected item again.
        prefetch.setSelectedItem(cur);
        prefetch.setEnabled(true);
    }

    /**
     * Returns the current "prefetch" value, or {@code -1} if no prefetch
     * value has been set.
     *
     * @return prefetch value if available, otherwise -1
     */
    public int getPrefetchValue() {
        Object val = args.get(RaidManager.Argument.PREFETCH);
        // Returns -1 before any prefetch value is set and always on the non-popup layout.
        return (val instanceof Number) ? ((Number)val).intValue() : -1;
    }

    /**
     * Adds a change listener to the component.  When the selected features
     * or arguments change, the registered listeners will be notified.
     *
     * @param listener the listener that will be notified
     */
    public void addChangeListener(ChangeListener listener) {
        listenerList.add(ChangeListener.class, listener);
    }

    /**
     * Removes a change listener from the component.
     *
     * @param listener the listener to be removed
     */
    public void removeChangeListener(ChangeListener listener) {
        listenerList.remove(ChangeListener.class, listener);
    }

    /**
     * Notifies this component that its selection has changed.  This updates
     * the feature set or argument map and notifies the change listeners.
     *
     * @param e selection event
     */
    private void selectionChanged(ItemEvent e) {
        Object source = e.getSource();
        if (source instanceof AbstractButton) {
            AbstractButton item = (AbstractButton)source;
            String cmd = item.getModel().getActionCommand();
            if (cmd != null) {
                // Throws IllegalArgumentException for a command that is not a Feature name. The
                // constructor only sets Feature names or null.
                RaidGroup.Feature feature = RaidGroup.Feature.valueOf(cmd);
                if (e.getStateChange() == ItemEvent.SELECTED)
                    features.add(feature);
                else
                    features.remove(feature);
            }
            
            if (e.getStateChange() == ItemEvent.DESELECTED &&
                e.getItem() instanceof JRadioButton) {
                // the matching selection event of the group notifies the
                // listeners, so return to prevent redundant notification
                return;
            }
        } else if (source instanceof JComboBox) {
            // A combo fires DESELECTED for the old item and then SELECTED for the new one, so only
            // the second is handled.
            if (e.getStateChange() == ItemEvent.DESELECTED) {
                return;
            }
            
            JComboBox item = (JComboBox)source;
            String key = item.getActionCommand();

            if (key != null) {
                RaidManager.Argument arg = RaidManager.Argument.valueOf(key);
                args.put(arg, item.getSelectedItem());
            }
        }
        
        fireChangeEvent();
    }

    /**
     * Fires a {@code ChangeEvent} to all listeners of this component.
     */
    private void fireChangeEvent() {
        // One ChangeEvent is created lazily, only once a listener exists, and reused for every
        // later notification.
        for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
            if (changeEvent == null)
                changeEvent = new ChangeEvent(this);
            l.stateChanged(changeEvent);
        }
    }
}
