/*
 * A partition event carrying the capacity change the caller gives; the event stores the long
 * without checking its sign or unit.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.Partition;
import com.pelravex.vda.RaidManager;

/**
 * Carries the change in capacity.
 */
public class PartitionResizeEvent extends PartitionEvent
{
	private final long delta;

	public PartitionResizeEvent(RaidManager source, Partition partition, long delta)
	{
		super(source, partition);
		this.delta = delta;
	}

	public long getDelta()
	{
		return delta;
	}
}
