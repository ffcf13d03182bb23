/*
 * Wraps a SwingX JXLoginPane in a JDialog. showLoginDialog builds a dialog for a Dialog owner,
 * hands the LoginService to its pane and returns the pane's status as it stands right after the
 * service is set.
 */
package com.pelravex.hbaconfig;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;

import org.jdesktop.swingx.JXLoginDialog;
import org.jdesktop.swingx.JXLoginPane;
import org.jdesktop.swingx.auth.LoginService;

/**
 * Dialog holding a JXLoginPane.
 */

public class LoginDialog extends JDialog
  //=====================================
{
    /**
     * Each dialog creates and owns its own pane.
     */
    private JXLoginPane pane = new JXLoginPane();

    protected LoginDialog(Dialog owner, String title, boolean modal)
    //==============================================================
    {
        super(owner, title, modal);
        JXLoginDialog dlg = null;
    }

    /**
     * Constructors are protected, so outside this package and its subclasses the dialog is reached
     * through showLoginDialog.
     */
    protected LoginDialog(Frame owner, String title, boolean modal)
    //=============================================================
    {
        super(owner, title, modal);
    }

    public static JXLoginPane.Status showLoginDialog(Dialog owner, String title, boolean modal, LoginService service)
    //================================================================================================================
    {
        LoginDialog dlg = new LoginDialog(owner, title, modal);

        dlg.pane.setLoginService(service);

        return dlg.pane.getStatus();
    }
}
