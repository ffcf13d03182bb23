/*
 * Table model with one row per block device and one column per Column constant, in declaration
 * order. Each constant supplies its header text, its value class and a function that reads the
 * value from the device's sector scan data. When a device has no scan data, most columns give null
 * and the scan count gives "N/A". getValueAt looks up the column constant by index and applies it
 * to the device in that row of the inherited item list.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.RaidOperation;
import com.pelravex.vda.SectorScanData;

public class MediaScanTableModel extends ListTableModel<BlockDevice> {
    
    public enum Status{ OK, ERROR };
    
    public enum Column{
        
        /**
         * OK only when errors equal recovered counts for both the totals and the current scan. For
         * example, 5 total errors with 5 recovered and 2 current errors with 2 recovered is OK,
         * but 2 current errors with 1 recovered is ERROR.
         */
        STATUS {

            @Override
            public String toString(){
                return "Status";
            }
            
            @Override
            public Class<?> getColumnClass(){
                return Status.class;
            }
            
            @Override
            public Object getValue( BlockDevice device ){
                SectorScanData theData = device.getAttributes().getSectorScanData();
                if( theData == null ) return null;
                int totalErrors = theData.getTotalErrorCount().intValue();
                int totalRecovered = theData.getTotalRecoveredCount().intValue();
                int currentErrors = theData.getCurrentErrorCount().intValue();
                int currentRecovered = theData.getCurrentRecoveredCount().intValue();
                if( totalErrors == totalRecovered && currentErrors == currentRecovered ){
                    return Status.OK;
                }else{
                    return Status.ERROR;
                }
            }

        },
        DEVICE{

            @Override
            public String toString(){
                return "Device";
            }
            
            @Override
            public Class<?> getColumnClass(){
                return String.class;
            }

            @Override
            public Object getValue( BlockDevice device ){
                return device.getName();
            }

        },
        
        /**
         * Progress of the scan operation attached to the data; null when there is no scan data or
         * no operation.
         */
        SCANNED{

            @Override
            public String toString(){
                return "Scanned";
            }
            
            @Override
            public Class<?> getColumnClass(){
                return Number.class;
            }
            
            @Override
            public Object getValue( BlockDevice device ){
                SectorScanData theData = device.getAttributes().getSectorScanData();
                if( theData == null ) return null;
                RaidOperation operation = theData.getOperation();
                if( operation != null ) return operation.getProgress();
                return null;
            }
            
        },
        
        /**
         * A two-element array: index 0 holds current errors and index 1 holds current recovered,
         * for a renderer to show together.
         */
        ERRORS{

            @Override
            public String toString(){
                return "Errors";
            }
            
            @Override
            public Class<?> getColumnClass(){
                return int[].class;
            }
            
            @Override
            public Object getValue( BlockDevice device ){
                SectorScanData theData = device.getAttributes().getSectorScanData();
                if( theData == null ) return null;
                int[] errors = new int[2];
                errors[0] = theData.getCurrentErrorCount().intValue();
                errors[1] = theData.getCurrentRecoveredCount().intValue();
                return errors;
            }
            
        },
        
        /**
         * The same two-element layout as ERRORS, filled from the lifetime totals instead.
         */
        TOTAL_ERRORS{
            
            @Override
            public String toString(){
                return "Total Errors";
            }
            
            @Override
            public Class<?> getColumnClass(){
                return int[].class;
            }
            
            @Override
            public Object getValue( BlockDevice device ){
                SectorScanData theData = device.getAttributes().getSectorScanData();
                if( theData == null ) return null;
                int[] totals = new int[2];
                totals[0] = theData.getTotalErrorCount().intValue();
                totals[1] = theData.getTotalRecoveredCount().intValue();
                return totals;
            }
            
        },
        
        /**
         * Unlike the other scan columns, this one returns the text "N/A" rather than null when no
         * scan data exists.
         */
        SCANS{

            @Override
            public String toString(){
                return "Scans";
            }
            
            @Override
            public Class<?> getColumnClass(){
                return String.class;
            }
            
            @Override
            public Object getValue( BlockDevice device ){
                SectorScanData theData = device.getAttributes().getSectorScanData();
                return (theData == null) ? "N/A" : Integer.toString( theData.getScanCount().intValue() );
            }
            
        };
        
        /**
         * Each constant must implement all three methods; toString also serves as the column
         * header.
         */
        @Override
        public abstract String toString();
        
        public abstract Class<?> getColumnClass();
        
        public abstract Object getValue( BlockDevice device );
        
    };
    
    /**
     * values() is called once and cached. The array index equals the constant's ordinal, so
     * reordering the constants reorders the table columns.
     */
    private static final Column[] COLUMNS = MediaScanTableModel.Column.values();
    
    @Override
    public int getColumnCount(){
        return COLUMNS.length;
    }
    
    /**
     * Both indexes are used directly; an index out of range throws rather than returning null.
     */
    @Override
    public Object getValueAt( int rowIndex, int columnIndex ){
        return COLUMNS[columnIndex].getValue( items.get(rowIndex) );
    }
    
    @Override
    public Class<?> getColumnClass( int col ){
        return COLUMNS[col].getColumnClass();
    }
    
    @Override
    public String getColumnName( int col ){
        return COLUMNS[col].toString();
    }

}
