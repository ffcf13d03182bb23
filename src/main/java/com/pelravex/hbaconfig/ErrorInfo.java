/*
 * Turns a failed connection attempt into a title, a one-line message and optional detail lines,
 * then shows them in a modal error dialog and logs the failure. The factory sorts the exception by
 * type, and for some types by its message text, into friendly wording. Anything it does not
 * recognise gets a generic message, with the exception's own text as the only detail. The error is
 * logged before the dialog is shown.
 */
package com.pelravex.hbaconfig;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JOptionPane;

public class ErrorInfo
{
    // ------------------
    // Section - Instance
    // ------------------

    private final String title;
    private final String message;
    /**
     * Extra lines shown under the message; null means the dialog shows the message alone.
     */
    private final String[] details;
    /**
     * Kept only so the logger can record the stack trace.
     */
    private final Throwable thrown;



    // ---------------------------
    // Section - Construction APIs
    // ---------------------------

    private ErrorInfo(
        String title,
        String message,
        String[] details,
        Throwable thrown)
    {
        this.title = title;
        this.message = message;
        this.details = details;
        this.thrown = thrown;
    }

    /**
     * Both arguments must be non-null, because the host name, the port and the exception message
     * are always read. A null throwable matches no type test and then fails in the fallback.
     */
    public static ErrorInfo newConnectError(
        InetSocketAddress remote,
        Throwable thrown)
    {
        String msg = null;
        String[] details = null;

        // ConnectException is tested first because it is also a SocketException and would
        // otherwise be caught by the broader branch below. A ConnectException whose text has
        // neither "refused" nor "timed out" leaves msg null and falls to the generic wording.
        if (thrown instanceof ConnectException)
        {
            String exMsg = thrown.getMessage();
            if (exMsg != null && exMsg.contains("refused"))
            {
                msg =
                    (
                        "The connection to \"" +
                        remote.getHostName() +
                        ":" +
                        remote.getPort() +
                        "\" was refused."
                    );

                details = new String[]
                {
                    "Please make sure the agent is running on that port, and that",
                    "the port is not being blocked by the remote machine's firewall."
                };
            }
            else
            if (exMsg != null && exMsg.contains("timed out"))
            {
                msg =
                    (
                        "The connection to \"" +
                        remote.getHostName() +
                        ":" +
                        remote.getPort() +
                        "\" timed out."
                    );

                details = new String[]
                {
                    "Please make sure the address exists, and that the port is not",
                    "being blocked by the remote machine's firewall."
                };
            }
        }
        else
        if (thrown instanceof SocketException && !(thrown instanceof NoRouteToHostException))
        {
            String exMsg = thrown.getMessage();
            if (exMsg != null && exMsg.contains("Network is unreachable"))
            {
                msg =
                    (
                        "The network for \"" +
                        remote.getHostName() +
                        "\" is unreachable."
                    );

                details = new String[]
                {
                    "Please make sure the address is valid and the network",
                    "is properly configured."
                };
            }
        }
        else
        if (thrown instanceof NoRouteToHostException)
        {
            msg =
                (
                    "The host \"" +
                    remote.getHostName() +
                    "\" is unreachable."
                );

            details = new String[]
            {
                "Please make sure the address is valid and the network",
                "is properly configured."
            };
        }
        else
        if (thrown instanceof UnknownHostException)
        {
            msg =
                (
                    "The host name \"" +
                    remote.getHostName() +
                    "\" could not be resolved."
                );

            details = new String[]
            {
                "Please make sure the host name is correct, or use a valid",
                "IP address."
            };
        }

        // The fallback for anything unmatched. Example: a SocketException with the text
        // "Connection reset" has no matching phrase, so the detail becomes "Connection reset." and
        // the message reads "The connection to host:port failed."
        if (msg == null)
        {
            String detail = thrown.getMessage();
            if (detail == null || detail.length() == 0)
            {
                // With no text to show, toString gives at least the exception's class name.
                detail = thrown.toString();
            }
            else
            if (!detail.endsWith("."))
            {
                detail += ".";
            }

            msg =
                (
                    "The connection to " +
                    remote.getHostName() +
                    ":" +
                    remote.getPort() +
                    " failed."
                );

            details = new String[] {detail};
        }

        // The title is the same for every case; only the message and details vary.
        return new ErrorInfo("Connection Error", msg, details, thrown);
    }



    // --------------------------
    // Section - Behavioural APIs
    // --------------------------

    public String getMessage()
    {
        return message;
    }



    // -------------
    // Section - API
    // -------------

    public void showDialogBox()
    {
        Object msg;

        if (details != null)
        {
            // The message, a spacer, then the detail lines..

            Object[] content = new Object[2 + details.length];
            content[0] = message;
            content[1] = Box.createHorizontalStrut(8);
            System.arraycopy(details, 0, content, 2, details.length);
            msg = content;
        }
        else
        {
            msg = message;
        }

        // Logged before the dialog opens, because the modal dialog blocks this thread until the
        // user closes it.
        Logger.getLogger("com.pelravex.hbaconfig.status").log(
            Level.WARNING, message, thrown);

        // A null parent centres the dialog on the screen rather than over a window.
        JOptionPane.showMessageDialog(
            null,
            msg,
            title,
            JOptionPane.ERROR_MESSAGE);
    }



}
