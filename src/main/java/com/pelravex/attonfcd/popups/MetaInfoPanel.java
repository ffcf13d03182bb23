/*
 * Shows four caption and value rows for a message. The value labels are created once in the
 * constructor. After that, displayMetaInfo fills them from a PopupData2 and clear empties them,
 * leaving the captions in place. All three must run on the Event Dispatch Thread.
 */
package com.pelravex.attonfcd.popups;

import com.pelravex.service.popups.PopupData2;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DateFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This is the MetaInfoPanel that shows the level, time, adapter and address of
 * a message, one caption and value per row.
 */
class MetaInfoPanel extends JPanel {

    private final JLabel levelLabel;
    private final JLabel timeLabel;
    private final JLabel adapterLabel;
    private final JLabel addressLabel;

    /**
     * Create the MetaInfoPanel JPanel.
     */
    public MetaInfoPanel() {
        super(new GridBagLayout());
        assert SwingUtilities.isEventDispatchThread() :
            "Not on the Event Dispatch Thread";

        levelLabel = addRow(0, "Level:");
        timeLabel = addRow(1, "Time:");
        adapterLabel = addRow(2, "Adapter:");
        addressLabel = addRow(3, "Address:");
    }

    /**
     * Each call builds one row at the given index: a fixed caption in column 0 and a value label
     * in column 1. The value label takes the spare width (weightx 1.0). The returned label is kept
     * so later calls can set its text.
     */
    private JLabel addRow(int row, String caption) {
        JLabel value = new JLabel();

        add(new JLabel(caption), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
                new Insets(2, 5, 2, 5), 0, 0));
        add(value, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets(2, 5, 2, 5), 0, 0));

        return value;
    }

    /**
     * Display the meta information of the specified message.
     *
     * @param data the message
     */
    public void displayMetaInfo(PopupData2 data) {
        assert SwingUtilities.isEventDispatchThread() :
            "Not on the Event Dispatch Thread";

        levelLabel.setText(data.getLevel().toString());
        // getDateTimeInstance uses the default locale's date and time style, so the text follows
        // the host's settings.
        timeLabel.setText(DateFormat.getDateTimeInstance().format(data.getTimestamp()));
        adapterLabel.setText(data.getAdapterString());
        addressLabel.setText(data.getAddressString());
    }

    /**
     * Clear the components of the MetaInfoPanel.
     */
    public void clear() {
        assert SwingUtilities.isEventDispatchThread() :
            "Not on the Event Dispatch Thread";

        // A null text empties the label; the caption next to it stays.
        levelLabel.setText(null);
        timeLabel.setText(null);
        adapterLabel.setText(null);
        addressLabel.setText(null);
    }

}
