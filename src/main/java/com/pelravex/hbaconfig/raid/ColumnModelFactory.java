/*
 * Builds the Swing column models for the block device, hot spare, unallocated device, RAID group,
 * RAID member and media scan tables. Most columns come from enum constants: the constant's ordinal
 * is the model index and the constant itself is the header value, so later lookups match columns
 * by header identity. Renderers made at class load are static and shared by every model this
 * factory returns; the group rebuild renderer belongs to the single instance that getInstance
 * hands out. Status icon columns are fixed at 20 pixels wide with a blank header.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.LocalHotSpare;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.RaidMember;
import com.pelravex.vda.RaidOperation;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Contains the column models used in the RAID configuration application.
 * Beware of modifying the column renderers, as multiple tables share them.
 */
public class ColumnModelFactory
{
	/**
	 * Icons are loaded once, when the class initialises, and are reused by every status renderer
	 * below.
	 */
	private static final ImageIcon GREEN_LIGHT = ImageCache.getGreenLightIcon(),
		YELLOW_LIGHT = ImageCache.getYellowLightIcon(),
		RED_LIGHT = ImageCache.getRedLightIcon(),
		NO_LIGHT = ImageCache.getNoLightIcon(),
		WARNING = ImageCache.getWarningIcon(),
		ERROR = ImageCache.getRedExclamationPointIcon();

	/**
	 * One component serves every column that uses this renderer, in every table, so changing its
	 * alignment or colours changes all of them at once.
	 */
	private static final DefaultTableCellRenderer DEFAULT_CENTERED_RENDERER
		= new DefaultTableCellRenderer();

	private static final IconTableCellRenderer DEVICE_STATUS_RENDERER,
		GROUP_STATUS_ICON_RENDERER,
		MEMBER_STATUS_ICON_RENDERER;

	private static final TableCellRenderer MEMBER_IDX_RENDERER,
		SLOT_RENDERER,
		CAPACITY_RENDERER;

	static {
		// Centring is set before any renderer is used, because the anonymous member and slot
		// renderers below pass their values through to this one.
		DEFAULT_CENTERED_RENDERER.setHorizontalAlignment(SwingConstants.CENTER);
		DEVICE_STATUS_RENDERER = new DeviceStatusCellRenderer();
		CAPACITY_RENDERER = new CapacityCellRenderer();
		GROUP_STATUS_ICON_RENDERER = new GroupStatusIconRenderer();
		MEMBER_STATUS_ICON_RENDERER = new MemberStatusIconRenderer();

		// Simple override of other cell renderers
		MEMBER_IDX_RENDERER = new DefaultTableCellRenderer()
		{
			// Stored member indexes start at zero and are shown starting at one, so a stored 0
			// shows as 1. A null stays null, and any other non-Number value throws
			// ClassCastException at the cast.
			public Component getTableCellRendererComponent(JTable tr, Object val,
				boolean s, boolean f, int row, int col)
			{
				// +1, display as single-base index.
				val = val == null ? null : ((Number) val).intValue() + 1;
				return DEFAULT_CENTERED_RENDERER.getTableCellRendererComponent(tr, val, s, f, row, col);
			}
		};

		// Simple override of getCellRendererComponent
		SLOT_RENDERER = new TableCellRenderer()
		{
			// A device with no enclosure slot shows "N/A". Any other value is passed on unchanged
			// to the shared centred renderer.
			public Component getTableCellRendererComponent(JTable tr, Object val,
				boolean s, boolean f, int row, int col)
			{
				if (val == null)
					val = "N/A";

				return DEFAULT_CENTERED_RENDERER.getTableCellRendererComponent(tr, val, s, f, row, col);
			}
		};
	}

	/**
	 * Built once per instance with rebuild progress shown, and shared by every group model this
	 * instance creates.
	 */
	private final RebuildRenderer groupRebuildRenderer;

	// Not a singleton, but it behaves like one as long as we only use one RaidManager
	private static final ColumnModelFactory INSTANCE = new ColumnModelFactory(true);

	private ColumnModelFactory(boolean showRebuildProgress)
	{
		groupRebuildRenderer = new RebuildRenderer("None", showRebuildProgress);
		groupRebuildRenderer.setHorizontalAlignment(SwingConstants.CENTER);
	}

	/**
	 * Every caller gets the same instance built at class load, and with it the same group rebuild
	 * renderer.
	 */
	public static ColumnModelFactory getInstance(RaidManager manager)
	{
		return INSTANCE;
	}

	public TableColumnModel newBlockDeviceModel()
	{
		TableColumnModel model = new DefaultTableColumnModel();
		model.setColumnMargin(0);

		// Default column with headers omitted
		TableColumn deviceStatus = new IconTableColumn(BlockDeviceTableModel.Column.STATUS.ordinal(),
			DEVICE_STATUS_RENDERER);

		// Each column's model index is its enum constant's ordinal, and its header value is the
		// constant itself.
		TableColumn[] deviceColumns = createColumns(
			BlockDeviceTableModel.Column.NAME,
			BlockDeviceTableModel.Column.VENDOR,
			BlockDeviceTableModel.Column.SES_SLOT,
			BlockDeviceTableModel.Column.USAGE,
			BlockDeviceTableModel.Column.CAPACITY);

		model.addColumn(deviceStatus);
		for (TableColumn col : deviceColumns)
			model.addColumn(col);

		// getColumnIndex matches on column identifiers. These columns have no identifier set, so
		// their header value (the enum constant) is used in its place.
		int index = model.getColumnIndex(BlockDeviceTableModel.Column.CAPACITY);
		if (index != -1)
			model.getColumn(index).setCellRenderer(CAPACITY_RENDERER);

		index = model.getColumnIndex(BlockDeviceTableModel.Column.SES_SLOT);
		if (index != -1)
			model.getColumn(index).setCellRenderer(SLOT_RENDERER);

		return model;
	}

	public TableColumnModel newHotSpareModel()
	{
		// The base model has five columns: status icon, name, vendor, slot and capacity. The new
		// column is added sixth and moved to view position 2, giving status, name, Assigned To,
		// vendor, slot, capacity.
		TableColumnModel model = newUnallocatedBlockDeviceModel();

		// New column, moved to the third position
		TableColumn usage = new TableColumn(BlockDeviceTableModel.Column.DEVICE.ordinal());
		usage.setHeaderValue("Assigned To");
		usage.setCellRenderer(new LocalSpareGroupRenderer());

		// Taken before addColumn, so the count equals the index the new column receives.
		int columns = model.getColumnCount();
		model.addColumn(usage);
		model.moveColumn(columns, 2);

		return model;
	}

	public TableColumnModel newUnallocatedBlockDeviceModel()
	{
		TableColumnModel model = new DefaultTableColumnModel();
		model.setColumnMargin(0);

		// Default column with headers omitted
		TableColumn deviceStatus = new IconTableColumn(BlockDeviceTableModel.Column.STATUS.ordinal(),
			DEVICE_STATUS_RENDERER);

		TableColumn[] deviceColumns = createColumns(
			BlockDeviceTableModel.Column.NAME,
			BlockDeviceTableModel.Column.VENDOR,
			BlockDeviceTableModel.Column.SES_SLOT,
			BlockDeviceTableModel.Column.CAPACITY);

		model.addColumn(deviceStatus);
		for (TableColumn col : deviceColumns)
			model.addColumn(col);

		int index = model.getColumnIndex(BlockDeviceTableModel.Column.CAPACITY);
		if (index != -1)
			model.getColumn(index).setCellRenderer(CAPACITY_RENDERER);

		index = model.getColumnIndex(BlockDeviceTableModel.Column.SES_SLOT);
		if (index != -1)
			model.getColumn(index).setCellRenderer(SLOT_RENDERER);

		return model;
	}

	public TableColumnModel newRaidGroupModel()
	{
		TableColumnModel model = new DefaultTableColumnModel();
		model.setColumnMargin(0);

		// The icon column and the text status column below both read STATUS. The icon renderer
		// also reads ATTRIBUTES straight from the model, so that column need not be shown.
		TableColumn grpSts = new IconTableColumn(RaidGroupTableModel.Column.STATUS.ordinal(),
			GROUP_STATUS_ICON_RENDERER);

		TableColumn[] groupColumns = createColumns(
			RaidGroupTableModel.Column.NAME,
			RaidGroupTableModel.Column.TYPE,
			RaidGroupTableModel.Column.CAPACITY,
			RaidGroupTableModel.Column.MEMBERS,
			RaidGroupTableModel.Column.STATUS,
			RaidGroupTableModel.Column.REBUILD);

		model.addColumn(grpSts);
		for (TableColumn col : groupColumns) {
			Object header = col.getHeaderValue();
			// NAME gets no renderer here, so the table's default renderer draws it. Headers are
			// compared by identity with the enum constants that createColumn set.
			if (header == RaidGroupTableModel.Column.NAME);
			else if (header == RaidGroupTableModel.Column.CAPACITY)
				col.setCellRenderer(CAPACITY_RENDERER);
			else if (header == RaidGroupTableModel.Column.REBUILD)
				col.setCellRenderer(groupRebuildRenderer);
			else
				col.setCellRenderer(DEFAULT_CENTERED_RENDERER);

			model.addColumn(col);
		}

		return model;
	}

	public TableColumnModel newRaidMemberModel()
	{
		TableColumnModel theModel = new DefaultTableColumnModel();
		theModel.setColumnMargin(0);

		TableCellRenderer defaultRenderer = DEFAULT_CENTERED_RENDERER;

		TableColumn iconColumn = new IconTableColumn(RaidMemberTableModel.Column.STATUS.ordinal(),
			MEMBER_STATUS_ICON_RENDERER);

		// Member numbers go through the one-based index renderer. Each call builds its own rebuild
		// renderer, which always shows progress.
		TableColumn memberColumn = createColumn(RaidMemberTableModel.Column.MEMBER);
		memberColumn.setCellRenderer(MEMBER_IDX_RENDERER);

		TableColumn statusColumn = createColumn(RaidMemberTableModel.Column.STATUS);
		statusColumn.setCellRenderer(defaultRenderer);

		TableColumn rebuildColumn = createColumn(RaidMemberTableModel.Column.REBUILD);
		rebuildColumn.setCellRenderer(new RebuildRenderer("Not applicable"));

		theModel.addColumn(iconColumn);
		theModel.addColumn(memberColumn);
		theModel.addColumn(statusColumn);
		theModel.addColumn(rebuildColumn);

		return theModel;
	}

	public TableColumnModel newMediaScanModel()
	{
		// New renderers are made on each call, so media scan tables do not share them. The one
		// count renderer draws both error columns.
		IconTableCellRenderer statusCellRenderer = new MediaScanStatusCellRenderer();
		TableCellRenderer defaultRenderer = DEFAULT_CENTERED_RENDERER;
		DefaultTableCellRenderer countRenderer = new ErrorCountTableCellRenderer();
		countRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
		ProgressTableCellRenderer progressRenderer = new ProgressTableCellRenderer();
		progressRenderer.setHorizontalAlignment(SwingConstants.CENTER);

		TableColumnModel theModel = new DefaultTableColumnModel();
		theModel.setColumnMargin(0);

		TableColumn statusColumn = new IconTableColumn(MediaScanTableModel.Column.STATUS.ordinal(),
			statusCellRenderer);

		TableColumn deviceColumn = createColumn(MediaScanTableModel.Column.DEVICE);
		deviceColumn.setCellRenderer(defaultRenderer);

		TableColumn percentageColumn = createColumn(MediaScanTableModel.Column.SCANNED);
		percentageColumn.setCellRenderer(progressRenderer);

		TableColumn currentColumn = createColumn(MediaScanTableModel.Column.ERRORS);
		currentColumn.setCellRenderer(countRenderer);

		TableColumn totalColumn = createColumn(MediaScanTableModel.Column.TOTAL_ERRORS);
		totalColumn.setCellRenderer(countRenderer);

		TableColumn scansColumn = createColumn(MediaScanTableModel.Column.SCANS);
		scansColumn.setCellRenderer(defaultRenderer);

		theModel.addColumn(statusColumn);
		theModel.addColumn(deviceColumn);
		theModel.addColumn(percentageColumn);
		theModel.addColumn(currentColumn);
		theModel.addColumn(totalColumn);
		theModel.addColumn(scansColumn);

		return theModel;
	}

	private static TableColumn[] createColumns(Enum<?>...columns)
	{
		TableColumn[] tc = new TableColumn[columns.length];

		for (int i = 0; i < columns.length; ++i)
			tc[i] = createColumn(columns[i]);

		return tc;
	}

	private static TableColumn createColumn(Enum<?> column)
	{
		// Only an identifier set elsewhere, not one set here, stops getColumnIndex from matching
		// on this header value.
		TableColumn col = new TableColumn(column.ordinal());
		col.setHeaderValue(column);
		return col;
	}

	private static final class GroupStatusIconRenderer extends IconTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object item,
			boolean isSelected, boolean hasFocus, int row, int column)
		{
			// The view row is converted to a model row before the model is read. The cast means
			// this renderer only works in the package's own JTable.
			int mrow = ((com.pelravex.hbaconfig.raid.JTable) table).convertRowIndexToModel(row);
			int mcol = RaidGroupTableModel.Column.ATTRIBUTES.ordinal();

			Object attrs = table.getModel().getValueAt(mrow, mcol);

			// Identifying group -> flashing light.
			ImageIcon icon = null;
			boolean ident = ((RaidGroup.Attributes) attrs).isIdentifying();
			// While a group is identifying, the light is off for the second half of every second.
			// For example, at a clock value ending in 730 ms the remainder is 730, which is at
			// least 500, so the cell shows NO_LIGHT. Nothing here schedules a repaint, so the icon
			// changes only when the cell is repainted.
			boolean alt = ident && (System.currentTimeMillis() % 1000) >= 500;

			// Identifying groups show coloured lights; otherwise OFFLINE shows the error icon,
			// ONLINE shows nothing and any other status shows a warning. A null status shows no
			// icon unless the light is in its off half.
			if (alt)
				icon = NO_LIGHT;
			// Offline groups display more severe errors than online groups,
			// especially while identifying a group.
			else if (item == RaidGroup.Status.OFFLINE)
				icon = ident ? RED_LIGHT : ColumnModelFactory.ERROR;
			else if (item == RaidGroup.Status.ONLINE)
				icon = ident ? GREEN_LIGHT : null;
			else if (item != null)
				icon = ident ? YELLOW_LIGHT : WARNING;

			return super.getTableCellRendererComponent(table,
				icon, isSelected, hasFocus, row, column);
		}
	}

	private static final class MemberStatusIconRenderer extends IconTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object item,
			boolean isSelected, boolean hasFocus, int row, int column)
		{
			ImageIcon icon;

			// Only DEGRADED gets a warning. ONLINE and null show no icon, and every other status
			// shows the error icon.
			if (item == RaidMember.Status.DEGRADED)
				icon = WARNING;
			else if (item == RaidMember.Status.ONLINE)
				icon = null;
			else if (item != null)
				icon = ColumnModelFactory.ERROR;
			else
				icon = null;

			return super.getTableCellRendererComponent(table,
				icon, isSelected, hasFocus, row, column);
		}
	}

	private static class RebuildRenderer extends DefaultTableCellRenderer
	{
		private final String emptyText;
		private final boolean showRebuildProgress;

		RebuildRenderer(String emptyText)
		{
			this(emptyText, true);
		}

		RebuildRenderer(String emptyText, boolean showRebuildProgress)
		{
			this.emptyText = emptyText;
			this.showRebuildProgress = showRebuildProgress;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
		{
			String tip = null;

			// A null value shows the text given at construction. Values that are neither null nor
			// a RaidOperation are passed on unchanged with no tooltip.
			if (value == null) {
				value = emptyText;
			} else if (value instanceof RaidOperation) {
				RaidOperation op = (RaidOperation) value;

				// When progress is hidden, only CONVERT operations keep their full short text;
				// other operations show just their type.
				if (!showRebuildProgress && op.getType() != RaidOperation.Type.CONVERT)
					value = op.getType().toShortString();
				else
					value = op.toShortString();

				// The tooltip reports progress in every mode; a progress of 42 gives "42%
				// Complete".
				tip = op.getProgress() + "% Complete";
			}

			// Set on every call, because the same component paints every cell in the column, and
			// an old tooltip would otherwise stay on cells with no operation.
			setToolTipText(tip);
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}

	private static class ErrorCountTableCellRenderer extends DefaultTableCellRenderer
	{
		public ErrorCountTableCellRenderer()
		{
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
		{
			// The superclass runs first so selection colours and borders apply, and the text is
			// overwritten afterwards.
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			if (value == null) {
				setText("N/A");
				return this;
			}

			// The array must have at least two elements: {3, 1} shows "3" with the tooltip
			// "Recovered: 1". Any other value type keeps the text the superclass set.
			if (value instanceof int[]) {
				int[] errors = (int[]) value;
				setText(Integer.toString(errors[0]));
				setToolTipText("Recovered: " + Integer.toString(errors[1]));
			}

			return this;
		}
	}

	private static class MediaScanStatusCellRenderer extends IconTableCellRenderer
	{
		public MediaScanStatusCellRenderer()
		{
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
		{
			// Only the ERROR status shows an icon; every other value, null included, shows an
			// empty cell.
			if (value == MediaScanTableModel.Status.ERROR)
				return super.getTableCellRendererComponent(table,
					WARNING, isSelected, hasFocus, row, column);

			return super.getTableCellRendererComponent(table,
				null, isSelected, hasFocus, row, column);
		}
	}

	private static class LocalSpareGroupRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			String display = null;

			// The cell shows the group name only for devices used as a local hot spare; any other
			// value shows an empty cell.
			if (value instanceof BlockDevice) {
				BlockDevice.Usage u = ((BlockDevice)value).getUsage();

				if (u instanceof LocalHotSpare)
					display = ((LocalHotSpare)u).getGroupName();
			}

			return super.getTableCellRendererComponent(table, display, isSelected, hasFocus, row, column);
		}
	}

	private static class IconTableColumn extends TableColumn
	{
		public IconTableColumn(int modelIndex, IconTableCellRenderer renderer)
		{
			this(modelIndex, 20, renderer);
		}

		public IconTableColumn(int modelIndex, int width, IconTableCellRenderer renderer)
		{
			// Equal minimum, maximum and preferred widths keep the column from being resized. The
			// null argument leaves the column with no cell editor.
			super(modelIndex, width, renderer, null);
			setMaxWidth(width);
			setPreferredWidth(width);
			setMinWidth(width);
			setHeaderValue(" ");
		}
	}
}
