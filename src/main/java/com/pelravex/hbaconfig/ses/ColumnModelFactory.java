/*
 * Builds Swing column models for the enclosure element tables and holds the cell renderers they
 * share. Each public builder starts from newStandardModel, which adds the status columns and
 * usually the state column. It then appends type-specific columns made by createColumn, swapping
 * in a specialised renderer where one applies. The renderers are static and shared by every table,
 * so each must set its visual properties on every call rather than rely on the previous cell. The
 * single factory is created at the end of the static block and returned by getInstance.
 */
package com.pelravex.hbaconfig.ses;

import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.raid.IconTableCellRenderer;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

class ColumnModelFactory {

	/**
	 * Icons are loaded once, when the class initialises, and reused by every renderer below.
	 */
	private static final ImageIcon GREEN_LIGHT = ImageCache.getGreenLightIcon();
	private static final ImageIcon YELLOW_LIGHT = ImageCache.getYellowLightIcon();
	private static final ImageIcon RED_LIGHT = ImageCache.getRedLightIcon();
	private static final ImageIcon NO_LIGHT = ImageCache.getNoLightIcon();
	private static final ImageIcon X_ICON = ImageCache.getRedXIcon();
	private static final ImageIcon WARNING = ImageCache.getWarningIcon();
	private static final ImageIcon ERROR = ImageCache.getRedExclamationPointIcon();

	/**
	 * Default renderer for plain columns; through SesTableCellRenderer, a null value shows as N/A.
	 */
	private static final SesTableCellRenderer CENTERED_CELL = new SesTableCellRenderer();
	private static final IconTableCellRenderer STATUS_ICON_RENDERER;
	private static final SesTableCellRenderer STATE_RENDERER;
	private static final SesTableCellRenderer RANGE_RENDERER;
	private static final SesTableCellRenderer FAN_RENDERER;
	private static final SesTableCellRenderer TEMPERATURE_RENDERER;

	/**
	 * Assigned only at the end of the static block, after every renderer field has been set.
	 */
	private static ColumnModelFactory INSTANCE;

	static {
		CENTERED_CELL.setHorizontalAlignment(SwingConstants.CENTER);

		STATUS_ICON_RENDERER = new StatusIconCellRenderer();

		STATE_RENDERER = new StateCellRenderer();
		STATE_RENDERER.setHorizontalAlignment(SwingConstants.CENTER);

		RANGE_RENDERER = new RangeCellRenderer();
		RANGE_RENDERER.setHorizontalAlignment(SwingConstants.CENTER);

		FAN_RENDERER = new FanSpeedRenderer();
		FAN_RENDERER.setHorizontalAlignment(SwingConstants.CENTER);

		TEMPERATURE_RENDERER = new TemperatureCellRenderer();
		TEMPERATURE_RENDERER.setHorizontalAlignment(SwingConstants.CENTER);

		INSTANCE = new ColumnModelFactory();
	}

	private ColumnModelFactory() {
	}

	public static ColumnModelFactory getInstance() {
		return INSTANCE;
	}

	public TableColumnModel newPowerSupplyModel() {
		// Renderers for the temperature and output columns come from createColumn, chosen by each
		// column's attribute class.
		TableColumnModel model = newStandardModel(SesTableModel.StandardColumn.STATUS, SesTableModel.StandardColumn.STATE);
		SesTableModel.Column[] extraColumns = { PowerSupplyTableColumn.TEMPERATURE, PowerSupplyTableColumn.OUTPUT };
		for (TableColumn col : createColumns(extraColumns)) {
			model.addColumn(col);
		}
		return model;
	}

	public TableColumnModel newCoolingModel() {
		TableColumnModel model = newStandardModel(SesTableModel.StandardColumn.STATUS, SesTableModel.StandardColumn.STATE);

		SesTableModel.Column[] extraColumns = { CoolingDeviceTableColumn.SPEED, CoolingDeviceTableColumn.RATE };
		for (TableColumn col : createColumns(extraColumns)) {
			// Identity comparison works because createColumn stores the enum constant itself as
			// the identifier.
			if (col.getIdentifier() == CoolingDeviceTableColumn.SPEED) {
				col.setCellRenderer(FAN_RENDERER);
			}
			model.addColumn(col);
		}
		return model;
	}

	public TableColumnModel newTemperatureModel() {
		// Temperature rows get only the status columns, with no state column.
		TableColumnModel model = newStandardModel(SesTableModel.StandardColumn.STATUS);

		SesTableModel.Column[] extraColumns = { TemperatureTableColumn.VALUE, TemperatureTableColumn.HEALTH };
		for (TableColumn col : createColumns(extraColumns)) {
			// Replaces the renderer createColumn chose with the Celsius/Fahrenheit renderer.
			if (col.getIdentifier() == TemperatureTableColumn.VALUE) {
				col.setCellRenderer(TEMPERATURE_RENDERER);
			}
			model.addColumn(col);
		}
		return model;
	}

	TableColumnModel newDeviceModel() {
		TableColumnModel model = newStandardModel(SesTableModel.StandardColumn.STATUS, SesTableModel.StandardColumn.STATE);
		SesTableModel.Column[] extraColumns = { DeviceTableColumn.SLOT };
		for (TableColumn col : createColumns(extraColumns)) {
			model.addColumn(col);
		}
		return model;
	}

	TableColumnModel newArrayModel() {
		TableColumnModel model = newStandardModel(SesTableModel.StandardColumn.STATUS, SesTableModel.StandardColumn.STATE);
		SesTableModel.Column[] extraColumns = { ArrayTableColumn.ARRAY_STATUS, ArrayTableColumn.OPERATION };
		for (TableColumn col : createColumns(extraColumns)) {
			model.addColumn(col);
		}
		return model;
	}

	private TableColumnModel newStandardModel(SesTableModel.StandardColumn... columns) {
		DefaultTableColumnModel model = new DefaultTableColumnModel();
		model.setColumnMargin(0);
		for (TableColumn col : createColumns(columns)) {
			Object columnIdentifier = col.getIdentifier();
			// The status column is added twice. First comes a fixed-width icon column, then, at
			// the end of this loop body, the ordinary column; both read the same model index.
			if (SesTableModel.StandardColumn.STATUS == columnIdentifier) {
				int columnIndex = SesTableModel.StandardColumn.STATUS.getIndex();
				IconTableColumn tc = new IconTableColumn(columnIndex, STATUS_ICON_RENDERER);
				// The Integer identifier keeps this icon column apart from the text column, whose
				// identifier is the enum constant.
				tc.setIdentifier(Integer.valueOf(columnIndex));
				model.addColumn(tc);
			} else if (columnIdentifier == SesTableModel.StandardColumn.STATE) {
				// State cells show Boolean values as On/Off.
				col.setCellRenderer(STATE_RENDERER);
			}
			model.addColumn(col);
		}
		return model;
	}

	private static TableColumn[] createColumns(SesTableModel.Column... columns) {
		TableColumn[] tc = new TableColumn[columns.length];
		for (int i = 0; i < columns.length; i++) {
			tc[i] = createColumn(columns[i]);
		}
		return tc;
	}

	private static TableColumn createColumn(SesTableModel.Column column) {
		// The model index comes from the column's getIndex. The column object is both the header,
		// shown through its toString, and the identifier the builders compare against.
		TableColumn col = new TableColumn(column.getIndex());
		col.setHeaderValue(column);
		col.setIdentifier(column);
		// Columns declaring RangeStatus get the icon-plus-text range renderer; all others get
		// centered text, with N/A for null.
		if (column.getAttrClass() == RangeStatus.class) {
			col.setCellRenderer(RANGE_RENDERER);
		} else {
			col.setCellRenderer(CENTERED_CELL);
		}
		return col;
	}

	private static final class StatusIconCellRenderer extends IconTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// The cell value is only the condition, so the element itself is fetched from the
			// ELEMENT column to learn whether it is identifying.
			SesTableModel.Column<ElementStatus> attr = SesTableModel.StandardColumn.ELEMENT;

			// The view row must be converted to the model row before reading the model; otherwise
			// a sorted table would show another element's blink state. The cast requires the
			// project's own JTable subclass.
			row = ((com.pelravex.hbaconfig.raid.JTable) table).convertRowIndexToModel(row);
			SesTableModel model = (SesTableModel) table.getModel();
			ElementStatus e = (ElementStatus) model.getValueAt(row, attr.getIndex());
			// identifying elements blink: the light is off for half of every second
			boolean alternate = e.isIdentifying();
			if (alternate) {
				// Example: at 1234 ms the remainder is 234, under 500, so the normal light shows;
				// at 1734 ms it is replaced. The blink advances only when the table repaints.
				alternate = System.currentTimeMillis() % 1000 >= 500;
			}

			ImageIcon icon = null;

			ElementCondition condition = (ElementCondition) value;
			if (condition != null) {
				// OK is matched first, then warning ranks, then error ranks, then NOT_INSTALLED;
				// any other condition falls to the last branch. In the blink's off half, lit
				// states show NO_LIGHT while the last two show no icon.
				if (condition == ElementCondition.OK) {
					icon = alternate ? NO_LIGHT : GREEN_LIGHT;
				} else if (condition.isWarning()) {
					icon = alternate ? NO_LIGHT : YELLOW_LIGHT;
				} else if (condition.isError()) {
					icon = alternate ? NO_LIGHT : RED_LIGHT;
				} else if (condition == ElementCondition.NOT_INSTALLED) {
					icon = alternate ? null : X_ICON;
				} else {
					icon = alternate ? null : NO_LIGHT;
				}
			}

			// The chosen icon is passed on in place of the condition; a null condition gives a
			// null icon.
			return super.getTableCellRendererComponent(table, icon, isSelected, hasFocus, row, column);
		}
	}

	private static final class StateCellRenderer extends SesTableCellRenderer {
		private StateCellRenderer() {
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// Identity against the Boolean constants matches autoboxed values, because boxing
			// reuses these instances; any other value passes through unchanged.
			if (value == Boolean.TRUE) {
				value = "On";
			} else if (value == Boolean.FALSE) {
				value = "Off";
			}
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}

	private static final class RangeCellRenderer extends SesTableCellRenderer {
		/**
		 * True only inside paintComponent, where it hides the icon from the label's own painting.
		 */
		private boolean inPaint = false;

		private RangeCellRenderer() {
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// The superclass sets the text from the value, or N/A when the value is null, before
			// the icon is chosen.
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			RangeStatus status = (RangeStatus) value;
			if (c instanceof JLabel) {
				JLabel l = (JLabel) c;

				Icon icon = null;
				// Failure takes precedence over warning. Null is checked in each branch because
				// the column yields null when attributes are not valid.
				if (status != null && status.isFailure()) {
					icon = ColumnModelFactory.ERROR;
				} else if (status != null && status.isWarning()) {
					icon = WARNING;
				}
				// Null for normal or missing status clears an icon left from a previous cell, since
				// this renderer is shared.
				l.setIcon(icon);
			}
			return c;
		}

		@Override
		public Icon getIcon() {
			// While painting, null makes the label lay out and draw its text as if it had no icon.
			return inPaint ? null : super.getIcon();
		}

		@Override
		public Icon getDisabledIcon() {
			return inPaint ? null : super.getDisabledIcon();
		}

		// paints the text without the icon, then draws the icon at the left edge
		@Override
		protected void paintComponent(Graphics g) {
			inPaint = true;
			try {
				super.paintComponent(g);
				// Calling super bypasses the overrides above, so the real icon is fetched even
				// while inPaint is true.
				Icon icon = isEnabled() ? super.getIcon() : super.getDisabledIcon();
				if (icon != null) {
					// Drawn at the top-left corner, so the icon does not shift the centered text.
					icon.paintIcon(this, g, 0, 0);
				}
			} finally {
				// Reset in finally so that an exception during painting cannot leave the icon
				// hidden for later calls.
				inPaint = false;
			}
		}
	}

	private static final class TemperatureCellRenderer extends SesTableCellRenderer {
		private static final double C_TO_F = 1.8;

		private TemperatureCellRenderer() {
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

			if (value instanceof Number) {
				// Fractions are dropped twice. The Celsius value is truncated to an int, and so is
				// the scaled value before 32 is added. Example: 21 gives (int) 37.8 = 37, plus 32
				// = 69.
				int c = ((Number) value).intValue();
				int f = (int) (c * C_TO_F) + 32;
				// HTML lets the degree entity and the non-breaking spaces render in the label.
				value = "<html>" + c + "&deg; C &nbsp;&nbsp; (" + f + "&deg; F)</html>";
			}
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}

	private static final class FanSpeedRenderer extends SesTableCellRenderer {
		private FanSpeedRenderer() {
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

			// Null is left alone so the base renderer shows N/A rather than "null RPM".
			if (value != null) {
				value = (value + " RPM");
			}
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}

	private static class SesTableCellRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// Every renderer here ends in this call, so a null value always reaches the label as
			// N/A.
			return super.getTableCellRendererComponent(table, value == null ? "N/A" : value, isSelected, hasFocus, row, column);
		}
	}

	/**
	 * Column with min, preferred and max widths all equal, so users cannot resize it.
	 */
	private static class IconTableColumn extends TableColumn {

		/**
		 * Constructs an IconTableColumn with a default width and the given
		 * <code>cellRenderer</code>.
		 * 
		 * @param modelIndex
		 *            the index of the column in the model
		 * @param renderer
		 *            the table cell renderer to use on this column
		 */
		public IconTableColumn(int modelIndex, IconTableCellRenderer renderer) {
			this(modelIndex, 20, renderer);
		}

		/**
		 * Constructs an IconTableColumn with a fixed width and the given
		 * <code>cellRenderer</code>.
		 * 
		 * @param modelIndex
		 *            the index of the column in the model
		 * @param width
		 *            the width
		 * @param renderer
		 *            the table cell renderer to use on this column
		 */
		public IconTableColumn(int modelIndex, int width, IconTableCellRenderer renderer) {
			super(modelIndex, width, renderer, null);
			setMaxWidth(width);
			setPreferredWidth(width);
			setMinWidth(width);
			setHeaderValue(" ");
		}
	}
}
