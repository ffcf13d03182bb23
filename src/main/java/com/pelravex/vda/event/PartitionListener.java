/*
 * Callbacks for a partition being created, deleted, resized, mapped or unmapped. Resizes and
 * mapping changes get subclass events with more detail.
 */
package com.pelravex.vda.event;

import java.util.EventListener;

public interface PartitionListener extends EventListener
{
	void partitionCreated(PartitionEvent pe);

	void partitionDeleted(PartitionEvent pe);

	void partitionResized(PartitionResizeEvent pe);

	void partitionMapped(PartitionMapEvent pme);

	void partitionUnmapped(PartitionMapEvent pme);
}
