/*
 * Lays out four navigation buttons in a row with a position label in the middle. One shared
 * ActionListener maps each press to the matching ButtonEventListener method for every registered
 * listener. The buttons start disabled, and the owner turns each on or off through its setter. The
 * owner also keeps the label current with updateIndex or updateTotal. The last index shown is
 * remembered so that a new total can be shown without changing the position.
 */
package com.pelravex.attonfcd.popups;

import com.pelravex.attonfcd.images.ImageCache;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * This is the NavigationPanel with the rewind, reverse, forward and fast
 * forward buttons around a "Message n of m" label. Presses are passed on to
 * the registered ButtonEventListeners.
 */
class NavigationPanel extends JPanel {

    private final JButton rewindButton;
    private final JButton reverseButton;
    private final JButton forwardButton;
    private final JButton fastForwardButton;
    private final JLabel positionLabel;
    /**
     * Listeners are kept by type here, and getListeners hands back an array for each press.
     */
    private final EventListenerList listeners = new EventListenerList();
    /**
     * Holds the index given to the latest updateIndex call, so that updateTotal can reuse it.
     */
    private int index;

    /**
     * Create the NavigationPanel JPanel.
     */
    public NavigationPanel() {
        super(new GridBagLayout());
        assert SwingUtilities.isEventDispatchThread() :
            "Not on the Event Dispatch Thread";

        ActionListener buttonListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The button fields are read only when a press happens, after the constructor has
                // assigned them.
                for (ButtonEventListener l : listeners.getListeners(ButtonEventListener.class)) {
                    if (e.getSource() == rewindButton) {
                        l.rewindButtonPressed();
                    } else if (e.getSource() == reverseButton) {
                        l.reverseButtonPressed();
                    } else if (e.getSource() == forwardButton) {
                        l.forwardButtonPressed();
                    } else {
                        l.fastForwardButtonPressed();
                    }
                }
            }
        };

        // The buttons take columns 0, 1, 3 and 4, and the label takes column 2, so the label sits
        // between the back and forward pairs.
        rewindButton = createButton(ImageCache.getBlueBackArrowWithLineIcon(),
                "First message", buttonListener, 0);
        reverseButton = createButton(ImageCache.getBlueBackArrowIcon(),
                "Previous message", buttonListener, 1);
        positionLabel = new JLabel();
        forwardButton = createButton(ImageCache.getBlueForwardArrowIcon(),
                "Next message", buttonListener, 3);
        fastForwardButton = createButton(ImageCache.getBlueForwardArrowWithLineIcon(),
                "Last message", buttonListener, 4);

        add(positionLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(5, 10, 5, 10), 0, 0));
    }

    private JButton createButton(Icon icon, String toolTip,
            ActionListener listener, int column) {
        JButton button = new JButton(icon);

        button.setToolTipText(toolTip);
        // Every button starts disabled and stays so until its setter is called.
        button.setEnabled(false);
        button.addActionListener(listener);
        add(button, new GridBagConstraints(column, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(5, 2, 5, 2), 0, 0));

        return button;
    }

    public void addButtonListener(ButtonEventListener listener) {
        listeners.add(ButtonEventListener.class, listener);
    }

    /**
     * Show a new total while keeping the displayed position.
     *
     * @param total the number of messages
     */
    public void updateTotal(int total) {
        // After updateIndex(3, 10), updateTotal(12) shows "Message 3 of 12".
        updateIndex(index, total);
    }

    /**
     * Show the position of the displayed message.
     *
     * @param index the 1-based position of the displayed message
     * @param total the number of messages
     */
    public void updateIndex(int index, int total) {
        assert SwingUtilities.isEventDispatchThread() :
            "Not on the Event Dispatch Thread";

        this.index = index;
        // There is no range check, so updateIndex(0, 0) shows "Message 0 of 0".
        positionLabel.setText("Message " + index + " of " + total);
    }

    public void setRewindButtonEnabled(boolean enabled) {
        rewindButton.setEnabled(enabled);
    }

    public void setReverseButtonEnabled(boolean enabled) {
        reverseButton.setEnabled(enabled);
    }

    public void setForwardButtonEnabled(boolean enabled) {
        forwardButton.setEnabled(enabled);
    }

    public void setFastForwardButtonEnabled(boolean enabled) {
        fastForwardButton.setEnabled(enabled);
    }

    /**
     * Receives the presses of the navigation buttons.
     */
    public interface ButtonEventListener extends EventListener {

        void rewindButtonPressed();

        void reverseButtonPressed();

        void forwardButtonPressed();

        void fastForwardButtonPressed();

    }

}
