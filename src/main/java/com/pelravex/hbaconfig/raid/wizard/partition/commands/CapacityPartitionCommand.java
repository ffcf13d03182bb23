package com.pelravex.hbaconfig.raid.wizard.partition.commands;

import com.pelravex.hbaconfig.raid.CapacityFormat;
import com.pelravex.vda.Partition;
import com.pelravex.vda.RaidGroup;

import java.io.IOException;

/**
 * Implementation of the partition command to split by capacity.
 */
public final class CapacityPartitionCommand implements PartitionCommand
{
	
	/**
	 * A single shared formatter instance is used for both description methods.
	 */
	private static final CapacityFormat CAPACITY_FORMAT = CapacityFormat.getInstance();

	/**
	 * The desired maximum size of each partition.
	 */
	private final Number desiredSize;
	
	/**
	 * The index of the partition that was split.
	 */
	private final int partitionIndex;
	
	/**
	 * Create a partition command that splits by capacity.
	 * @param partitionIndex the index of the partition that was split.
	 * @param capacity the maximum capacity to be used in the split.
	 */
	public CapacityPartitionCommand(int partitionIndex, Number capacity)
	{
		this.partitionIndex = partitionIndex;
		desiredSize = capacity;
	}
	
	/**
	 * Execute this partition command against the raid group.
	 */
	@Override
	public void execute(RaidGroup raidGroup) throws IOException
	{
		Partition p = (Partition) raidGroup.getPartitions().get(partitionIndex);
		RaidGroup.Attributes attrs = raidGroup.getAttributes();
		long partCapacity = p.getCapacity().longValue();
		long grpCapacity = attrs.getCapacity().longValue();
		// The mask clears the low bits, so the block size must be a power of two. For example, a
		// 512 block size turns 1000 into 512.
		long blockAlignMask = ~(attrs.getBlockSize() - 1);
		// This local hides the field, so the stored request stays as given and the descriptions
		// show the unaligned size.
		long desiredSize = this.desiredSize.longValue() & blockAlignMask; 
		if (desiredSize == 0 || grpCapacity < desiredSize)
		{
			return;
		}
		
		// Spread the leftover capacity over the partitions when it is small enough
		long slop = grpCapacity % desiredSize;
		long count = grpCapacity / desiredSize;
		long extra = slop / count;
		// Leftover is spread only if each share is under 10% of the size and the total is under
		// 25% of it. For example, 1050 split by 256 gives a leftover of 26, shares of 6, and a
		// size of 262.
		if ((desiredSize * 0.10) > extra && ((double) slop / desiredSize) < 0.25)
		{
			desiredSize += extra;
		}
		
		// The loop stops once the current piece fits, or once a piece from its start offset would
		// reach the group capacity.
		while (partCapacity > desiredSize && grpCapacity > (p.getStartOffset().longValue() + desiredSize))
		{
			p = raidGroup.getManager().splitPartition(p, desiredSize);
			partCapacity = p.getCapacity().longValue();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pelravex.hbaconfig.raid.wizard.partition.commands.PartitionCommand#getBriefDescription()
	 */
	@Override
	public String getBriefDescription()
	{
		return "Split by capacity " + CAPACITY_FORMAT.format(desiredSize);
	}
	
	/**
	 * @return the capacity field of this CapacityPartitionCommand instance
	 */
	
	public Number getCapacity()
	{
		return desiredSize;
	}

	/* (non-Javadoc)
	 * @see com.pelravex.hbaconfig.raid.wizard.partition.commands.PartitionCommand#getDescription()
	 */
	@Override
	public String getDescription()
	{
		return String.format("Split partition at index %d by a maximum capacity of %s.", partitionIndex, CAPACITY_FORMAT.format(desiredSize));
	}
	
	/**
	 * @return the partitionIndex field of this CapacityPartitionCommand instance
	 */
	
	public int getPartitionIndex()
	{
		return partitionIndex;
	}
}
