/*
 * Builds the Flash tab for a device node: it shows the firmware version read from the device, lets
 * the user pick an update file by browsing or by drag-and-drop, checks that file against the
 * device's flash, and writes it on a background worker. If the node's user object is not
 * Flashable, a message panel is shown in place of the controls. jbInit registers a listener whose
 * updatePanel stores the device's current Flash in a field on the event thread. File checking and
 * the write both go through that field. The Update button is enabled only after setFileLocation
 * accepts a file, and it is disabled along with Browse while a write runs.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.barberpole.BarberPole;
import com.pelravex.hbaconfig.tree.DeviceNode;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.Flashable;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.event.FlashAdapter;
import com.pelravex.system.event.FlashEvent;
import com.pelravex.system.remote.CfgdException;
import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

import org.jdesktop.swingworker.SwingWorker;

public class FlashTabPanel extends TabPanel
{
	static final String FLASH_CONFIRMATION_TITLE = "Flash Confirmation";
	static final String FLASH_CONFIRMATION_MSG = "<html><body><p>Are you sure you want to flash this device?</p></body></html>";
	static final String FLASH_CONFIRMATION_UNMOUNT_MSG = "<html><body><p>Be sure to unmount all drives prior to </p><p>flashing this card.</p><p>Are you sure you want to flash this card?</p></body></html>";
	static final String FLASH_CONFIRMATION_UNMOUNT_CORRUPT_MSG = 
		"<html><body><p>Be sure to unmount all drives prior to </p><p>flashing this card.</p><p>The flash may be corrupt, and this card </p><p>may not be an ATTO card. Are you sure </p><p>you want to flash this card?</p></body></html>";
	
	static final String FLASH_VERSION_NOT_FOUND_MSG = "Not available.";
	
	static final String FLASH_FILE_LOCATION_SET_MSG = "Flash file location set.";
	static final String VALID_FLASH_FILE_NOT_SELECTED_MSG = "A valid file was not selected.";
	static final String FLASH_CANCELLED_MSG = "Flash cancelled.";
	static final String UPDATING_FLASH_MSG = 
		"<html><b><font color=\"red\">Do not power cycle the machine being updated.</font></b>  This may take several minutes.</html>";
	static final String UPDATING_FLASH_LOCKUP_MSG =
		"<html><b><font color=\"red\">Do not power cycle the machine being updated.</font></b>  This may take several minutes, and the system being updated may appear to freeze.</html>";
	static final String SELECT_FLASH_FILE_MSG = "You must first select a flash file.";
	static final String FLASH_SUCCESS_REBOOT_MSG = "The flash has been successfully updated.  A system reboot is required for the changes to take effect.";
	static final String FLASH_SUCCESS_RESTART_MSG = "The flash has been successfully updated.  The device must be restarted for the changes to take effect.";
	
	/**
	 * Written by the listener's updatePanel on the event thread, and set to null when getFlash
	 * throws; setFileLocation calls check on it and the update worker calls write on it.
	 */
	private Flash flash;

	/**
	 * Animated from the start of a write until the worker's done method runs.
	 */
	protected final BarberPole barberpole = new BarberPole();
	
	private final JTextField flashLocationField = new JTextField();
	private final JTextField flashFileVersionField = new JTextField();
	
	protected JButton browseButton = new JButton("Browse");
	protected JButton updateButton = new JButton("Update");
	protected JButton dumpButton = new JButton("Dump");
	
	private final DeviceNode node;
	private final Device device;
	
	/**
	 * Changed only when flash.check accepts a file, so after a rejected file it still holds the
	 * last accepted URL, but the Update button is disabled then.
	 */
	private URL fileLocation;
	
	/**
	 * Holds the folder of the last file picked through JFileChooser, under the user preferences
	 * node "com.pelravex.hbaconfig"; the Mac FileDialog path neither reads nor writes it.
	 */
	private static final String LOCATION_PREF_KEY = "LastFlashFolder";
	
	public FlashTabPanel(DeviceNode node)
	{
		super("Flash", "Update the flash ROM on this device");

		this.node = node;
		this.device = node.getDevice();
		
		try
		{
			// The test is on the node's user object, while jbInit casts the device field to
			// Flashable.
			if( node.getUserObject() instanceof Flashable )
			{
				jbInit();
			}
			else
			{
				String msg = "This device does not support firmware access.";
				jScrollPane.getViewport().setView(new MessagePanel(msg));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			jScrollPane.getViewport().setView(new MessagePanel(e.toString()));
		}
	}

	private void jbInit() throws Exception
	{
		barberpole.setPreferredSize(new Dimension(200,14));
		JLabel hrLabel = new JLabel();
		hrLabel.setBorder(BorderFactory.createEtchedBorder());

		final JTextField flashVersionField = new JTextField();
		
		setReadOnly(flashVersionField, 225);
		setReadOnly(flashLocationField, 225);
		setReadOnly(flashFileVersionField, 225);
		
		// Drops are accepted only while Browse is enabled, so no file can be swapped in during a
		// write, and a dropped file goes through the same setFileLocation check as a browsed one.
		flashLocationField.setTransferHandler(new FileTransferHandler() {
			@Override
			public boolean canImport(JComponent comp, DataFlavor[] flavors)
			{
				return browseButton.isEnabled() && super.canImport(comp, flavors);
			}

			@Override
			boolean importFile(JComponent component, File file)
			{
				return setFileLocation(file);
			}
		});

		// Browse, Update and Dump all get the larger preferred width and the larger preferred
		// height of the first two buttons, so 70x26 and 80x24 give 80x26; Dump gets no listener
		// and stays disabled.
		Dimension dim1 = browseButton.getPreferredSize();
		Dimension dim2 = updateButton.getPreferredSize();
		Dimension buttonSize = new Dimension(Math.max(dim1.width,dim2.width),Math.max(dim1.height,dim2.height));
		browseButton.setPreferredSize(buttonSize);
		browseButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				browseButton_actionPerformed(e);
			}
		});
	
		updateButton.setPreferredSize(buttonSize);
		updateButton.setEnabled(false);
		updateButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				updateButton_actionPerformed(e);
			}
		});
	
		dumpButton.setPreferredSize(buttonSize);
		dumpButton.setEnabled(false);
	
		// The card layout switches between the "main" controls and an "error" card that
		// updatePanel adds when getFlash fails.
		final CardLayout cardLayout = new CardLayout();
		mainPanel.setLayout(cardLayout);

		final JPanel flashInfoPanel = new JPanel(new GridBagLayout());
		JPanel flashUpdateFilePanel = new JPanel(new GridBagLayout());
		JPanel buttonPanel = new JPanel(new GridBagLayout());

		flashInfoPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.WHITE, new Color(148, 145, 140)),"Flash Information"));
		Insets leftInsets = new Insets(6, 20, 12, 5);
		Insets rightInsets = new Insets(6, 5, 12, 20);
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, leftInsets, 0, 0);
		flashInfoPanel.add(new JLabel("Flash Version:"), gbc);
		gbc.gridx = 1;
		gbc.insets = rightInsets;
		flashInfoPanel.add(flashVersionField, gbc);

		// These insets objects are shared with gbc, but GridBagLayout stores a clone of the
		// constraints with their insets, so changing them does not move components already added.
		rightInsets.bottom = 10;
		leftInsets.bottom = 10;
		flashUpdateFilePanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.WHITE, new Color(148, 145, 140)),"Flash Update File Information"));
		gbc.gridx = 0;
		gbc.insets = leftInsets;
		flashUpdateFilePanel.add(new JLabel("File Name:"), gbc);
		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.insets = rightInsets;
		flashUpdateFilePanel.add(flashLocationField, gbc);
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weightx = 0;
		gbc.insets = leftInsets;
		flashUpdateFilePanel.add(new JLabel("File Version:"), gbc);
		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.insets = rightInsets;
		gbc.insets.bottom = 15;
		flashUpdateFilePanel.add(flashFileVersionField, gbc);

		// The bar and the rule span all three columns, while Update sits in column 0 and Browse in
		// column 2, which leaves column 1 empty between them.
		gbc = new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(7, 5, 7, 5), 0, 0);
		buttonPanel.add(barberpole, gbc);
		gbc.gridy = 1;
		buttonPanel.add(hrLabel, gbc);
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		buttonPanel.add(updateButton, gbc);
		gbc.gridx = 2;
		gbc.anchor = GridBagConstraints.EAST;
		buttonPanel.add(browseButton, gbc);

		JPanel flashPanel = new JPanel(new VerticalFlowLayout(VerticalFlowLayout.TOP,10,10,true,false));
		flashPanel.add(flashInfoPanel);
		flashPanel.add(flashUpdateFilePanel);
		flashPanel.add(buttonPanel);
		
		mainPanel.add("main", flashPanel);
		
		// Listener events and the first call below all reach the private updatePanel; only
		// flashAccessible passes true, so only a failure in that path prints a stack trace.
		final Flashable flashable = (Flashable)device;
		FlashHandler handler = new FlashHandler()
		{
			@Override
			public void flashAccessible(FlashEvent fe)
			{
				updatePanel(flashable, true);
			}

			@Override
			public void flashInaccessible(FlashEvent fe)
			{
				updatePanel(flashable, false);
			}

			@Override
			public void updatePanel(Flashable flashable)
			{
				updatePanel(flashable, false);
			}

			private void updatePanel(final Flashable flashable, final boolean dumpStack)
			{
				// getFlash, getVersion and the write to the flash field all run on the Swing event
				// thread, which is also where the button handlers read that field.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run()
					{
						Flash flash = null;
						
						try
						{
							flash = flashable.getFlash();
				
							try
							{
								// A null version is shown as "Not available.", and an
								// IOException's message is shown in the field.
								String version = flash.getVersion();
								flashVersionField.setText(version != null ? version : FLASH_VERSION_NOT_FOUND_MSG);
							}
							catch(IOException ioe)
							{
								ioe.printStackTrace();
								flashVersionField.setText(ioe.getMessage());
							}
							
							cardLayout.show(mainPanel,"main");
						}
						catch(FlashException fe)
						{
							if( dumpStack )
							{
								fe.printStackTrace();
							}
							
							// A null exception message falls back to toString; CardLayout maps the
							// name "error" to the panel added most recently under it, so show
							// displays the newest message.
							String msg = fe.getMessage();
							msg = msg != null ? msg : fe.toString();
							MessagePanel p = new MessagePanel(msg);
							mainPanel.add("error", p);
							cardLayout.show(mainPanel,"error");
							
							return;
						}
						finally
						{
							// The finally block also runs on the return from the catch block, so a
							// failed getFlash leaves the field null.
							FlashTabPanel.this.flash = flash;
						}
					}
				});
			}
		};
		// Calling updatePanel once right after registering fills the panel without waiting for the
		// first flash event.
		flashable.addFlashListener(handler);
		handler.updatePanel(flashable);
	}

	/**
	 * Adds a public updatePanel to the adapter so jbInit can trigger the first refresh through the
	 * handler reference.
	 */
	private abstract static class FlashHandler extends FlashAdapter
	{
		public abstract void updatePanel(Flashable flashable);
	}
	
	protected void browseButton_actionPerformed(ActionEvent e)
	{
		File selectedFile;
		
		// This checks the local machine's OS, whereas the update handler asks the node's handler
		// for its OS; the native dialog here has no filter and no remembered folder.
		if( OperatingSystem.getLocalInstance().isMacOSX() )
		{
			FileDialog dlg = new FileDialog(JOptionPane.getRootFrame());

			dlg.setVisible(true);
			
			String file = dlg.getFile();
			
			// getFile returns null when the dialog is dismissed without a choice.
			if( file == null )
			{
				STATUS.severe("Selection cancelled.");
				return;
			}

			selectedFile = new File(dlg.getDirectory(), file);
		}
		else
		{
			JFileChooser dlg = new JFileChooser();
			Preferences preferences = Preferences.userRoot().node("com.pelravex.hbaconfig");
			String path = preferences.get(LOCATION_PREF_KEY, null);
	
			dlg.setMultiSelectionEnabled(false);
			
			// Directories always pass so the user can navigate; a plain file passes only if
			// flash.check accepts it, so each file in a listed folder is checked.
			dlg.addChoosableFileFilter(new FileFilter() {
				@Override
				public boolean accept(File file)
				{
					if( !file.isFile() )
					{
						return true;
					}
					
					try
					{
						flash.check(new URL("file", "", file.getAbsolutePath()));
						return true;
					}
					catch(IOException ioe)
					{
						return false;
					}
				}
				
				@Override
				public String getDescription()
				{
					return device.getName() + " Flash files";
				}
			});
			if( path != null )
			{
				dlg.setCurrentDirectory(new File(path));
			}
			
			if( dlg.showOpenDialog(JOptionPane.getRootFrame()) != JFileChooser.APPROVE_OPTION )
			{
				STATUS.severe("Selection cancelled.");
				return;
			}
			
			selectedFile = dlg.getSelectedFile();
			
			// The parent folder is saved before the file is checked, so a file that
			// setFileLocation later rejects still updates the remembered folder.
			preferences.put(LOCATION_PREF_KEY, selectedFile.getParent());

			try
			{
				preferences.flush();
			}
			catch(BackingStoreException bse)
			{
				bse.printStackTrace();
			}
		}
		
		setFileLocation(selectedFile);
	}
	
	/**
	 * Turns the file into a file: URL and asks flash.check for its version; on success it stores
	 * the URL and enables Update, and on IOException it logs the error and clears the fields. The
	 * result tells the drop handler whether the import succeeded.
	 */
	private boolean setFileLocation(File selectedFile)
	{
		URL url;
		
		try
		{
			url = new URL("file", "", selectedFile.getAbsolutePath());
		}
		catch(MalformedURLException mue)
		{
			STATUS.log(Level.SEVERE, "Unable to load file: " + mue.getMessage(), mue);
			return false;
		}
		
		// These defaults are what the fields show after a failed check: an empty location, an
		// empty version and a disabled Update button.
		String version = "";
		String location = "";
		boolean enabled = false;
		
		try
		{
			version = flash.check(url);
			enabled = true;
	
			fileLocation = url;
			location = fileLocation.getFile();
			
			STATUS.info(FLASH_FILE_LOCATION_SET_MSG);
		}
		catch(IOException ioe)
		{
			STATUS.log(Level.SEVERE, ioe.getMessage(), ioe);
		}
		finally
		{
			flashLocationField.setText(location);
			flashLocationField.setToolTipText(location != "" ? location : null);
			// A check that succeeds but returns a null version shows "Unknown".
			flashFileVersionField.setText(version != null ? version : "Unknown");
			updateButton.setEnabled(enabled);
		}
		
		return enabled;
	}

	/**
	 * Picks the confirmation text, then on OK with a file set, disables both buttons, starts the
	 * bar and writes the file on a SwingWorker.
	 */
	protected void updateButton_actionPerformed(ActionEvent e)
	{
		String message;
		
		// On Mac with a PCI device the user is told to unmount drives first; the longer warning is
		// used when the subsystem vendor ID is not 0x117C and the system property
		// com.pelravex.hbaconfig.oem is unset.
		if( node.getHandler().getOperatingSystem().isMacOSX() && device instanceof PciDevice )
		{
			if( ((PciDevice)device).properties.getSubSystemVendorID() != 0x117C && System.getProperty("com.pelravex.hbaconfig.oem") == null )
			{
				message = FLASH_CONFIRMATION_UNMOUNT_CORRUPT_MSG;
			}
			else
			{
				message = FLASH_CONFIRMATION_UNMOUNT_MSG;
			}
		}
		else
		{
			message = FLASH_CONFIRMATION_MSG;
		}
		
		int option = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), message, FLASH_CONFIRMATION_TITLE, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
	
		if( option == JOptionPane.OK_OPTION )
		{
			if(fileLocation != null)
			{
				// The warning that the system may appear to freeze is shown only for PCI devices
				// on a non-Mac OS.
				if( node.getHandler().getOperatingSystem().isMacOSX() || !(device instanceof PciDevice) )
				{
					STATUS.info(UPDATING_FLASH_MSG);
				}
				else
				{
					STATUS.info(UPDATING_FLASH_LOCKUP_MSG);
				}
				
				barberpole.animate(true);
				browseButton.setEnabled(false);
				updateButton.setEnabled(false);
				
				// The write runs off the event thread; the success text asks for a reboot for PCI
				// devices and for a device restart for any other device.
				SwingWorker<String,Void> worker = new SwingWorker<String,Void>() {
					@Override
                    protected String doInBackground() throws CfgdException, IOException
                    {
						flash.write(fileLocation);
						
						if( device instanceof PciDevice )
						{
							return FLASH_SUCCESS_REBOOT_MSG;
						}
						
						return FLASH_SUCCESS_RESTART_MSG;
                    }

					@Override
					protected void done()
					{
						// done runs on the event thread and re-enables both buttons whether the
						// write succeeded or failed.
						barberpole.animate(false);
						updateButton.setEnabled(true);
						browseButton.setEnabled(true);
						
						try
						{
							// Clear any pending interrupt before waiting for the result
							Thread.interrupted();
							
							String msg = get();
							
							STATUS.log(Level.INFO, msg);
						}
						catch(InterruptedException ie)
						{
							STATUS.log(Level.SEVERE, "Thread interrupted", ie);
						}
						catch(ExecutionException ee)
						{
							// get wraps a failure from doInBackground, so the cause is logged; an
							// empty or null message falls back to the cause's toString.
							Throwable cause = ee.getCause();
							String msg = cause.getMessage();
							
							if( msg == null || msg.length() == 0 )
							{
								msg = cause.toString();
							}
							
							STATUS.log(Level.SEVERE, msg, ee.getCause());
						}
					}
				};
				
				worker.execute();
			}
			else
			{
				STATUS.severe(SELECT_FLASH_FILE_MSG);
			}
		}
		else
		{
			STATUS.info(FLASH_CANCELLED_MSG);
		}
	}

}
