package com.pelravex.hbaconfig.panels;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * Placeholder tab for the root node; it shows only a fixed, centred message.
 */
public class RootTabPanel extends TabPanel {

    /**
     * The RootPanel provides a simple message to the user in the root node
     * because the hosts node is not implemented yet.
     */
    public RootTabPanel() {
	super("Hosts", null);

	JLabel hostsLabel = new JLabel("Hosts information is not implemented at this time.");
	JPanel hostsInfoPanel = new JPanel(new BorderLayout());

	hostsInfoPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134,
		134, 134)), "Hosts Information"));

	hostsLabel.setHorizontalAlignment(SwingConstants.CENTER);
	hostsInfoPanel.add(hostsLabel, BorderLayout.CENTER);

	// Unlike the other tabs, this one also fills vertically, so the message group stretches to the
	// full height.
	mainPanel.setLayout(new VerticalFlowLayout(0, 10, 10, true, true));
	mainPanel.add(hostsInfoPanel);
	
	jScrollPane.setViewportView(mainPanel);
    }
}
