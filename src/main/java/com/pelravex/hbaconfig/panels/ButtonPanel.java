package com.pelravex.hbaconfig.panels;

import com.pelravex.hbaconfig.swing.NonScrollingPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

class ButtonPanel extends NonScrollingPanel {
    private final JPanel buttonPanel = new JPanel(new GridBagLayout());

    ButtonPanel(JPanel scrollView) {
        super(new BorderLayout());

        JScrollPane jScrollPane = new JScrollPane(scrollView);
        add(jScrollPane, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
    }

    // Having more than one buttons in the panel with different label sizes
    // will cause the buttons to have different sizes; by forcing all the
    // button sizes to be the same, we solve this cosmetic issue.
    void addButton(JButton jb) {
        // Row 0 with relative columns lays the buttons out left to right in the order they are
        // added.
        buttonPanel.add(jb, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(12, 6, 12, 6), 0, 0));

        Component[] buttons = buttonPanel.getComponents();
        // Every earlier button already has the widest width, so only the first one is compared. A
        // wider new button resizes them all to its size, a narrower one takes the first button's
        // size, and an equal width changes nothing.
        if (buttons.length > 1) {
            Dimension d = jb.getPreferredSize();
            Dimension d2 = buttons[0].getPreferredSize();
            if (d.width > d2.width) {
                for (int cx = 0; cx < buttons.length; cx++)
                    ((JComponent) buttons[cx]).setPreferredSize(d);
            } else if (d.width < d2.width) {
                jb.setPreferredSize(d2);
            }
        }
    }

    boolean containsButton(JButton jb) {
        // This is true only when the button sits directly in the inner button row.
        return jb.getParent() == buttonPanel;
    }
}
