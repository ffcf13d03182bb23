package com.pelravex.gui;

import com.pelravex.version.Versionable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Read-only table of component versions whose columns track the viewport width.
 */
public class VersionInfoTable extends JTable {
    //=============================================================
    //   Member data
    //=============================================================
    private Versionable[] componentVersions = null;


    //=============================================================
    //   Constructors
    //=============================================================
    public VersionInfoTable(Versionable[] versionable) {
        super(new VersionTableModel(versionable));
        // Kept so createDefaultDataModel can build the same kind of model.
        componentVersions = versionable;
        setShowGrid(false);
        getTableHeader().setReorderingAllowed(false);
        // Disabled, so rows cannot be selected or edited.
        setEnabled(false);
    }

    //=============================================================
    //   Overridden JTable methods
    //=============================================================
    // Overridden so that this list fits any window width
    public boolean getScrollableTracksViewportHeight() {
        // Stretches to the viewport when its rows are shorter than the viewport.
        return getParent().getSize().height > getPreferredSize().height;
    }

    // Overridden so that this list fits any window width
    public void setSize(Dimension d) {
        super.setSize(d);
        // -1 means no particular column is being resized; sizeColumnsToFit ignores the argument
        // anyway.
        sizeColumnsToFit(-1);
    }

    // Overridden so that this list fits any window width
    public void setSize(int width, int height) {
        super.setSize(width, height);
        sizeColumnsToFit(-1);
    }

    // Overridden so that this list fits any window width
    public void sizeColumnsToFit(int resizingColumn) {
        // Version, date and time each get at least 20% of the width, and the component name gets
        // the rest. At 400 pixels wide, each gets at least 80 and the name gets at most 160.
        int tableWidth = getWidth();
        int delta = resizeTimeColumn( (int) (tableWidth * .20));
        delta = delta + resizeDateColumn( (int) (tableWidth * .20));
        delta = delta + resizeVersionColumn( (int) (tableWidth * .20));

        TableColumn col = getColumn(VersionTableModel.COMPONENT_COLUMN);
        // Width left after the three measured columns.
        col.setPreferredWidth(getWidth() - delta);
        col.setWidth(getWidth() - delta);

    }

    private int resizeTimeColumn(int minWidth) {
        TableColumn col = getColumn(VersionTableModel.TIME_COLUMN);
        //Get max. String width in this column
        DateFormat df = VersionTableModel.timeFormatter;
        // arbitrary, actual time.
        String maxString = df.format(new Date(1004377695340L));
        return resizeColumn(col, maxString, minWidth);
    }

    private int resizeDateColumn(int minWidth) {
        TableColumn col = getColumn(VersionTableModel.DATE_COLUMN);
        //Get max. String width in this column
        DateFormat df = VersionTableModel.dateFormatter;
        // a date far in the future
        String maxString = df.format(new Date(60938888400000L));

        return resizeColumn(col, maxString, minWidth);
    }

    private int resizeVersionColumn(int minWidth) {
        TableColumn col = getColumn(VersionTableModel.VERSION_COLUMN);
        //Get max. String width in this column
        String maxString = VersionTableModel.UNKNOWN_VALUE;

        return resizeColumn(col, maxString, minWidth);
    }


    // Sizes the column to fit maxString, but no narrower than minWidth
    private int resizeColumn(TableColumn column, String maxString, int minWidth) {
        int colNum = column.getModelIndex();
        // Row 0 is used only to get the column's renderer for measuring.
        TableCellRenderer renderer = getCellRenderer(0, colNum);
        if ( renderer == null )
          return column.getPreferredWidth();
        Component comp = renderer.getTableCellRendererComponent(this, maxString, false, false, 0, colNum);
        // Adds 10 pixels of padding: a 53.2-pixel text becomes 54, then 64.
        int preferredWidth = (int) java.lang.Math.ceil(comp.getPreferredSize().getWidth()) + 10;
        preferredWidth = Math.max(preferredWidth, minWidth);
        column.setPreferredWidth(preferredWidth);
        column.setWidth(preferredWidth);
        return preferredWidth;
    }

    // Override JTable Prepare Renderer for tooltips;
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        // A tooltip is set only when the text is wider than the column minus its margin.
        Component comp = super.prepareRenderer(renderer, row, column);
        if (comp instanceof JComponent) {
            // Get column width
            int columnWidth =
                getColumn(dataModel.getColumnName(column)).getWidth() -
                getColumnModel().getColumnMargin();
            //Get prefered component width
            if (comp.getPreferredSize().width > columnWidth)
                // set tipText
                ( (JComponent) comp).setToolTipText( (String) getValueAt(row, column));
            else
                // remove any tipText
                ( (JComponent) comp).setToolTipText(null);
        }
        // If any value is unknown, draw the whole row in red
        for (int i = 0; i < this.getModel().getColumnCount(); i++) {
            // Any Unknown cell turns the whole row red, including cells that failed to load.
            if (getValueAt(row, i).equals(VersionTableModel.UNKNOWN_VALUE)) {
                comp.setForeground(Color.red);
                return comp;
            }
        }
        // other, default to black
        comp.setForeground(Color.BLACK);
        return comp;
    }

    /**
     * Version Info Table specific version of this method to set our model
     * Overridden method to create version model using our versionable info
     */
    @Override
    protected TableModel createDefaultDataModel() {
        // If JTable calls this during super construction, the field is still null, which the model
        // treats as no rows.
        return new VersionTableModel(componentVersions);
    }
}
