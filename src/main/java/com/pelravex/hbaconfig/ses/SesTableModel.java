/*
 * Table model for one SES element type, whose columns are the three StandardColumn constants
 * followed by the constants of a type-specific column enum. Cells are computed on demand by each
 * Column from the current element list, so replacing the list through setElements is the only
 * update step.
 */
package com.pelravex.hbaconfig.ses;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
class SesTableModel<E extends ElementStatus> extends AbstractTableModel {
    enum StandardColumn implements Column<ElementStatus> {
        ELEMENT {
            @Override
            public String toString() {
                return "Element";
            }

            @Override
            public Class<?> getAttrClass() {
                return ElementStatus.class;
            }

            @Override
            public ElementStatus getValue(ElementStatus e) {
                return e;
            }
        },
        STATUS {
            @Override
            public String toString() {
                return "Status";
            }

            @Override
            public Class<?> getAttrClass() {
                return ElementCondition.class;
            }

            @Override
            public ElementCondition getValue(ElementStatus e) {
                return e.getCondition();
            }
        },
        STATE {
            @Override
            public String toString() {
                return "State";
            }

            @Override
            public Class<?> getAttrClass() {
                return Boolean.class;
            }

            @Override
            public Boolean getValue(ElementStatus e) {
                // STATE is true only when the element is both on and enabled, and empty when its
                // condition carries no valid attributes.
                if (e.getCondition().hasValidAttrs()) {
                    return e.isOn() && e.isEnabled() ? Boolean.TRUE : Boolean.FALSE;
                } else {
                    return null;
                }
            }
        };

        /**
         * Standard columns take indices 0 to 2; type-specific enums add values().length to their
         * ordinal to follow them.
         */
        @Override
        public int getIndex() {
            return this.ordinal();
        }
    }

    /**
     * One table column: getValue computes a cell from an element, and getAttrClass gives the
     * column class that JTable uses to pick a renderer.
     */
    interface Column<E extends ElementStatus> {
        Object getValue(E element);

        Class<?> getAttrClass();

        int getIndex();
    }

    @SuppressWarnings("unchecked")
    private static final Column<ElementStatus>[] STD_COLUMNS =
            StandardColumn.values();

    private final int elemtype;

    private final List<Column<ElementStatus>> columns;

    private List<E> elements;

    @SuppressWarnings("unchecked")
    SesTableModel(Class<? extends Enum<? extends Column<E>>> columns, int elemtype) {
        Object[] additional = columns.getEnumConstants();
        int numColumns = additional.length + STD_COLUMNS.length;
        Column<ElementStatus>[] allColumns =
                (Column<ElementStatus>[]) new Column[numColumns];

        System.arraycopy(STD_COLUMNS, 0, allColumns, 0, STD_COLUMNS.length);
        System.arraycopy(
                additional, 0, allColumns, STD_COLUMNS.length,
                additional.length);

        this.elemtype = elemtype;
        // Starting with an empty list makes the row count 0 before the first probe.
        this.elements = Collections.<E> emptyList();
        this.columns = Arrays.<Column<ElementStatus>> asList(allColumns);
    }

    public int getElementType() {
        return elemtype;
    }

    /**
     * Uses the list position, not Column.getIndex, and returns -1 for a column this model does not
     * hold.
     */
    public int getColumnIndex(Column<ElementStatus> col) {
        return columns.indexOf(col);
    }

    public Object getValueAt(int row, Column<ElementStatus> column) {
        return column.getValue(elements.get(row));
    }

    @Override
    public Object getValueAt(int row, int col) {
        return columns.get(col).getValue(elements.get(row));
    }

    @Override
    public int getRowCount() {
        return elements.size();
    }

    @Override
    public int getColumnCount() {
        // columns already contains the standard columns
        return columns.size();
    }

    @Override
    public String getColumnName(int col) {
        return columns.get(col).toString();
    }

    @Override
    public Class<?> getColumnClass(int col) {
        return columns.get(col).getAttrClass();
    }

    public List<E> getElements() {
        return Collections.<E> unmodifiableList(elements);
    }

    public void setElements(List<E> elements) {
        // Only a different list object fires a data change; passing the same list again, even
        // after changing its contents, fires nothing.
        if (this.elements != elements) {
            this.elements = elements;
            fireTableDataChanged();
        }
    }
}
