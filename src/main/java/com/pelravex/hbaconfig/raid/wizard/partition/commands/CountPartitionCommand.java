package com.pelravex.hbaconfig.raid.wizard.partition.commands;

import com.pelravex.vda.Partition;
import com.pelravex.vda.RaidGroup;

import java.io.IOException;

/**
 * Implementation of the partition command to split by count.
 */
public final class CountPartitionCommand implements PartitionCommand
{
	
	/**
	 * The desired maximum number of partitions.
	 */
	private final int count;
	
	/**
	 * The index of the partition that was split.
	 */
	private final int partitionIndex;

	
	
	/**
	 * Create a partition command that splits by count.
	 * @param partitionIndex the index of the partition that was split.
	 * @param count the maximum number of partitions to be created.
	 */
	public CountPartitionCommand(int partitionIndex, int count)
	{
		// Neither argument is checked here. Range rules are left to the manager that performs the
		// split.
		this.partitionIndex = partitionIndex;
		this.count = count;
	}
	
	/**
	 * Execute this partition command against the raid group.
	 */
	@Override
	public void execute(RaidGroup raidGroup) throws IOException
	{
		
		// The index is resolved only when the command executes. Commands run before this one that
		// add or remove partitions change which partition it refers to.
		Partition partition = (Partition) raidGroup.getPartitions().get(partitionIndex);
		// The count goes straight to the manager, unlike the capacity command, which first aligns
		// its size.
		raidGroup.getManager().splitPartition(partition, count);
	}
	
	/* (non-Javadoc)
	 * @see com.pelravex.hbaconfig.raid.wizard.partition.commands.PartitionCommand#getBriefDescription()
	 */
	@Override
	public String getBriefDescription()
	{
		return String.format("Split by count %d", count);
	}
	
	/**
	 * @return the count field of this CountPartitionCommand instance
	 */
	
	public int getCount()
	{
		return count;
	}
	
	/* (non-Javadoc)
	 * @see com.pelravex.hbaconfig.raid.wizard.partition.commands.PartitionCommand#getDescription()
	 */
	@Override
	public String getDescription()
	{
		return String.format("Split partition at index %d by a maximum count of %d.", partitionIndex, count);
	
	}
	
	/**
	 * @return the partitionIndex field of this CountPartitionCommand instance
	 */
	
	public int getPartitionIndex()
	{
		return partitionIndex;
	}
}
