/*
 * Table model that lists a manager's virtual ports, one row per port and one column per Column
 * constant in declaration order. Rows are added and removed in response to the manager's created
 * and destroyed events, and a path change refreshes only the affected row. Each constant supplies
 * its header text, column class and cell value, so the accessor methods simply index COLUMNS by
 * column number.
 */
package com.pelravex.hbaconfig.npiv;

import com.pelravex.hba.event.NpivEvent;
import com.pelravex.hba.event.NpivListener;
import com.pelravex.hba.event.NpivPropertyEvent;
import com.pelravex.hba.npiv.NpivManager;
import com.pelravex.hba.npiv.NpivVirtualPort;
import com.pelravex.hbaconfig.raid.ListTableModel;

class VirtualPortTableModel extends ListTableModel<NpivVirtualPort> {
    /**
     * Column order follows declaration order; NpivPanel finds the port object through PORT's
     * ordinal, so reordering the constants changes that index.
     */
    public static enum Column {
        PORTNAME {
            @Override
            public String toString() {
                return "Port Name";
            }
            @Override
            public Class<?> getColumnClass() {
                return String.class;
            }
            @Override
            public String getValue(NpivVirtualPort port) {
                return port.getPortName().toString();
            }
        },
        NODENAME {
            @Override
            public String toString() {
                return "Node Name";
            }
            @Override
            public Class<?> getColumnClass() {
                return String.class;
            }
            @Override
            public String getValue(NpivVirtualPort port) {
                return port.getNodeName().toString();
            }
        },
        FABRIC {
            @Override
            public String toString() {
                return "Fabric";
            }
            @Override
            public Class<?> getColumnClass() {
                return String.class;
            }
            @Override
            public String getValue(NpivVirtualPort port) {
                return port.getAttributes().getFabricName().toString();
            }
        },
        PORTID {
            @Override
            public String toString() {
                return "Port ID";
            }
            @Override
            public Class<?> getColumnClass() {
                return String.class;
            }
            @Override
            public String getValue(NpivVirtualPort port) {
                // Pads the port ID to six uppercase hex digits; for example, 0x10A00 shows as
                // "010A00".
                return String.format("%06X", port.getAttributes().getPortID());
            }
        },
        LINK {
            @Override
            public String toString() {
                return "Link";
            }
            @Override
            public Class<?> getColumnClass() {
                return Boolean.class;
            }
            @Override
            public Boolean getValue(NpivVirtualPort port) {
                return port.getAttributes().isLinkUp();
            }
        },
        /**
         * This column returns the port object unchanged, which lets callers map a row back to its
         * NpivVirtualPort.
         */
        PORT {
            @Override
            public String toString() {
                return "Virtual Port";
            }
            @Override
            public Class<?> getColumnClass() {
                return NpivVirtualPort.class;
            }
            @Override
            public Object getValue(NpivVirtualPort port) {
                return port;
            }
        };
        @Override
        public abstract String toString();
        public abstract Class<?> getColumnClass();
        public abstract Object getValue(NpivVirtualPort port);
    }
    
    /**
     * values() returns a new array on every call, so it is cached once for the per-cell lookups.
     */
    private static final Column[] COLUMNS = Column.values();
    
    /**
     * Rows come only from later manager events; no existing ports are read from the manager here.
     */
    VirtualPortTableModel(NpivManager manager) {
        manager.addNpivListener(new NpivListener() {
            public void portCreated(NpivEvent e) {
                add(e.getPort());
            }
            public void portDestroyed(NpivEvent e) {
                remove(e.getPort());
            }
            public void pathChanged(NpivPropertyEvent e) {
                int idx = indexOf(e.getPort());
                // indexOf returns -1 for ports not in the list, so path changes for unlisted ports
                // are ignored.
                if (idx != -1)
                    fireTableRowsUpdated(idx, idx);
            }
        });
    }
    
    @Override
    public Object getValueAt(int row, int col) {
        // The row indexes the inherited items list and the column indexes COLUMNS, so both must be
        // within range.
        return COLUMNS[col].getValue(items.get(row));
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
