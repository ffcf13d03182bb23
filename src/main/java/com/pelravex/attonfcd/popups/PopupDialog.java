package com.pelravex.attonfcd.popups;

import com.pelravex.attonfcd.images.ImageCache;
import com.pelravex.service.popups.PopupData2;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class PopupDialog {

    /**
     * The GUI elements for the PopupDialog.
     */
    private final JFrame frame;
    private final JPanel mainPanel;
    private final MetaInfoPanel metaInfoPanel;
    private final MessagePanel messagePanel;
    private final NavigationPanel navigationPanel;
    private final StatusPanel statusPanel;
    private final JButton gotoButton;
    private final JButton closeButton;

    /**
     * The is the StatusPanel's {@code MouseListener} for handling clicks when
     * more than one new message is waiting. When displayed and a click is
     * registered in the StatusPanel's message area, this MouseListener will
     * display the next unviewed message in the queue.
     */
    private final MouseListener statusPanelMouseListener;
    private boolean statusPanelMlAdded;

    /**
     * The messageQueue is used to store messages in the order in which they
     * come in. The messageIndex is used to specify which message element in the
     * queue is being currently viewed by the user.
     */
    private final List<PopupData2> messageQueue;
    /**
     * messageIndex is the queue position on screen, and -1 means nothing has been shown.
     * lastViewedIndex is the highest position ever shown; it only grows until cleanup.
     */
    private volatile int messageIndex;
    private volatile int lastViewedIndex;

    /**
     * Construct the PopupDialog. This enforces minimal GUI creation responsible
     * by the constructor of this class. Note that the listener for the
     * NavigationPanel is handled here.
     */
    public PopupDialog() {
        assert SwingUtilities.isEventDispatchThread() :
            "Not on the Event Dispatch Thread";

        frame = new JFrame("ATTO Notification Service");
        mainPanel = new JPanel(new GridBagLayout());
        metaInfoPanel = new MetaInfoPanel();
        messagePanel = new MessagePanel();
        navigationPanel = new NavigationPanel();
        statusPanel = new StatusPanel();
        gotoButton = new JButton(new GotoButtonAction());
        // Its preferred size is taken from gotoButton, so the two buttons in the button panel
        // always match in size.
        closeButton = new JButton(new CloseButtonAction()) {
            // This has to have the exact size of the gotoButton
            @Override
            public Dimension getPreferredSize() {
                return gotoButton.getPreferredSize();
            }
        };
        statusPanelMouseListener = new StatusPanelMouseListener();
        // Tracks whether statusPanelMouseListener is attached. Attaching it twice would make one
        // click advance two messages.
        statusPanelMlAdded = false;

        // The queue stores released messages
        messageQueue = Collections.synchronizedList(new LinkedList<PopupData2>());
        messageIndex = -1;
        lastViewedIndex = -1;

        // Add the ButtonListener to the NavigationPanel
        navigationPanel.addButtonListener(new ButtonListener());

        // Configure the frame. We'll add the WindowListener later.
        mainPanel.add(metaInfoPanel, new GridBagConstraints(0, 0, 0, 1, 0.4,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(10, 10, 5, 10), 0, 0));
        mainPanel.add(messagePanel, new GridBagConstraints(0, 1, 0, 1, 0.5,
                1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 10, 0, 10), 0, 0));
        mainPanel.add(navigationPanel, new GridBagConstraints(0, 2, 0, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 10, 5, 10), 0, 0));
        mainPanel.add(new JSeparator(), new GridBagConstraints(0, 3, 0, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 10, 5, 10), 0, 0));
        mainPanel.add(statusPanel, new GridBagConstraints(0, 4, 1, 1, 0.1, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 10, 5, 10), 0, 0));
        mainPanel.add(initButtonPanel(), new GridBagConstraints(1, 4, 1, 1, 0.0,
                0.0, GridBagConstraints.FIRST_LINE_END, GridBagConstraints.BOTH,
                new Insets(5, 10, 10, 10), 0, 0));

        // Closing the window does nothing by itself, so it always goes through cleanup(), the same
        // as the Close button.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                cleanup();
            }
        });
        frame.setIconImage(ImageCache.getSmallAttoIcon().getImage());
        frame.add(mainPanel);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setAlwaysOnTop(true);
    }

    /**
     * Act as the delivery point for new messages, taking the following actions
     * as needed:
     * <ol>
     * <li>Add the message to the messageQueue.</li>
     * <li>If the dialog is not visible, display the new message in the main
     * panel and setVisible(true).</li>
     * <li>If the user is currently looking at the last available message,
     * display the new message in the main panel.</li>
     * <li>If the user is not, indicate to the user that there's a new message
     * waiting.</li>
     * </ol>
     *
     * @param message the message to deliver
     * @throws IllegalArgumentException if {@code message} is {@code null}
     */
    public void displayMessage(final PopupData2 message) {
        // Checked on the caller's thread so the exception reaches the caller instead of being
        // thrown on the Event Dispatch Thread.
        if (message == null) {
            throw new IllegalArgumentException("The message cannot be null");
        }
        // Queue and GUI updates are deferred to the Event Dispatch Thread; the private
        // displayMessage(int) and the panels assert this.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                messageQueue.add(message);

                if (frame.isVisible()) {
                    // If we only have 1 new message, then display it
                    if (messageQueue.size() - messageIndex == 2) {
                        displayMessage(messageQueue.size() - 1);
                    } else {
                        navigationPanel.updateTotal(messageQueue.size());
                        statusPanel.displayMessage(
                                "New message(s) available", true);
                        updateButtonState();
                        // The listener is added once per run of unseen messages and removed when
                        // the newest message is displayed.
                        if (!statusPanelMlAdded) {
                            statusPanel.addMouseListener(statusPanelMouseListener);
                            statusPanelMlAdded = true;
                        }
                    }
                } else {
                    // A hidden frame has no current position, so the newest message is shown.
                    // After cleanup() this is index 0.
                    displayMessage(messageQueue.size() - 1);
                    frame.setVisible(true);
                }
            }
        });
    }

    /**
     * Update all of the relevant panels based on the message at the
     * specified index. It is assumed that the index lies in the appropriate
     * range.
     *
     * @param index the position of the message in the queue
     */
    private void displayMessage(int index) {
        assert SwingUtilities.isEventDispatchThread() :
            "Not on the Event Dispatch Thread";

        // index must be in [0, size - 1]; otherwise get throws IndexOutOfBoundsException.
        PopupData2 data = messageQueue.get(index);
        messageIndex = index;
        // Going back never lowers lastViewedIndex, so the status-panel click keeps moving forward
        // from the furthest message seen.
        if (messageIndex > lastViewedIndex) {
            lastViewedIndex = messageIndex;
        }

        // Clear the StatusPanel if we've displayed the most recent message
        if (messageIndex == messageQueue.size() - 1) {
            statusPanel.clear();
            if (statusPanelMlAdded) {
                statusPanel.removeMouseListener(statusPanelMouseListener);
                statusPanelMlAdded = false;
            }
        }

        // Must come after messageIndex is set, because the button state is derived from it.
        updateButtonState();
        metaInfoPanel.displayMetaInfo(data);
        messagePanel.displayMessage(data);
        // The navigation panel is given a 1-based position; index 0 in a queue of 3 is passed as 1
        // and 3.
        navigationPanel.updateIndex(index + 1, messageQueue.size());
    }

    /**
     * Configure the enabled/disabled state of the navigation buttons based on
     * the current value of {@code messageIndex}.
     */
    private void updateButtonState() {
        assert SwingUtilities.isEventDispatchThread() :
            "Not on the Event Dispatch Thread";

        // One message leaves all buttons disabled. At the first message only forward and
        // fast-forward are enabled; at the last only rewind and reverse are enabled.
        if (messageIndex == 0 && messageQueue.size() == 1) {
            setButtonState(false, false, false, false);
        } else if (messageIndex == 0) {
            setButtonState(false, false, true, true);
        } else if (messageIndex == messageQueue.size() - 1) {
            setButtonState(true, true, false, false);
        } else {
            setButtonState(true, true, true, true);
        }
    }

    /**
     * Configure the enabled/disabled state of the navigation buttons directly
     * with the booleans provided.
     *
     * @param rewindButton whether the rewind button is enabled
     * @param reverseButton whether the reverse button is enabled
     * @param forwardsButton whether the forward button is enabled
     * @param fastForwardsButton whether the fast forward button is enabled
     */
    private void setButtonState(boolean rewindButton, boolean reverseButton,
            boolean forwardsButton, boolean fastForwardsButton) {
        assert SwingUtilities.isEventDispatchThread() :
            "Not on the Event Dispatch Thread";

        navigationPanel.setRewindButtonEnabled(rewindButton);
        navigationPanel.setReverseButtonEnabled(reverseButton);
        navigationPanel.setForwardButtonEnabled(forwardsButton);
        navigationPanel.setFastForwardButtonEnabled(fastForwardsButton);
    }

    /**
     * Cleanup the dialog as needed, disposing of the frame in a way that the
     * returned resources may be garbage collected. Also reset any relevant
     * variables as necessary.
     */
    private void cleanup() {
        assert SwingUtilities.isEventDispatchThread() :
            "Not on the Event Dispatch Thread";

        // dispose() releases the native window resources. The next displayMessage call finds the
        // frame not visible and shows it again.
        frame.setVisible(false);
        frame.dispose();
        metaInfoPanel.clear();
        statusPanel.clear();
        // Emptying the queue and resetting both indexes to -1 means the next message starts a
        // fresh queue at index 0.
        messageQueue.clear();
        messageIndex = -1;
        lastViewedIndex = -1;
    }

    /**
     * Initialize the panel that contains the 2 buttons, the Goto button and the
     * Close button.
     *
     * @return the panel holding both buttons
     */
    private JPanel initButtonPanel() {
        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(gotoButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        panel.add(closeButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));

        return panel;
    }

    /**
     * This is the AbstractAction for the "Close" button, which vanishes all of
     * the messages from the message queue.
     */
    private class CloseButtonAction extends AbstractAction {

        public CloseButtonAction() {
            super("Close");
            putValue(AbstractAction.SHORT_DESCRIPTION,
                    "Closes this dialog and dismisses all messages");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            cleanup();
        }

    }

    /**
     * This is the AbstractAction for the "Goto" button, which allows the user
     * to navigate to any specified index in the message queue via an
     * IntegerInputPanel.
     */
    private class GotoButtonAction extends AbstractAction {

        public GotoButtonAction() {
            super("Go To...");
            putValue(AbstractAction.SHORT_DESCRIPTION,
                    "Opens a prompt to navigate to a specific message");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The upper bound is fixed when the prompt opens and is also the prefilled value, so
            // the default choice is the newest message.
            final int max = messageQueue.size();
            String prompt = "Please enter an index from " + 1 + " to " + max + ":";
            String[] options = new String[]{"Ok", "Cancel"};
            IntegerInputPanel inputPanel = new IntegerInputPanel(prompt,
                    Integer.toString(max));
            int option;
            int index;

            // The prompt repeats until the user cancels or enters an index within 1 to max. An
            // invalid entry keeps the prompt open with the text selected for retyping.
            while (true) {
                option = JOptionPane.showOptionDialog(frame, inputPanel,
                        "Enter Index", JOptionPane.YES_NO_OPTION,
                        JOptionPane.PLAIN_MESSAGE, null, options, options[0]);

                // Leave if the user did not choose "Ok"
                if (option != 0) {
                    return;
                }

                // Get the value input by the user
                index = inputPanel.getValue();

                // A value of -1 from the input panel is reported as a null entry, and the field is
                // refilled with max.
                if (index == -1) {
                    JOptionPane.showMessageDialog(frame,
                            "An index of (null) is not allowed",
                            "Invalid Index", JOptionPane.ERROR_MESSAGE);
                    inputPanel.setValue(Integer.toString(max));
                    inputPanel.selectValue();
                    continue;
                }

                // Validate the index parameter
                if (index < 1) {
                    JOptionPane.showMessageDialog(frame,
                            "The index cannot be less than 1",
                            "Invalid Index", JOptionPane.ERROR_MESSAGE);
                    inputPanel.selectValue();
                    continue;
                }

                if (index > max) {
                    JOptionPane.showMessageDialog(frame,
                            "The index cannot be greater than " + max,
                            "Invalid Index", JOptionPane.ERROR_MESSAGE);
                    inputPanel.selectValue();
                    continue;
                }

                break;
            }
            // Converts the 1-based entry to a queue position; an entry of 3 displays index 2.
            displayMessage(--index);
        }

    }

    /**
     * The default ButtonEventListener to use with the {@code NavigationPanel}.
     * This is responsible for updating the appropriate {@code messageIndex} and
     * calling {@code displayMessage(messageIndex)}.
     */
    private class ButtonListener implements NavigationPanel.ButtonEventListener {

        @Override
        public void rewindButtonPressed() {
            messageIndex = 0;
            displayMessage(messageIndex);
        }

        @Override
        public void reverseButtonPressed() {
            // The pre-decrement changes messageIndex before displayMessage runs. Staying in range
            // relies on updateButtonState disabling reverse at index 0 and forward at the last
            // message.
            displayMessage(--messageIndex);
        }

        @Override
        public void forwardButtonPressed() {
            displayMessage(++messageIndex);
        }

        @Override
        public void fastForwardButtonPressed() {
            messageIndex = messageQueue.size() - 1;
            displayMessage(messageIndex);
        }

    }

    /**
     * This is the {@code MouseListener} that is used to click in order to view
     * the next unseen message when more than one new message is waiting (i.e.,
     * more than the new message that can be viewed in the main panel). A view
     * to the next new message will be shown every time the user clicks on the
     * status panel.
     */
    private class StatusPanelMouseListener implements MouseListener {

        @Override
        public void mouseClicked(MouseEvent e) {
            // Shows the message after the furthest one seen, not after the current one. For
            // example, with lastViewedIndex 4 and the user back at 1, a click shows 5. The
            // listener is attached only while such a message exists.
            displayMessage(++lastViewedIndex);
        }

        @Override
        public void mousePressed(MouseEvent e) {
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

    }

}
