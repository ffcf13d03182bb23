package com.pelravex.hbaconfig.scheduling.wizard;

import com.pelravex.vda.ScheduledTime;
import com.pelravex.wizard.basic.AbstractBasicContext;

import java.util.Calendar;

/**
 * A basic context for scheduling tasks.
 */
public abstract class SchedulingContext extends AbstractBasicContext {
    
    /**
     * The keys used in this context.
     */
    protected static class Keys {
        /**
         * The scheduled task's run frequency.
         */
        public static final String FREQUENCY = "FREQUENCY";
        
        /**
         * The scheduled task's run time.
         */
        public static final String TIME = "TIME";
    }
    
    /**
     * The default values for the keys:
     * <ul>
     *   <li>FREQUENCY: ONCE
     *   <li>TIME: current time + 1 hour
     * </ul>
     */
    protected static class Defaults {
        /**
         * The default frequency.
         */
        public static final ScheduledTime.Frequency FREQUENCY = ScheduledTime.Frequency.ONCE;
        
        /**
         * The default time.
         */
        public static final Calendar TIME = Calendar.getInstance();
        static {
            // the default is an hour from now
            TIME.add(Calendar.HOUR_OF_DAY, 1);
        }
    }
    
    /**
     * Creates a basic context for scheduling tasks.
     */
    protected SchedulingContext() {
        super();
        
        // Defaults are registered in the constructor, so every subclass starts with them.
        setDefaultValue(SchedulingContext.Keys.FREQUENCY, SchedulingContext.Defaults.FREQUENCY);
        // Defaults.TIME is computed once, when Defaults is initialized, so it is an hour after
        // that moment, not after this context was created, and every context is handed the same
        // mutable Calendar.
        setDefaultValue(SchedulingContext.Keys.TIME, SchedulingContext.Defaults.TIME);
    }
    
    /**
     * Returns the scheduled task's frequency.
     * 
     * @return the scheduled task's frequency.
     */
    public final ScheduledTime.Frequency getFrequency() {
        // The cast holds while this key is only written through setFrequency or as the default.
        return (ScheduledTime.Frequency)(getValue(SchedulingContext.Keys.FREQUENCY));
    }
    
    /**
     * Returns the time.
     * 
     * @return the time.
     */
    public final Calendar getTime() {
        return (Calendar)(getValue(SchedulingContext.Keys.TIME));
    }

    /**
     * Sets the frequency for this task.
     * 
     * @param f the frequency at which this task should be run.
     */
    public final void setFrequency(ScheduledTime.Frequency f) {
        // Null is rejected here, so a frequency stored through this method is never null.
        if (f == null) {
            throw new IllegalArgumentException("The input frequency cannot be null.");
        }
        
        setValue(SchedulingContext.Keys.FREQUENCY, f);
    }
    
    /**
     * Sets the time on which this task should be run.
     * 
     * @param c the time on which this task should first be run.
     */
    public final void setTime(Calendar c) {
        if (c == null) {
            throw new IllegalArgumentException("The input calendar instance cannot be null.");
        }
        
        setValue(SchedulingContext.Keys.TIME, c);
    }
}
