package com.pelravex.hbaconfig.raid.wizard.partition.commands;

import com.pelravex.vda.RaidGroup;

import java.io.IOException;

/**
 * Implementation of the partition command to action a single partition.
 */
public final class SinglePartitionCommand implements PartitionCommand
{
	
	/**
	 * The index of the single partition.
	 */
	private final int partitionIndex;
	
	/**
	 * Create a partition command that actions a single partition.
	 * @param partitionIndex the index on which the single partition was accessed for actioning. 
	 */
	public SinglePartitionCommand(int partitionIndex)
	{
		// Only the index is stored. It appears in the detailed description and nowhere else.
		this.partitionIndex = partitionIndex;

	}
	
	/**
	 * Execute this partition command against the raid group; a single partition needs no change.
	 */
	@Override
	public void execute(RaidGroup raidGroup) throws IOException
	{
		
	}
	
	/* (non-Javadoc)
	 * @see com.pelravex.hbaconfig.raid.wizard.partition.commands.PartitionCommand#getBriefDescription()
	 */
	@Override
	public String getBriefDescription()
	{
		// The brief description leaves out the index, unlike the other commands' brief
		// descriptions.
		return "Single";
	
	}
	
	/* (non-Javadoc)
	 * @see com.pelravex.hbaconfig.raid.wizard.partition.commands.PartitionCommand#getDescription()
	 */
	@Override
	public String getDescription()
	{
		return String.format("Single partition at index %d.", partitionIndex);
	
	}
	
	/**
	 * @return the partitionIndex field of this SinglePartitionCommand instance
	 */
	
	public int getPartitionIndex()
	{
		return partitionIndex;
	}
}
