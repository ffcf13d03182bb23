/*
 * Builds the Swing column models for the path tables that PathSetTableModel backs, choosing which
 * Column constants appear and which renderer draws each one. Each column's model index is the
 * constant's ordinal and its identifier is the constant itself. The private newStatusModel uses
 * those identifiers to find columns and attach the capacity renderer or the centred renderer. The
 * two state columns become fixed-width icon columns drawn by one shared renderer. It turns states
 * or link flags into lights and blinks rows whose path is being identified.
 */
package com.pelravex.hbaconfig.multipath;

import com.pelravex.hba.mp.DataPath;
import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.raid.CapacityCellRenderer;
import com.pelravex.hbaconfig.raid.IconTableCellRenderer;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ColumnModelFactory
{
	/**
	 * Icons are loaded once, when the class initialises, and every renderer call reuses them.
	 */
	private static final ImageIcon GREEN_LIGHT = ImageCache.getGreenLightIcon();

	private static final ImageIcon RED_LIGHT = ImageCache.getRedLightIcon();

	private static final ImageIcon NO_LIGHT = ImageCache.getNoLightIcon();

	private static final ImageIcon X_ICON = ImageCache.getRedXIcon();

	/**
	 * Both state columns share this renderer. LINK_STATE supplies the constants Boolean.TRUE or
	 * Boolean.FALSE and STATE supplies DataPath.State values, so the identity comparisons below
	 * are enough.
	 */
	private static final IconTableCellRenderer ICON_RENDERER = new IconTableCellRenderer()
	{
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column)
		{
			// paths being identified blink, alternating every half second
			boolean alternate = (System.currentTimeMillis() % 1000) >= 500;
			// The row's path is fetched only in the blink-off half second, and alternate then
			// stays true only if that path is identifying. The view row is converted to a model
			// row because the table subclass can reorder rows. PATH's ordinal is its model column.
			// The cast means this renderer works only on that table subclass.
			if (alternate)
			{
				int col = PathSetTableModel.Column.PATH.ordinal();
				row = ((com.pelravex.hbaconfig.raid.JTable) table).convertRowIndexToModel(row);
				DataPath path = (DataPath) table.getModel().getValueAt(row, col);
				alternate = path.isIdentifying();
			}
			// Example: an ACTIVE path being identified shows green from 0 to 499 ms of each second
			// and the dark light from 500 to 999 ms. Values not matched here, such as MULTIPLE or
			// UNKNOWN, leave icon null, so the cell draws no image.
			ImageIcon icon = null;
			if (value == DataPath.State.ACTIVE || value == Boolean.TRUE)
			{
				icon = alternate ? NO_LIGHT : GREEN_LIGHT;
			}
			else if (value == DataPath.State.FAILED || value == Boolean.FALSE)
			{
				icon = alternate ? NO_LIGHT : RED_LIGHT;
			}
			else if (value == DataPath.State.DISABLED)
			{
				icon = alternate ? null : X_ICON;
			}
			else if (value == DataPath.State.STANDBY)
			{
				icon = alternate ? null : NO_LIGHT;
			}
			return super.getTableCellRendererComponent(table, icon, isSelected, hasFocus, row, column);
		}
	};

	private static final CapacityCellRenderer CAPACITY_RENDERER = new CapacityCellRenderer();

	private static final DefaultTableCellRenderer CENTERED_RENDERER;
	/**
	 * Read and write mode cells are centred rather than left aligned.
	 */
	static
	{
		CENTERED_RENDERER = new DefaultTableCellRenderer();
		CENTERED_RENDERER.setHorizontalAlignment(SwingConstants.CENTER);
	}

	private static ColumnModelFactory INSTANCE = new ColumnModelFactory();

	private ColumnModelFactory()
	{

	}

	public static ColumnModelFactory getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Columns are added in argument order, so that order is the on-screen order. The identifiers
	 * then locate the columns that need a non-default renderer.
	 */
	private TableColumnModel newStatusModel(Enum<?>... columns)
	{
		int index;
		DefaultTableColumnModel model = new DefaultTableColumnModel();
		// Removes the gap between cells, so the narrow icon columns sit flush against their
		// neighbours.
		model.setColumnMargin(0);
		for (TableColumn col : createColumns(columns))
		{
			model.addColumn(col);
		}
		index = model.getColumnIndex(PathSetTableModel.Column.XFER_COUNT);
		if (index != -1)
		{
			model.getColumn(index).setCellRenderer(CAPACITY_RENDERER);
		}
		index = model.getColumnIndex(PathSetTableModel.Column.READ_MODE);
		if (index != -1)
		{
			model.getColumn(index).setCellRenderer(CENTERED_RENDERER);
		}
		index = model.getColumnIndex(PathSetTableModel.Column.WRITE_MODE);
		if (index != -1)
		{
			model.getColumn(index).setCellRenderer(CENTERED_RENDERER);
		}
		return model;
	}

	/**
	 * Status view with the link flag first; PATH and T_NODE are not shown.
	 */
	public TableColumnModel newStatusModel()
	{
		return newStatusModel(PathSetTableModel.Column.LINK_STATE, PathSetTableModel.Column.T_PORT,
			PathSetTableModel.Column.C_PORT, PathSetTableModel.Column.READ_MODE, PathSetTableModel.Column.WRITE_MODE,
			PathSetTableModel.Column.XFER_COUNT);
	}

	/**
	 * Same layout as the plain status model, except that the first column is the combined
	 * read/write STATE instead of the link flag.
	 */
	public TableColumnModel newLunStatusModel()
	{
		return newStatusModel(PathSetTableModel.Column.STATE, PathSetTableModel.Column.T_PORT,
			PathSetTableModel.Column.C_PORT, PathSetTableModel.Column.READ_MODE, PathSetTableModel.Column.WRITE_MODE,
			PathSetTableModel.Column.XFER_COUNT);
	}

	private static TableColumn[] createColumns(Enum... columns)
	{
		TableColumn[] tc = new TableColumn[columns.length];
		for (int i = 0; i < columns.length; i++)
		{
			tc[i] = createColumn(columns[i]);
		}
		return tc;
	}

	/**
	 * The model index comes from the ordinal, which must match the Column order that the table
	 * model indexes by. Header and identifier are both the constant, whose toString gives the
	 * header label.
	 */
	private static TableColumn createColumn(Enum column)
	{
		if ((column == PathSetTableModel.Column.LINK_STATE) || (column == PathSetTableModel.Column.STATE))
		{
			TableColumn tc = new IconTableColumn(column.ordinal(), ICON_RENDERER);
			tc.setIdentifier(column);
			return tc;
		}
		TableColumn col = new TableColumn(column.ordinal());
		col.setHeaderValue(column);
		col.setIdentifier(column);
		return col;
	}

	/**
	 * Pins minimum, preferred and maximum width to one value (20 unless given), so the icon column
	 * cannot be resized, and shows a blank header.
	 */
	private static class IconTableColumn extends TableColumn
	{
		public IconTableColumn(int modelIndex, IconTableCellRenderer renderer)
		{
			this(modelIndex, 20, renderer);
		}

		public IconTableColumn(int modelIndex, int width, IconTableCellRenderer renderer)
		{
			super(modelIndex, width, renderer, null);
			setMaxWidth(width);
			setPreferredWidth(width);
			setMinWidth(width);
			setHeaderValue(" ");
		}
	}
}
