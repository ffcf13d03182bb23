/*
 * Base event for RAID group changes. It overrides getSource with a cast to RaidManager, which
 * holds because the constructor accepts only a RaidManager as the source.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;

import java.util.EventObject;

/**
 * Names the group affected; the source is the RaidManager that raised the event.
 */
public class RaidGroupEvent extends EventObject
{
	private final RaidGroup group;

	public RaidGroupEvent(RaidManager source, RaidGroup group)
	{
		super(source);
		this.group = group;
	}

	@Override
	public RaidManager getSource()
	{
		return (RaidManager) super.getSource();
	}

	public RaidGroup getGroup()
	{
		return group;
	}
}
