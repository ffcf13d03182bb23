/*
 * Holds a panel with a prompt label and a text field, meant as the message of an option dialog,
 * and reads the field back as an int. While the panel is being built, an ancestor listener is
 * attached. When the field later joins a window, that listener hooks the window's focus events, so
 * the field can take the focus from the dialog's default button.
 */
package com.pelravex.attonfcd.popups;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * This is the IntegerInputPanel that prompts the user for a number, shown as
 * the message of an option dialog.
 */
class IntegerInputPanel extends JPanel {

    private final JTextField valueField;

    /**
     * Create the IntegerInputPanel JPanel.
     *
     * @param prompt the text shown above the input field
     * @param initialValue the text the input field starts with
     */
    public IntegerInputPanel(String prompt, String initialValue) {
        // Single column: the label is in row 0 and the field in row 1, and only the field
        // stretches horizontally (weightx 1.0).
        super(new GridBagLayout());
        assert SwingUtilities.isEventDispatchThread() :
            "Not on the Event Dispatch Thread";

        // The field is 10 columns wide and starts with initialValue.
        valueField = new JTextField(initialValue, 10);
        // The field takes the focus from the dialog's initial button once the dialog holding it
        // gets the focus
        valueField.addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent e) {
                // The window is looked up only once the field is in a hierarchy; before that,
                // getWindowAncestor has no dialog to return.
                SwingUtilities.getWindowAncestor(valueField).addWindowFocusListener(new WindowAdapter() {
                    @Override
                    public void windowGainedFocus(WindowEvent we) {
                        valueField.requestFocusInWindow();
                    }
                });
            }

            @Override
            public void ancestorRemoved(AncestorEvent e) {
            }

            @Override
            public void ancestorMoved(AncestorEvent e) {
            }
        });

        add(new JLabel(prompt), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        add(valueField, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), 0, 0));
    }

    /**
     * Return the number entered by the user.
     *
     * @return the number, or -1 if the entry is empty or not a number
     */
    public int getValue() {
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42; an empty field or "4x" gives -1.
            return Integer.parseInt(valueField.getText().trim());
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    public void setValue(String value) {
        valueField.setText(value);
    }

    /**
     * Select the entered text so that it can be retyped.
     */
    public void selectValue() {
        valueField.selectAll();
    }

}
