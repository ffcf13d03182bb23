/*
 * Supplies the cells of a table listing trap destinations. Each column is an enum constant whose
 * getValue reads one field of a row's destination, host address or community, and its ordinal is
 * the column index, so declaration order fixes column order.
 */
package com.pelravex.hbaconfig.snmp;

import com.pelravex.hbaconfig.raid.ListTableModel;
import com.pelravex.service.snmp.TrapDestination;

class TrapTableModel extends ListTableModel<TrapDestination> {

    public static enum Columns {
        HOST("Host") {
            @Override
            Object getValue(final TrapDestination td) {
                return td.getAddress();
            }
        },
        COMMUNITY("Community") {
            @Override
            Object getValue(final TrapDestination td) {
                return td.getCommunity();
            }
        };

        private final String name;

        private Columns(final String name) {
            this.name = name;
        }

        abstract Object getValue(final TrapDestination td);

        public int getIndex() {
            return ordinal();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Cached once because values() builds a new array on each call, while getValueAt runs per
     * cell.
     */
    private static final Columns[] COLUMNS = Columns.values();

    @Override
    public Object getValueAt(final int row, final int col) {
        return COLUMNS[col].getValue(items.get(row));
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }
}
