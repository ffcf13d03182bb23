package com.pelravex.hbaconfig.raid.wizard.gui.windows;

import com.pelravex.wizard.basic.BasicWizardPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * This class displays a dialog containing a message for confirmation purposes, i.e. Yes, No buttons.
 */
public final class ConfirmationDialog extends JOptionPane {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a confirmation dialog.
	 */
	public ConfirmationDialog(String title, Icon icon, String description, String message) {
		this(title, icon, description, message, null, null);
	}

	/**
	 * Constructs a confirmation dialog.
	 */
	public ConfirmationDialog(	String title, Icon icon, String description, String message,
								Object[] options, Object intialValue) {

		// The message is the wizard-style panel rather than plain text. PLAIN_MESSAGE adds no
		// standard icon, and YES_NO_OPTION supplies Yes/No buttons unless custom options replace
		// them below.
		super(createMessage(title, icon, description, message), JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION);

		// Only the look-and-feel's bottom inset is kept, so the panel runs flush to the top and
		// sides.
		setBorder(BorderFactory.createEmptyBorder(0, 0, getBorder().getBorderInsets(this).bottom, 0));

		if (null != options) {
			setOptions(options);
		}

		if (null != intialValue) {
			setInitialValue(intialValue);
		}
	}

	/**
	 * Returns a boolean value representing if the user has confirmed the action.
	 */
	public boolean getConfirmation(Component owner, String dialogTitle) {
		JDialog dialog = createDialog(owner, dialogTitle);
		dialog.setResizable(false);
		dialog.pack();
		// The dialog from createDialog is modal, so this call blocks until the user closes it.
		dialog.setVisible(true);
		dialog.dispose();

		// Only the first entry of the options (or Yes, when no options were given) counts as
		// confirmation. The test on options is by identity, so an equal but distinct object does
		// not match.
		if (null == options) {
			return Integer.valueOf(JOptionPane.YES_OPTION).equals(value);
		}
		return options[0] == value;
	}

	/**
	 * Builds a panel with the title, icon and description as its header, and the message on a
	 * white, centered label.
	 */
	private static BasicWizardPanel createMessage(String title, Icon icon, String description, String message) {
		JLabel messageLabel = new JLabel(message);
		messageLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		messageLabel.setOpaque(true);
		messageLabel.setBackground(Color.WHITE);
		messageLabel.setHorizontalAlignment(JLabel.CENTER);

		BasicWizardPanel messagePanel = new BasicWizardPanel(title, icon, description);
		messagePanel.setCenterLayout(new BorderLayout());
		messagePanel.setCenterBorder(null);
		messagePanel.addToCenter(messageLabel, BorderLayout.CENTER);

		return messagePanel;
	}
}
