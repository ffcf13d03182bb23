/*
 * Checks how AbstractRaidGroup.updatePartitions merges a new partition table into a group's
 * existing partition objects after a split. Manager and Group are minimal subclasses: every
 * manager operation has an empty body or returns null, and the group gets fixed attributes, so
 * only the partition bookkeeping runs. The test reads the group's first partition, hands
 * updatePartitions an array describing the split, then checks which object kept which index and
 * capacity.
 */
package com.pelravex.vda;

import static org.junit.Assert.*;

import com.pelravex.vda.AbstractRaidManager.AbstractRaidGroup.DefaultPartition;

import java.math.BigInteger;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class PartitionTableTest
{
	// only the partition table is used
	static class Manager extends AbstractRaidManager
	{
		Manager() { super(null); }
		public Parameters getParameters() { return null; }
		public Set<BlockDevice> getHotSpares() { return null; }
		public void expressSetup(RaidGroup.Type t) {}
		public RaidGroup createGroup(String n, RaidGeometry g, Map<Argument, ?> a) { return null; }
		public void deleteGroup(RaidGroup g) {}
		public void addCapacity(RaidGroup g, RaidGeometry r, Map<Argument, ?> a) {}
		public void migrate(RaidGroup g, RaidGeometry r, Map<Argument, ?> a) {}
		public void rebuild(RaidGroup g) {}
		public void rebuild(RaidMember m, BlockDevice d) {}
		public void startOp(RaidGroup g, RaidOperation.Type o) {}
		public void haltOp(RaidGroup g, RaidOperation.Type o) {}
		public void resumeOp(RaidGroup g, RaidOperation.Type o) {}
		public void cancelOp(RaidGroup g, RaidOperation.Type o) {}
		public void setFeatures(RaidGroup g, Set<RaidGroup.Feature> f, Map<Argument, ?> a) {}
		public void identify(RaidGroup g, boolean on) {}
		public void identify(RaidGroup g, int m, boolean on) {}
		public void addHotSpares(RaidGroup g, Set<BlockDevice> d) {}
		public void removeAllHotSpares() {}
		public void removeHotSpares(Set<BlockDevice> d) {}
		public void mergePartition(Partition p, int i) {}
		public List<Partition> splitPartition(Partition p, int c) { return null; }
		public Partition splitPartition(Partition p, long c) { return null; }
		public void autoMap(String g) {}
		public RaidLun map(Partition p, int l, int t) { return null; }
		public void unmap(RaidGroup g) {}
		public void unmap(RaidLun l) {}
		public void unmapAll() {}
		public void probe() {}
		public void save() {}
		public TaskScheduler getScheduler() { return null; }
		protected void markUnallocated(BlockDevice d) {}
	}

	static class Group extends AbstractRaidManager.AbstractRaidGroup
	{
		Group(AbstractRaidManager m)
		{
			// The 1000L capacity is the whole the test splits at 400. The other attribute values
			// only have to let the constructor run.
			super(m, "g", new AbstractRaidManager.DefaultGroupAttributes(1000L, 512, 65536, RaidGroup.Type.RAID0,
					RaidGroup.Status.ONLINE, null, 1, 2, 1, EnumSet.noneOf(RaidGroup.Feature.class), 0, 0, 0, false, 0, 1), 2);
		}

		/**
		 * No member is ever created, because the test touches only partitions.
		 */
		protected AbstractRaidMember createMember(int index) { return null; }

		/**
		 * Wraps the long offset and size in BigInteger for DefaultPartition's constructor, with
		 * this group as owner.
		 */
		DefaultPartition part(int index, long offset, long size)
		{
			return new DefaultPartition(this, index, 512, BigInteger.valueOf(offset), BigInteger.valueOf(size), false);
		}
	}

	@Test
	public void splitKeepsThePartitionAndAddsTheNewOneAfterIt()
	{
		Group g = new Group(new Manager());
		// p0 is read before the update so its identity can be checked afterwards. The update array
		// lists index 1 before index 0, and the assertions still expect index 0 to stay on p0
		// rather than go by array position.
		Partition p0 = g.getPartitions().get(0);

		// split at 400 of 1000: the split partition stays the same object, the next one is the new part
		g.updatePartitions(new DefaultPartition[] { g.part(1, 400, 600), g.part(0, 0, 400) });
		List<? extends Partition> parts = g.getPartitions();
		// The new partition is found as the entry after p0 in the list, not by its position in the
		// update array.
		Partition p1 = parts.get(parts.indexOf(p0) + 1);
		assertEquals(1, p1.getIndex());
		// p0 is the same object, shrunk in place from 1000 to 400.
		assertEquals(400, p0.getCapacity().intValue());
		// Two partitions only: 0 to 400, and 400 with size 600, which ends at 1000.
		assertEquals(2, parts.size());
	}
}
