/*
 * Shows a drive's SMART health summary and attribute table in a Swing panel. setSmartData sets the
 * status label and passes the attributes and their change flags to SmartAttrTableModel.
 * SmartFilterModel wraps that model and hides rows by attribute category, driven by a popup menu,
 * and the custom JTable displays the filtered rows. The Column enum maps each model column to an
 * attribute getter, and the renderers turn these values into traffic-light icons, zero-padded
 * uppercase hex, and up or down arrows from the change flags. Column widths come from the widest
 * hex digit, measured when the class loads, and from header text; the Attribute column takes up
 * any leftover viewport width once the panel becomes displayable.
 */
package com.pelravex.hbaconfig.health;

import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.raid.FilteredTableModel;
import com.pelravex.hbaconfig.raid.IconTableCellRenderer;
import com.pelravex.hbaconfig.raid.JTable;
import com.pelravex.service.health.SmartChanges;
import com.pelravex.system.device.ata.SmartAttribute;
import com.pelravex.system.device.ata.SmartData;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public final class SmartDataView extends JPanel
{
    /**
     * Pixel width of the widest hex digit in the hex renderer's font, so that N digits always fit
     * in N * MAX_HEX_WIDTH; newColumnModel builds the fixed column widths from it.
     */
    private static final int MAX_HEX_WIDTH;
    
    private JLabel statusLabel = new JLabel("Unknown");
    private SmartAttrTableModel smartModel = new SmartAttrTableModel();
    /**
     * The table shows the filter rather than the raw model, so the row indices that renderers
     * receive are filtered view rows, not attribute list positions.
     */
    private SmartFilterModel filterModel = new SmartFilterModel(smartModel);
    private JTable table = new JTable(filterModel, newColumnModel());

    /**
     * Static initialisation finishes before any instance exists, so MAX_HEX_WIDTH is already set
     * when the table field initialiser calls newColumnModel.
     */
    static
    {
        DefaultTableCellRenderer r = new HexNumberRenderer(1);
        FontMetrics fm = r.getFontMetrics(r.getFont());
        char[] vals =
        {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        int max = 0;
        for (char c : vals)
            max = Math.max(max, fm.charWidth(c));
        MAX_HEX_WIDTH = max;
    }

    public SmartDataView()
    {
        super(new BorderLayout(0, 15));

        JPanel status = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
        status.add(new JLabel("Status:"));
        status.add(statusLabel);

        // Fill the entire viewport width when it is wider than the columns
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // Receive hierarchy events for the add to viewport operation
        enableEvents(AWTEvent.HIERARCHY_EVENT_MASK);

        // Don't draw lines between cells
        table.setIntercellSpacing(new Dimension(0, 0));

        add(status, BorderLayout.NORTH);
        add(new JScrollPane(table,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER),
                BorderLayout.CENTER);

        // Leave room for 15 rows;
        Dimension dim = getPreferredSize();
        // Only the height is overridden; for example, a row height of 16 gives a 240-pixel
        // viewport, enough for 15 rows before the vertical scrollbar appears.
        dim.height = table.getRowHeight() * 15;
        table.setPreferredScrollableViewportSize(dim);

        // Widens these columns so their header text fits; THRESHOLD starts at width 0, so its
        // final width is exactly the header width plus 6.
        updatePreferredWidth(SmartAttrTableModel.Column.ID);
        updatePreferredWidth(SmartAttrTableModel.Column.THRESHOLD);
        updatePreferredWidth(SmartAttrTableModel.Column.WORST);
        updatePreferredWidth(SmartAttrTableModel.Column.CURRENT);

        JPopupMenu popupMenu = new JPopupMenu();

        final JMenuItem performanceItem = new JCheckBoxMenuItem("Performance");
        final JMenuItem errRateItem = new JCheckBoxMenuItem("Error Rate");
        final JMenuItem eventItem = new JCheckBoxMenuItem("Event Count");
        final JMenuItem criticalItem = new JCheckBoxMenuItem("Critical");
        final JMenuItem allItem = new JMenuItem("Show All");

        // Check marks are taken from the filter's current state so the menu agrees with the rows
        // shown, which is all categories at first.
        performanceItem.setSelected(filterModel.getPerformanceVisible());
        errRateItem.setSelected(filterModel.getErrorRateVisible());
        eventItem.setSelected(filterModel.getEventCountVisible());
        criticalItem.setSelected(filterModel.getCriticalVisible());

        popupMenu.add(performanceItem);
        popupMenu.add(errRateItem);
        popupMenu.add(eventItem);
        popupMenu.add(criticalItem);
        popupMenu.addSeparator();
        popupMenu.add(allItem);

        ActionListener listener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                Object src = e.getSource();
                // Show All updates the filter through setAllVisible, then ticks all four category
                // items so the menu matches the filter.
                if (src == allItem)
                {
                    filterModel.setAllVisible(allItem.isVisible());
                    performanceItem.setSelected(true);
                    errRateItem.setSelected(true);
                    eventItem.setSelected(true);
                    criticalItem.setSelected(true);
                }
                else if (src == performanceItem)
                    filterModel.setPerformanceVisible(performanceItem.isSelected());
                else if (src == errRateItem)
                    filterModel.setErrorRateVisible(errRateItem.isSelected());
                else if (src == eventItem)
                    filterModel.setEventCountVisible(eventItem.isSelected());
                else if (src == criticalItem)
                    filterModel.setCriticalVisible(criticalItem.isSelected());
            }
        };
        performanceItem.addActionListener(listener);
        errRateItem.addActionListener(listener);
        eventItem.addActionListener(listener);
        criticalItem.addActionListener(listener);
        allItem.addActionListener(listener);

        table.setComponentPopupMenu(popupMenu);
    }

    public void setSmartData(SmartData data, SmartChanges changes)
    {
        // A true SMART status shows plain black "OK"; a false status shows bold red text through
        // the label's HTML rendering.
        if (data.getSmartStatus())
        {
            statusLabel.setText("OK");
            statusLabel.setForeground(Color.BLACK);
        }
        else
        {
            statusLabel.setText("<html><b>Threshold Exceeded</b></html>");
            statusLabel.setForeground(Color.RED);
        }
        smartModel.setSmartData(data, changes);
    }

    @Override
    protected void processHierarchyEvent(HierarchyEvent e)
    {
        // Runs when the panel's displayability changes, which happens once it is realised inside
        // the viewport, at which point real widths are known. For example, a viewport preferring
        // 520 px and a table preferring 440 px leaves 80 px, which is added to the Attribute
        // column.
        if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0)
        {
            TableColumnModel cm = table.getColumnModel();
            Object columnID = SmartAttrTableModel.Column.NAME;
            TableColumn attrColumn = cm.getColumn(cm.getColumnIndex(columnID));
            // table.getParent() is the JScrollPane's viewport, because the constructor wrapped the
            // table in a scroll pane; if the table is wider, leftOver is negative and the
            // Attribute column shrinks.
            int leftOver = table.getParent().getPreferredSize().width
                    - table.getPreferredSize().width;
            attrColumn.setPreferredWidth(attrColumn.getWidth() + leftOver);
            // With AUTO_RESIZE_OFF, the preferred widths set earlier stay fixed during the initial
            // fit; from here on, user drags resize the columns after the dragged one.
            table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
            // Turning hierarchy events off makes this fitting a one-time step; later hierarchy
            // changes leave the column widths alone.
            disableEvents(AWTEvent.HIERARCHY_EVENT_MASK);
        }
        super.processHierarchyEvent(e);
    }

    /**
     * Makes sure a column is at least as wide as its rendered header plus 6 pixels of padding, and
     * never narrows a width that was set earlier.
     */
    private void updatePreferredWidth(SmartAttrTableModel.Column column)
    {
        TableColumnModel cm = table.getColumnModel();
        TableColumn tc = cm.getColumn(cm.getColumnIndex(column));
        TableCellRenderer r = tc.getHeaderRenderer();
        if (r == null)
            r = table.getTableHeader().getDefaultRenderer();
        // The header renderer expects a view column index, which can differ from the model index
        // if the user has moved columns.
        int vcol = table.convertColumnIndexToView(tc.getModelIndex());
        Component c = r.getTableCellRendererComponent(table, tc.getHeaderValue(),
                false, false, -1, vcol);
        int w = Math.max(tc.getPreferredWidth(), c.getPreferredSize().width + 6);
        tc.setPreferredWidth(w);
    }

    /**
     * Builds a column whose model index is the enum ordinal and whose identifier is the enum
     * constant itself, which is what cm.getColumnIndex(column) looks up. A null renderer lets the
     * table choose its default renderer for the column class, and a width of -1 keeps
     * TableColumn's default width.
     */
    private static TableColumn createColumn(SmartAttrTableModel.Column column,
            DefaultTableCellRenderer r, int width)
    {
        TableColumn c = new TableColumn(column.getIndex());
        String name = column.toString();
        c.setHeaderValue(name);
        c.setIdentifier(column);
        c.setCellRenderer(r);
        if (width != -1)
            c.setPreferredWidth(width);
        return c;
    }

    /**
     * Adds every Column constant except CHANGES, in enum order. CHANGES therefore never appears on
     * screen, but it can still be read from the model, which is how ValueRenderer finds the change
     * flags.
     */
    private static TableColumnModel newColumnModel()
    {
        TableColumnModel cm = new DefaultTableColumnModel();
        TableColumn c = createColumn(SmartAttrTableModel.Column.STATUS, new StatusIconRenderer(), 20);
        cm.addColumn(c);
        DefaultTableCellRenderer r = new HexNumberRenderer(2);
        r.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
        // Room for two hex digits plus 12 pixels of padding.
        c = createColumn(SmartAttrTableModel.Column.ID, r, MAX_HEX_WIDTH * 2 + 12);
        cm.addColumn(c);
        c = createColumn(SmartAttrTableModel.Column.NAME, null, -1);
        cm.addColumn(c);
        c = createColumn(SmartAttrTableModel.Column.THRESHOLD, null, 0);
        cm.addColumn(c);
        r = new ValueRenderer(SmartChanges.Flags.WORST_INCREASE, SmartChanges.Flags.WORST_DECREASE);
        // Room for three digits, one arrow icon and the text-icon gap, and shared by the Worst and
        // Current columns.
        int valWidth = MAX_HEX_WIDTH * 3 + ValueRenderer.DOWN_ARROW.getIconWidth() + r.getIconTextGap();
        c = createColumn(SmartAttrTableModel.Column.WORST, r, valWidth);
        cm.addColumn(c);
        r = new ValueRenderer(SmartChanges.Flags.VALUE_INCREASE, SmartChanges.Flags.VALUE_DECREASE);
        c = createColumn(SmartAttrTableModel.Column.CURRENT, r, valWidth);
        cm.addColumn(c);
        // Twelve hex digits plus 6 pixels of padding.
        c = createColumn(SmartAttrTableModel.Column.RAW_VALUE, new HexNumberRenderer(12), MAX_HEX_WIDTH * 12 + 6);
        cm.addColumn(c);
        return cm;
    }

    /**
     * Maps the STATUS column's number to a light: positive is red, zero is yellow, negative is
     * green; any other value passes through unchanged.
     */
    private static final class StatusIconRenderer extends IconTableCellRenderer
    {
        private static final Icon RED = ImageCache.getRedLightIcon();
        private static final Icon YELLOW = ImageCache.getYellowLightIcon();
        private static final Icon GREEN = ImageCache.getGreenLightIcon();

        public Component getTableCellRendererComponent(javax.swing.JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
        {
            if (value instanceof Number)
            {
                int val = ((Number) value).intValue();
                if (val > 0)
                    value = RED;
                else if (val == 0)
                    value = YELLOW;
                else
                    value = GREEN;
            }
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }

    /**
     * Shows a value with an arrow taken from the row's change flags. The renderer is also its own
     * blank Icon, so values without an arrow stay aligned with those that have one.
     */
    @SuppressWarnings("serial")
    private static final class ValueRenderer extends DefaultTableCellRenderer implements Icon
    {
        static final Icon UP_ARROW = ImageCache.getGreenUpArrowIcon();
        static final Icon DOWN_ARROW = ImageCache.getRedDownArrowIcon();

        private final SmartChanges.Flags upFlag;
        private final SmartChanges.Flags downFlag;

        ValueRenderer(SmartChanges.Flags upFlag, SmartChanges.Flags downFlag)
        {
            setHorizontalAlignment(TRAILING);
            // Text comes before the icon and the cell is aligned to the trailing edge, so the
            // arrow sits at the right edge of the cell.
            setHorizontalTextPosition(LEADING);
            this.upFlag = upFlag;
            this.downFlag = downFlag;
        }

        public Component getTableCellRendererComponent(javax.swing.JTable table,
                Object value, boolean isSelected, boolean hasFocus,
                int row, int column)
        {
            Icon icon = null;
            // For a null value the icon is not set here, so the renderer keeps the icon from the
            // last cell it painted.
            if (value != null)
            {
                // Translate the view row index to the model index so we don't
                // get confused if the table has been sorted.
                int mrow = ((JTable) table).convertRowIndexToModel(row);
                int mcol = SmartAttrTableModel.Column.CHANGES.getIndex();
                TableModel model = table.getModel();
                Set<?> changed = (Set<?>) model.getValueAt(mrow, mcol);
                // A decrease is checked first, so if both flags are present the red down arrow
                // wins.
                if (changed.contains(downFlag))
                    icon = DOWN_ARROW;
                else if (changed.contains(upFlag))
                    icon = UP_ARROW;
                else
                    icon = this;
                setIcon(icon);
            }
            super.getTableCellRendererComponent(table, value, isSelected,
                    hasFocus, row, column);
            // DefaultTableCellRenderer configures and returns this same component, so returning
            // this keeps the icon set above.
            return this;
        }

        public int getIconHeight()
        {
            // Uses the arrow's height so rows with and without arrows have the same height.
            return UP_ARROW.getIconHeight();
        }

        public int getIconWidth()
        {
            // A dummy icon of identical height for spacing
            return UP_ARROW.getIconHeight();
        }

        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            // A blank icon for spacing
        }
    }

    /**
     * Draws numbers or byte arrays as uppercase hex, left-padded with zeros to a minimum number of
     * digits; longer values are shown in full, not cut short.
     */
    @SuppressWarnings("serial")
    private static final class HexNumberRenderer extends DefaultTableCellRenderer
    {
        private final int length;

        HexNumberRenderer(int length)
        {
            // A length below 1 is rejected because the padding loop and the width calculations
            // expect at least one digit.
            if (length < 1)
                throw new IllegalArgumentException();
            this.length = length;
            setHorizontalAlignment(TRAILING);
        }

        public Component getTableCellRendererComponent(javax.swing.JTable table,
                Object value, boolean isSelected, boolean hasFocus,
                int row, int column)
        {
            BigInteger val = null;
            if (value instanceof Number)
                val = BigInteger.valueOf(((Number)value).longValue());
            else if (value instanceof byte[])
                val = new BigInteger(1, (byte[])value);

            if (val != null)
            {
                String hex = val.toString(16);
                StringBuilder builder = new StringBuilder(length);
                // Appends int 0, which adds the character '0'. For example, a length of 2 and a
                // value of 5 give "05", and a length of 2 and a value of 0x1A3 give "1A3".
                for (int i = 0; i < length - hex.length(); i++)
                    builder.append(0);
                // The value becomes a StringBuilder; the superclass displays it through its
                // toString.
                value = builder.append(hex.toUpperCase());
            }
            return super.getTableCellRendererComponent(table, value, isSelected,
                    hasFocus, row, column);
        }
    }

    /**
     * Hides attribute rows whose categories are all switched off; it relies on FilteredTableModel
     * to call include for each delegate row and keep the resulting index list.
     */
    private static class SmartFilterModel extends FilteredTableModel
    {
        private final SmartAttrTableModel model;

        /**
         * The four categories the menu can switch; when all of them are shown, no row is filtered
         * out.
         */
        private static final Set<SmartAttribute.Status> CATEGORIES =
                EnumSet.of(
                SmartAttribute.Status.PREFORMANCE,
                SmartAttribute.Status.ERROR_RATE,
                SmartAttribute.Status.EVENT_COUNT,
                SmartAttribute.Status.CRITICAL);

        /**
         * Mutable set of categories currently shown, starting with all four.
         */
        private final Set<SmartAttribute.Status> showing = EnumSet.copyOf(CATEGORIES);

        SmartFilterModel(SmartAttrTableModel model)
        {
            super(model);
            this.model = model;
        }

        /**
         * The superclass constructor can call this before the subclass field is assigned, so the
         * delegate is used as a fallback.
         */
        protected boolean include(int row)
        {
            SmartAttrTableModel model = this.model;
            if (model == null)
            {
                // Called by the super constructor before 'this.model' has been set
                model = (SmartAttrTableModel) delegate;
            }
            Set<SmartAttribute.Status> status = model.data.get(row).getStatus();
            // For example, with only CRITICAL shown, a row whose statuses are {CRITICAL,
            // PREFORMANCE} stays visible. A row with no categories is visible only when all four
            // are shown, because it cannot overlap the showing set.
            return !Collections.disjoint(status, showing) || showing.equals(CATEGORIES);
        }

        public void setPerformanceVisible(boolean visible)
        {
            setVisible(SmartAttribute.Status.PREFORMANCE, visible);
        }

        public boolean getPerformanceVisible()
        {
            return showing.contains(SmartAttribute.Status.PREFORMANCE);
        }

        public void setErrorRateVisible(boolean visible)
        {
            setVisible(SmartAttribute.Status.ERROR_RATE, visible);
        }

        public boolean getErrorRateVisible()
        {
            return showing.contains(SmartAttribute.Status.ERROR_RATE);
        }

        public void setEventCountVisible(boolean visible)
        {
            setVisible(SmartAttribute.Status.EVENT_COUNT, visible);
        }

        public boolean getEventCountVisible()
        {
            return showing.contains(SmartAttribute.Status.EVENT_COUNT);
        }

        public void setCriticalVisible(boolean visible)
        {
            setVisible(SmartAttribute.Status.CRITICAL, visible);
        }

        public boolean getCriticalVisible()
        {
            return showing.contains(SmartAttribute.Status.CRITICAL);
        }

        /**
         * Shows or hides every category at once; an empty showing set hides every row that does
         * not pass the all-categories test.
         */
        public void setAllVisible(boolean visible)
        {
            if (visible)
                showing.addAll(CATEGORIES);
            else
                showing.clear();

            // The table is refreshed only when the index list returned by updateIndices has a
            // different size from delegateIndices.
            if (super.updateIndices().size() != delegateIndices.size())
                fireTableDataChanged();
        }

        /**
         * Does nothing if the category is already in the requested state, which avoids needless
         * recomputation.
         */
        private void setVisible(SmartAttribute.Status status, boolean visible)
        {
            boolean current = showing.contains(status);
            if (current != visible)
            {
                if (visible)
                    showing.add(status);
                else
                    showing.remove(status);

                // Unlike setAllVisible, this compares the full index lists, so the table refreshes
                // whenever they differ in any entry.
                if (!super.updateIndices().equals(delegateIndices))
                    fireTableDataChanged();
            }
        }
    }

    /**
     * Holds one row per SMART attribute; each column's value comes from the matching Column
     * constant.
     */
    private static class SmartAttrTableModel extends AbstractTableModel
    {
        enum Column
        {
            STATUS(" ", Number.class)
            {
                public Number getValue(SmartAttribute sa)
                {
                    // A current value at or below the threshold gives red; otherwise, a worst
                    // value at or below the threshold gives yellow. For example, threshold 50,
                    // current 60 and worst 45 give 0 (yellow), while worst 55 gives -1 (green).
                    if (sa.getThreshold() >= sa.getCurrentValue())
                        return 1; // Red
                    else
                        return sa.getThreshold() >= sa.getWorstValue() ? 0 : -1; // Yellow : Green
                }
            },
            ID("ID", Number.class)
            {
                public Number getValue(SmartAttribute sa)
                {
                    return sa.getID();
                }
            },
            NAME("Attribute", String.class)
            {
                public String getValue(SmartAttribute sa)
                {
                    return sa.getName();
                }
            },
            THRESHOLD("Threshold", Number.class)
            {
                public Number getValue(SmartAttribute sa)
                {
                    return sa.getThreshold();
                }
            },
            WORST("Worst", Number.class)
            {
                public Number getValue(SmartAttribute sa)
                {
                    return sa.getWorstValue();
                }
            },
            CURRENT("Current", Number.class)
            {
                public Number getValue(SmartAttribute sa)
                {
                    return sa.getCurrentValue();
                }
            },
            RAW_VALUE("Raw", byte[].class)
            {
                public byte[] getValue(SmartAttribute sa)
                {
                    return sa.getRawValue();
                }
            },
            /**
             * Overrides the two-argument form because it needs the model's change tracker, not
             * just the attribute; with no tracker, it returns an empty set so renderers can still
             * call contains.
             */
            CHANGES("Changes", Set.class)
            {
                public Set<?> getValue(SmartAttrTableModel model, int row)
                {
                    SmartAttribute sa = model.data.get(row);
                    return model.changes != null
                            ? model.changes.getChanges(sa)
                            : Collections.emptySet();
                }
            };

            private final Class<?> type;
            private final String string;

            Column(String string, Class<?> type)
            {
                this.string = string;
                this.type = type;
            }

            /**
             * The default lookup fetches the attribute for the row and passes it to the
             * one-argument getter, which each constant except CHANGES overrides.
             */
            public Object getValue(SmartAttrTableModel model, int row)
            {
                return getValue(model.data.get(row));
            }

            public Object getValue(SmartAttribute attr)
            {
                return null;
            }

            public Class<?> getColumnClass()
            {
                return type;
            }

            public String toString()
            {
                return string;
            }

            /**
             * Model column indices are the enum ordinals, so reordering the constants changes both
             * the column order and which index ValueRenderer reads for CHANGES.
             */
            public int getIndex()
            {
                return ordinal();
            }
        }

        private static final Column[] COLUMNS = Column.values();
        /**
         * Empty until setSmartData is called, so the table starts with zero rows.
         */
        private List<SmartAttribute> data = Collections.emptyList();
        private SmartChanges changes;

        SmartAttrTableModel()
        {
        }

        public void setSmartData(SmartData data, SmartChanges changes)
        {
            // Copies the attribute map's values into a list, in the map's iteration order, so rows
            // can be reached by index; data must be non-null.
            this.data = new ArrayList<SmartAttribute>(data.getSmartAttrs().values());
            this.changes = changes;
            fireTableDataChanged();
        }

        public Object getValueAt(int row, int col)
        {
            return COLUMNS[col].getValue(this, row);
        }

        public Class<?> getColumnClass(int col)
        {
            return COLUMNS[col].getColumnClass();
        }

        public int getColumnCount()
        {
            return COLUMNS.length;
        }

        public int getRowCount()
        {
            return data.size();
        }
    }
}
