package com.pelravex.attonfcd.statusbar.menu;

import com.pelravex.attonfcd.AttonfcdApp;

import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

class ExitMenuItem extends MenuItem implements ActionListener {
    
    private static final String LABEL = "Exit";
    
    /**
     * Creates a new instance of this MenuItem subclass.
     */
    public ExitMenuItem() {
        super(LABEL);
        addActionListener(this);
    }

    /**
     * Invoked when the user selects the <br>"Exit"<br> menuitem displayed in the popup menu.
     * This method asks the user to confirm the decision to close the application,
     * exiting if the user chooses "yes".
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // %n inserts the platform line separator, which splits the message into two lines.
        String question = String.format("Are you certain you would like to exit?%nNotifications will be unavailable after exiting."); //$NON-NLS-1$
        // A null parent centres the dialog on the screen. The call blocks until the user answers.
        int option = JOptionPane.showConfirmDialog(null, question, "Confirm Exit",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        
        // Closing the dialog returns CLOSED_OPTION, which is treated like "no".
        if (option == JOptionPane.YES_OPTION) {
            AttonfcdApp.exit(0);
        }
    }

}
