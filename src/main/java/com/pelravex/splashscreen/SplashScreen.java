package com.pelravex.splashscreen;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * This class creates the splash screen that is initally shown.  The layout of the panel
 * is as follows.
 * <PRE>
 * +--------------------------------+
 * |          Splash Image          |
 * |            (Optional)          |
 * +--------------------------------+
 * |            versionLabel        |
 * +--------------------------------+
 * |         Company Image          |
 * +--------------------------------+
 * |       Company Information      |
 * +--------------------------------+
 * |          webAddress            |
 * +--------------------------------+
 * </PRE>
 */

public abstract class SplashScreen extends JWindow {

    private JPanel jPanel = new JPanel();
    private JLabel splashIconLabel = null;
    private JLabel attoIconLabel;
    private JLabel versionLabel = new JLabel();

    protected abstract ImageIcon getSplashIcon();
    protected abstract ImageIcon getCompanyIcon();
    protected abstract String getVersionString();
    protected abstract String getBuildDate();
    /**
     * Creates a splash page to display during start up.
     * @param companyInfo lines of company information shown below the company image
     * @param webAddress web address shown at the bottom, or null
     * @param pbAtto company icon shown beside the web address, or null
     */
    public SplashScreen(String[] companyInfo, String webAddress, ImageIcon pbAtto){
        // These abstract getters run inside the superclass constructor, before subclass fields are
        // initialised, so overrides must not depend on subclass instance state.
        ImageIcon splashIcon = getSplashIcon();
        String versionStr = getVersionString(); 
        String buildDateStr = getBuildDate(); 

        if (splashIcon != null)
            splashIconLabel = new JLabel(splashIcon);

        // The version line is filled only when both the version and the build date are non-null,
        // as in "Version 2.1,  <date>" with two spaces after the comma. Otherwise the label stays
        // empty but is still added.
        if (versionStr != null && buildDateStr != null) {
            String fullVersionString = "Version " + versionStr;
            fullVersionString += ",  " + buildDateStr;
            versionLabel.setText(fullVersionString);
        }

        attoIconLabel = new JLabel(getCompanyIcon());
        Container contentPane = getContentPane();
        jPanel.setLayout(new VerticalFlowLayout(true, false));
        jPanel.setBackground(Color.BLACK);
        jPanel.setBorder(BorderFactory.createRaisedBevelBorder());
        versionLabel.setFont(new Font("Dialog", 0, 14));
        versionLabel.setForeground(Color.white);
        versionLabel.setOpaque(false);
        versionLabel.setHorizontalAlignment(SwingConstants.CENTER);
        
        if (splashIconLabel != null)
            jPanel.add(splashIconLabel);
        
        jPanel.add(versionLabel);
        // One centered white label follows per companyInfo entry. companyInfo must be non-null,
        // and an empty array adds no lines.
        jPanel.add(attoIconLabel);
        /* add the company info to the splash screen */
        for(int i=0; i<companyInfo.length; i++){
            JLabel label = new JLabel(companyInfo[i]);
            label.setForeground(Color.white);
            label.setOpaque(false);
            label.setHorizontalAlignment(SwingConstants.CENTER);
            jPanel.add(label);
        }
        /* Create a label with the web address and company icon */
        JPanel borderPanel = new JPanel(new BorderLayout());
        borderPanel.setOpaque(false);
        /* Setup a centered label for web address */
        if (webAddress != null) {
            JLabel websiteLabel = new JLabel(webAddress);
            websiteLabel.setFont(new Font("Dialog", 1, 16));
            websiteLabel.setForeground(Color.WHITE);
            websiteLabel.setOpaque(false);
            websiteLabel.setHorizontalAlignment(SwingConstants.CENTER);
            borderPanel.add(websiteLabel, BorderLayout.CENTER);
        }
        /* Set up the company icon on the right */
        if (pbAtto != null) {
            JLabel iconArea = new JLabel(pbAtto);
            // The strut on the west is as wide as the icon on the east, so the web address in the
            // center stays centered across the whole window.
            Component spacerArea = Box.createHorizontalStrut(iconArea.getPreferredSize().width);
            borderPanel.add(spacerArea, BorderLayout.WEST);
            borderPanel.add(iconArea, BorderLayout.EAST);
        }
               
        if (webAddress != null || pbAtto != null) {
            /* We have either a company icon, a web address or maybe both */
            jPanel.add(borderPanel);
        }
        contentPane.add(jPanel);

        // With a company icon the window is packed to its preferred layout size; without one it
        // gets a fixed size of 330 by 300.
        if (pbAtto != null)
            /* Icon case, size to the preferred layout */
            pack();
        else
            /* No Image case, just set the size */
            setSize(330, 300);

    }

}
