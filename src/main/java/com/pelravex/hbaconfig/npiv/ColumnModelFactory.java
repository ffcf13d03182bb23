/*
 * Builds the column model for the virtual port table: five VirtualPortTableModel columns in a
 * fixed order. Each column uses the constant's ordinal as its model index and the constant as its
 * identifier and header. The LINK column is a fixed-width icon column drawn by a shared renderer
 * that turns the cell value into a green light, a red light or no icon. getInstance hands out one
 * shared instance.
 */
package com.pelravex.hbaconfig.npiv;

import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.raid.IconTableCellRenderer;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

class ColumnModelFactory
{
	private static final ImageIcon GREEN_LIGHT = ImageCache.getGreenLightIcon();

	private static final ImageIcon RED_LIGHT = ImageCache.getRedLightIcon();

	private static final ImageIcon NO_LIGHT = ImageCache.getNoLightIcon();

	/**
	 * Boolean.TRUE, compared with equals so any true Boolean qualifies, shows green. Any other
	 * non-null value shows red, and null shows no icon.
	 */
	private static final IconTableCellRenderer ICON_RENDERER = new IconTableCellRenderer()
	{
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column)
		{
			ImageIcon icon = null;
			if (Boolean.TRUE.equals(value))
			{
				icon = GREEN_LIGHT;
			}
			else if (null != value)
			{
				icon = RED_LIGHT;
			}
			return super.getTableCellRendererComponent(table, icon, isSelected, hasFocus, row, column);
		}
	};

	private static final ColumnModelFactory INSTANCE = new ColumnModelFactory();

	private ColumnModelFactory()
	{

	}

	public static ColumnModelFactory getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Columns appear on screen in the order added, with the link light first. A zero margin
	 * removes the gap between cells.
	 */
	TableColumnModel newPortModel()
	{
		DefaultTableColumnModel model = new DefaultTableColumnModel();
		model.setColumnMargin(0);
		model.addColumn(createColumn(VirtualPortTableModel.Column.LINK));
		model.addColumn(createColumn(VirtualPortTableModel.Column.PORTNAME));
		model.addColumn(createColumn(VirtualPortTableModel.Column.NODENAME));
		model.addColumn(createColumn(VirtualPortTableModel.Column.FABRIC));
		model.addColumn(createColumn(VirtualPortTableModel.Column.PORTID));
		return model;
	}

	/**
	 * Only LINK gets the icon column; other columns use the default renderer and their constant as
	 * header text.
	 */
	private static TableColumn createColumn(Enum column)
	{
		if (column == VirtualPortTableModel.Column.LINK)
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
	 * Minimum, preferred and maximum width are all the same value (20 unless given), so the icon
	 * column has a fixed width and a blank header.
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
