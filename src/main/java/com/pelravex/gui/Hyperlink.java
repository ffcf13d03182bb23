package com.pelravex.gui;

import com.pelravex.os.OperatingSystem;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JLabel;

// Simple strings, such as web pages ones, get turned into launchable links. Btw, this
// class is for website links.
public class Hyperlink extends JLabel {
    // What to execute when clicked
    protected String launchCommand = null;

    /**
     * The given text is both shown and launched when clicked.
     */
    public Hyperlink(String text) {
        super(text);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Required. JLabel's constructor already called the overridden setText, but the
        // launchCommand field initializer then reset it to null.
        setLaunchCommand(text);
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                this_mouseClicked(e);
            }
        });
    }

    // set the text of this link
    public void setText(String text) {
        // Shown as an HTML anchor whose href and visible text are both the raw text.
        super.setText("<html><a href=\"" + text + "\">" + text + "</a></html>");
        setLaunchCommand(text);
    }

    // Set what happens when this link is clicked
    protected void setLaunchCommand(String text) {
        launchCommand = text;
    }

    // Handles mouse clicks on this link
    protected void this_mouseClicked(MouseEvent e) {
        // try launching the web page
        try {
            // A failed launch is only printed.
            OperatingSystem.openWebPage(launchCommand);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
