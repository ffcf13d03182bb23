/*
 * Accepts a single dropped or pasted regular file and writes its absolute path into a JTextField.
 * Java file lists are read on every platform, and on Linux text/uri-list strings are read too.
 * importData extracts the file first, then calls checkFile and importFile in that order.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.system.OperatingSystem;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.TransferHandler;

/**
 * A TransferHandler that places a {@link File} into a {@link JTextField}.
 */
class FileTransferHandler extends TransferHandler {

    /**
     * Null except on Linux, so each use checks it before comparing or reading the flavor.
     */
    private static DataFlavor URI_LIST_FLAVOR;

    static {
        try {
            if (OperatingSystem.getLocalInstance().isLinux()) {
                URI_LIST_FLAVOR = new DataFlavor("text/uri-list;class=java.lang.String");
            } else {
                URI_LIST_FLAVOR = null;
            }
        } catch (ClassNotFoundException cnfe) {
            // A static initializer cannot throw the checked ClassNotFoundException, so it is
            // rethrown as an InternalError that carries the cause.
            throw (Error) new InternalError(cnfe.getMessage()).initCause(cnfe);
        }
    }

    @Override
    public boolean canImport(JComponent comp, DataFlavor[] flavors) {
        // Returns true as soon as any offered flavor is one this handler can read.
        for (int i=0; i < flavors.length; i++) {
            if (   DataFlavor.javaFileListFlavor.equals(flavors[i])
                || (URI_LIST_FLAVOR != null && URI_LIST_FLAVOR.equals(flavors[i])))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean importData(JComponent comp, Transferable t) {
        File file = null;

        try {
            // The file list is tried first; an empty list or one with more than one file leaves
            // file null, and the import fails.
            if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                List<?> files = (List<?>)t.getTransferData(DataFlavor.javaFileListFlavor);

                if (files.size() == 1) {
                    Object first = files.get(0);
                    if (first instanceof File)
                        file = (File)first;
                }
            } else if (URI_LIST_FLAVOR != null && t.isDataFlavorSupported(URI_LIST_FLAVOR)) {
                String uriList = (String)t.getTransferData(URI_LIST_FLAVOR);
                file = getFileFromUriList(uriList);
            }
        } catch (IOException ioe) {
            // Read failures are only printed; file stays null and importData returns false.
            ioe.printStackTrace();
        }
        catch (UnsupportedFlavorException e) {
            e.printStackTrace();
        }

        if (file != null && checkFile(file))
            return importFile(comp, file);

        return false;
    }

    boolean checkFile(File file) {
        // isFile rejects directories and paths that do not exist.
        return file.isFile();
    }

    boolean importFile(JComponent component, File file) {
        if (component instanceof JTextField) {
            ((JTextField)component).setText(file.getAbsolutePath());
            return true;
        }

        return false;
    }

    private static File getFileFromUriList(String list) {
        StringTokenizer st = new StringTokenizer(list, "\r\n");

        while (st.hasMoreElements()) {
            String line = st.nextToken();

            if (line.startsWith("#"))
                continue;

            try {
                return new File(new URI(line));
            } catch (URISyntaxException|IllegalArgumentException e) {
                // not a usable file URI; try the next line
            }
        }

        return null;
    }
}
