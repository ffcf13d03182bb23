/*
 * Shows a message's text in a read-only, word-wrapped text area inside a scroll pane, replacing
 * the previous text on each call.
 */
package com.pelravex.attonfcd.popups;

import com.pelravex.service.popups.PopupData2;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * This is the MessagePanel that displays the text of a message in a
 * read-only, scrollable area.
 */
class MessagePanel extends JPanel {

    private final JTextArea messageArea;

    /**
     * Create the MessagePanel JPanel.
     */
    public MessagePanel() {
        super(new BorderLayout());
        assert SwingUtilities.isEventDispatchThread() :
            "Not on the Event Dispatch Thread";

        messageArea = new JTextArea(6, 40);
        messageArea.setEditable(false);
        messageArea.setLineWrap(true);
        messageArea.setWrapStyleWord(true);

        add(new JScrollPane(messageArea), BorderLayout.CENTER);
    }

    /**
     * Display the text of the specified message.
     *
     * @param data the message
     */
    public void displayMessage(PopupData2 data) {
        assert SwingUtilities.isEventDispatchThread() :
            "Not on the Event Dispatch Thread";

        messageArea.setText(data.getMessageString());
        // setText leaves the caret at the end of the text, which scrolls a long message to its
        // bottom; moving the caret to 0 shows the start.
        messageArea.setCaretPosition(0);
    }

}
