/*
 * Shared wizard state for a RAID group migration, seeded with the default initialization choice
 * from the inherited parameters.
 */
package com.pelravex.hbaconfig.raid.wizard.migrate;

import com.pelravex.hbaconfig.raid.wizard.MutateRaidGroupContext;
import com.pelravex.vda.RaidGroup;

public final class Context extends MutateRaidGroupContext
{
	public static final String					INITIALIZATION_KEY		= "INITIALIZATION_KEY";
	
	public Context(RaidGroup raidGroup)
	{
		super(raidGroup);
		
		put(INITIALIZATION_KEY, m_parameters.getDefaults().getDefaultInitialization());
	}
}
