/*
 * Displays a single centered message as an HTML label in a panel, so long text wraps within the
 * label's 350 by 80 preferred size.
 */
package com.pelravex.hbaconfig.panels;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public final class MessagePanel extends JPanel {

	public MessagePanel(String message) {
		super(new GridBagLayout());

		// The message must be non-null, since its length is read here.
		StringBuffer buf = new StringBuffer(25 + message.length());
		buf.append("<html><body>").append(message);
		// Adds a closing period only when one is missing, so an empty message shows just ".".
		if (!message.endsWith(".")) {
			buf.append(".");
		}
		buf.append("</body></html>");
		
		JLabel messageLabel = new JLabel(buf.toString());
		messageLabel.setHorizontalAlignment(JLabel.CENTER);
		messageLabel.setPreferredSize(new Dimension(350, 80));
		Insets insets = new Insets(10, 20, 10, 20);
		add(messageLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				insets, 0, 0));
	}

}
