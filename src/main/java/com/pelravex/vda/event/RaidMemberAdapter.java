/*
 * No-op RaidMemberListener callbacks for member addition, removal, status change and rebuild-state
 * change; subclasses override just the events they need.
 */
package com.pelravex.vda.event;

public abstract class RaidMemberAdapter implements RaidMemberListener
{
	protected RaidMemberAdapter()
	{
		;
	}

	public void memberAdded(RaidMemberEvent rme)
	{
	}

	public void memberRemoved(RaidMemberEvent rme)
	{
	}

	public void memberStatusChanged(RaidMemberStatusEvent rme)
	{
	}

	public void memberRebuildStateChanged(RaidMemberRebuildEvent rme)
	{
	}
	
}
