/*
 * Builds a read-only tab that shows a PCI device's identity registers. The constructor takes the
 * device from the channel node and calls jbInit. jbInit reads the device's properties once,
 * renders each numeric register as hex text and lays the values out in two titled grids, chip and
 * silicon, stacked in mainPanel. Nothing is refreshed afterwards, and any failure while building
 * replaces the scroll pane's view with a message.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hbaconfig.tree.ChannelNode;
import com.pelravex.system.device.pci.PciDevice;
import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class PciDeviceTabPanel extends TabPanel {

    /**
     * Taken from the node once in the constructor; jbInit reads its properties and its location
     * string.
     */
    private final PciDevice            device;

    private final ChannelNode            node;

    /**
     * Create a device information panel. This panel displays generic information about a HBA
     * device.
     * 
     * @param node the controller node for which this panel will display information.
     */
    public PciDeviceTabPanel(ChannelNode node) {
	super("PCI Info", "Displays PCI register information from the device");

	this.node = node;
	// Must be assigned before jbInit runs, because jbInit dereferences it straight away.
	this.device = node.getDevice();

	// Any exception from building the form, for instance a NullPointerException from missing
	// properties, is shown as its toString text in place of the form, so the tab still opens.
	try {
	    jbInit();
	}
	catch (Exception e) {
	    e.printStackTrace();
	    jScrollPane.getViewport().setView(new MessagePanel(e.toString()));
	}
    }

    public void jbInit() throws Exception {

	JPanel devicePanel = new JPanel(new GridBagLayout());
	JLabel devIDLabel = new JLabel("Device ID:");
	JLabel vendorLabel = new JLabel("Vendor ID:");
	JLabel classCodeLabel = new JLabel("ClassCode:");
	JLabel revisionLabel = new JLabel("Revision:");
	JLabel locationLabel = new JLabel("Location:");

	final PciDevice.Properties props = device.properties;
	// Integer.toHexString gives lowercase hex with no 0x prefix or leading zeros, so an ID of 0x0A
	// reads "a" and 0x1000 reads "1000"; a negative int would appear as eight two's-complement
	// digits.
	JTextField deviceIDText = new JTextField(Integer.toHexString(props.getDeviceID()));
	JTextField vendorIDText = new JTextField(Integer.toHexString(props.getVendorID()));
	JTextField classCodeText = new JTextField(Integer.toHexString(props.getClassCode()));
	JTextField revisionText = new JTextField(Integer.toHexString(props.getRevision()));
	JTextField locationText = new JTextField(device.getLocation());

	devicePanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.WHITE,
		new Color(148, 145, 140)), "Chip Information"));

	// Clicking a label does not request focus for it.
	devIDLabel.setRequestFocusEnabled(false);
	vendorLabel.setRequestFocusEnabled(false);
	classCodeLabel.setRequestFocusEnabled(false);
	revisionLabel.setRequestFocusEnabled(false);
	locationLabel.setRequestFocusEnabled(false);

	setReadOnly(deviceIDText, 70);
	setReadOnly(vendorIDText, 70);
	setReadOnly(classCodeText, 70);
	setReadOnly(revisionText, 70);
	setReadOnly(locationText, 170);

	// Both insets hold the same values, 6 above, 5 at each side and 12 below; the two names only
	// mark whether a label or a field column uses them.
	Insets left = new Insets(6, 5, 12, 5);

	Insets right = new Insets(6, 5, 12, 5);

	// Row 0 holds vendor then device ID, and row 1 holds class code then revision, each as a
	// label/field pair in columns 0-1 and 2-3; zero weights keep the grid at its preferred size.
	devicePanel.add(vendorLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, left, 0, 0));
	devicePanel.add(vendorIDText, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.HORIZONTAL, right, 0, 0));
	devicePanel.add(devIDLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, left, 0, 0));
	devicePanel.add(deviceIDText, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.HORIZONTAL, right, 0, 0));

	devicePanel.add(classCodeLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, left, 0, 0));
	devicePanel.add(classCodeText, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.HORIZONTAL, right, 0, 0));
	devicePanel.add(revisionLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, left, 0, 0));
	devicePanel.add(revisionText, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.HORIZONTAL, right, 0, 0));
	devicePanel.add(locationLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, left, 0, 0));
	// Location spans three columns, 1 through 3, so it lines up under both field columns of the
	// rows above.
	devicePanel.add(locationText, new GridBagConstraints(1, 2, 3, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.HORIZONTAL, right, 0, 0));

	// The second grid uses only columns 0 and 1, with the subsystem vendor ID on row 0 and the
	// subsystem ID on row 1.
	JPanel siliconPanel = new JPanel(new GridBagLayout());
	JLabel subsysLabel = new JLabel("Subsystem ID:");
	JLabel ssvidLabel = new JLabel("Subsystem Vendor ID:");
	JTextField subsysText = new JTextField(Integer.toHexString(props.getSubSystemID()));
	JTextField ssvidText = new JTextField(Integer.toHexString(props.getSubSystemVendorID()));

	siliconPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.WHITE, new Color(148,
		145, 140)), "Silicon Information"));

	subsysLabel.setRequestFocusEnabled(false);
	ssvidLabel.setRequestFocusEnabled(false);

	setReadOnly(subsysText, 70);
	setReadOnly(ssvidText, 70);

	siliconPanel.add(ssvidLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, left, 0, 0));
	siliconPanel.add(ssvidText, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.HORIZONTAL, right, 0, 0));
	siliconPanel.add(subsysLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, left, 0, 0));
	siliconPanel.add(subsysText, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.HORIZONTAL, right, 0, 0));

	// Stacks the chip panel above the silicon panel in the inherited mainPanel.
	mainPanel.setLayout(new VerticalFlowLayout(0, 10, 10, true, false));
	mainPanel.add(devicePanel);
	mainPanel.add(siliconPanel);
    }
}
