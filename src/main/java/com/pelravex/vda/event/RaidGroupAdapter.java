/*
 * No-op RaidGroupListener callbacks for creation, deletion, status change and reconfiguration;
 * subclasses override only the events they handle.
 */
package com.pelravex.vda.event;

public class RaidGroupAdapter implements RaidGroupListener
{
	protected RaidGroupAdapter()
	{
		;
	}

	public void groupCreated(RaidGroupEvent rge)
	{
	}

	public void groupDeleted(RaidGroupEvent rge)
	{
	}

	public void groupStatusChanged(RaidGroupStatusEvent rgse)
	{
	}

	public void groupReconfigured(RaidGroupPropertyEvent rgpe)
	{
	}
}
