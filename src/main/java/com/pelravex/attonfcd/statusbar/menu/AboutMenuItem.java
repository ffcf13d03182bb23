/*
 * Tray menu entry that builds an about window once, in its constructor, and shows that same window
 * each time it is selected. The window stacks four panels in one grid bag column: the billboard
 * image, a bold title, a label/value grid with version, build date, vendor and website, and a
 * Close button. Close hides and disposes the frame, and the next selection makes it visible again.
 * Clicking the website label runs a platform-specific command to open the address, and the label
 * turns red only when that command could be started.
 */
package com.pelravex.attonfcd.statusbar.menu;

import com.pelravex.attonfcd.AttonfcdApp;
import com.pelravex.attonfcd.VersionManager;
import com.pelravex.attonfcd.images.ImageCache;
import com.pelravex.system.OperatingSystem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

class AboutMenuItem extends MenuItem implements ActionListener {

    private static final Logger LOGGER = Logger.getLogger(AttonfcdApp.class.getName());
    private static String LABEL = "About";
    private static String PELRAVEX_WEBSITE = "http://www.vendor.example"; //$NON-NLS-1$
    
    /**
     * Built once and reused for every selection, so the version and date labels are read only when
     * this item is constructed.
     */
    private final JFrame aboutBox;

    
    /**
     * Creates a new instance of this MenuItem subclass.
     */
    public AboutMenuItem() {
        super(LABEL);
        // The item listens to itself, so selecting it calls actionPerformed below.
        addActionListener(this);
        
        aboutBox = new JFrame("About ATTO Notification Service");
        JPanel mainPanel = new JPanel(new GridBagLayout());

        // Add the different panels to this dialog
        mainPanel.add(createIconPanel(), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 25, 5, 25), 0, 0));
        // The title and info rows get horizontal weight 0.5 while the icon and button rows get
        // none, so any extra width goes to those two rows.
        mainPanel.add(createTitlePanel(), new GridBagConstraints(0, 1, 1, 1, 0.5, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 25, 5, 25), 0, 0));
        mainPanel.add(createInfoPanel(), new GridBagConstraints(0, 2, 1, 1, 0.5, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 25, 5, 25), 0, 0));
        mainPanel.add(createButtonPanel(), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 25, 5, 25), 0, 0));
        
        aboutBox.add(mainPanel);
        // Packing after all four panels are added sizes the frame to its content; a null relative
        // component centers it on the screen.
        aboutBox.pack();
        aboutBox.setLocationRelativeTo(null);
        aboutBox.setResizable(false);
        aboutBox.setAlwaysOnTop(true);
        // The small icon is used on every platform here.
        aboutBox.setIconImage(ImageCache.getSmallAttoIcon().getImage());
    }
    
    /**
     * Invoked when the user selects the <br>"About"<br> menuitem displayed in the popup menu.
     * This method displays an area that contains pertinent information for the application.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        showDialog();
    }
    
    private JPanel createIconPanel() {
        JLabel iconLabel = new JLabel(ImageCache.getAttoBillboardImage());
        JPanel iconPanel = new JPanel(new GridBagLayout());
        iconPanel.add(iconLabel, new GridBagConstraints(0, 0, 0, 0, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0));

        return iconPanel;
    }
    
    private JPanel createTitlePanel() {
        JPanel titlePanel = new JPanel(new GridBagLayout());
        
        JLabel titleLabel = new JLabel("ATTO Notification Service");
        Font titleFont = titleLabel.getFont();
        titleLabel.setFont(new Font(titleFont.getName(), Font.BOLD, 14));
        
        titlePanel.add(titleLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        
        return titlePanel;
    }
    
    private JPanel createInfoPanel() {
        // Both formats are applied to the same build date: the first as month/day/four-digit year
        // for the Built On row, the second gives only the year.
        SimpleDateFormat dateFmt = new SimpleDateFormat("MM/dd/yyyy");
        SimpleDateFormat yearFmt = new SimpleDateFormat("yyyy");
        JPanel infoPanel = new JPanel(new GridBagLayout());

        VersionManager vmgr = VersionManager.getInstance();
        JLabel versionLabel = new JLabel(vmgr.getVersionString());
        JLabel buildDateLabel = new JLabel(dateFmt.format(vmgr.getBuildDate()));
        JLabel vendorLabel = new JLabel("Example Vendor, Inc. " + '\u00a9' + " 2009-"
                + yearFmt.format(vmgr.getBuildDate()));
        // The HTML underline and blue color make the label look like a link; the mouse listener
        // makes it act like one.
        JLabel website = new JLabel("<html><u>" + PELRAVEX_WEBSITE + "</u></html>");
        website.setForeground(Color.BLUE);
        website.addMouseListener(new WebsiteLabelMouseListener());

        infoPanel.add(new JLabel("Version:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        infoPanel.add(versionLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        
        infoPanel.add(new JLabel("Built On:"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        infoPanel.add(buildDateLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        
        infoPanel.add(new JLabel("Vendor:"), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        infoPanel.add(vendorLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        
        infoPanel.add(new JLabel("Website:"), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        infoPanel.add(website, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
                
        return infoPanel;
    }
    
    private JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel(new GridBagLayout());

        // Full weights with no fill keep the button at its natural size, centered in the panel.
        buttonPanel.add(new JButton(new CloseButtonAction()), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));

        return buttonPanel;
    }
    
    private void showDialog() {
        aboutBox.setVisible(true);
        aboutBox.requestFocusInWindow();
    }
    
    /**
     * Disposing releases the native window; a later setVisible(true) in showDialog brings the same
     * frame back.
     */
    private void hideDialog() {
        aboutBox.setVisible(false);
        aboutBox.dispose();
    }
    
    /**
     * Builds the command for the current platform and returns true only if the process could be
     * started; it neither waits for it nor checks its exit status.
     */
    private boolean openWebsite() {
        OperatingSystem os = OperatingSystem.getInstance();
        List<String> command = new ArrayList<String>();
        
        if (os.isWindows()) {
            // start is a shell built-in on Windows, so it has to run through cmd.exe with /C.
            command.add("cmd.exe");
            command.add("/C");
            command.add("start");
            command.add(PELRAVEX_WEBSITE);
        }
        else if (os.isMacOSX()) {
            command.add("open");
            command.add(PELRAVEX_WEBSITE);
        }
        else {
            // Any other system: hand the address to Firefox
            command.add("firefox");
            command.add(PELRAVEX_WEBSITE);
        }
        
        try {
            // The array form runs the program directly with each element as one argument, so the
            // address is not split or parsed by a shell.
            Runtime.getRuntime().exec(command.toArray(new String[0]));
            return true;
        }
        catch (IOException ioe) {
            LOGGER.log(Level.WARNING, "An error occurred opening the Example Vendor website: "
                    + ioe.getMessage(), ioe); //$NON-NLS-1$
        }
        // Reached only when starting the process threw, after the failure was logged.
        return false;
    }
    
    
    private class CloseButtonAction extends AbstractAction {
        
        public CloseButtonAction() {
            super("Close");
            putValue(SHORT_DESCRIPTION, "Closes this Dialog");
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            hideDialog();
        }
    }
    
    private class WebsiteLabelMouseListener implements MouseListener {

        @Override
        public void mouseClicked(MouseEvent e) {
            // A failed launch leaves the label blue, so the color shows only successful clicks.
            if (!openWebsite()) {
                return;
            }
            Component c = e.getComponent();
            c.setForeground(Color.RED);
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            Component c = e.getComponent();
            // A component's cursor applies only while the pointer is over it, so mouseExited need
            // not reset it.
            c.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        @Override
        public void mouseExited(MouseEvent e) {
            return;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            return;
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            return;
        }        
    }

}
