/*
 * Builds the Swing settings view for a SAS controller's NVRAM and moves values between it and the
 * NVRAM object. The constructor lays out a "Common Configuration" grid with one label/widget row
 * for each feature the NVRAM reports as supported, then stacks that grid and a second, initially
 * empty phy panel inside settingsPanel. updateDisplay copies NVRAM values into the widgets and
 * storeSettings writes them back; the common fields in both are guarded by the same supports
 * checks used during layout, because widgets for unsupported features are never created and stay
 * null. Each method ends by calling a per-phy hook with selectedPhy, and those hooks are empty
 * here so subclasses can extend them.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hba.nvram.InvalidDataException;
import com.pelravex.hba.nvram.SasNvRam;
import com.pelravex.hba.nvram.SasNvRam.BootDriver;
import com.pelravex.hba.nvram.SasNvRam.InterruptCoalesce;
import com.pelravex.hba.nvram.SasNvRam.PhyMuxing;
import com.pelravex.hba.nvram.SasNvRam.PhySpeed;
import com.pelravex.hba.nvram.SasNvRam.Ports;
import com.pelravex.hba.nvram.SasNvRam.VirtualSesMode;
import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

@SuppressWarnings("serial")
class SasNvRamPanel extends NvRamPanel {
	/**
	 * Kept with its SAS-specific type so the SAS getters and setters can be called without casting
	 * what the superclass received.
	 */
	protected final SasNvRam nvram;
	protected JPanel commonNvRamPanel = new JPanel(new GridBagLayout());
	/**
	 * Added to settingsPanel below the common grid but left empty by this class; per-phy content
	 * belongs to whatever overrides the phy hooks.
	 */
	protected JPanel phyNvRamPanel = new JPanel(new GridBagLayout());
	
	protected JComboBox boot;
	protected JToggleButton orderedQ;
	protected JToggleButton adaptiveDeviceWait;
	protected JToggleButton bootDeviceWait;
	protected JToggleButton bindings;
	protected JToggleButton expander;
	protected JTextField maxCmds;
	protected JTextField deviceWaitTime;
	protected JTextField deviceWaitCount;
	protected JToggleButton throttleLun;
	protected JToggleButton heartbeat;
	protected JToggleButton ncq;
	protected JComboBox ports;
	protected JComboBox coalesce;
	protected JSpinner spinupDelay;
	protected JComboBox ledCtrl;
	protected JTextField linkDownTimeout;
	protected JComboBox phySpeed;
	protected JToggleButton phyMux;
	protected JToggleButton powerCenter;
	
	/**
	 * Index handed to updatePhyDisplay, storePhySettings and the phy speed option lookup; nothing
	 * in this class assigns it, so it stays 0 here.
	 */
	protected int selectedPhy = 0;

	public SasNvRamPanel(SasNvRam nvram) {
		super(nvram);
		// Assigned before the layout runs because doNvRamPanelLayout reads this field to decide
		// which rows to build.
		this.nvram = nvram;
		doNvRamPanelLayout();
	}
	
	private void doNvRamPanelLayout() {
		// The Common Configuration panel
		commonNvRamPanel.setBorder(new TitledBorder(
				BorderFactory.createEtchedBorder(
				Color.white, new Color(134, 134, 134)),
		"Common Configuration"));
		// Row placement is RELATIVE, so each label goes in column 0 and each value in column 1
		// beneath the previous entry in that column, which keeps every label beside its widget.
		GridBagConstraints gbc = new GridBagConstraints(0,
				GridBagConstraints.RELATIVE, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(10, 10, 10, 10), 0, 0);
		gbc.gridx = 0;
		commonNvRamPanel.add(new JLabel("SAS Address:"), gbc);
		// Shown as a borderless read-only field, and never written back in storeSettings, so the
		// address can be selected but not edited.
		JTextField address = new JTextField(nvram.getSasAddress().toString());
		address.setBorder(BorderFactory.createEmptyBorder());
		TabPanel.setReadOnly(address);
		gbc.gridx = 1;
		commonNvRamPanel.add(address);
		
		if (nvram.supportsBootDriver()) {
			gbc.gridx = 0;
			commonNvRamPanel.add(new JLabel("Boot Driver:"), gbc);
			// Options come from the NVRAM, so the combo only offers valid drivers; updateDisplay
			// later selects the current one.
			boot = new JComboBox(nvram.getBootDriverOptions());
			boot.setName("Boot driver");
			gbc.gridx = 1;
			commonNvRamPanel.add(boot, gbc);
		}
		
		if (nvram.supportsForceOrderedQEnabled()) {
			gbc.gridx = 0;
			commonNvRamPanel.add(new JLabel("Force Ordered Q:"), gbc);
			orderedQ = createToggleButton(nvram.getForceOrderedQEnabledOptions());
			orderedQ.setName("Force ordered Q");
			gbc.gridx = 1;
			commonNvRamPanel.add(orderedQ, gbc);
		}
		
		if (nvram.supportsPersistentBindingEnabled()) {
			gbc.gridx = 0;
			commonNvRamPanel.add(new JLabel("Persistent Bindings:"), gbc);
			boolean[] options = nvram.getPersistentBindingEnabledOptions();
			bindings = createToggleButton(options);
			bindings.setName("Persistent bindings");
			gbc.gridx = 1;
			commonNvRamPanel.add(bindings, gbc);
		}
		
		if (nvram.supportsExpanderProgramEnabled()) {
			gbc.gridx = 0;
			commonNvRamPanel.add(new JLabel("Expander Programming:"), gbc);
			boolean[] options = nvram.getExpanderProgramEnabledOptions();
			expander = createToggleButton(options);
			expander.setName("Expander programming");
			gbc.gridx = 1;
			commonNvRamPanel.add(expander, gbc);
		}
		
		if (nvram.supportsCommandThrottle()) {
			gbc.gridx = 0;
			commonNvRamPanel.add(new JLabel("Max Commands:"), gbc);
			int throttle = nvram.getCommandThrottle().intValue();
			maxCmds = new JTextField(Integer.toString(throttle));
			maxCmds.setName("Max commands");
			// The tooltip states the accepted bounds, e.g. "The maximum command range is from
			// <min> to <max>"; the bounds themselves are checked when storeSettings calls
			// setCommandThrottle.
			StringBuffer tip = new StringBuffer(100);
			tip.append("The maximum command range is from ");
			tip.append(nvram.getCommandThrottleMin()).append(" to ");
			tip.append(nvram.getCommandThrottleMax());
			maxCmds.setToolTipText(tip.toString());
			gbc.gridx = 1;
			commonNvRamPanel.add(maxCmds, gbc);
			
			if (nvram.supportsCommandThrottlePerLunEnabled()) {
				gbc.gridx = 0;
				commonNvRamPanel.add(new JLabel("Max Commands Per:"), gbc);
				boolean[] options = nvram.getCommandThrottlePerLunEnabledOptions();
				throttleLun = createToggleButton(options, "LUN", "Target");
				throttleLun.setName("Max commands per");
				// A throttle of 0 leaves nothing to apply per LUN or per target, so the choice
				// starts disabled in that case.
				throttleLun.setEnabled(throttle != 0);
				// Keeps the LUN/Target toggle in step with typing: entering "0" disables it and
				// "16" enables it. changedUpdate is left empty because it only reports attribute
				// changes, not text edits.
				maxCmds.getDocument().addDocumentListener(new DocumentListener() {
					public void changedUpdate(DocumentEvent e) {
					}
					public void insertUpdate(DocumentEvent e) {
						update();
					}
					public void removeUpdate(DocumentEvent e) {
						update();
					}
					private void update() {
						try {
							// Empty or non-numeric text, such as the moment a field is cleared
							// before retyping, throws here and is ignored, so the toggle keeps its
							// last state until the text parses.
							Number n = new Integer(maxCmds.getText());
							throttleLun.setEnabled(n.intValue() != 0);
						} catch (NumberFormatException ignored) {
						}
					}
				});
				gbc.gridx = 1;
				commonNvRamPanel.add(throttleLun, gbc);
			}
		}
		
		if (nvram.supportsHeartbeatEnabled()) {
			gbc.gridx = 0;
			commonNvRamPanel.add(new JLabel("Heartbeat:"), gbc);
			boolean[] options = nvram.getHeartbeatEnabledOptions();
			heartbeat = createToggleButton(options);
			heartbeat.setName("Heartbeat");
			gbc.gridx = 1;
			commonNvRamPanel.add(heartbeat, gbc);
		}
		
		if (nvram.supportsNcqEnabled()) {
			gbc.gridx = 0;
			commonNvRamPanel.add(new JLabel("NCQ:"), gbc);
			boolean[] options = nvram.getNcqEnabledOptions();
			ncq = createToggleButton(options);
			ncq.setName("NCQ");
			gbc.gridx = 1;
			commonNvRamPanel.add(ncq, gbc);
		}
		
		if (nvram.supportsPortConfiguration()) {
			gbc.gridx = 0;
			commonNvRamPanel.add(new JLabel("Port Configuration:"), gbc);
			Ports[] options = nvram.getPortConfigurationOptions();
			ports = new JComboBox(options);
			ports.setName("Port configuration");
			gbc.gridx = 1;
			commonNvRamPanel.add(ports, gbc);
		}
		
		if (nvram.supportsInterruptCoalesce()) {
			gbc.gridx = 0;
			commonNvRamPanel.add(new JLabel("Interrupt Coalesce:"), gbc);
			coalesce = new JComboBox(nvram.getInterruptCoalesceOptions());
			coalesce.setName("Interrupt coalesce");
			gbc.gridx = 1;
			commonNvRamPanel.add(coalesce, gbc);
		}
		
		if (nvram.supportsDevWaitTime()) {
			gbc.gridx = 0;
			commonNvRamPanel.add(new JLabel("Device Wait Time:"), gbc);
			// Created empty; updateDisplay fills in the current value, and storeSettings parses it
			// back through getNumber.
			deviceWaitTime = new JTextField();
			deviceWaitTime.setName("Device wait time");
			gbc.gridx = 1;
			commonNvRamPanel.add(deviceWaitTime, gbc);
			StringBuffer tip = new StringBuffer(100);
			tip.append("The device wait time range is from ");
			tip.append(nvram.getDevWaitTimeMin()).append(" to ");
			tip.append(nvram.getDevWaitTimeMax());
			deviceWaitTime.setToolTipText(tip.toString());
		}
		
		if (nvram.supportsDevWaitCount()) {
			gbc.gridx = 0;
			commonNvRamPanel.add(new JLabel("Device Wait Count:"), gbc);
			deviceWaitCount = new JTextField();
			deviceWaitCount.setName("Device wait count");
			gbc.gridx = 1;
			commonNvRamPanel.add(deviceWaitCount, gbc);
			StringBuffer tip = new StringBuffer(100);
			tip.append("The device wait count range is from ");
			tip.append(nvram.getDevWaitCountMin()).append(" to ");
			tip.append(nvram.getDevWaitCountMax());
			deviceWaitCount.setToolTipText(tip.toString());
		}
		
		if (nvram.supportsAdaptiveDeviceWait()) {
			gbc.gridx = 0;
			commonNvRamPanel.add(new JLabel("Adaptive Device Wait:"), gbc);
			adaptiveDeviceWait = createToggleButton(nvram.getAdaptiveDeviceWaitOptions());
			adaptiveDeviceWait.setName("Adaptive Device Wait");
			gbc.gridx = 1;
			commonNvRamPanel.add(adaptiveDeviceWait, gbc);
		}
		
		if (nvram.supportsBootDeviceWait()) {
			gbc.gridx = 0;
			commonNvRamPanel.add(new JLabel("Boot Device Wait:"), gbc);
			bootDeviceWait = createToggleButton(nvram.getBootDeviceWaitOptions());
			bootDeviceWait.setName("Boot Device Wait");
			gbc.gridx = 1;
			commonNvRamPanel.add(bootDeviceWait, gbc);
		}
		
		if (nvram.supportsSpinupDelay()) {
			gbc.gridx = 0;
			commonNvRamPanel.add(new JLabel("Spinup Delay:"), gbc);
			int val = nvram.getSpinupDelay().intValue();
			int max = nvram.getSpinupDelayMax();
			int min = nvram.getSpinupDelayMin();
			// SpinnerNumberModel rejects a starting value outside min..max with
			// IllegalArgumentException, so the stored delay must already lie within the NVRAM's
			// own bounds.
			spinupDelay = new JSpinner(new SpinnerNumberModel(val, min, max, 1));
			spinupDelay.setName("Spinup Delay");
			StringBuffer tip = new StringBuffer(100);
			tip.append("The spinup delay range is from ");
			tip.append(min).append(" to ").append(max);
			spinupDelay.setToolTipText(tip.toString());
			gbc.gridx = 1;
			// Fill is switched off so the spinner keeps its preferred width instead of stretching
			// across the column, then restored so later rows fill horizontally again.
			int oldFill = gbc.fill;
			gbc.fill = GridBagConstraints.NONE;
			commonNvRamPanel.add(spinupDelay, gbc);
			gbc.fill = oldFill;
		}
		
		if (nvram.supportsVirtualSesMode()) {
			gbc.gridx = 0;
			commonNvRamPanel.add(new JLabel("LED Control:"), gbc);
			// The options collection becomes an array because the combo constructor needs one; its
			// elements are cast back to VirtualSesMode by the renderer and by storeSettings.
			ledCtrl = new JComboBox(nvram.getVirtualSesModeOptions().toArray());
			ledCtrl.setName("LED control");
			// The renderer changes only how entries look. I2C is shown as HTML with a superscript
			// 2, and each known mode gets its own tooltip, while the value stored remains the enum
			// constant.
			ledCtrl.setRenderer(new DefaultListCellRenderer() {
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					String tooltip = null;
					switch ((VirtualSesMode)value) {
						case I2C:
							value = "<html>I<sup>2</sup>C</html>";
							tooltip = "<html>Control the drive LEDs via the onboard SES I<sup>2</sup>C header</html>";
							break;
						case SGPIO:
							tooltip = "Control the drive LEDs via the SGPIO sideband connector";
							break;
						case DISABLED:
							tooltip = "Drive LED control is not needed or is controlled by the inband SES device";
							break;
					}
					// A mode not listed above leaves tooltip null, which removes any tooltip left
					// over from the previously rendered entry.
					setToolTipText(tooltip);
					return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				}
			});
			ledCtrl.setToolTipText("The control method to blink locate and fault LEDs for drives");
			gbc.gridx = 1;
			commonNvRamPanel.add(ledCtrl, gbc);
		}
		
		if (nvram.supportsLinkDownTimeout()) {
			gbc.gridx = 0;
			commonNvRamPanel.add(new JLabel("Link Down Timeout:"), gbc);
			linkDownTimeout = new JTextField();
			linkDownTimeout.setName("Link Down Timeout");
			gbc.gridx = 1;
			commonNvRamPanel.add(linkDownTimeout, gbc);
			// HTML lets the tooltip break onto two lines and append the min and max reported by
			// the NVRAM.
			String tip = "<html>The number of seconds the driver waits for a link down to come<br>" +
					"up before reporting it to the OS. The range is from " +
					nvram.getLinkDownTimeoutMin() + " to " + nvram.getLinkDownTimeoutMax() + ".</html>";
			linkDownTimeout.setToolTipText(tip);
		}
		
		if (nvram.supportsPowerCenterProEnabled()) {
			gbc.gridx = 0;
			commonNvRamPanel.add(new JLabel("Power Center Pro:"), gbc);
			boolean[] options = nvram.getPowerCenterProOptions();
			powerCenter = createToggleButton(options);
			powerCenter.setName("Power Center Pro");
			gbc.gridx = 1;
			commonNvRamPanel.add(powerCenter, gbc);
		}

		// Whether the row appears and which options it offers are decided by phy 0 and
		// selectedPhy; storeSettings then applies the one chosen value to every supporting phy.
		if (nvram.supportsPhySpeed(0)) {
			gbc.gridx = 0;
			commonNvRamPanel.add(new JLabel("PHY Speed:"), gbc);
			phySpeed = new JComboBox(nvram.getPhySpeedOptions(selectedPhy));
			phySpeed.setName("PHY speed");
			gbc.gridx = 1;
			commonNvRamPanel.add(phySpeed, gbc);
			Dimension size = phySpeed.getPreferredSize();
			// The width is taken after the combo has computed its preferred size from its options,
			// then 15 pixels are added.
			size.width += 15;
			phySpeed.setPreferredSize(size);
		}
		
		if (nvram.supportsPhyMuxing(0)) {
			gbc.gridx = 0;
			commonNvRamPanel.add(new JLabel("Multiplexing:"), gbc);
			gbc.gridx = 1;
			PhyMuxing[] options = nvram.getPhyMuxingOptions(0);
			// With exactly two muxing options the row becomes a toggle whose selected state is
			// options[1] and unselected state is options[0]; otherwise the first option is shown
			// as a fixed label and phyMux stays null.
			if (options.length == 2) {
				phyMux = new JToggleButton(options[1], options[0]) {
					// Ignores the text passed in and labels the button from its selection state,
					// so it always reads "Enabled" or "Disabled" whatever the option objects
					// print.
					public void setText(String text) {
						super.setText(isSelected() ? "Enabled" : "Disabled");
					}
				};
				phyMux.setName("Multiplexing");
				commonNvRamPanel.add(phyMux, gbc);
			} else {
				commonNvRamPanel.add(new JLabel(options[0].toString()), gbc);
			}
		}

		// Stacks the common grid above the phy panel in the area provided by the superclass.
		settingsPanel.setLayout(new VerticalFlowLayout(0, 10, 10, true, false));
		settingsPanel.add(commonNvRamPanel);
		settingsPanel.add(phyNvRamPanel);
	}
	
	/**
	 * Pushes the NVRAM's current values into the widgets built by the layout; it relies on that
	 * layout having run, since each guarded widget exists only when its supports check passed
	 * there.
	 */
	protected void updateDisplay() {
		if (nvram.supportsBootDriver()) {
			boot.setSelectedItem(nvram.getBootDriver());
		}
		if (nvram.supportsForceOrderedQEnabled()) {
			orderedQ.setSelected(nvram.getForceOrderedQEnabled());
		}
		if (nvram.supportsAdaptiveDeviceWait()) {
			adaptiveDeviceWait.setSelected(nvram.getAdaptiveDeviceWait());
		}
		if (nvram.supportsBootDeviceWait()) {
			bootDeviceWait.setSelected(nvram.getBootDeviceWait());
		}
		if (nvram.supportsPersistentBindingEnabled()) {
			bindings.setSelected(nvram.getPersistentBindingEnabled());
		}
		if (nvram.supportsExpanderProgramEnabled()) {
			expander.setSelected(nvram.getExpanderProgramEnabled());
		}
		if (nvram.supportsCommandThrottle()) {
			int throttle = nvram.getCommandThrottle().intValue();
			// Setting the text also fires the document listener, but the enabled state is set
			// explicitly below as well, so it does not depend on that listener having run.
			maxCmds.setText(Integer.toString(throttle));
			if (nvram.supportsCommandThrottlePerLunEnabled()) {
				throttleLun.setEnabled(throttle != 0);
				// Selection is restored even when the toggle is disabled, so the stored per-LUN
				// choice survives while the throttle is 0.
				throttleLun.setSelected(nvram.getCommandThrottlePerLunEnabled());
			}
		}
		if (nvram.supportsDevWaitTime()) {
			deviceWaitTime.setText(nvram.getDevWaitTime().toString());
		}
		if (nvram.supportsDevWaitCount()) {
			deviceWaitCount.setText(nvram.getDevWaitCount().toString());
		}
		if (nvram.supportsSpinupDelay()) {
			spinupDelay.setValue(nvram.getSpinupDelay());
		}
		if (nvram.supportsHeartbeatEnabled()) {
			heartbeat.setSelected(nvram.getHeartbeatEnabled());
		}
		if (nvram.supportsNcqEnabled()) {
			ncq.setSelected(nvram.getNcqEnabled());
		}
		if (nvram.supportsPortConfiguration()) {
			ports.setSelectedItem(nvram.getPortConfiguration());
		}
		if (nvram.supportsInterruptCoalesce()) {
			coalesce.setSelectedItem(nvram.getInterruptCoalesce());
		}
		if (nvram.supportsVirtualSesMode()) {
			ledCtrl.setSelectedItem(nvram.getVirtualSesMode());
		}
		if (nvram.supportsLinkDownTimeout()) {
			linkDownTimeout.setText(nvram.getLinkDownTimeout().toString());
		}
		if (nvram.supportsPowerCenterProEnabled()) {
			powerCenter.setSelected(nvram.getPowerCenterProEnabled());
		}
		if (nvram.supportsPhySpeed(0)) {
			phySpeed.setSelectedItem(nvram.getPhySpeed(0));
		}
		// The null check covers the single-option case, where the layout showed a label instead of
		// creating a toggle.
		if (phyMux != null && nvram.supportsPhyMuxing(0)) {
			phyMux.setState(nvram.getPhyMuxing(0));
		}
		// Common widgets are refreshed first, then the per-phy hook for the currently selected
		// phy.
		updatePhyDisplay(selectedPhy);
	}
	
	/**
	 * Writes the widgets back in a fixed order and stops at the first value the NVRAM rejects;
	 * settings earlier in the order have already been written when a later one throws.
	 */
	protected void storeSettings() throws InvalidDataException {
		if (nvram.supportsBootDriver()) {
			nvram.setBootDriver((BootDriver)boot.getSelectedItem());
		}
		if (nvram.supportsForceOrderedQEnabled()) {
			nvram.setForceOrderedQEnabled(orderedQ.isSelected());
		}
		if (nvram.supportsAdaptiveDeviceWait()) {
			nvram.setAdaptiveDeviceWait(adaptiveDeviceWait.isSelected());
		}
		if (nvram.supportsBootDeviceWait()) {
			nvram.setBootDeviceWait(bootDeviceWait.isSelected());
		}
		if (nvram.supportsPersistentBindingEnabled()) {
			nvram.setPersistentBindingEnabled(bindings.isSelected());
		}
		if (nvram.supportsExpanderProgramEnabled()) {
			nvram.setExpanderProgramEnabled(expander.isSelected());
		}
		if (nvram.supportsCommandThrottle()) {
			try {
				// On a rejected or unparsable value the field's text is selected before
				// rethrowing, so the user lands on the field that failed.
				nvram.setCommandThrottle(getNumber(maxCmds));
			} catch (InvalidDataException ide) {
				selectText(maxCmds);
				throw ide;
			}
			if (nvram.supportsCommandThrottlePerLunEnabled()) {
				nvram.setCommandThrottlePerLunEnabled(throttleLun.isSelected());
			}
		}
		if (nvram.supportsDevWaitTime()) {
			try {
				nvram.setDevWaitTime(getNumber(deviceWaitTime));
			} catch (InvalidDataException ide) {
				selectText(deviceWaitTime);
				throw ide;
			}
		}
		if (nvram.supportsDevWaitCount()) {
			try {
				nvram.setDevWaitCount(getNumber(deviceWaitCount));
			} catch (InvalidDataException ide) {
				selectText(deviceWaitCount);
				throw ide;
			}
		}
		if (nvram.supportsSpinupDelay()) {
			try {
				// The spinner model already limits its value to min..max, so only the NVRAM's own
				// check can throw here; no text is selected for it.
				nvram.setSpinupDelay(((Number)spinupDelay.getValue()));
			} catch (InvalidDataException ide) {
				throw ide;
			}
		}
		if (nvram.supportsHeartbeatEnabled()) {
			nvram.setHeartbeatEnabled(heartbeat.isSelected());
		}
		if (nvram.supportsNcqEnabled()) {
			nvram.setNcqEnabled(ncq.isSelected());
		}
		if (nvram.supportsPortConfiguration()) {
			nvram.setPortConfiguration((Ports)ports.getSelectedItem());
		}
		if (nvram.supportsInterruptCoalesce()) {
			nvram.setInterruptCoalesce((InterruptCoalesce)coalesce.getSelectedItem());
		}
		if (nvram.supportsVirtualSesMode()) {
			nvram.setVirtualSesMode((VirtualSesMode)ledCtrl.getSelectedItem());
		}
		if (nvram.supportsLinkDownTimeout()) {
			try {
				nvram.setLinkDownTimeout(getNumber(linkDownTimeout));
			} catch (InvalidDataException ide) {
				selectText(linkDownTimeout);
				throw ide;
			}
		}
		if (nvram.supportsPowerCenterProEnabled()) {
			nvram.setPowerCenterProEnabled(powerCenter.isSelected());
		}
		// One speed and one muxing choice are applied to every phy that supports them; for
		// example, with four phys all supporting speed, each one is set to the same selected
		// PhySpeed.
		for (int i = 0; i < nvram.getPhyCount(); ++i) {
			if (nvram.supportsPhySpeed(i)) {
				nvram.setPhySpeed(i, (PhySpeed)phySpeed.getSelectedItem());
			}
			if (phyMux != null && nvram.supportsPhyMuxing(i)) {
				nvram.setPhyMuxing(i, (PhyMuxing)phyMux.getState());
			}
		}

		// Runs after the common and all-phy values, so a subclass's per-phy values for the
		// selected phy take precedence over the values just written.
		storePhySettings(selectedPhy);
	}
	
	/**
	 * Empty hook, called at the end of updateDisplay with selectedPhy.
	 */
	protected void updatePhyDisplay(int phy) {
	}
	
	/**
	 * Empty hook, called at the end of storeSettings; an override may throw InvalidDataException
	 * to abort the store.
	 */
	protected void storePhySettings(int phy) throws InvalidDataException {
	}

	/**
	 * A single-element options array means the value is fixed: the button is set to that value and
	 * disabled. With more options it stays enabled and takes its state from updateDisplay.
	 */
	private static JToggleButton createToggleButton(boolean[] options,
			String selected, String unselected) {
		JToggleButton button = new JToggleButton(selected, unselected);
		if (options.length == 1) {
			button.setSelected(options[0]);
			button.setEnabled(false);
		}
		return button;
	}
		
	/**
	 * Uses the "Enabled"/"Disabled" labels shared by most boolean rows; only the per-LUN throttle
	 * uses custom labels.
	 */
	private static JToggleButton createToggleButton(boolean[] options) {
		return createToggleButton(options, "Enabled", "Disabled");
	}
}
