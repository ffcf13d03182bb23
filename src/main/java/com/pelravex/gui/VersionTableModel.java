/*
 * Supplies the four-column model behind VersionInfoTable: one row per Versionable, showing its
 * name, its version, and the short-format date and time of its date. A missing value or any
 * exception raised while reading a cell becomes the text Unknown, which VersionInfoTable looks for
 * when colouring rows. Column titles come from getColumnName and also serve as the identifiers
 * VersionInfoTable uses to find columns.
 */
package com.pelravex.gui;

import com.pelravex.version.VersionNumber;
import com.pelravex.version.Versionable;

import java.text.DateFormat;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

class VersionTableModel extends AbstractTableModel {
    // column access constants
    private static final int NAME = 0;
    private static final int VERSION = 1;
    private static final int DATE = 2;
    private static final int TIME = 3;
    private static final int NUM_COLUMNS = 4;
    // string constants
    public static final String COMPONENT_COLUMN = "Component Name";
    public static final String VERSION_COLUMN = "Version";
    public static final String DATE_COLUMN = "Date";
    public static final String TIME_COLUMN = "Time";
    /**
     * VersionInfoTable compares cell values against this, so changing it changes which rows are
     * painted red.
     */
    public static final String UNKNOWN_VALUE = "Unknown";
    // static content
    public static final DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
    public static final DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);
    private Versionable[] componentVersions = null;

    /**
     * Constructor
     */
    public VersionTableModel(Versionable[] versionInfos) {
        // Null becomes an empty array so getRowCount returns 0 instead of throwing.
        if (versionInfos == null)
            componentVersions = new Versionable[0];
        else
            componentVersions = versionInfos;
    }

    /**
     * Get number of columns in table
     */
    public int getColumnCount() {
        return NUM_COLUMNS;
    }

    /**
     * Get number of rows in table
     */
    public int getRowCount() {
        return componentVersions.length;
    }

    /**
     * Get value at a particular row and column
     */
    public Object getValueAt(int row, int column) {
        String value = null;
        VersionNumber version = null;
        Date date = null;

        if (row > componentVersions.length)
            throw new IllegalArgumentException("Row " + row + " has no component!");

        // Anything thrown in the switch, including the invalid-column exception and errors from a
        // Versionable's getters, is printed and shown as Unknown.
        try {
            switch (column) {
            case NAME:
                return componentVersions[row].getName();
            case VERSION:
                version = componentVersions[row].getVersion();
                // A version whose toString returns null also counts as unknown.
                return (version == null || version.toString() == null ?
                    UNKNOWN_VALUE : version.toString());
            case DATE:
                date = componentVersions[row].getDate();
                return (date == null ?
                    UNKNOWN_VALUE : dateFormatter.format(date));
            case TIME:
                // Date and time read the same getDate value, so a null date leaves both cells
                // Unknown.
                date = componentVersions[row].getDate();
                return (date == null ?
                    UNKNOWN_VALUE : timeFormatter.format(date));
            default:
                throw new IllegalArgumentException("Column " + column + " is not valid!");
            }
        }
        catch (Throwable th) {
            th.printStackTrace();
            return UNKNOWN_VALUE;
        }
    }

    /**
     * Get the name of a column by column number
     */
    public String getColumnName(int column) {
        switch (column) {
        case NAME:
            return COMPONENT_COLUMN;
        case VERSION:
            return VERSION_COLUMN;
        case DATE:
            return DATE_COLUMN;
        case TIME:
            return TIME_COLUMN;
        default:
            throw new IllegalArgumentException("Column " + column + " is not valid!");
        }
    }

}
