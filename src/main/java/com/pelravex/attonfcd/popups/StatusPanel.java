package com.pelravex.attonfcd.popups;

import com.pelravex.attonfcd.images.ImageCache;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This is the StatusPanel that displays an informational message to the user,
 * next to the "Blue-i" icon. The message can be shown as a hyperlink, in which
 * case mouse listeners added to this panel receive clicks on the message.
 */
class StatusPanel extends JPanel {

    private final JLabel iconLabel;
    private final JLabel messageArea;

    /**
     * Create the StatusPanel JPanel.
     */
    public StatusPanel() {
        super(new GridBagLayout());
        assert SwingUtilities.isEventDispatchThread() :
            "Not on the Event Dispatch Thread";

        iconLabel = new JLabel();
        messageArea = new JLabel();

        add(iconLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        add(messageArea, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(5, 0, 5, 5), 0, 0));
    }

    // Mouse listeners go to the message area rather than the whole panel
    @Override
    public synchronized void addMouseListener(MouseListener l) {
        messageArea.addMouseListener(l);
    }

    @Override
    public synchronized void removeMouseListener(MouseListener l) {
        messageArea.removeMouseListener(l);
    }

    /**
     * Clear the components of the StatusPanel as necessary.
     */
    public void clear() {
        assert SwingUtilities.isEventDispatchThread() :
            "Not on the Event Dispatch Thread";

        // Resets the hand cursor set by the hyperlink style so the cleared label no longer looks
        // clickable.
        iconLabel.setIcon(null);
        messageArea.setText(null);
        messageArea.setToolTipText(null);
        messageArea.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Display the specified message, with the components to be used as follows:
     * <p>
     * <ul>
     * <li>iconLabel will be used for the "Blue-i" icon</li>
     * <li>messageArea will be used to display a message indicating that there's
     * a new message</li>
     * </ul>
     *
     * @param message the text to show
     * @param hyperlink whether the text is shown as a clickable hyperlink
     */
    public void displayMessage(String message, boolean hyperlink) {
        assert SwingUtilities.isEventDispatchThread() :
            "Not on the Event Dispatch Thread";

        // This tooltip is set in both branches, even when the message is not shown as a link.
        final String toolTip = "Click to view the first new message";

        iconLabel.setIcon(ImageCache.getSmallBlueIIcon());

        if (hyperlink) {
            // JLabel renders text wrapped in <html> as HTML. The underline, blue foreground and
            // hand cursor together make it look like a link.
            messageArea.setText("<html><u>" + message + "</u></html>");
            messageArea.setToolTipText(toolTip);
            messageArea.setForeground(Color.BLUE);
            messageArea.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else {
            messageArea.setText(message);
            messageArea.setToolTipText(toolTip);
        }
    }

}
