/*
 * A partition event for a mapping change that names the RaidLun involved; it serves both the
 * mapped and the unmapped callbacks.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.Partition;
import com.pelravex.vda.RaidLun;
import com.pelravex.vda.RaidManager;

/**
 * Names the LUN mapped or unmapped.
 */
public class PartitionMapEvent extends PartitionEvent
{
	private final RaidLun lun;

	public PartitionMapEvent(RaidManager source, Partition partition, RaidLun lun)
	{
		super(source, partition);
		this.lun = lun;
	}

	public RaidLun getLun()
	{
		return lun;
	}
}
