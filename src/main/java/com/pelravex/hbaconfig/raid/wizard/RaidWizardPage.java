package com.pelravex.hbaconfig.raid.wizard;

import com.pelravex.wizard.DynamicWizardPage;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.basic.BasicWizardPanel;

import java.util.EnumMap;
import java.util.EventObject;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

/**
 * A wizard page working on a {@link RaidGroupContext}, with a description.
 * It validates the user's input on every change, reports problems through the
 * status logger and updates the enabled state of the wizard buttons.
 */
public abstract class RaidWizardPage<T extends RaidGroupContext> extends DynamicWizardPage<T> {

    /**
     * Passes data change events of registered components on to the page's
     * input processing.
     */
    private final class DataChangeHandler extends com.pelravex.hbaconfig.raid.wizard.util.DataChangeHandler {

        @Override
        public void dataChanged( EventObject event ) {
            processInputChange(event);
        }

    }

    protected static final Logger APPLICATION_STATUS_LOGGER = Logger.getLogger("com.pelravex.hbaconfig.status");

    /**
     * Handles data changes of the page's components.
     */
    protected final DataChangeHandler m_dataChangeHandler;
    protected final String m_description;


    /**
     * The enabled state of the buttons set by this page, returned when the
     * page is entered.
     */
    private final Map<Wizard.ButtonType, Boolean> m_buttonTypeToEnabledMap = new EnumMap<Wizard.ButtonType, Boolean>(Wizard.ButtonType.class);

    public RaidWizardPage( Wizard<T> owner, T context, BasicWizardPanel pagePanel, String description ) {
        super(owner, pagePanel);
        // Sets the superclass context field before any page method can use it.
        this.context = context;
        m_dataChangeHandler = new DataChangeHandler();
        m_description = description;
    }

    @Override
    public final String getDescription() {
        return m_description;
    }
    
    @Override
    protected final boolean clicked( Wizard.ButtonType button, JComponent parent ) {
        // Only forward and finish save, and a DataException blocks them. Backward restores
        // defaults, and any other button is always allowed.
        boolean clickAllowed = true;
        if ( Wizard.ButtonType.FORWARD == button || Wizard.ButtonType.FINISH == button ) {
            try {
                saveData();
            } catch ( DataException exception ) {
                clickAllowed = false;
                APPLICATION_STATUS_LOGGER.log(Level.SEVERE, exception.getLocalizedMessage());
            }
        } else if ( Wizard.ButtonType.BACKWARD == button ) {
            saveDefaults();
        }

        return clickAllowed;
    }

    @Override
    protected final Map<Wizard.ButtonType, Boolean> enter( T context, Wizard.ButtonType cause ) {
        // Entering forward reloads and revalidates the page. Entering by any other cause keeps the
        // page's state and only resets the status.
        super.enter(context, cause);

        if ( Wizard.ButtonType.FORWARD == cause ) {
            loadData();
            // A synthetic event with the page as its source runs the same path as a component
            // change.
            processInputChange(new EventObject(this));
        } else {
            resetStatus();
        }

        // Returns the button states recorded by the last setButtonEnable calls. They persist
        // across visits.
        return m_buttonTypeToEnabledMap;
    }

    @Override
    protected DynamicWizardPage<T> getNextPage() {
        return this;
    }

    protected BasicWizardPanel getWizardPanel() {
        return (BasicWizardPanel) panel;
    }

    /**
     * Warns the user about any problems with inspected data that should not
     * result in any legality or incompatibility errors. If this method
     * returns <code>null</code>, inspection found no problems.
     * 
     * @return A warning message or <code>null</code> if no problems are found.
     */
    protected String inspectData() {
        // Provide default behavior of nothing to do
        return null;
    }

    /**
     * Loads the data shown by the page from the context. Called when the page
     * is entered by moving forward.
     * <p>
     * Sub-classes may wish to override {@link #inspectData()} to notify the
     * user of possible suboptimal choices.
     * 
     * @see #saveData()
     */
    protected abstract void loadData();

    /**
     * Saves the data entered in the page to the context. Called when the
     * forward or finish button is clicked; a {@link DataException} prevents
     * the click and its message is reported through the status logger.
     * 
     * @see #loadData()
     * @see #validateData()
     */
    protected abstract void saveData() throws DataException;

    /**
     * Called when the backward button is clicked.
     */
    protected abstract void saveDefaults();

    protected final void setButtonEnable( Wizard.ButtonType buttonType, boolean enabled ) {
        setEnabled(buttonType, enabled);
        // Records the state so that enter() can report it on the next visit.
        m_buttonTypeToEnabledMap.put(buttonType, enabled ? Boolean.TRUE : Boolean.FALSE);
    }
    
    protected abstract void updateButtonsEnable( boolean validationSuccess );

    protected void updateRelatedData() {
    }

    protected abstract void validateData() throws DataException;

    /**
     * Processes the input change: updates related data, validates and
     * inspects the input, reports the result and updates the buttons.
     * 
     * @param event The change event posted by a registered component.
     */
    private void processInputChange( EventObject event ) {
        // Forward is allowed only if updateRelatedData and validateData both return normally.
        // Warnings from inspectData never block it.
        boolean forwardAllowed = false;
        try {
            // Related data is updated first, so validation sees the derived values.
            updateRelatedData();
            validateData();
            forwardAllowed = true;

            // Check to see if there is a warning message to display
            String warningMessage = inspectData();
            if ( null != warningMessage ) {
                APPLICATION_STATUS_LOGGER.warning(warningMessage);
            } else {
                resetStatus();
            }
        } catch ( DataException exception ) {
            APPLICATION_STATUS_LOGGER.severe(exception.getLocalizedMessage());
        }

        // The buttons are updated on both success and failure.
        updateButtonsEnable(forwardAllowed);
    }

    private final void resetStatus() {
        APPLICATION_STATUS_LOGGER.info("Ready.");
    }

}
