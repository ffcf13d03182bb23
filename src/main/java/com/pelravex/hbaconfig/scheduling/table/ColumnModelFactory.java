package com.pelravex.hbaconfig.scheduling.table;

import com.pelravex.hbaconfig.scheduling.table.ScheduledTaskTableModel.Column;
import com.pelravex.vda.ScheduledTime;

import java.awt.Component;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Builds table column models for use in the task scheduling application.
 */
public class ColumnModelFactory {
    // renderers
    private final DefaultTableCellRenderer defaultRenderer = new EnabledTableCellRenderer();
    /**
     * One renderer instance of each kind serves every column model this factory builds, so
     * alignment set in the constructor applies to all tables.
     */
    private final DefaultTableCellRenderer dateCellRenderer = new DateCellRenderer();
    private final DefaultTableCellRenderer centerRenderer;

    /**
     * A cell renderer for displaying dates on a single line.
     */
    private static class DateCellRenderer extends EnabledTableCellRenderer {
        /**
         * Full weekday name plus 12-hour time and AM/PM marker, with no date, so times a week
         * apart show the same cell text; the tooltip carries the full date.
         */
        private static final String CELL_DATE_FORMAT = "EEEEEEEEE hh:mm aa";
        /**
         * One default-pattern formatter, reused for every tooltip this renderer produces.
         */
        SimpleDateFormat defaultFormat = new SimpleDateFormat();
        
        /**
         * Constructor.
         */
        public DateCellRenderer() {}
        
        /**
         * Creates the component as a label for which LabelUI is delegated and overwrites the
         * text (and tooltip) for the label with the scheduled time in the form produced by 
         * CELL_DATE_FORMAT.
         * 
         * @param value the value assigned to the cell; in this case it is a scheduled time.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The super call applies selection colors and base text first; the text and tooltip
            // set below replace what it set.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            
            // if the time is null, mark it as invalid
            if (value == null) {
                setText("INVALID");
                setToolTipText(null);
                return this;
            }
            
            // A value that is neither null nor a ScheduledTime keeps the text and tooltip the
            // super call set.
            if (value instanceof ScheduledTime) {
                Calendar c = ((ScheduledTime) value).getTime();
                SimpleDateFormat format = new SimpleDateFormat(CELL_DATE_FORMAT);
                setText(format.format(c.getTime()));
                
                // add the default format to the tooltip 
                setToolTipText(defaultFormat.format(c.getTime()));
            }
            
            return this;
        }
    }
    
    /**
     * Created eagerly when the class loads; every caller shares this one factory and its
     * renderers.
     */
    private static final ColumnModelFactory INSTANCE = new ColumnModelFactory();
    
    /**
     * Creates a factory for produing column models.
     */
    private ColumnModelFactory() {
        // configure renderers
        this.dateCellRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        
        // Assigned here rather than in its declaration so it can be aligned before any column
        // model uses it.
        this.centerRenderer = new EnabledTableCellRenderer();
        this.centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
    }

    /**
     * Returns this application's column model factory.
     * 
     * @return the column model factory.
     */
    public static ColumnModelFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Creates a scheduled task table column model.
     * @return the a table column model
     */
    public TableColumnModel newScheduledTaskModel() {
        TableColumnModel model = new DefaultTableColumnModel();
        // With zero margin, adjacent cell backgrounds touch.
        model.setColumnMargin(0);   // no space between columns
        
        // create and configure the operation column
        TableColumn opColumn = new TableColumn(Column.OPERATION.ordinal());
        opColumn.setHeaderValue(Column.OPERATION);
        opColumn.setCellRenderer(this.defaultRenderer);
        
        // create and configure the target column
        TableColumn targetColumn = new TableColumn(Column.TARGET.ordinal());
        targetColumn.setHeaderValue(Column.TARGET);
        targetColumn.setCellRenderer(this.defaultRenderer);
        
        // create and configure the frequency column
        TableColumn frequencyColumn = new TableColumn(Column.FREQUENCY.ordinal());
        frequencyColumn.setHeaderValue(Column.FREQUENCY);
        frequencyColumn.setCellRenderer(this.centerRenderer);
        
        // create and configure the next run time column
        TableColumn timeColumn = new TableColumn(Column.TIME.ordinal());
        timeColumn.setHeaderValue(Column.TIME);
        timeColumn.setCellRenderer(this.dateCellRenderer);
        
        // add the columns
        model.addColumn(opColumn);
        model.addColumn(targetColumn);
        model.addColumn(frequencyColumn);
        model.addColumn(timeColumn);
        
        return model;
    }
}
