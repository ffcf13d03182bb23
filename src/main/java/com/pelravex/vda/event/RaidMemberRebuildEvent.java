/*
 * A member event that holds the RaidOperation from before and after a change, stored exactly as
 * the caller gives them. Listeners get both ends without querying the member, and they must check
 * each one for null.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.RaidManager;
import com.pelravex.vda.RaidMember;
import com.pelravex.vda.RaidOperation;

/**
 * Carries the member's operation before and after the change; either may be null.
 */
public class RaidMemberRebuildEvent extends RaidMemberEvent
{
	private final RaidOperation old;
	private final RaidOperation current;

	public RaidMemberRebuildEvent(RaidManager source, RaidMember member, RaidOperation old,
			RaidOperation current)
	{
		super(source, member);
		this.old = old;
		this.current = current;
	}

	public RaidOperation getOldState()
	{
		return old;
	}

	public RaidOperation getNewState()
	{
		return current;
	}
}
