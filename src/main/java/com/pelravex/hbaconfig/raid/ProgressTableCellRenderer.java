/*
 * Renders table cells: numbers as a horizontal bar on a 0 to 100 scale, null as the text "N/A",
 * and anything else as plain text. A single progress bar instance is reused for every numeric
 * cell, so its validation methods are stubbed out.
 */
package com.pelravex.hbaconfig.raid;

import java.awt.Component;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class ProgressTableCellRenderer extends DefaultTableCellRenderer {
    
    private static final int MIN_VALUE = 0;
    private static final int MAX_VALUE = 100;
    
    /**
     * One shared bar is returned for every numeric cell; it is only painted as a stamp, so it
     * never needs real layout.
     */
    private final JProgressBar progressBar = new JProgressBar( MIN_VALUE, MAX_VALUE ){

        @Override
        public void revalidate(){
            //Do nothing, for performance
        }
        
        @Override
        public void invalidate(){
            //Do nothing, for performance
        }
        
        @Override
        public void validate(){
            //Do nothing, for performance
        }
        
    };
    
    public ProgressTableCellRenderer(){
        progressBar.setOrientation( JProgressBar.HORIZONTAL );
        progressBar.setIndeterminate( false );
        // With string painting on, the bar draws its percentage text over itself.
        progressBar.setStringPainted( true );
    }
    
    @Override
    public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ){
        if( value == null ){
            return super.getTableCellRendererComponent( table, "N/A", isSelected, hasFocus, row, column );
        }else if( value instanceof Number ){
            // The value is truncated, then clamped into range: 42.7 becomes 42, 130 becomes 100
            // and -5 becomes 0.
            int progress = ((Number) value).intValue();
            if( progress < MIN_VALUE ) progress = MIN_VALUE;
            if( progress > MAX_VALUE ) progress = MAX_VALUE;
            progressBar.setValue( progress );
            // The bar's background and colours are not changed by isSelected, so a selected row is
            // not highlighted in this cell.
            return progressBar;
        }else{
            return super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
        }
    }
    
}
