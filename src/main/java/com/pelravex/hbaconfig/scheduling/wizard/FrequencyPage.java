package com.pelravex.hbaconfig.scheduling.wizard;

import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.scheduling.panels.FrequencySelectorPanel;
import com.pelravex.vda.ScheduledTime;
import com.pelravex.wizard.DynamicWizardPage;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.Wizard.ButtonType;
import com.pelravex.wizard.basic.BasicWizardPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A base class for pages which gather the frequency at which a task must be run.
 */
public abstract class FrequencyPage extends DynamicWizardPage<SchedulingContext> {

    private static final String TITLE = "Schedule A Task";
    private static final String MESSAGE = "Select a Frequency to Perform the Task";
    
    private static final ImageIcon ICON = ImageCache.getWandClockImage();
    
    private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");
    
    /**
     * A panel to obtain the frequency and time from the user.
     */
    private final FrequencySelectorPanel selectorPanel = new FrequencySelectorPanel();
    
	/**
	 * Creates a page which collects the frequency from the user.
	 * 
	 * @param wizard the wizard using this page.
	 */
    protected FrequencyPage(Wizard<SchedulingContext> wizard) {
        // The title, icon and message are shared by every frequency page.
        super(wizard, new BasicWizardPanel(TITLE, ICON, MESSAGE));
        
        // configure the selector panel: defaults to 10 minutes from now
        Calendar c = Calendar.getInstance();
        // Starts 10 minutes ahead, which differs from the one-hour default SchedulingContext
        // registers.
        c.add(Calendar.MINUTE, 10);
        this.selectorPanel.setTime(c);
        this.selectorPanel.setBorder(null);
        
        // configure the panel
        JPanel thePanel = ((BasicWizardPanel)(this.getPanel())).getCenterPanel();
        
        thePanel.setLayout(new GridBagLayout());
        thePanel.add(
            this.selectorPanel, 
            new GridBagConstraints(
                0, 0,                           // location: row 0, column 0
                1, 1,                           // span:     one by one
                0, 0,                           // weight:   no stretch
                GridBagConstraints.FIRST_LINE_START,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0),         // no insets
                0, 0                            // padding:  no padding
            )
        );
    }

    /**
     * Configures the panel from the specified context.
     */
    @Override
    protected Map<ButtonType, Boolean> enter(SchedulingContext context, ButtonType cause) {
        super.enter(context, cause);

        // Coming back restores what was stored when this page was last left forward; any other
        // entry resets only the frequency to ONCE and keeps whatever time the panel already shows.
        switch (cause) {
            case BACKWARD:
                this.selectorPanel.setFrequency(context.getFrequency());
                this.selectorPanel.setTime(context.getTime());
                break;

            default:
                this.selectorPanel.setFrequency(ScheduledTime.Frequency.ONCE);
        }
        
        // we don't have values to return from entering this page
        return Collections.emptyMap();
    }

    /**
     * Reads values from the panel and stores them in the context for use by subsequent pages.
     */
    @Override
    protected SchedulingContext leave(ButtonType cause) {
        SchedulingContext theContext = super.leave(cause);

        // Only FORWARD and FINISH store the panel's values; BACKWARD and EXIT leave the context as
        // it was, dropping edits made on this page.
        switch (cause) {
            case FINISH:
            case FORWARD:
                // setFrequency and setTime throw IllegalArgumentException on null; clicked refuses
                // FORWARD and FINISH while no frequency is selected.
                theContext.setFrequency(this.selectorPanel.getFrequency());
                theContext.setTime(this.selectorPanel.getTime());
                break;

            default:
                // do nothing
        }

        return theContext;
    }
    
    /**
     * Subclasses must identify which page comes after this one.
     * 
     * @return the next page.
     */
    @Override
    protected abstract DynamicWizardPage<SchedulingContext> getNextPage();

    /**
     * Returns this page's description.
     */
    @Override
    public String getDescription() {
        return MESSAGE;
    }
    
    /**
     * Make sure a frequency is selected when FORWARD or FINISH is pressed.
     */
    @Override
    protected boolean clicked(ButtonType button, JComponent parent) {
        switch (button) {
            case FORWARD:
            case FINISH:
                if (this.selectorPanel.getFrequency() != null) {
                    return true;
                }
                // Leaving the switch here falls through to the error report and refusal below.
                break;

            case BACKWARD:
            case EXIT:
                return true;
        }
        
        // Reached for FORWARD or FINISH with no frequency, and for any button type not listed
        // above.
        STATUS.severe("A frequency is not selected.  Please select a frequency.");
        return false;
    }

}
