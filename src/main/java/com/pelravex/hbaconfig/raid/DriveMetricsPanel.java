/*
 * Shows per-drive I/O statistics in a table and controls the start, stop, reset and periodic
 * refresh of metrics collection through a VdaMetricsManager. Each public constructor builds a
 * DriveMetricsTableModel of MetricsDevice rows, either from a RaidGroup's members or from a given
 * set, and the private constructor decides whether the panel runs an adapter drive test or watches
 * application I/O. Button actions and a five-second Swing timer call the manager with the rows
 * that have a valid device ID, then repaint the table. Cell values come from the nested Column
 * enum and are formatted by the nested renderers. setMetricsStarted keeps the timer and the
 * enabled state of the actions in step, and table selections are passed on to an optional
 * SelectionManager.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.hba.vda.MetricsDevice;
import com.pelravex.hba.vda.VdaMetrics;
import com.pelravex.hba.vda.VdaMetricsManager;
import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidMember;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A {@link JPanel} combining a table of drive statistics with controls for
 * starting and stopping the collection of performance metrics.  This panel can
 * be initialized in two separate modes, one containing performance information
 * for the disks in a specific {@link RaidGroup}, and one containing performance
 * information for an arbitrary set of disks.  This panel's function and
 * appearance is slightly different based on the mode it is in.
 */
class DriveMetricsPanel extends JPanel {
    /**
     * Shared status logger; start, stop and reset report here, and failures are logged at SEVERE
     * before any dialog is shown.
     */
    private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");

    private static final String ERROR_TITLE = "Metrics Error";

    /**
     * Table showing one row per MetricsDevice; its columns come from newColumnModel, not from the
     * model's full column list.
     */
    private final JTable driveTable;
    private final DriveMetricsTableModel metricsModel;
    private final String title;

    /**
     * Both check boxes share ioAction, so toggling either one runs ioChanged, and disabling that
     * action disables both boxes together.
     */
    private final JCheckBox verifyOption;

    private final JCheckBox initOption;

    /**
     * May stay null, in which case table selections are simply ignored.
     */
    private SelectionManager selectionManager;

    private final AbstractAction ioAction = new AbstractAction() {
	@Override
	public void actionPerformed(ActionEvent e) {
	    ioChanged(e);
	}
    };

    private final AbstractAction startAction = new AbstractAction("Start") {
	@Override
	public void actionPerformed(ActionEvent e) {
	    startPerformed(e);
	}
    };

    private final AbstractAction stopAction = new AbstractAction("Stop") {
	@Override
	public void actionPerformed(ActionEvent e) {
	    stopPerformed(e);
	}
    };

    private final AbstractAction resetAction = new AbstractAction("Reset") {
	@Override
	public void actionPerformed(ActionEvent e) {
	    resetPerformed(e);
	}
    };

    private final AbstractAction updateAction = new AbstractAction("Update") {
	@Override
	public void actionPerformed(ActionEvent e) {
	    refreshMetrics(e);
	}
    };

    /**
     * Fires updateAction every 5000 ms while metrics are running; it is started and stopped only
     * through setMetricsStarted, and a Swing timer runs its action on the event dispatch thread.
     */
    private final Timer updateTimer = new Timer(5000, updateAction);

    /**
     * True when the panel is not built for a RaidGroup and none of its drives is used as a
     * RaidMember; it selects stopDriveTest over stopMetrics and lets the I/O options be edited.
     */
    private final boolean driveTest;

    private final VdaMetricsManager manager;

    /**
     * Creates a new {@link DriveMetricsPanel} for the specified
     * {@link RaidGroup}.
     *
     * @param group The {@code RaidGroup} to display metrics for
     * @throws NullPointerException if {@code group} is {@code null}
     */
    DriveMetricsPanel(RaidGroup group) {
	// The group's device manager is cast to VdaMetricsManager, so a manager of any other type
	// makes this constructor throw ClassCastException.
	this((VdaMetricsManager) group.getManager().getDeviceManager(),
		newDataModel(group), "Performance for " + group.getName(),
		true);
    }

    /**
     * Creates a new {@link DriveMetricsPanel} for an arbitrary collection of
     * disks.
     *
     * @param manager The {@code VdaMetricsManager} that owns all elements in
     * {@code devices}
     * @param devices The drives to display metrics for
     * @throws NullPointerException if {@code manager} or {@code devices} are
     * {@code null}
     */
    DriveMetricsPanel(VdaMetricsManager manager, Set<MetricsDevice> devices) {
	this(manager, newDataModel(devices), "Drive Performance", false);
    }

    private DriveMetricsPanel(VdaMetricsManager manager,
	    DriveMetricsTableModel metricsModel, String title, boolean group) {
	super(new GridBagLayout());
	this.manager = manager;
	this.metricsModel = metricsModel;
	this.title = title;

	// In group mode member starts true and the loop never runs; otherwise the loop stops at the
	// first row whose usage is a RaidMember. For example, two loose disks where the second belongs
	// to a RAID give member true, so driveTest is false.
	boolean member = group;
	for (int i = 0; i < metricsModel.getRowCount() && !member; i++) {
	    member |= metricsModel.get(i).getUsage() instanceof RaidMember;
	}
	driveTest = !member;
	// The first refresh comes one second after the timer starts, and later ones every five
	// seconds.
	updateTimer.setInitialDelay(1000);

	Insets insets = new Insets(15, 20, 10, 20);
	GridBagConstraints gbc = new GridBagConstraints(0,
		GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
		GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		insets, 0, 0);

	driveTable = new JTable(metricsModel, newColumnModel(group), true);
	add(new JScrollPane(driveTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
		JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), gbc);

	driveTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
	    @Override
	    public void valueChanged(ListSelectionEvent e) {
		deviceSelectionChanged(driveTable.getSelectedRows());
	    }
	});

	// Reuses the panel's current preferred width but caps the visible table height at eight rows,
	// so longer lists scroll.
	Dimension dim = getPreferredSize();
	dim.height = driveTable.getRowHeight() * 8;
	driveTable.setPreferredScrollableViewportSize(dim);

	JPanel controlPanel = new JPanel(new GridBagLayout());
	gbc.insets.top = 10;
	add(controlPanel, gbc);

	gbc = new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1,
		0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);

	JLabel source = new JLabel("Application");
	// The label is measured while it still reads "Application", so after it switches to "Adapter"
	// it keeps that wider width plus 10 pixels.
	if (driveTest) {
	    dim = source.getPreferredSize();
	    dim.width = source.getPreferredSize().width + 10;
	    source.setPreferredSize(dim);

	    String tip = "I/O is generated by the adapter.  Click start to begin.";
	    source.setText("Adapter");
	    source.setToolTipText(tip);
	} else {
	    String tip = "<html>I/O needs to be generated by an application.  Start the data transfer,<br>and then click start to begin metrics collection.</html>";
	    source.setToolTipText(tip);
	    // In application mode the I/O options cannot be changed; setMetricsStarted also keeps
	    // ioAction off here, because it requires driveTest.
	    ioAction.setEnabled(false);
	}

	JPanel sourcePanel = new JPanel(new GridBagLayout());
	sourcePanel.setBorder(BorderFactory.createTitledBorder("I/O Source"));
	sourcePanel.add(source, gbc);
	sourcePanel.setVisible(false);

	JPanel ioPanel = new JPanel(new GridBagLayout());
	TitledBorder border = BorderFactory.createTitledBorder("Generated I/O");
	ioPanel.setVisible(false);
	// The border title is greyed in application mode to match the disabled check boxes.
	if (!ioAction.isEnabled()) {
	    border.setTitleColor(ioPanel.getBackground().darker());
	}
	ioPanel.setBorder(border);

	verifyOption = new JCheckBox(ioAction);
	initOption = new JCheckBox(ioAction);

	verifyOption.setText("Verify");
	initOption.setText("Initialize");

	verifyOption.setSelected(true);
	initOption.setSelected(true);

	ioPanel.add(initOption, gbc);
	ioPanel.add(verifyOption, gbc);

	JPanel buttonPanel = new JPanel(new GridBagLayout());

	JButton startButton = new JButton(startAction);
	JButton stopButton = new JButton(stopAction);
	JButton resetButton = new JButton(resetAction);

	// All three buttons get the largest preferred width and height among them, so they line up at
	// one size.
	Dimension buttonSize = startButton.getPreferredSize();
	Dimension stopSize = stopButton.getPreferredSize();
	buttonSize = new Dimension(Math.max(buttonSize.width, stopSize.width),
		Math.max(buttonSize.height, stopSize.height));
	stopSize = resetButton.getPreferredSize();
	dim = new Dimension(Math.max(buttonSize.width, stopSize.width),
		Math.max(buttonSize.height, stopSize.height));
	startButton.setPreferredSize(dim);
	stopButton.setPreferredSize(dim);
	resetButton.setPreferredSize(dim);

	// Buttons sit in row 1, anchored to the bottom; the vertical glue added later in row 0 takes
	// up the spare height above them.
	gbc.gridy = 1;
	gbc.anchor = GridBagConstraints.SOUTH;
	gbc.insets.bottom = 0;
	buttonPanel.add(startButton, gbc);
	buttonPanel.add(stopButton, gbc);
	gbc.insets.right = 0;
	buttonPanel.add(resetButton, gbc);

	// Queries the hardware once at construction so a panel opened while sampling is already
	// running resumes polling. If the query fails, the panel starts out in the stopped state.
	try {
	    Set<MetricsDevice> devices = getDeviceSet();
	    manager.updateMetrics(devices);
	    setMetricsStarted(hasActiveMetrics(devices));
	} catch (IOException ioe) {
	    STATUS.log(Level.SEVERE, "Unable to determine if metrics are currently running: " + ioe.getMessage(), ioe);
	    setMetricsStarted(false);
	}

	gbc.gridy = 0;
	gbc.weighty = 1.0;
	gbc.fill = GridBagConstraints.VERTICAL;
	buttonPanel.add(Box.createVerticalGlue(), gbc);

	gbc = new GridBagConstraints(3, 0, 1, 1,
		0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.VERTICAL, new Insets(5, 0, 5, 0), 0, 0);

	controlPanel.add(sourcePanel, gbc);
	gbc.insets.left = 10;
	gbc.insets.right = 10;
	controlPanel.add(ioPanel, gbc);
	controlPanel.add(Box.createHorizontalStrut(75), gbc);
	gbc.insets.right = 0;
	controlPanel.add(buttonPanel, gbc);
    }

    /**
     * Returns the title of this {@link DriveMetricsPanel}.
     *
     * @return The title of this panel
     */
    public String getTitle() {
	return title;
    }

    /**
     * Sets the {@link SelectionManager} that will handle device selections in
     * this {@code DriveMetricsPanel}.
     *
     * @param selectionManager The {@code SelectionManager} to use
     */
    public void setSelectionManager(SelectionManager selectionManager) {
	this.selectionManager = selectionManager;
    }

    /**
     * Start is disabled before the manager is called so repeated clicks cannot start sampling
     * twice. On an IOException it is enabled again, and the stopped state is kept.
     */
    private void startPerformed(ActionEvent e) {
	startAction.setEnabled(false);

	if (driveTable.getRowCount() > 0) {
	    try {
		Set<MetricsDevice> devices = getDeviceSet();
		manager.startMetrics(devices);

		STATUS.info("Performance sampling started");
		setMetricsStarted(true);
	    } catch (IOException ioe) {
		showError("The performance sampling could not be started:", ioe);
		startAction.setEnabled(true);
	    }
	}
    }

    /**
     * Drive-test panels call stopDriveTest and application panels call stopMetrics. On failure the
     * method returns before setMetricsStarted(false), so the timer keeps running and Stop can be
     * retried.
     */
    private void stopPerformed(ActionEvent e) {
	stopAction.setEnabled(false);

	if (driveTable.getRowCount() > 0) {
	    try {
		Set<MetricsDevice> devices = getDeviceSet();
		if (driveTest) {
		    manager.stopDriveTest(devices);
		} else {
		    manager.stopMetrics(devices);
		}
		// Repaints every row so the final counters appear after sampling ends.
		metricsModel.fireTableRowsUpdated(0, metricsModel.getRowCount());

		STATUS.info("Performance sampling stopped");
	    } catch (IOException ioe) {
		showError("The performance sampling could not be stopped:", ioe);
		stopAction.setEnabled(true);
		return;
	    }
	}

	setMetricsStarted(false);
    }

    /**
     * Reset does not change the started state, so a running timer keeps refreshing from the reset
     * values.
     */
    private void resetPerformed(ActionEvent e) {
	if (driveTable.getRowCount() > 0) {
	    try {
		Set<MetricsDevice> devices = getDeviceSet();
		manager.resetMetrics(devices);
		metricsModel.fireTableRowsUpdated(0, metricsModel.getRowCount());

		STATUS.info("Performance statistics reset");
	    } catch (IOException ioe) {
		showError("The statistics could not be reset:", ioe);
	    }
	}
    }

    /**
     * Timer callback. It pulls fresh numbers, repaints, and switches to the stopped state once no
     * device reports active metrics, for example after a drive test ends by itself.
     */
    private void refreshMetrics(ActionEvent e) {
	if (driveTable.getRowCount() > 0) {
	    try {
		Set<MetricsDevice> devices = getDeviceSet();
		manager.updateMetrics(devices);
		metricsModel.fireTableRowsUpdated(0, metricsModel.getRowCount());

		if (!hasActiveMetrics(devices)) {
		    setMetricsStarted(false);
		}
	    } catch (IOException ioe) {
		// The timer is stopped before the modal dialog opens, so later ticks cannot queue more
		// refreshes and stack further error dialogs.
		setMetricsStarted(false);
		showError("The statistics could not be refreshed:", ioe);
	    }
	}
    }

    /**
     * In drive-test mode Start needs at least one of Verify or Initialize; in application mode
     * Start does not depend on the boxes.
     */
    private void ioChanged(ActionEvent e) {
	boolean selected = verifyOption.isSelected() || initOption.isSelected();
	startAction.setEnabled(!driveTest || selected);
    }

    /**
     * Selected rows are in view order, so the DEVICE model column is converted to its view index
     * before each row's cell is read. Duplicate devices collapse in the set, and an empty
     * selection sends an empty set.
     */
    private void deviceSelectionChanged(int[] selected) {
	if (selectionManager != null) {
	    int mcol = DriveMetricsTableModel.Column.DEVICE.getIndex();
	    int col = driveTable.convertColumnIndexToView(mcol);

	    Set<BlockDevice> devs = new HashSet<>(selected.length);
	    for (int row : selected) {
		devs.add((BlockDevice) driveTable.getValueAt(row, col));
	    }

	    selectionManager.setSelectedDevices(devs);
	}
    }

    /**
     * Single place that keeps the timer and the actions consistent: while started, only Stop is
     * enabled and the timer runs; while stopped, Start is enabled and the I/O options are enabled
     * only in drive-test mode.
     */
    private void setMetricsStarted(boolean started) {
	if (started) {
	    updateTimer.start();
	} else {
	    updateTimer.stop();
	}
	startAction.setEnabled(!started);
	stopAction.setEnabled(started);
	ioAction.setEnabled(!started && driveTest);
    }

    /**
     * Builds the device set passed to every manager call. Rows with a device ID of -1 are left
     * out, and insertion order follows the table rows. The result can be empty even when the table
     * has rows.
     */
    private Set<MetricsDevice> getDeviceSet() {
	List<MetricsDevice> items = metricsModel.getItems();
	Set<MetricsDevice> devs = new LinkedHashSet<>(items.size());

	for (MetricsDevice dev : items) {
	    if (dev.getDeviceID() != -1) {  // Skip devices without a valid ID
		devs.add(dev);
	    }
	}

	return devs;
    }

    /**
     * Logs the failure, then shows the intro line, a small gap and the exception message in a
     * modal error dialog.
     */
    private static void showError(String intro, IOException ioe) {
	STATUS.log(Level.SEVERE, intro + " " + ioe.getMessage(), ioe);

	Object[] msg = {intro, Box.createVerticalStrut(8), ioe.getMessage(),
	    Box.createVerticalStrut(5)};
	JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), msg,
		ERROR_TITLE, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Returns true as soon as any device has current metrics whose active metrics are non-null; an
     * empty set or all-null metrics give false.
     */
    private static boolean hasActiveMetrics(Set<MetricsDevice> devices) {
	for (MetricsDevice dev : devices) {
	    VdaMetrics vmd = dev.getCurrentMetrics();
	    if (vmd != null && vmd.getActiveMetrics() != null) {
		return true;
	    }
	}

	return false;
    }

    /**
     * Only members whose block device is a MetricsDevice get a row; other members are left out of
     * the table.
     */
    private static DriveMetricsTableModel newDataModel(RaidGroup group) {
	DriveMetricsTableModel model = new DriveMetricsTableModel();

	for (RaidMember m : group.getMembers()) {
	    BlockDevice dev = m.getDevice();
	    if (dev instanceof MetricsDevice) {
		model.add((MetricsDevice) dev);
	    }
	}

	return model;
    }

    /**
     * The model index is the enum ordinal and the identifier is the enum constant, so the column
     * still maps to its model data after the user reorders columns.
     */
    private static TableColumn createColumn(DriveMetricsTableModel.Column column,
	    DefaultTableCellRenderer r) {
	TableColumn c = new TableColumn(column.getIndex());

	String name = column.toString();
	c.setHeaderValue(name);
	c.setIdentifier(column);
	c.setCellRenderer(r);

	return c;
    }

    /**
     * Adds six of the model's seven columns; METRICS is never shown. Read and write rate share one
     * renderer instance, which is safe because each call sets its own tooltip and value.
     */
    private static TableColumnModel newColumnModel(boolean group) {
	TableColumnModel cm = new DefaultTableColumnModel();
	cm.setColumnMargin(0);

	TableColumn c = createColumn(DriveMetricsTableModel.Column.DEVICE,
		new MetricsDeviceRenderer(group));
	// In group mode the first column shows member positions, so its header reads "Member".
	if (group) {
	    c.setHeaderValue("Member");
	}
	cm.addColumn(c);

	c = createColumn(DriveMetricsTableModel.Column.XFER_COUNT,
		new MetricsTransferRenderer());
	cm.addColumn(c);

	c = createColumn(DriveMetricsTableModel.Column.MAX_IO_TIME,
		new MetricsTimeRenderer());
	cm.addColumn(c);

	MetricsTransferRateRenderer rateRenderer =
		new MetricsTransferRateRenderer();
	c = createColumn(DriveMetricsTableModel.Column.READ_IO_RATE,
		rateRenderer);
	cm.addColumn(c);

	c = createColumn(DriveMetricsTableModel.Column.WRITE_IO_RATE,
		rateRenderer);
	cm.addColumn(c);

	c = createColumn(DriveMetricsTableModel.Column.ERRORS,
		new MetricsErrorRenderer());
	cm.addColumn(c);

	return cm;
    }

    private static DriveMetricsTableModel newDataModel(Set<MetricsDevice> devices) {
	DriveMetricsTableModel model = new DriveMetricsTableModel();
	model.addAll(devices);

	return model;
    }

    /**
     * Renders the device cell. A RaidGroup panel shows a RaidMember's zero-based index plus one,
     * so index 0 appears as "1", centered. Every other device shows its name, leading-aligned.
     */
    private static class MetricsDeviceRenderer extends DefaultTableCellRenderer {
	private final boolean group;

	MetricsDeviceRenderer(boolean group) {
	    this.group = group;
	}

	@Override
	public Component getTableCellRendererComponent(javax.swing.JTable table,
		Object value, boolean isSelected, boolean hasFocus, int row,
		int column) {
	    if (value instanceof BlockDevice) {
		BlockDevice dev = (BlockDevice) value;
		BlockDevice.Usage usage = dev.getUsage();
		if (group && usage instanceof RaidMember) {
		    value = Integer.toString(((RaidMember) usage).getIndex() + 1);
		    // Alignment is set on every call because one renderer component paints every cell of
		    // the column.
		    setHorizontalAlignment(SwingConstants.CENTER);
		} else {
		    value = dev.getName();
		    setHorizontalAlignment(SwingConstants.LEADING);
		}
	    }

	    return super.getTableCellRendererComponent(table, value,
		    isSelected, hasFocus, row, column);
	}
    }

    /**
     * Expects {read, write} byte counts. The cell shows their sum as a Long, formatted by
     * CapacityCellRenderer, and the tooltip lists each part.
     */
    private static class MetricsTransferRenderer extends CapacityCellRenderer {
	private static final CapacityFormat CAP_FORMAT = CapacityFormat.getInstance();

	@Override
	public Component getTableCellRendererComponent(javax.swing.JTable table,
		Object value, boolean isSelected, boolean hasFocus, int row,
		int column) {
	    if (value instanceof long[]) {
		long[] data = (long[]) value;
		long read = data[0];
		long write = data[1];

		String tip = String.format("<html>Read: %s<br>Write: %s</html>",
			CAP_FORMAT.format(read), CAP_FORMAT.format(write));
		setToolTipText(tip);
		value = read + write;
	    } else {
		// The tooltip is cleared for non-array values, such as the 0 given when a device has no
		// metrics, so a tooltip from an earlier row does not carry over.
		setToolTipText(null);
	    }

	    return super.getTableCellRendererComponent(table, value,
		    isSelected, hasFocus, row, column);
	}
    }

    /**
     * Expects {read, write} times already converted to milliseconds. The cell shows the larger
     * one, so {1.5, 3.25} shows "3.25 ms", and the tooltip gives both. A plain Number, such as the
     * 0 given when a device has no metrics, shows as "0.00 ms".
     */
    private static class MetricsTimeRenderer extends DefaultTableCellRenderer {
	private MetricsTimeRenderer() {
	    setHorizontalAlignment(SwingConstants.TRAILING);
	}

	@Override
	public Component getTableCellRendererComponent(javax.swing.JTable table,
		Object value, boolean isSelected, boolean hasFocus, int row,
		int column) {
	    setToolTipText(null);
	    if (value instanceof double[]) {
		double[] data = (double[]) value;
		double read = data[0];
		double write = data[1];

		String tip = String.format("<html>Read: %.2f ms<br>Write: %.2f ms</html>",
			read, write);
		setToolTipText(tip);
		value = String.format("%.2f ms", Math.max(read, write));
	    } else if (value instanceof Number) {
		value = String.format("%.2f ms", ((Number) value).doubleValue());
	    }

	    return super.getTableCellRendererComponent(table, value,
		    isSelected, hasFocus, row, column);
	}
    }

    /**
     * Expects {amount, elapsed}, with elapsed in microseconds. Dividing elapsed by one million
     * gives seconds, so 10,000,000 over 2,000,000 µs is a rate of 5,000,000 per second. Zero
     * elapsed time gives a rate of 0 rather than an infinite or NaN result, and the "/s" suffix is
     * passed to CapacityCellRenderer.
     */
    private static class MetricsTransferRateRenderer extends CapacityCellRenderer {
	private static final double MICRO_PER_SEC = TimeUnit.SECONDS.toMicros(1);

	MetricsTransferRateRenderer() {
	    super("/s");
	}

	@Override
	public Component getTableCellRendererComponent(javax.swing.JTable table,
		Object value, boolean isSelected, boolean hasFocus, int row,
		int column) {
	    if (value instanceof double[]) {
		double[] data = (double[]) value;
		double xfer = data[0];
		double time = data[1];
		double rate = time != 0.0 ? xfer / (time / MICRO_PER_SEC) : 0.0;

		String tip = String.format("%s transferred in %.2f seconds",
			CapacityFormat.getInstance().format(xfer),
			time / MICRO_PER_SEC);
		setToolTipText(tip);
		value = rate;
	    } else {
		setToolTipText(null);
	    }

	    return super.getTableCellRendererComponent(table, value,
		    isSelected, hasFocus, row, column);
	}
    }

    /**
     * Expects {read, write, recovered read, recovered write} error counts. The cell shows read
     * plus write, and unrecovered counts are total minus recovered: {4, 2, 3, 2} shows 6 with
     * "Read: 4 (1 unrecovered)" and "Write: 2 (0 unrecovered)". A zero total gets no tooltip.
     */
    private static class MetricsErrorRenderer extends DefaultTableCellRenderer {
	private MetricsErrorRenderer() {
	    setHorizontalAlignment(SwingConstants.CENTER);
	}

	@Override
	public Component getTableCellRendererComponent(javax.swing.JTable table,
		Object value, boolean isSelected, boolean hasFocus, int row,
		int column) {
	    if (value instanceof long[]) {
		long[] errors = (long[]) value;
		long total = errors[0] + errors[1];

		if (total != 0) {
		    long unrecRead = errors[0] - errors[2];
		    long unrecWrite = errors[1] - errors[3];

		    String tip = String.format("<html>Read: %d (%d unrecovered)<br>Write: %d (%d unrecovered)</html>",
			    errors[0], unrecRead, errors[1], unrecWrite);
		    setToolTipText(tip);
		} else {
		    setToolTipText(null);
		}

		value = total;
	    } else {
		setToolTipText(null);
	    }

	    return super.getTableCellRendererComponent(table, value,
		    isSelected, hasFocus, row, column);
	}
    }

    /**
     * The model's column indices are the Column ordinals, so reordering the constants changes
     * which data each column in newColumnModel reads. The row list comes from ListTableModel as
     * items.
     */
    private static class DriveMetricsTableModel extends ListTableModel<MetricsDevice> {
	/**
	 * Every metric constant returns Integer 0 when a device has no current metrics, and otherwise
	 * returns an array that the matching renderer unpacks.
	 */
	public enum Column {
	    DEVICE {
		@Override
		public String toString() {
		    return "Device";
		}

		@Override
		public Class<?> getColumnClass() {
		    return BlockDevice.class;
		}

		@Override
		public BlockDevice getValue(MetricsDevice blkdev) {
		    return blkdev;
		}
	    },
	    METRICS {
		@Override
		public String toString() {
		    return "Metrics";
		}

		@Override
		public Class<?> getColumnClass() {
		    return VdaMetrics.class;
		}

		@Override
		public VdaMetrics getValue(MetricsDevice blkdev) {
		    return blkdev.getCurrentMetrics();
		}
	    },
	    ERRORS {
		@Override
		public String toString() {
		    return "Errors";
		}

		@Override
		public Class<?> getColumnClass() {
		    return Object.class;
		}

		@Override
		public Object getValue(MetricsDevice blkdev) {
		    VdaMetrics metrics = blkdev.getCurrentMetrics();
		    if (metrics == null) {
			return 0;
		    }

		    return new long[]{
			metrics.getErrors(VdaMetrics.OpType.READ),
			metrics.getErrors(VdaMetrics.OpType.WRITE),
			metrics.getRecoveredErrors(VdaMetrics.OpType.READ),
			metrics.getRecoveredErrors(VdaMetrics.OpType.WRITE)};
		}
	    },
	    XFER_COUNT {
		@Override
		public String toString() {
		    return "Transferred";
		}

		@Override
		public Class<?> getColumnClass() {
		    return Object.class;
		}

		@Override
		public Object getValue(MetricsDevice blkdev) {
		    VdaMetrics metrics = blkdev.getCurrentMetrics();
		    if (metrics == null) {
			return 0;
		    }

		    return new long[]{
			metrics.getTotalDataTransferred(VdaMetrics.OpType.READ),
			metrics.getTotalDataTransferred(VdaMetrics.OpType.WRITE)};
		}
	    },
	    MAX_IO_TIME {
		@Override
		public String toString() {
		    return "Max Time";
		}

		@Override
		public Class<?> getColumnClass() {
		    return Object.class;
		}

		@Override
		public Object getValue(MetricsDevice blkdev) {
		    VdaMetrics metrics = blkdev.getCurrentMetrics();
		    if (metrics == null) {
			return 0;
		    }

		    double reads = metrics.getMaximumIOTime(VdaMetrics.OpType.READ);
		    double writes = metrics.getMaximumIOTime(VdaMetrics.OpType.WRITE);

		    // Converts the maximum I/O times from microseconds to milliseconds: 2500 µs becomes
		    // 2.5 ms.
		    return new double[]{reads / MICRO_PER_MS, writes / MICRO_PER_MS};
		}
	    },
	    READ_IO_RATE {
		@Override
		public String toString() {
		    return "Read Rate";
		}

		@Override
		public Class<?> getColumnClass() {
		    return Object.class;
		}

		@Override
		public Object getValue(MetricsDevice blkdev) {
		    VdaMetrics metrics = blkdev.getCurrentMetrics();
		    if (metrics == null) {
			return 0;
		    }

		    long cnt = metrics.getTotalDataTransferred(VdaMetrics.OpType.READ);
		    long start = metrics.getStartTime(VdaMetrics.OpType.READ);
		    long stop = metrics.getStopTime(VdaMetrics.OpType.READ);

		    // Passes the raw byte count and the stop minus start span; MetricsTransferRateRenderer
		    // turns these into a rate.
		    return new double[]{cnt, stop - start};
		}
	    },
	    WRITE_IO_RATE {
		@Override
		public String toString() {
		    return "Write Rate";
		}

		@Override
		public Class<?> getColumnClass() {
		    return double[].class;
		}

		@Override
		public Object getValue(MetricsDevice blkdev) {
		    VdaMetrics metrics = blkdev.getCurrentMetrics();
		    if (metrics == null) {
			return 0;
		    }

		    long cnt = metrics.getTotalDataTransferred(VdaMetrics.OpType.WRITE);
		    long start = metrics.getStartTime(VdaMetrics.OpType.WRITE);
		    long stop = metrics.getStopTime(VdaMetrics.OpType.WRITE);

		    return new double[]{cnt, stop - start};
		}
	    };

	    private static final double MICRO_PER_MS = TimeUnit.MILLISECONDS.toMicros(1);

	    @Override
	    public abstract String toString();

	    public abstract Class<?> getColumnClass();

	    public abstract Object getValue(MetricsDevice blkdev);

	    /**
	     * The model index of the column; createColumn and deviceSelectionChanged both rely on it
	     * matching the position in COLUMNS.
	     */
	    public final int getIndex() {
		return ordinal();
	    }
	}

	/**
	 * Cached once, because values() returns a new array on every call.
	 */
	private static final Column[] COLUMNS = Column.values();

	/**
	 * Looks up the row's device and lets the column constant pull the value out of it, so adding a
	 * column needs only a new enum constant.
	 */
	public Object getValueAt(int row, Column col) {
	    return col.getValue(items.get(row));
	}

	@Override
	public Object getValueAt(int row, int col) {
	    return getValueAt(row, COLUMNS[col]);
	}

	@Override
	public Class<?> getColumnClass(int col) {
	    return COLUMNS[col].getColumnClass();
	}

	@Override
	public int getColumnCount() {
	    return COLUMNS.length;
	}

	@Override
	public String getColumnName(int col) {
	    return COLUMNS[col].toString();
	}
    }
}
