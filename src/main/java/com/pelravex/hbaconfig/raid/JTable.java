package com.pelravex.hbaconfig.raid;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.CellRendererPane;
import javax.swing.InputMap;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * <code>JTable</code> with the following enhancements:
 *
 * <ul>
 * <li> The model is wrapped in a {@link SortingTableModel}; clicking a
 * column header sorts by that column, clicking it again reverses the
 * order. </li>
 * <li> Optional right mouse button selection, switched on with the
 * <code>rightClickSelect</code> constructor parameter. </li>
 * <li> Tab and shift-tab move through the rows and leave the table at
 * the first and last row. </li>
 * <li> Striped rows, also painted in the empty area below the data. </li>
 * </ul>
 */
public class JTable extends javax.swing.JTable
{

    private final boolean rightClickSelect;

    /**
     * @param dm TableModel
     * @param cm TableColumnModel
     */
    public JTable(TableModel dm, TableColumnModel cm)
    {
        this(dm, cm, false);
    }

    /**
     * @param dm TableModel
     * @param cm TableColumnModel
     * @param rightClickSelect <code>true</code> to have the right mouse
     * button set the selection like you would expect.
     */
    public JTable(TableModel dm, TableColumnModel cm, boolean rightClickSelect)
    {
        super(dm, cm);

        this.rightClickSelect = rightClickSelect;

        // Lets processFocusEvent receive focus events even with no FocusListener registered.
        enableEvents(AWTEvent.FOCUS_EVENT_MASK);

        // Sort the table when a column header is clicked.
        MouseListener listener = new MouseAdapter() {
            // The last sorted model column and its direction. Clicking the same column flips the
            // direction; a new column keeps the current direction.
            int column = -1;
            boolean ascend = true;

            public void mouseClicked(MouseEvent e)
            {
                if (e.getSource() != getTableHeader()) {
                    return;
                }

                if (e.getButton() == MouseEvent.BUTTON1 &&
                    e.getClickCount() == 1) {
                    TableModel tm = dataModel;
                    if (tm instanceof SortingTableModel) {
                        int col = columnAtPoint(e.getPoint());
                        // Header clicks give a view column, which is converted because columns can
                        // be reordered.
                        col = convertColumnIndexToModel(col);
                        if (col == column) {
                            ascend = !ascend;
                        }
                        else {
                            column = col;
                        }
                        ((SortingTableModel)tm).sort(col, ascend);
                        for (int i = 0; i < tm.getRowCount(); i++) {
                            System.err.print(tm.getValueAt(i, col) + ", ");
                        }
                        System.err.println("");
                    }
                }
            }
        };
        getTableHeader().addMouseListener(listener);

        // Turn off gridlines
        setShowGrid(false);

        // Tab and shift-tab move the selection like enter and
        // shift-enter, but move the focus out of the table at the
        // last and first row.
        InputMap im = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap am = getActionMap();

        KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
                                                 0);
        // The existing Enter and Shift-Enter actions are captured before Tab is rebound, and they
        // move within the table.
        final Action forward = am.get(im.get(enter));
        KeyStroke shiftEnter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
                                                      InputEvent.SHIFT_MASK);
        final Action backward = am.get(im.get(shiftEnter));

        Action action = new AbstractAction()
        {
            KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();

            public void actionPerformed(ActionEvent e)
            {
                int lead = getSelectionModel().getLeadSelectionIndex();
                // One action serves Tab and Shift-Tab; the Shift modifier picks the direction.
                if ((e.getModifiers() & ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK) {
                    if (lead == 0) {
                        clearSelection();
                        kfm.focusPreviousComponent();
                    }
                    else {
                        backward.actionPerformed(e);
                    }
                }
                else {
                    // With no rows, the lead of -1 equals getRowCount() - 1, so Tab leaves the
                    // table.
                    if (lead == getRowCount() - 1) {
                        clearSelection();
                        kfm.focusNextComponent();
                    }
                    else {
                        forward.actionPerformed(e);
                    }
                }
            }
        };

        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
        // Replaces the action registered under Tab's key name, so the Tab bindings themselves stay
        // unchanged.
        am.put(im.get(stroke), action);
        stroke = KeyStroke.getKeyStroke(KeyEvent.VK_TAB,
                                        InputEvent.SHIFT_MASK);
        am.put(im.get(stroke), action);
    }

    protected void processFocusEvent(FocusEvent e)
    {
        // Focus into the table without being in the select state sets
        // the selection appropriately, otherwise you can get back into
        // the table with no selection.
        if (e.getID() == FocusEvent.FOCUS_GAINED && !e.isTemporary()) {
            ListSelectionModel m = getSelectionModel();
            // A null opposite component means focus came from another window; the selection is
            // left alone then.
            if (e.getOppositeComponent() != null &&
                m.getMinSelectionIndex() == -1)
            {
                Container ancestor = getFocusCycleRootAncestor();
                FocusTraversalPolicy ftp = ancestor.getFocusTraversalPolicy();

                // Entering forwards selects the first row and entering backwards selects the last.
                // An empty table passes focus on in the same direction.
                if (ftp.getComponentBefore(ancestor, this) == e.getOppositeComponent()) {
                    if (getRowCount() > 0) {
                        changeSelection(0, 0, false, false);
                    }
                    else {
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent(this);
                    }
                }
                else if (ftp.getComponentAfter(ancestor, this) == e.getOppositeComponent()) {
                    if (getRowCount() > 0) {
                        changeSelection(getRowCount() - 1, 0, false, false);
                    }
                    else {
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent(this);
                    }
                }
            }
        }

        super.processFocusEvent(e);
    }

    private void handleMousePressed(MouseEvent e)
    {
        // Fix right click selection.
        boolean isRightMouseButton = (e.getModifiersEx() & InputEvent.BUTTON3_DOWN_MASK) != 0;
        if (rightClickSelect && (isRightMouseButton ||
                                 e.isPopupTrigger()))
        {
            int row = rowAtPoint(e.getPoint());
            // A press below the rows clears the selection. A press on a row that is already
            // selected keeps a multi-row selection intact.
            if (row < 0) {
                clearSelection();
            }
            else if (!isRowSelected(row)) {
                getSelectionModel().setSelectionInterval(row, row);
            }
        }
    }

    // Set through setSkipNextFocusHack; not read anywhere in this class.
    private boolean skipNextFocusHack = false;

    static {
        // One listener for the whole application sees every mouse press and forwards those on
        // instances of this class.
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
            public void eventDispatched(AWTEvent ae)
            {
                if (ae.getID() == MouseEvent.MOUSE_PRESSED) {
                    Object source = ae.getSource();
                    if (source instanceof JTable) {
                        ((JTable)source).handleMousePressed((MouseEvent)ae);
                    }
                }
            }
        }, AWTEvent.MOUSE_EVENT_MASK);
    }


    void setSkipNextFocusHack(boolean skip)
    {
        skipNextFocusHack = skip;
    }

    public Object getValueAt(int row, int col)
    {
        // Row and column are both converted, because getModel returns the model beneath the
        // sorting wrapper.
        return getModel().getValueAt(convertRowIndexToModel(row),
                                     convertColumnIndexToModel(col));
    }

    public void setValueAt(Object val, int row, int col)
    {
        getModel().setValueAt(val,
                              convertRowIndexToModel(row),
                              convertColumnIndexToModel(col));
    }

    public boolean isCellEditable(int row, int col)
    {
        return getModel().isCellEditable(convertRowIndexToModel(row),
                                         convertColumnIndexToModel(col));
    }

    /**
     * JTable implementation.
     * @param modelRowIndex model index to be converted
     * @return view index to be used for accessing view/controller
     */
    public int convertRowIndexToView(int modelRowIndex) {
        // dataModel is always a SortingTableModel because setModel wraps every model.
        return ((SortingTableModel)dataModel).convertRowIndexToView(modelRowIndex);
    }

    /**
     * JTable implementation.
     * @param viewRowIndex view index to be converted
     * @return model index to be used for accessing the model
     */
    public int convertRowIndexToModel(int viewRowIndex) {
        return ((SortingTableModel)dataModel).convertRowIndexToModel(viewRowIndex);
    }

    public TableModel getModel()
    {
        // dataModel is null until the first setModel, including while the superclass constructor
        // runs.
        if (dataModel != null) {
            return ((SortingTableModel)dataModel).getModel();
        }
        else {
            return null;
        }
    }

    public void setModel(TableModel model)
    {
        if (model == null) {
            throw new IllegalArgumentException("Cannot set a null TableModel");
        }
        else if (model != dataModel) {
            // Every non-null model is wrapped in a new SortingTableModel.
            super.setModel(new SortingTableModel(model));
        }
    }

    /**
     * This method adjusts the minimum width of each resizable column to
     * the space required to display the column header.
     */
    public void setColumnModel(TableColumnModel columnModel)
    {
        TableColumnModel oldColumnModel = this.columnModel;
        super.setColumnModel(columnModel);

        if (this.columnModel != oldColumnModel) {
            JTableHeader header = getTableHeader();

            // The header can still be null while the superclass constructor installs the column
            // model.
            if (header == null) {
                header = createDefaultTableHeader();
            }

            TableCellRenderer renderer = header.getDefaultRenderer();

            for (int i=0; i<columnModel.getColumnCount(); i++) {
                TableColumn column = columnModel.getColumn(i);
                // Fixed-width columns (min == max) are left untouched.
                if (column.getMinWidth() != column.getMaxWidth()) {
                    Object value = column.getHeaderValue();
                    // Row -1 asks the renderer for a header cell.
                    Component c = renderer.getTableCellRendererComponent(this,
                                                                         value,
                                                                         false, false,
                                                                         -1, 0);
                    column.setMinWidth(c.getMinimumSize().width);
                }
            }
        }
    }

    /**
     * This method extends the colored bands of the
     * <code>DefaultTableCellRenderer</code> so that if the viewing area
     * is bigger than the data, then it looks like data
     */
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        Component parent  = getParent();
        Rectangle viewportRect;

        if (parent instanceof JViewport) {
            viewportRect = ((JViewport)parent).getViewRect();
        }
        else {
            viewportRect = this.getBounds();
        }

        // Stripes are painted only when the viewport is at least as tall as the table, i.e. the
        // data does not fill it.
        if (viewportRect.height >= this.getBounds().height) {
            // Paint stripes for the empty rows below the data.
            CellRendererPane rendererPane = (CellRendererPane)getComponent(0);
            Component renderer = new DefaultTableCellRenderer().getTableCellRendererComponent(this,
                                                                                              null, false, false, 0, 0);
            int rm = getRowMargin();
            int cm = getColumnModel().getColumnMargin();
            Rectangle r = getCellRect(getRowCount() - 1, 0, false);

            // Every filler stripe uses row 0's height.
            r.height = getRowHeight(0) - rm;
            r.width = viewportRect.width - cm;

            // An empty table starts at the top, offset by half the margins; otherwise painting
            // starts one row below the last row.
            if (getRowCount() == 0) {
                r.x += cm / 2;
                r.y += rm / 2;
            }
            else {
                r.y += r.height + rm;
            }

            // Numbering continues from the row count so the stripe parity matches the data rows.
            int row = getRowCount();

            while (r.y < viewportRect.y + viewportRect.height) {
                rendererPane.paintComponent(g,
                                            stripeRenderer(renderer, row),
                                            this,
                                            r.x, r.y, r.width, r.height,
                                            true);
                r.y += r.height + rm;
                row++;
            }

            // Detaches the renderer that the paint calls left in the pane.
            rendererPane.removeAll();
        }
    }

    /**
     * Stripe out the table render cells, but only if they aren't selected
     */
    public Component prepareRenderer(TableCellRenderer renderer,
                                     int row, int col)
    {
        Component c = super.prepareRenderer(renderer,
                                            row, col);

        // Selected cells keep the selection colours.
        return isCellSelected(row, col) ? c : stripeRenderer(c, row);
    }


    /**
     * JTable implementation.  This class ensures that the Object
     * renderer is used for a null Class.
     *
     * @param columnClass Class of the table column, or null for default
     * @return default table cell renderer for given column
     */
    public TableCellRenderer getDefaultRenderer(Class<?> columnClass) {
        return super.getDefaultRenderer((columnClass == null) ? Object.class : columnClass);
    }

    /**
     * JTable implementation.  This class ensures that the Object
     * editor is used for a null Class.
     *
     * @param columnClass Class of the table column, or null for default
     * @return default table cell editor for given column
     */
    public TableCellEditor getDefaultEditor(Class<?> columnClass) {
        return super.getDefaultEditor((columnClass == null) ? Object.class : columnClass);
    }

    public boolean getScrollableTracksViewportHeight()
    {
        // Stretching to the parent's height gives the filler stripes room. A parent must exist.
        if (getParent().getSize().height > getPreferredSize().height) {
            return true;
        }
        else {
            return false;
        }
    }

    private Component stripeRenderer(Component c, int row)
    {
        // Even view rows are tinted and odd rows use the table background, e.g. rows 0, 2 and 4
        // are tinted.
        c.setBackground((row % 2 == 0) ?
                        new Color(230, 230, 255) :
                        getBackground());

        return c;
    }
}
