/*
 * A group event that holds both the old and the new status as the caller gives them. Listeners can
 * compare the two without querying the group.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;

/**
 * Carries the status before and after the change.
 */
public class RaidGroupStatusEvent extends RaidGroupEvent
{
	private final RaidGroup.Status old;
	private final RaidGroup.Status current;

	public RaidGroupStatusEvent(RaidManager source, RaidGroup group, RaidGroup.Status old,
			RaidGroup.Status current)
	{
		super(source, group);
		this.old = old;
		this.current = current;
	}

	public RaidGroup.Status getOldStatus()
	{
		return old;
	}

	public RaidGroup.Status getNewStatus()
	{
		return current;
	}
}
