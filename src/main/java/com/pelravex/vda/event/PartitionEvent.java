/*
 * Base event for partition changes; it keeps the Partition. Unlike RaidGroupEvent, it does not
 * narrow getSource, so callers cast the source to RaidManager themselves.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.Partition;
import com.pelravex.vda.RaidManager;

import java.util.EventObject;

/**
 * Names the partition affected; the source is the RaidManager of its group.
 */
public class PartitionEvent extends EventObject
{
	private final Partition partition;

	public PartitionEvent(RaidManager source, Partition partition)
	{
		super(source);
		this.partition = partition;
	}

	public Partition getPartition()
	{
		return partition;
	}
}
