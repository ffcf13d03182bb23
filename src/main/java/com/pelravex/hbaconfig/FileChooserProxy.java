/*
 * Gives callers one file-dialog interface over two implementations. On macOS it wraps the native
 * AWT FileDialog, and elsewhere a Swing JFileChooser. The factory picks the implementation, and
 * callers then set the type, title and filters before calling showDialog, which blocks. After it
 * returns, getSelectedFile reads the choice. The int constants have the same values as
 * JFileChooser's, so the Swing version passes them straight through.
 */
package com.pelravex.hbaconfig;

import com.pelravex.system.OperatingSystem;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class FileChooserProxy
{
    // ---------------------
    // Section - Type: Types
    // ---------------------

    public static final int OPEN_DIALOG = 0;
    public static final int SAVE_DIALOG = 1;
    public static final int CANCEL_OPTION = 1;
    public static final int APPROVE_OPTION = 0;
    public static final int ERROR_OPTION = -1;

    /**
     * One filter object serves both back ends: Swing calls accept(File), and AWT calls
     * accept(File, String), which is routed to the same accept(File) that subclasses write.
     */
    public static abstract class Filter
    extends FileFilter
    implements FilenameFilter
    {
        @Override
        public final boolean accept(File directory, String file)
        {
            return accept(new File(directory, file));
        }
    }



    // ------------------
    // Section - Instance
    // ------------------

    private final FileDialog peer;



    // ---------------------------
    // Section - Construction APIs
    // ---------------------------

    private FileChooserProxy(FileDialog peer)
    {
        this.peer = peer;
    }

    public static FileChooserProxy newInstance(Frame parent)
    {
        OperatingSystem os = OperatingSystem.getLocalInstance();
        // If the OS cannot be detected (null), the Swing chooser is used.
        if (os != null && os.isMacOSX())
        {
            // Use the AWT file dialog on OS X..

            return new FileChooserProxy(new FileDialog(parent));
        }
        else
        {
            // Use Swing file chooser for other operating systems..

            return new JFileChooserProxy(new JFileChooser(), parent);
        }
    }



    // -------------
    // Section - API
    // -------------

    public Component getPeer()
    {
        return peer;
    }

    public File getSelectedFile()
    {
        // FileDialog reports the name and directory separately; a null name means nothing was
        // chosen.
        String name = peer.getFile();
        if (name != null)
        {
            return new File(peer.getDirectory(), name);
        }
        else
        {
            return null;
        }
    }

    public void setDialogType(int type)
    {
        switch (type)
        {
            case OPEN_DIALOG:
            {
                peer.setMode(FileDialog.LOAD);
                break;
            }

            case SAVE_DIALOG:
            {
                peer.setMode(FileDialog.SAVE);
                break;
            }

            // Any other value is rejected; that includes the JFileChooser custom-dialog type.
            default:
            {
                throw new IllegalArgumentException("Unknown dialog type: " + type);
            }
        }
    }

    public void setDialogTitle(String title)
    {
        peer.setTitle(title);
    }

    public void setAcceptAllFileFilterUsed(boolean used)
    {
        // This argument is ignored on platforms other than Swing's JFileChooser.
    }

    public void addChoosableFileFilter(Filter filter)
    {
        // FileDialog holds only one filename filter, so each call replaces the previous one and
        // only the last filter added takes effect.
        peer.setFilenameFilter(filter);
    }

    public int showDialog()
    {
        // FileDialog is modal by default, so this call returns only once the user has closed it.
        peer.setVisible(true);
        // ERROR_OPTION is never returned here; a null file name is taken as a cancel.
        return (peer.getFile() != null) ? APPROVE_OPTION : CANCEL_OPTION;
    }



    // -----------------------------
    // Section - Type: JFileChooser Proxy
    // ----------------------------

    private static class JFileChooserProxy extends FileChooserProxy
    {
        // ------------------
        // Section - Instance
        // ------------------

        private final JFileChooser peer;
        private final Component parent;



        // ---------------------------
        // Section - Construction APIs
        // ---------------------------

        private JFileChooserProxy(JFileChooser peer, Component parent)
        {
            // The base peer stays null, so every method that uses it is overridden below.
            super(null);
            this.peer = peer;
            this.parent = parent;
        }



        // -------------
        // Section - API
        // -------------

        @Override
        public Component getPeer()
        {
            return peer;
        }

        @Override
        public File getSelectedFile()
        {
            return peer.getSelectedFile();
        }

        @Override
        public void setDialogType(int type)
        {
            peer.setDialogType(type);
        }

        @Override
        public void setDialogTitle(String title)
        {
            peer.setDialogTitle(title);
        }

        @Override
        public void setAcceptAllFileFilterUsed(boolean used)
        {
            peer.setAcceptAllFileFilterUsed(used);
        }

        @Override
        public void addChoosableFileFilter(Filter filter)
        {
            peer.addChoosableFileFilter(filter);
        }

        @Override
        public int showDialog()
        {
            // A null button text lets JFileChooser label the approve button from the dialog type
            // set earlier.
            return peer.showDialog(parent, null);
        }
    }
}
