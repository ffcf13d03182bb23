package com.pelravex.hbaconfig.raid.wizard.gui.components;

import com.pelravex.hbaconfig.raid.CapacityFormat;
import com.pelravex.hbaconfig.raid.CapacityFormat.Magnitude;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * <code>CapacityControl</code> is a Swing GUI component that allows the user
 * to edit a storage capacity.
 * <p>
 * The single property exposed by this component is the value of the control.
 * The contents of the value are a number representing the number of bytes of
 * the capacity.  The value is exposed using the {@link #getValue()}
 * and {@link #setValue(Number)}.
 */
public final class CapacityControl extends JPanel
{
    /**
     * The property name used in the property change events fired by this
     * component when its value changes.
     */
    public static final String VALUE_PROPERTY = "value";

    /**
     * The default value of the capacity control.
     */
    private static final Number DEFAULT_VALUE = Long.valueOf(0L);

    /**
     * The default number of the fraction digits for the capacity control.
     */
    private static final int DEFAULT_FRACTION_DIGITS = 3;

    /**
     * This class implements <code>DocumentListener</code> and
     * <code>ItemListener</code> interfaces to listener data changes on components within
     * the capacity control.
     *
     * @see DocumentListener
     * @see ItemListener
     */
    private final class EditHandler implements ItemListener, DocumentListener
    {
        /**
         * Initializes a new instance of the <code>EditHandler</code>.
         */
        public EditHandler()
        {
            // do nothing
        }

        /**
         * {@inheritDoc}
         */
        public void changedUpdate(DocumentEvent event)
        {
            // do nothing
        }

        /**
         * {@inheritDoc}
         */
        public void insertUpdate(DocumentEvent event)
        {
            // Every keystroke reaches here, so the value is re-parsed and may fire a property
            // change on each character typed.
            processEditEvent();
        }

        /**
         * {@inheritDoc}
         */
        public void itemStateChanged(ItemEvent event)
        {
            // A combo box selection change sends a DESELECTED event for the old item and a
            // SELECTED event for the new one; acting only on SELECTED parses once per change.
            if (ItemEvent.SELECTED == event.getStateChange())
            {
                processEditEvent();
            }
        }

        /**
         * {@inheritDoc}
         */
        public void removeUpdate(DocumentEvent event)
        {
            // JTextField.setText replaces the text with a remove followed by an insert, so
            // programmatic text changes arrive here too; updateView turns events off to keep those
            // out.
            processEditEvent();
        }

        /**
         * Enables or disables the processing of data change events.
         *
         * @param eventsEnabled <code>true</code> if events are enabled or
         *                      <code>false</code> if events are disabled.
         */
        public void setEventsEnabled(boolean eventsEnabled)
        {
            // Toggled only by updateView, around its own changes to the text field and combo box.
            m_eventsEnabled = eventsEnabled;
        }

        /**
         * When data change events are enabled the change in data have be
         * processed.
         */
        private void processEditEvent()
        {
            // While disabled, the text was written from m_value, so parsing it back would replace
            // the exact byte value with the rounded displayed one.
            if (m_eventsEnabled)
            {
                Number val = parseValue();
                // The view is not refreshed here, so the text the user is typing is never
                // reformatted under the cursor.
                setValue(val, false);
            }
        }

        /**
         * Determines if events are currently enabled for processing.
         */
        private boolean m_eventsEnabled = true;
    }

    /**
     * The <code>serialVersionUID</code> is the unique identifier for the class
     * that is used to verify version compatibility between a serialized
     * instance and the current class implementation.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The formatter used to convert text into a capacity value and to format
     * the capacity value for display within the text field.
     */
    private final CapacityFormat m_capacityFormat = CapacityFormat.getInstance();

    /**
     * The handler used to handle data change events genereated from the user
     * changing data within the capacity control.
     */
    private final EditHandler m_editHandler = new EditHandler();
    /**
     * The magnitude control allows the user to select the magnitude of the
     * capacity.  For example the value might be entered in terms of
     * megabytes (MB), gigibytes (GB) or terabytes (TB).
     */
    private final JComboBox m_magnitudeControl;
    /**
     * The size field allows the user to enter the size in the units defined
     * by the combo box set to select the unit of measure (magnitude).
     */
    private final JTextField m_sizeField;
    /**
     * The current value of the control, this is the capacity expressed in
     * bytes.  The actual displayed value of the text field might not match
     * exactly the value of the control.  Rounding might occur based upon
     * the format and magnitude of the combo box control.
     */
    private Number m_value;

    /**
     * Initializes a new instance of the <code>CapacityControl</code> class.
     * The value of the control is set to zero.
     */
    public CapacityControl()
    {
        // Starts at zero bytes.
        this(DEFAULT_VALUE);
    }

    /**
     * Initializes a new instance of the <code>CapacityControl</code> class.
     *
     * @param value The value of the capacity control.
     */
    public CapacityControl(Number value)
    {
        super(new GridBagLayout());

        // Stored as given, without checks; updateView below formats it for display.
        m_value = value;

        m_sizeField = new JTextField();
        final Magnitude[] model =
            {
                Magnitude.MB, Magnitude.GB, Magnitude.TB
            };
        m_magnitudeControl = new JComboBox(model);
        // Applied before the first updateView so the initial text already shows three fraction
        // digits.
        setFractionDigits(DEFAULT_FRACTION_DIGITS);

        // Runs before the listeners are attached, so filling in the initial text and unit triggers
        // no parse and no property change.
        updateView();

        m_sizeField.getDocument().addDocumentListener(m_editHandler);
        m_magnitudeControl.addItemListener(m_editHandler);

        add(
            m_sizeField, new GridBagConstraints(
                1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
        add(
            m_magnitudeControl, new GridBagConstraints(
                2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Gets the value of the capacity control.  The value is expressed in
     * terms of bytes.
     *
     * @return The value as a number of bytes in the capacity.  The value
     *         will be <code>Double.NaN</code> when the text field does not
     *         contain a valid numerical value.
     */
    public Number getValue()
    {
        return m_value;
    }

    /**
     * Sets the number of columns used for the display of the capacity
     * control value.  The columns is the number of characters that will fit
     * in the text field where the capacity's numerical value is displayed.
     * <p>
     * The columns property only effects the size of the text field and has
     * no effect on the size allocated for the combo box where the magnitude
     * is displayed.
     *
     * @param columns The number of columns for the capacity's numerical
     *                magnitude.
     */
    public void setColumns(int columns)
    {
        m_sizeField.setColumns(columns);
    }

    /**
     * Sets the text that is used for the tool tips should be displayed for
     * the capacity control.
     *
     * @param text The text for the tool tips.
     */
    @Override
    public void setToolTipText(String text)
    {
        m_sizeField.setToolTipText(text);
        m_magnitudeControl.setToolTipText(text);
    }

    /**
     * Sets the value of the capacity control.
     *
     * @param value The value to set.
     */
    public void setValue(Number value)
    {
        setValue(value, true);
    }

    /**
     * Sets the value of the capacity control and allows the view to be updated
     * based upon the value change.  This method is known to fire
     * <code>PropertyChangeEvent</code> events to all of the properties
     * listeners.
     *
     * @param value    The value to set.
     * @param updateView <code>true</code> allows the view of the capacity
     *                   control to be updated for the user or
     *                   <code>false</code> prevents the view from being
     *                   updated.
     */
    private void setValue(Number value, boolean updateView)
    {
        // Values are compared by their string forms, so Long 0 ("0") and Double 0.0 ("0.0") count
        // as different, null is compared as "null", and repeated NaN results fire nothing.
        if (!String.valueOf(value).equals(String.valueOf(m_value)))
        {
            Number oldValue = m_value;
            // Assigned before updateView, which formats m_value.
            m_value = value;

            if (updateView)
            {
                updateView();
            }

            // Fired after the view is refreshed, so listeners see text that matches the new value.
            firePropertyChange(VALUE_PROPERTY, oldValue, m_value);
        }
    }

    /**
     * Parses the text from the user entering the capacity value into a valid
     * number of bytes.  The number of bytes is calculated based upon any
     * value selected in the magnitude combo box.
     *
     * @return The capacity expressed in terms of bytes.
     */
    private Number parseValue()
    {
        String value = m_sizeField.getText();
        ParsePosition pp = new ParsePosition(0);
        Object magnitude = m_magnitudeControl.getSelectedItem();
        // With a ParsePosition, a failed parse returns null instead of throwing, and the index
        // shows how much text was consumed.
        Number capacity = m_capacityFormat.getNumberFormat().parse(value, pp);

        // verify that the entire string was parsed with no remainder
        if ((capacity != null) && (pp.getIndex() == value.length()))
        {
            // The cast holds because the constructor fills the combo box only with Magnitude
            // values.
            return ((Magnitude)magnitude).toBytes(capacity);
        }

        // Empty text, text with no leading number, and trailing characters all end here; for
        // example "12abc" parses 12 but stops at index 2 of 5.
        return Double.NaN;
    }

    /**
     * Sets the number of fraction digits displayed for the value of the
     * capacity control.
     *
     * @param fractionDigits The number of fraction digits displayed for the
     *                       numeric capacity value.
     */
    private void setFractionDigits(int fractionDigits)
    {
        NumberFormat format = m_capacityFormat.getNumberFormat();
        // Setting the minimum and maximum to the same count gives a fixed number of digits; with
        // 3, a value of 1.5 displays as "1.500".
        format.setMinimumFractionDigits(fractionDigits);
        format.setMaximumFractionDigits(fractionDigits);
    }

    /**
     * Updates the control's view with the current value the capacity.  This
     * method is used to change the displayed value of the capacity,
     * including the value expressed numerically and the unit of measure
     * applied to the value.
     */
    private void updateView()
    {
        // Keeps the setText and setSelectedItem calls below from being parsed back into m_value.
        m_editHandler.setEventsEnabled(false);

        StringBuffer buffer = new StringBuffer();
        // field 3 locates the magnitude unit within the formatted capacity
        FieldPosition pos = new FieldPosition(3);
        // FieldPosition(3) receives the start and end of the unit text within the formatted
        // result.
        m_capacityFormat.format(m_value, buffer, pos);
        // Keeps everything before the unit except one character, so it expects exactly one
        // separator between the number and the unit; for "1.500 GB" with the unit at 6, the text
        // becomes "1.500".
        m_sizeField.setText(buffer.substring(0, pos.getBeginIndex() - 1));

        String mag = buffer.substring(pos.getBeginIndex(), pos.getEndIndex());
        // The unit text has to be a name that Magnitude.valueOf accepts.
        m_magnitudeControl.setSelectedItem(Magnitude.valueOf(mag));

        m_editHandler.setEventsEnabled(true);
    }
}
