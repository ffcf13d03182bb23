/*
 * Turns a label into a link that opens a new mail message, building a mailto command from the text
 * plus an optional subject.
 */
package com.pelravex.gui;

import com.pelravex.os.OperatingSystem;

import java.awt.event.MouseEvent;
import java.io.IOException;

public class MailHyperlink extends Hyperlink {
    protected String subject = null;

    public MailHyperlink(String emailaddy) {
        super(emailaddy);
    }

    public MailHyperlink(String emailaddy, String subject) {
        super(emailaddy);
        this.subject = subject;
        // Repeated because the super constructor already called this override while subject was
        // still null; e.g. text team with subject Help gives mailto:team?Subject=Help.
        setLaunchCommand(emailaddy);
    }

    protected void setLaunchCommand(String text) {
        launchCommand = "mailto:" + text;
        if (subject != null && !subject.equals(""))
            launchCommand = launchCommand + "?Subject=" + subject;
    }

    protected void this_mouseClicked(MouseEvent e) {

        try {
            OperatingSystem.openMailMessage(launchCommand);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
