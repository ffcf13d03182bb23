package com.pelravex.hbaconfig.raid.wizard.partition.commands;

import com.pelravex.vda.Partition;
import com.pelravex.vda.RaidGroup;

import java.io.IOException;

/**
 * Implementation of the partition command to merge one or more partitions into a single partition.
 */
public final class MergePartitionCommand implements PartitionCommand
{
	
	/**
	 * The number of partitions to be merged.
	 */
	private final int m_count;
	
	/**
	 * The index of the partition to be merged.
	 */
	private final int m_partitionIndex;

	
	
	/**
	 * Create a partition command that merges partitions together.
	 * @param partitionIndex the index of the base partition to be merged with.
	 * @param count the number of partitions to be merged.
	 */
	public MergePartitionCommand(int partitionIndex, int count)
	{
		// Neither argument is checked here. The manager performing the merge receives them as
		// given.
		m_partitionIndex = partitionIndex;
		m_count = count;
	}
	
	/**
	 * Execute this partition command against the raid group.
	 */
	@Override
	public void execute(RaidGroup raidGroup) throws IOException
	{
		Partition partition = (Partition) raidGroup.getPartitions().get(m_partitionIndex);
		// Only the base partition is looked up. The manager gets the count and decides which
		// neighbours are absorbed.
		raidGroup.getManager().mergePartition(partition, m_count);
	
	}
	
	/* (non-Javadoc)
	 * @see com.pelravex.hbaconfig.raid.wizard.partition.commands.PartitionCommand#getBriefDescription()
	 */
	@Override
	public String getBriefDescription()
	{
		return "Merge " + m_count + " partitions";
	
	}
	
	/**
	 * @return the count field of this MergePartitionCommand instance
	 */
	
	public int getCount()
	{
		return m_count;
	}
	
	/* (non-Javadoc)
	 * @see com.pelravex.hbaconfig.raid.wizard.partition.commands.PartitionCommand#getDescription()
	 */
	@Override
	public String getDescription()
	{
		// The range is inclusive and runs forward from the base index. For example, index 2 with a
		// count of 3 reads "2 through 4".
		return "Merge " + m_count + " partitions at indices " + m_partitionIndex + " through " + (m_partitionIndex + m_count - 1) + ".";
	
	}
	
	/**
	 * @return the partitionIndex field of this MergePartitionCommand instance
	 */
	
	public int getPartitionIndex()
	{
		return m_partitionIndex;
	}
}
