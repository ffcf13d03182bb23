package com.pelravex.vda.event;

/**
 * An abstract adapter class for receiving partition events.
 * 
 * Classes that wish to process PartitionEvents can extend this class,
 * overriding only the methods of interest.  Methods implemented in this 
 * class provide no-operation implementations.
 * 
 */

public abstract class PartitionAdapter
		implements PartitionListener
{
	public void partitionCreated(PartitionEvent pe)
	{
	}

	public void partitionDeleted(PartitionEvent pe)
	{
	}
	
	public void partitionResized(PartitionResizeEvent pe)
	{
	}

	/**
	 * Mapping and unmapping both deliver a PartitionMapEvent, so the method called, not the event
	 * type, tells them apart.
	 */
	public void partitionMapped(PartitionMapEvent pme)
	{
	}

	public void partitionUnmapped(PartitionMapEvent pme)
	{
	}
}
