package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The {@code RaidGroupInitPanel} is a panel displaying the types of
 * initialization supported on a {@link RaidGroup}.
 */
public final class RaidGroupInitPanel extends JPanel {
    
    /**
     * Can be null when the look and feel defines no such key.
     */
    private static final Color DISABLED_COLOR = UIManager.getColor("Label.disabledForeground");
    
    private final ButtonGroup initTypeGroup = new ButtonGroup();
    private final JRadioButton initTypeAdv = new JRadioButton("Advanced");
    private final JRadioButton initTypeExp = new JRadioButton("Express");

    private ChangeEvent changeEvent = null;
    /**
     * Stays null until a button is selected, which happens only through a default or the user.
     */
    private RaidGroup.Initialization initType = null;

    /**
     * Creates a {@code RaidGroupInitPanel} using the supplied {@link
     * RaidManager} for availability verification.  The options are enabled
     * according to the type, and if a default {@code Initialization} is found
     * in the defaults, it is selected.
     *
     * @param manager current manager
     * @param type    target level
     */
    public RaidGroupInitPanel(RaidManager manager, RaidGroup.Type type) {
        super(new GridBagLayout());
        
        RaidManager.Parameters params = manager.getParameters();
        RaidGroup.Initialization init = params.getDefaults().getDefaultInitialization();
        // The border title is greyed when the defaults name no initialization.
        init(init != null);
        
        // Support depends on the RAID type. A default can still select a disabled button.
        initTypeAdv.setEnabled(params.isSupported(type, RaidGroup.Initialization.ADVANCED));
        initTypeExp.setEnabled(params.isSupported(type, RaidGroup.Initialization.EXPRESS));
        
        // No change listener can be registered yet, so this only sets initType.
        if (init != null)
            setSelectedType(init);
    }

    /**
     * Creates a {@code RaidGroupInitPanel} using the supplied {@link RaidGroup}
     * for availability verification.  The options are enabled according to
     * the group, and if a default {@code Initialization} is found in the
     * defaults, it is selected.
     *
     * @param group current group
     */
    public RaidGroupInitPanel(RaidGroup group) {
        super(new GridBagLayout());
        
        RaidManager.Parameters params = group.getManager().getParameters();
        RaidGroup.Initialization init = params.getDefaults().getDefaultInitialization();
        init(init != null);
        
        // Same as the type constructor, but support is checked against an existing group.
        initTypeAdv.setEnabled(params.isSupported(group, RaidGroup.Initialization.ADVANCED));
        initTypeExp.setEnabled(params.isSupported(group, RaidGroup.Initialization.EXPRESS));
        
        if (init != null)
            setSelectedType(init);
    }

    /**
     * Common initialization method.
     *
     * @param enabled whether or not the border title is drawn in the enabled
     *                color
     */
    private void init(boolean enabled) {
        GridBagConstraints gbc = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);
        
        TitledBorder border = BorderFactory.createTitledBorder("Initialize");
        if (!enabled && DISABLED_COLOR != null)
            border.setTitleColor(DISABLED_COLOR);
        setBorder(border);
        
        add(initTypeAdv, gbc);
        add(initTypeExp, gbc);

        // Action commands must be Initialization names, since selectionChanged passes them to
        // valueOf.
        initTypeAdv.getModel().setActionCommand(RaidGroup.Initialization.ADVANCED.name());
        initTypeExp.getModel().setActionCommand(RaidGroup.Initialization.EXPRESS.name());

        initTypeAdv.setToolTipText("<html>Recommended for new drives. Advanced Initialization erases and verifies the<br>drive media. The RAID Group is unavailable until the operation completes.</html>");
        initTypeExp.setToolTipText("<html>Advanced Initialization is recommended for new drives.  Express Initialization<br>performs a background initialization when required. The RAID Group is immediately<br>available for use.</html>");

        initTypeGroup.add(initTypeAdv);
        initTypeGroup.add(initTypeExp);

        ItemListener l = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                selectionChanged(e);
            }
        };
        
        initTypeAdv.addItemListener(l);
        initTypeExp.addItemListener(l);
    }

    /**
     * Returns the current {@code RaidGroup.Initialization} type used by this
     * component.
     *
     * @return selected type
     */
    public RaidGroup.Initialization getSelectedType() {
        return initType;
    }

    /**
     * Sets this component's selected {@code RaidGroup.Initialization} type.
     *
     * @param init initialization type
     * 
     * @see #getSelectedType()
     */
    public void setSelectedType(RaidGroup.Initialization init) {
        // Selecting a button that is already selected fires no event. null or any other value
        // throws.
        if (init == RaidGroup.Initialization.ADVANCED)
            initTypeAdv.setSelected(true);
        else if (init == RaidGroup.Initialization.EXPRESS)
            initTypeExp.setSelected(true);
        else
            throw new IllegalArgumentException("Unknown initialization type: "+init);
    }

    /**
     * Adds a change listener to the component.  When the selected
     * initialization type changes, the registered listeners will be notified.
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
     * the selected initialization type and notifies the change listeners.
     *
     * @param e selection event
     */
    private void selectionChanged(ItemEvent e) {
        // Only SELECTED is handled, so switching buttons gives one notification rather than two.
        AbstractButton item = (AbstractButton)e.getItem();
        if (e.getStateChange() == ItemEvent.SELECTED) {
            String cmd = item.getModel().getActionCommand();
            initType = RaidGroup.Initialization.valueOf(cmd);
            fireChangeEvent();
        }
    }

    /**
     * Fires a {@code ChangeEvent} to all listeners of this component.
     */
    private void fireChangeEvent() {
        // One ChangeEvent is created lazily and reused for all listeners.
        for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
            if (changeEvent == null)
                changeEvent = new ChangeEvent(this);
            l.stateChanged(changeEvent);
        }
    }
}
