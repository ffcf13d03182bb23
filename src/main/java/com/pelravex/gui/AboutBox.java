package com.pelravex.gui;

import com.pelravex.version.Versionable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class AboutBox extends JDialog {
    //=============================================================
    //   Member data
    //=============================================================

    //GUI elements for About Box Panel
    protected JPanel aboutPanel = new JPanel();
    protected JLabel iconLabel = new JLabel();
    protected JLabel productNameLabel = new JLabel();
    protected JLabel versionLabel = new JLabel();
    protected JLabel copyrightLabel = new JLabel();
    /**
     * A Hyperlink, so text set on it later shows as an HTML link, and clicking it opens that text
     * as a web page through OperatingSystem.
     */
    protected JLabel urlLabel = new Hyperlink("https://www.vendor.example");
    protected String productNameString = "Product Name";
    protected String versionString = "Product Version";
    protected String copyrightString = "Sample Vendor, Copyright 2002";
    protected String urlString = "https://www.vendor.example";
    protected Icon icon = null;


    //GUI elements for Component Version list
    protected JPanel libVersionPanel = new JPanel();
    protected JTable libVersionTable = null;
    /**
     * Passed unchanged to VersionInfoTable; a null array shows as an empty table because
     * VersionTableModel replaces null with an empty array.
     */
    protected Versionable[] componentVersions = null;

    //GUI elements for the bottom panel
    protected JPanel bottomPanel = new JPanel();
    protected JButton closeButton = new JButton();

    //=============================================================
    //   Constructors
    //=============================================================
    //Construct the about box with product name, version, icon for the product
    //and a list of component names and versions
    public AboutBox(Frame frame, String productName, String version, String copyright, String url,
        Icon icon, Versionable[] componentVersions)
    {
        super(frame); // Set the parent

        // Each null string keeps its field default; the icon and the component list are stored as
        // given, null included.
        if (productName != null)
            productNameString = productName;
        if (version != null)
            versionString = version;
        if (copyright != null)
            copyrightString = copyright;
        if (url != null)
            urlString = url;

        this.icon = icon;
        this.componentVersions = componentVersions;

        // jbInit reads the fields set above, so it must run after them; any exception it throws is
        // only printed, and the dialog is still returned.
        try {
            jbInit(); // Put all component initiallization
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    //=============================================================
    //   GUI initialization code
    //=============================================================
    // Creates GUI
    private void jbInit() throws Exception {
        // Set the dialog attributes
        setTitle("About " + productNameString);
        // The top and bottom panels ask for 100 and 55 pixels of height, and BorderLayout gives
        // the version table whatever is left in the centre.
        setSize(400, 400);
        setResizable(false); // So the user can't resize this dialog

        initializeAboutPanel();
        initializeLibVersionPanel();
        initializeBottomPanel();

        //NORTH is the about box, CENTER is the version list and
        //SOUTH is the bottom panel
        getContentPane().add(aboutPanel, BorderLayout.NORTH);
        getContentPane().add(libVersionPanel, BorderLayout.CENTER);
        getContentPane().add(bottomPanel, BorderLayout.SOUTH);
    }

    /**
     * Hides rather than disposes, so the dialog and its table stay alive for the next
     * setVisible(true).
     */
    void closeButton_actionPerformed(ActionEvent e) {
        setVisible(false);
    }


    //=============================================================
    //   Private Utility methods
    //=============================================================
    // Init the AboutBox Panel
    private void initializeAboutPanel() {
        //The row/columns layout of the about panel
        int column1 = 0;
        // Column index 1 is never used, so the icon sits in column 0 and the text in column 2; the
        // icon's weightx of .25 against the labels' .75 splits spare width about 1:3.
        int column3 = 2;
        int row1 = 0;
        int row2 = 1;
        int row3 = 2;
        int row4 = 3;

        aboutPanel.setLayout(new GridBagLayout());
        aboutPanel.setPreferredSize(new Dimension(400, 100));

        //Set Label components
        productNameLabel.setText(productNameString);
        versionLabel.setText("Version: " + versionString);
        copyrightLabel.setText(copyrightString);
        // Goes through Hyperlink.setText, which wraps the text in an HTML anchor and also makes it
        // the page opened on click.
        urlLabel.setText(urlString);
        if (icon != null)
            iconLabel.setIcon(icon);

        // Set label placement
        // 1st column actually displays icon
        aboutPanel.add(productNameLabel, new GridBagConstraints(
            column3, row1, 1, 1, .75, .0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 2, 5), 0, 0));

        aboutPanel.add(versionLabel, new GridBagConstraints(
            column3, row2, 2, 1, .75, .0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));

        aboutPanel.add(copyrightLabel, new GridBagConstraints(
            column3, row3, 1, 1, .75, .0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));

        // Fill NONE keeps the link only as wide as its text, so clicks in the empty space to its
        // right do not open the page.
        aboutPanel.add(urlLabel, new GridBagConstraints(
            column3, row4, 1, 1, .75, .0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 5, 5, 5), 0, 0));

        // Spans all four text rows (gridheight 4) and fills both ways, so the icon is centred
        // beside the text block; with no icon it stays an empty label.
        aboutPanel.add(iconLabel, new GridBagConstraints(
            column1, row1, 1, 4, .25, .0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 5, 5), 0, 0));
    }

    //Init the Panel that lists each supporting library version
    private void initializeLibVersionPanel() {
        libVersionPanel.setLayout(new GridBagLayout());

        // Create JTable
        libVersionTable = new VersionInfoTable(componentVersions);

        // No horizontal scrollbar is needed because VersionInfoTable resizes its columns to the
        // table width whenever its size is set; the white viewport makes the area below the last
        // row match the table.
        JScrollPane scrollpane =
            new JScrollPane(libVersionTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
                              , JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollpane.getViewport().setBackground(Color.white);

        // Add JTable
        libVersionPanel.add(scrollpane, new GridBagConstraints(
            0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 1, 1));
    }

    //Init the bottom Panel
    private void initializeBottomPanel() {
        bottomPanel.setLayout(new GridBagLayout());
        bottomPanel.setPreferredSize(new Dimension(400, 55));

        closeButton.setText("Close");
        closeButton.setDefaultCapable(true);
        // As the root pane's default button, Close also fires when Enter is pressed anywhere in
        // the dialog.
        this.getRootPane().setDefaultButton(closeButton);
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                closeButton_actionPerformed(e);
            }
        });
        bottomPanel.add(closeButton, new GridBagConstraints(
            0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 1, 1));
    }
} //End AboutBox Class
