/*
 * Builds the dialog that creates an NPIV virtual port. newCreateDialog makes two masked text
 * fields for the node and port world-wide names and lays them out through newPanel. newPanel
 * installs the hex mask and fills both fields with generated defaults. A Create action then hands
 * the two names to the NpivManager. A document listener enables Create only while both texts parse
 * under the mask; the result is logged to the status logger, and failures also appear in a message
 * box.
 */
package com.pelravex.hbaconfig.npiv;

import com.pelravex.hba.WWNImpl;
import com.pelravex.hba.npiv.NpivManager;
import com.pelravex.hba.npiv.NpivNamePair;
import com.pelravex.hbaconfig.raid.InfoPanelFactory;
import com.pelravex.system.device.WWN;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.MaskFormatter;

class NpivDialogFactory extends InfoPanelFactory
{
	private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");

	private static final NpivDialogFactory INSTANCE = new NpivDialogFactory();

	/**
	 * The label column gets a 20-pixel left inset; the field column gets 35 pixels on the right.
	 */
	private static final Insets kLeftInsets = new Insets(6, 20, 6, 4);

	private static final Insets vRightInsets = new Insets(6, 4, 6, 35);

	public static NpivDialogFactory getInstance()
	{
		return INSTANCE;
	}

	public JDialog newCreateDialog(final NpivManager manager)
	{
		// Each field starts with a blank MaskFormatter; newPanel installs the mask before any
		// value is set.
		final JFormattedTextField nodeName = new JFormattedTextField(new MaskFormatter());
		final JFormattedTextField portName = new JFormattedTextField(new MaskFormatter());
		final JPanel panel = newPanel(manager, nodeName, portName);
		AbstractAction okAction = new AbstractAction("Create")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The cast needs both field values to be WwnProxy objects, as primeNames sets
				// them.
				WWN node = ((WwnProxy)nodeName.getValue()).getWwn();
				WWN port = ((WwnProxy)portName.getValue()).getWwn();
				okAction(manager, node, port, e);
			}
		};
		DocumentListener dl = new DocumentListener()
		{
			// On an insertion both texts are parsed with their formatters. A ParseException from
			// either one disables Create, so a single incomplete name blocks creation.
			public void insertUpdate(DocumentEvent e)
			{
				try
				{
					nodeName.getFormatter().stringToValue(nodeName.getText());
					portName.getFormatter().stringToValue(portName.getText());
					okAction.setEnabled(true);
				}
				catch (ParseException pe)
				{
					okAction.setEnabled(false);
				}
			}

			public void removeUpdate(DocumentEvent e)
			{
			}

			public void changedUpdate(DocumentEvent e)
			{
			}
		};
		portName.getDocument().addDocumentListener(dl);
		nodeName.getDocument().addDocumentListener(dl);
		// A single click moves the caret to the character under the pointer, found by converting
		// the click point to a text offset.
		MouseAdapter ma = new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() != 1)
				{
					return;
				}
				int col = nodeName.viewToModel(e.getPoint());
				((JTextField) e.getSource()).setCaretPosition(col);
			}
		};
		portName.addMouseListener(ma);
		nodeName.addMouseListener(ma);
		// The inherited newDialog builds the dialog from the panel, an OK/Cancel option type and
		// the Create action; pack then sizes it to the laid-out fields.
		JDialog dlg = newDialog("Create Virtual Port", panel, JOptionPane.OK_CANCEL_OPTION, okAction);
		dlg.pack();
		return dlg;
	}

	private JPanel newPanel(NpivManager npiv, JFormattedTextField nodeName, JFormattedTextField portName)
	{
		JPanel panel = new JPanel(new GridBagLayout());
		// The mask has to be in place before primeNames sets the values, so they are shown in the
		// hex layout. A mask error only prints a stack trace.
		try
		{
			configureFormatter((MaskFormatter) nodeName.getFormatter());
			configureFormatter((MaskFormatter) portName.getFormatter());
		}
		catch (ParseException pe)
		{
			pe.printStackTrace();
		}
		Insets insets = kLeftInsets;
		// gridy RELATIVE places each added component below the previous one. gridwidth 0
		// (REMAINDER) makes the message and the name panel span the whole row.
		GridBagConstraints gbc = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0);
		JLabel msg = new JLabel();
		panel.add(msg, gbc);
		JPanel namePanel = new JPanel(new GridBagLayout());
		gbc.anchor = GridBagConstraints.CENTER;
		panel.add(namePanel, gbc);
		gbc.anchor = GridBagConstraints.WEST;
		// The same constraints are reused for the inner panel. With gridx 0 the two labels stack
		// in column 0; with gridx 1 the fields stack in column 1 in the same order. That puts the
		// port label and field on row 0 and the node label and field on row 1.
		gbc.gridwidth = 1;
		namePanel.add(new JLabel("Port Name:"), gbc);
		namePanel.add(new JLabel("Node Name:"), gbc);
		gbc.gridx++;
		gbc.insets = vRightInsets;
		namePanel.add(portName, gbc);
		namePanel.add(nodeName, gbc);
		Font fixedFont = new Font("Monospaced", Font.PLAIN, 12);
		portName.setFont(fixedFont);
		nodeName.setFont(fixedFont);
		// 23 columns fit the mask exactly: 8 hex pairs give 16 digits, plus 7 colons. The
		// monospaced font gives every mask slot the same width.
		portName.setColumns(23);
		nodeName.setColumns(23);
		// The message tells the user whether generated defaults were filled in.
		if (!primeNames(npiv, nodeName, portName))
		{
			msg.setText("<html>Specify a unique node and port name for the virtual port."
				+ "<br><font color=red><b>Default values could not be provided.</b></font></html>");
		}
		else
		{
			msg.setText("<html>Specify a unique node and port name for the virtual port.<br>"
				+ "Defaults values have been provided.</html>");
		}
		return panel;
	}

	/**
	 * Creates the port from the node/port pair. An IOException is logged as SEVERE and shown in an
	 * error box with no parent window.
	 */
	private void okAction(NpivManager npiv, WWN node, WWN port, ActionEvent e)
	{
		try
		{
			npiv.createVirtualPort(new NpivNamePair(node, port));
			STATUS.info("Created virtual port " + port);
		}
		catch (IOException ioe)
		{
			STATUS.log(Level.SEVERE, "The virtual port creation failed: " + ioe.getMessage(), ioe);
			JOptionPane.showMessageDialog(null, ioe.getMessage(), "Port Creation Failed", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Asks the manager for a fresh name pair, puts it in the fields and returns true. If the
	 * manager throws IOException, the failure is logged, both fields get one shared placeholder
	 * name, and false tells the panel to show the warning text.
	 */
	private boolean primeNames(NpivManager npiv, JFormattedTextField nodeName, JFormattedTextField portName)
	{
		try
		{
			NpivNamePair names = npiv.generatePortNames();
			nodeName.setValue(new WwnProxy(names.getNodeName()));
			portName.setValue(new WwnProxy(names.getPortName()));
			return true;
		}
		catch (IOException ioe)
		{
			STATUS.log(Level.SEVERE, "The virtual port name pair could not be allocated: " + ioe.getMessage(), ioe);
			WwnProxy wwn = new WwnProxy(new WWNImpl(new byte[8], 0));
			nodeName.setValue(wwn);
			portName.setValue(wwn);
			return false;
		}
	}

	/**
	 * In the mask each H accepts one hexadecimal digit, so it takes 8 colon-separated pairs.
	 * Invalid keystrokes are rejected as typed, and the value keeps the colons.
	 */
	private static void configureFormatter(MaskFormatter formatter) throws ParseException
	{
		formatter.setAllowsInvalid(false);
		formatter.setValueContainsLiteralCharacters(true);
		formatter.setMask("HH:HH:HH:HH:HH:HH:HH:HH");
	}
}
