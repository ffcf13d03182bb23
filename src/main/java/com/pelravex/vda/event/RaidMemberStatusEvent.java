/*
 * A member event that holds the member's status from before and after a change. The caller
 * supplies both, so listeners can compare them without reading the member again.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.RaidManager;
import com.pelravex.vda.RaidMember;

/**
 * Carries the status before and after the change.
 */
public class RaidMemberStatusEvent extends RaidMemberEvent
{
	private final RaidMember.Status old;
	private final RaidMember.Status current;

	public RaidMemberStatusEvent(RaidManager source, RaidMember member, RaidMember.Status old,
			RaidMember.Status current)
	{
		super(source, member);
		this.old = old;
		this.current = current;
	}

	public RaidMember.Status getOldStatus()
	{
		return old;
	}

	public RaidMember.Status getNewStatus()
	{
		return current;
	}
}
