package com.pelravex.hbaconfig.raid.wizard.expandcapacity;

import com.pelravex.hbaconfig.raid.wizard.MutateRaidGroupContext;
import com.pelravex.vda.RaidGroup;

/**
 * Extends the base context to add instance data for this wizard.
 */
public final class Context
        extends MutateRaidGroupContext {

    /** The non-user visible name for the data parameter. */
    public static final String INITIALIZATION_KEY = "INITIALIZATION_KEY";

    /**
     * Constructs a {@link Context} with the specified parameters.
     * 
     * @param raidGroup The RAID Group to be managed by this wizard context.
     */
    public Context(RaidGroup raidGroup) {
        super(raidGroup);

        // Seeds the initialization entry from the parameter defaults, so pages and the completion
        // read a value even before any page saves one.
        put(INITIALIZATION_KEY,
                m_parameters
                        .getDefaults()
                        .getDefaultInitialization());
    }
}
