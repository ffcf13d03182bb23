/*
 * A group event for an attribute change. Only the earlier attributes are stored, so listeners read
 * the current ones from the group, which must already hold them when the event is sent.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;

/**
 * Carries the attributes before the change; the group already holds the new ones.
 */
public class RaidGroupPropertyEvent extends RaidGroupEvent
{
	private final RaidGroup.Attributes previous;

	public RaidGroupPropertyEvent(RaidManager source, RaidGroup group, RaidGroup.Attributes previous)
	{
		super(source, group);
		this.previous = previous;
	}

	public RaidGroup.Attributes getPreviousState()
	{
		return previous;
	}
}
