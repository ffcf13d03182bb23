/*
 * Maintains the RAID groups of one manager as a name-keyed map and notifies partition, group and
 * member listeners of every change. The map, each group's member list and each group's partition
 * map are never edited in place: each is replaced by a new unmodifiable copy. The copy is
 * published before any event fires, so listeners and readers always see a finished state.
 * Subclasses feed in device state through addGroup, removeGroup and the groups' protected update
 * methods. Deletion cascades in a fixed order: invalidating a group invalidates its partitions
 * (unmapping their LUNs first), then releases its members' devices, then announces the group as
 * deleted. DefaultGroupAttributes is an immutable value whose equals decides whether a
 * reconfiguration event is fired.
 */
package com.pelravex.vda;

import com.pelravex.vda.event.PartitionEvent;
import com.pelravex.vda.event.PartitionListener;
import com.pelravex.vda.event.PartitionMapEvent;
import com.pelravex.vda.event.PartitionResizeEvent;
import com.pelravex.vda.event.RaidGroupEvent;
import com.pelravex.vda.event.RaidGroupListener;
import com.pelravex.vda.event.RaidGroupPropertyEvent;
import com.pelravex.vda.event.RaidGroupStatusEvent;
import com.pelravex.vda.event.RaidMemberEvent;
import com.pelravex.vda.event.RaidMemberListener;
import com.pelravex.vda.event.RaidMemberRebuildEvent;
import com.pelravex.vda.event.RaidMemberStatusEvent;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

/**
 * Subclasses implement markUnallocated and register or drop groups through addGroup and
 * removeGroup. Every listener notification goes through the protected fire methods below, which
 * the nested partition, LUN and member classes call on their owning manager.
 */
public abstract class AbstractRaidManager implements RaidManager {
	/**
	 * Constructs a new AbstractRaidManager instance
	 */
	protected AbstractRaidManager(DeviceManager deviceManager) {
		this.deviceManager = deviceManager;
	}

	/**
	 * Gets the DeviceManager command interface to be used with this RAID manager
	 * @return the command interface
	 * @see RaidManager#getDeviceManager
	 */
	public DeviceManager getDeviceManager() {
		return deviceManager;
	}
		
	/**
	 * Gets an object to assist in the creation of RAID configuration parameters.
	 * @return the geometry builder
	 * @see RaidManager#newGeometryBuilder
	 */
	public NewGeometryBuilder newGeometryBuilder(boolean ssdSupport) {
		// The builder is seeded with this manager's current parameters, so limits such as block
		// size rules and reserved space come from the concrete subclass.
		return new NewGeometryBuilder(getParameters(), ssdSupport);
	}

	/**
	 * Gets an object to assist in modifying existing RAID configuration parameters.
	 * @return the geometry builder
	 * @see RaidManager#newGeometryBuilder
	 */
	public ModifiedGeometryBuilder newGeometryBuilder(RaidGroup group) {
		return new ModifiedGeometryBuilder(group);
	}

	/**
	 * Gets the RAID group with the specified name.
	 * @return the RAID group, or {@code null} if no such group exists.
	 * @see RaidManager#getRaidGroup
	 */
	public RaidGroup getRaidGroup(String name) {
		// Looks up the current snapshot; an unknown name, and any name after removeGroup, yields
		// null.
		return groups.get(name);
	}

	/**
	 * Gets an unmodifiable collection of the RAID groups managed by this manager.
	 * @return an unmodifiable view of the RAID group collection
	 * @see RaidManager#getRaidGroups()
	 */
	public Collection<RaidGroup> getRaidGroups() {
		// The view belongs to the snapshot current at call time, because addGroup and removeGroup
		// replace the map instead of editing it. A collection obtained earlier keeps showing the
		// old set of groups.
		return groups.values();
	}

	/**
	 * Gets a collection of the RAID groups managed by this manager,
	 * filtered by type.
	 * @return a copy of the filtered RAID group collection
	 * @see RaidManager#getRaidGroups(RaidGroup.Type)
	 */
	public Collection<RaidGroup> getRaidGroups(RaidGroup.Type type) {
		// A null type means no filter; the result is still a fresh mutable copy, unlike the shared
		// view from getRaidGroups().
		if(type == null)
			return new HashSet<RaidGroup>(groups.values());
		else {
			Set<RaidGroup> groups = new HashSet<RaidGroup>();
			// Iterates the field snapshot; the local set of the same name collects the matches.
			for(RaidGroup group : this.groups.values())
				if(type.equals(group.getAttributes().getType()))
					groups.add(group);
			return groups;
		}
	}
	
	// throws IllegalArgumentException if the specified group
	// is not valid
	protected void checkGroup(RaidGroup group)  throws IllegalArgumentException {
		// Compares identity, so a group from another manager instance is rejected even if that
		// manager is configured identically.
		if(group.getManager() != this)
			throw new IllegalArgumentException("The RAID group is " +
					"not controlled by this manager");
	}

	// throws IllegalArgumentException if the specified partition
	// is not valid
	protected void checkPartition(Partition partition)  throws IllegalArgumentException {
		// Ownership is decided through the partition's group, so a partition must still reference
		// its group for this check to work.
		if(partition.getGroup().getManager() != this)
			throw new IllegalArgumentException("The partition is " +
					"not controlled by this manager");
	}

	/**
	 * Adds a listener for partition operation events.
	 * @param l the listener to add; {@code null} is ignored
	 * @see RaidManager#addPartitionListener(PartitionListener)
	 */
	public void addPartitionListener(PartitionListener l) {
		if(l != null)
			listenerList.add(PartitionListener.class, l);
	}

	/**
	 * Removes a listener for partition operation events.
	 * @param l the listener to remove; {@code null} is ignored
	 * @see RaidManager#removePartitionListener(PartitionListener)
	 */
	public void removePartitionListener(PartitionListener l) {
		if(l != null)
			listenerList.remove(PartitionListener.class, l);
	}

	/**
	 * Adds a listener to be notified of changes in RAID group state.
	 * @param l the listener to add; {@code null} is ignored
	 * @see RaidManager#addRaidGroupListener(RaidGroupListener)
	 */
	public void addRaidGroupListener(RaidGroupListener l) {
		if(l != null)
			listenerList.add(RaidGroupListener.class, l);
	}

	/**
	 * Removes a RAID group listener
	 * @param l the listener to remove; {@code null} is ignored
	 * @see RaidManager#removeRaidGroupListener(RaidGroupListener)
	 */
	public void removeRaidGroupListener(RaidGroupListener l) {
		if(l != null)
			listenerList.remove(RaidGroupListener.class, l);
	}

	/**
	 * Adds a RAID member listener
	 *
	 * @param l the listener to add; {@code null} is ignored
	 */
	public void addRaidMemberListener(RaidMemberListener l) {
		if(l != null)
			listenerList.add(RaidMemberListener.class, l);
	}

	/**
	 * Removes a RAID member listener
	 *
	 * @param l the listener to remove; {@code null} is ignored
	 */
	public void removeRaidMemberListener(RaidMemberListener l) {
		if(l != null)
			listenerList.remove(RaidMemberListener.class, l);
	}

	/**
	 * Copy-on-write: a new map is built from the snapshot and swapped in. A group whose name is
	 * already present replaces the old entry, and no deletion is fired for the old one.
	 */
	protected void addGroup(RaidGroup newGroup) {
		Map<String, RaidGroup> groups = new HashMap<String, RaidGroup>(this.groups);
		groups.put(newGroup.getName(), newGroup);
		// Published before firing so that listeners calling getRaidGroup during groupCreated can
		// already find the group.
		this.groups = Collections.unmodifiableMap(groups);
		fireGroupCreated(newGroup);

		// Partitions are announced only after the group itself, and each mapping right after its
		// own partition, so listeners never see a partition of an unknown group.
		List<? extends Partition> parts = newGroup.getPartitions();
		for(int i = 0; i < parts.size(); i++) {
			Partition p = parts.get(i);
			firePartitionCreated(p);
			RaidLun lun = p.getLun();
			if(lun != null)
				firePartitionMapped(lun);
		}
	}

	/**
	 * An unknown name leaves the map untouched and fires nothing.
	 */
	protected void removeGroup(String groupName) {
		Map<String, RaidGroup> groups = new HashMap<String, RaidGroup>(this.groups);
		RaidGroup group = groups.remove(groupName);
		if(group != null) {
			// The group leaves the published map before it is invalidated, so deletion listeners
			// can no longer look it up by name.
			this.groups = Collections.unmodifiableMap(groups);
			// invalidating an AbstractRaidGroup fires the deletion itself
			if(group instanceof AbstractRaidGroup)
				((AbstractRaidGroup)group).invalidate();
			else
				fireGroupDeleted(group);
		}
	}

	/**
	 * Called whenever a member gives up a block device, or when a device must be taken from
	 * another member, so that the device's usage no longer points at a RAID member.
	 */
	protected abstract void markUnallocated(BlockDevice blkdev);

	/**
	 * Each fire method builds its event lazily, only when at least one listener exists, and hands
	 * the same event object to every listener. getListeners returns a new array, so listeners
	 * added or removed during dispatch do not change the current loop.
	 */
	protected void firePartitionCreated(Partition partition) {
		PartitionEvent pe = null;
		for(PartitionListener l : listenerList.getListeners(PartitionListener.class)) {
			if(pe == null)
				pe = new PartitionEvent(partition.getGroup().getManager(), partition);
			l.partitionCreated(pe);
		}
	}

	protected void firePartitionDeleted(Partition partition) {
		PartitionEvent pe = null;
		for(PartitionListener l : listenerList.getListeners(PartitionListener.class)) {
			if(pe == null)
				pe = new PartitionEvent(partition.getGroup().getManager(), partition);
			l.partitionDeleted(pe);
		}
	}

	protected void firePartitionResized(Partition partition, long delta) {
		PartitionResizeEvent re = null;
		for(PartitionListener l : listenerList.getListeners(PartitionListener.class)) {
			if(re == null)
				re = new PartitionResizeEvent(partition.getGroup().getManager(), partition, delta);
			l.partitionResized(re);
		}
	}

	protected void firePartitionMapped(RaidLun lun) {
		// The LUN must still be attached to a partition, because the event's source manager is
		// reached through that partition.
		assert lun.getPartition() != null;
		PartitionMapEvent me = null;
		for(PartitionListener l : listenerList.getListeners(PartitionListener.class)) {
			if(me == null)
				me = new PartitionMapEvent(lun.getPartition().getGroup().getManager(),
						lun.getPartition(), lun);
			l.partitionMapped(me);
		}
	}

	protected void firePartitionUnmapped(RaidLun lun) {
		// The partition is read once and reused for the event payload, so LUNs with a stale
		// partition reference still report the partition they were mapped to.
		Partition partition = lun.getPartition();
		assert partition != null;
		PartitionMapEvent me = null;
		for(PartitionListener l : listenerList.getListeners(PartitionListener.class)) {
			if(me == null)
				me = new PartitionMapEvent(lun.getPartition().getGroup().getManager(),
						partition, lun);
			l.partitionUnmapped(me);
		}
	}

	protected void fireGroupCreated(RaidGroup group) {
		RaidGroupEvent ge = null;
		for(RaidGroupListener l : listenerList.getListeners(RaidGroupListener.class)) {
			if(ge == null)
				ge = new RaidGroupEvent(group.getManager(), group);
			l.groupCreated(ge);
		}
	}

	protected void fireGroupDeleted(RaidGroup group) {
		RaidGroupEvent ge = null;
		for(RaidGroupListener l : listenerList.getListeners(RaidGroupListener.class)) {
			if(ge == null)
				ge = new RaidGroupEvent(group.getManager(), group);
			l.groupDeleted(ge);
		}
	}

	/**
	 * The new status is read from the group's current attributes, so this must run after the
	 * attributes have been replaced.
	 */
	protected void fireGroupStatusChanged(RaidGroup group, RaidGroup.Status oldStatus) {
		RaidGroupStatusEvent se = null;
		for(RaidGroupListener l : listenerList.getListeners(RaidGroupListener.class)) {
			if(se == null)
				se = new RaidGroupStatusEvent(group.getManager(), group, oldStatus,
						group.getAttributes().getStatus());
			l.groupStatusChanged(se);
		}
	}

	/**
	 * Listeners first get the full reconfiguration with the old attributes, then a separate status
	 * event if the status differs. For example, a change from one status to another with a new
	 * capacity produces groupReconfigured followed by groupStatusChanged.
	 */
	protected void fireGroupReconfigured(RaidGroup group, RaidGroup.Attributes old) {
		RaidGroupPropertyEvent pe = null;
		for(RaidGroupListener l : listenerList.getListeners(RaidGroupListener.class)) {
			if(pe == null)
				pe = new RaidGroupPropertyEvent(group.getManager(), group, old);
			l.groupReconfigured(pe);
		}
		if(group.getAttributes().getStatus() != old.getStatus())
			fireGroupStatusChanged(group, old.getStatus());
	}

	protected void fireMemberAdded(RaidMember member) {
		RaidMemberEvent me = null;
		for(RaidMemberListener l : listenerList.getListeners(RaidMemberListener.class)) {
			if(me == null)
				me = new RaidMemberEvent(member.getGroup().getManager(), member);
			l.memberAdded(me);
		}
	}

	protected void fireMemberRemoved(RaidMember member) {
		RaidMemberEvent me = null;
		for(RaidMemberListener l : listenerList.getListeners(RaidMemberListener.class)) {
			if(me == null)
				me = new RaidMemberEvent(member.getGroup().getManager(), member);
			l.memberRemoved(me);
		}
	}

	protected void fireMemberStatusChanged(RaidMember member, RaidMember.Status old,
			RaidMember.Status current) {
		RaidMemberStatusEvent rmse = null;
		for(RaidMemberListener l : listenerList.getListeners(RaidMemberListener.class)) {
			if(rmse == null)
				rmse = new RaidMemberStatusEvent(member.getGroup().getManager(), member, old, current);
			l.memberStatusChanged(rmse);
		}
	}

	protected void fireMemberRebuildStateChanged(RaidMember member, RaidOperation old,
			RaidOperation current) {
		RaidMemberRebuildEvent rmre = null;
		for(RaidMemberListener l : listenerList.getListeners(RaidMemberListener.class)) {
			if(rmre == null)
				rmre = new RaidMemberRebuildEvent(member.getGroup().getManager(), member, old, current);
			l.memberRebuildStateChanged(rmre);
		}
	}

	/**
	 * One list holds all three listener kinds, keyed by listener class.
	 */
	protected transient EventListenerList listenerList = new EventListenerList();
	protected final Logger logger = Logger.global;
	protected final DeviceManager deviceManager;
	/**
	 * Starts empty and is only ever swapped whole, so readers need no lock to get a consistent set
	 * of groups.
	 */
	protected volatile Map<String, RaidGroup> groups = Collections.emptyMap();

	/**
	 * Holds fixed manager limits and defaults given at construction; subclasses decide which block
	 * sizes are acceptable.
	 */
	protected abstract static class AbstractParameters implements Parameters {
		protected AbstractParameters(
				int maxGroupCount,
				int maxPartitionCount,
				Number defaultInterleave,
				Number reservedSpace) {
			this.maxGroupCount = maxGroupCount;
			this.maxPartitionCount = maxPartitionCount;
			this.defaultInterleave = defaultInterleave;
			this.reservedSpace = reservedSpace;
		}

		public Number getReservedDiskSpace() {
			return reservedSpace;
		}
		
		public Number getDefaultInterleave() {
			return defaultInterleave;
		}

		public int getMaxGroupCount() {
			return maxGroupCount;
		}

		public int getMaxPartitionCount() {
			return maxPartitionCount;
		}

		/**
		 * Returns the largest member block size, or null as soon as any member has an unsupported
		 * size, or when there are no members. With the base rule only 512 is supported: members of
		 * 512 and 512 give 512, members of 512 and 4096 give null, and an empty collection gives
		 * null.
		 */
		public Number getDefaultBlockSize(RaidGroup.Type type, Collection<BlockDevice> members) {
			int size = 0;
			for(BlockDevice dev : members) {
				int bs = dev.getBlockSize();
				if(isSupportedBlockSize(type, bs))
					size = Math.max(size, bs);
				else
					return null;
			}

			return size != 0 ? size : null;
		}

		/**
		 * The base rule ignores the RAID type; subclasses override this to allow other sizes per
		 * type.
		 */
		protected boolean isSupportedBlockSize(RaidGroup.Type type, int size) {
			return size == 512;
		}

		protected final Number reservedSpace;
		protected final Number defaultInterleave;
		protected final int maxGroupCount;
		protected final int maxPartitionCount;
	}

	/**
	 * Owns a fixed-index member list and an index-keyed partition map, and routes every change
	 * through its manager's fire methods.
	 */
	protected abstract static class AbstractRaidGroup implements RaidGroup {
		protected AbstractRaidGroup(AbstractRaidManager manager, String name,
				Attributes attrs, int memberCount) {
			this.manager = manager;
			this.name = name;
			this.attrs = attrs;

			List<AbstractRaidMember> members = new ArrayList<AbstractRaidMember>(memberCount);

			// createMember runs from this constructor, so subclass implementations execute before
			// the subclass's own field initializers. No memberAdded events are fired here.
			for(int i = 0; i < memberCount; i++)
				members.add(i, createMember(i));
			// avoid creating unnecessary copy!
			this.members = Collections.unmodifiableList(members);

			// A new group starts with one partition, index 0 at offset zero, whose size and block
			// size follow the group's attributes until updatePartitions replaces it.
			DefaultPartition p = createDefaultPartition();
			partitions = Collections.singletonMap(0, p);
		}

		public RaidManager getManager() {
			return manager;
		}

		public boolean isValid() {
			return valid;
		}

		public String getName() {
			return name;
		}

		public Attributes getAttributes() {
			return attrs;
		}

		@SuppressWarnings("unchecked")
		public List<? extends RaidMember> getMembers() {
			return members;
		}

		public List<? extends Partition> getPartitions() {
			// A fresh copy each call. After updatePartitions the order is by start offset, because
			// the map is filled in sorted order.
			List<DefaultPartition> l = new ArrayList<DefaultPartition>(partitions.values());
			return Collections.unmodifiableList(l);
		}

		@SuppressWarnings("unchecked") // covariance
		public List<? extends RaidLun> getLuns() {
			return luns;
		}

		/**
		 * The new members are appended and announced empty first, then bound to the devices with
		 * status UNKNOWN. Binding fires status events only where the status changes. For example,
		 * with 2 existing members and 3 devices, members 2, 3 and 4 receive devices[0], devices[1]
		 * and devices[2].
		 */
		protected void addMembers(BlockDevice[] devices) {
			int first = members.size();
			addMembers(devices.length);
			// Re-reads the field, because addMembers(int) has just replaced the list.
			List<? extends AbstractRaidMember> members = this.members;

			for(int i = 0; i < devices.length; i++)
				members.get(i + first).update(devices[i],
						RaidMember.Status.UNKNOWN, null);
		}

		/**
		 * New members take consecutive indices after the current last one, since createMember
		 * receives the growing list size.
		 */
		protected void addMembers(int additional) {
			assert additional > 0;
			List<AbstractRaidMember> members =
				new ArrayList<AbstractRaidMember>(this.members);
			int	firstNew = members.size();
			for(int i = 0; i < additional; i++)
				members.add(createMember(members.size()));
			// Published before memberAdded fires, so each new member already reports isValid as
			// true to listeners.
			this.members = Collections.unmodifiableList(members);
			for(int i = firstNew; i < members.size(); i++)
				manager.fireMemberAdded(members.get(i));
		}

		/**
		 * Shrinking keeps the first count members and drops the rest; growing delegates to
		 * addMembers. For example, going from 5 to 3 keeps indices 0 to 2 and invalidates 3 and 4.
		 * Going from 3 to 5 adds two empty members.
		 */
		protected void updateMemberCount(int count) {
			List<? extends AbstractRaidMember> previous = members;
			int oSize = previous.size(), nSize = count;

			if(nSize == oSize) {
				return;
			} else if(nSize < oSize) {
				// In this branch the minimum is always nSize.
				int range = Math.min(oSize, nSize);
				List<AbstractRaidMember> members =
					new ArrayList<AbstractRaidMember>(this.members.subList(0, range));
				// The shorter list must be published before invalidate(true), which asserts the
				// member is no longer in the list and then fires memberRemoved.
				this.members = Collections.unmodifiableList(members);
				for(int i = nSize; i < oSize; i++)
					previous.get(i).invalidate(true);
			} else
				addMembers(nSize - oSize);
		}

		protected void setAttributes(Attributes attrs) {
			assert attrs != null;
			Attributes old = this.attrs;
			// Equality decides whether anything is announced. Attributes that differ only in
			// fields equals does not compare (axle count, or present mirrors that leave the
			// identifying flag unchanged) are not stored either.
			if(!old.equals(attrs)) {
				this.attrs = attrs;
				manager.fireGroupReconfigured(this, old);
			}
		}

		/**
		 * Keyed by partition index, not by position; returns null for an index not in the current
		 * map.
		 */
		protected DefaultPartition getPartitionAt(int index) {
			return partitions.get(index);
		}

		/**
		 * Reconciles the group's partitions with a new list, keyed by index. An old instance with
		 * the same index and an equal start offset is kept and updated in place. One with a
		 * different offset is invalidated and the new object is announced as created. Indices that
		 * vanish are invalidated. Example: old {0 at 0, 1 at 100}, new [1 at 200, 0 at 0].
		 * Partition 0 keeps its old instance and may fire resized. Old partition 1 fires deleted,
		 * and the new 1 fires created. The caller's array becomes [old 0, new 1].
		 */
		protected void updatePartitions(DefaultPartition[] partitions) {
			DefaultPartition[] clone = partitions.clone();
			Arrays.sort(clone, new Comparator<DefaultPartition>() {
				public int compare(DefaultPartition p1, DefaultPartition p2) {
					// Start offsets are compared through a raw Comparable, so all offsets must be
					// of one Number type; a BigInteger compared with a Long throws
					// ClassCastException.
					return ((Comparable) p1.startOffset).compareTo(p2.startOffset);
				}});

			Map<Integer, ? extends DefaultPartition> old = this.partitions;
			Map<Integer, DefaultPartition> update =
				new LinkedHashMap<Integer, DefaultPartition>(clone.length);
			Map<Integer, DefaultPartition> deleted =
				new LinkedHashMap<Integer, DefaultPartition>(old);
			for(DefaultPartition p : clone) {
				DefaultPartition op = old.get(p.getIndex());
				// Number.equals depends on type, so BigInteger zero (the default partition's
				// offset) does not equal a Long zero, and such a partition is treated as moved.
				if(op != null && op.startOffset.equals(p.startOffset))
					p = op;
				// If two entries share an index, the one later in offset order is the one left in
				// the map.
				update.put(p.index, p);
				deleted.remove(p.index);
			}
			// Published before any invalidation or creation event so that listeners see the new
			// set.
			this.partitions = Collections.unmodifiableMap(update);

			// Partitions whose index disappeared entirely are deleted before any replacements or
			// creations are announced.
			for(DefaultPartition p : deleted.values())
				p.invalidate();
			for(DefaultPartition p : clone) {
				DefaultPartition op = old.get(p.index);
				if(op != null) {
					// A different instance in the new map means the old partition at this index
					// moved and is replaced.
					if(this.partitions.get(p.index) != op) {
						op.invalidate();
						manager.firePartitionCreated(p);
					} else
						op.update(p.capacity, p.blockSize, p.writeCache);
				} else
					manager.firePartitionCreated(p);
			}
			// write the retained instances back into the caller's array
			for(int i = 0; i < partitions.length; i++)
				partitions[i] = this.partitions.get(partitions[i].index);
		}

		/**
		 * Order matters: the group is marked invalid and its attributes switch to the deleted form
		 * first. The partition map and LUN list are emptied before each partition is invalidated.
		 * Members release their devices without per-member events. groupDeleted comes last. The
		 * attributes change here fires no groupReconfigured.
		 */
		protected void invalidate() {
			valid = false;
			attrs = DefaultGroupAttributes.invalidate(attrs);
			Map<Integer, ? extends DefaultPartition> partitions = this.partitions;
			this.partitions = Collections.emptyMap();
			luns = Collections.emptyList();
			for(DefaultPartition p : partitions.values())
				p.invalidate();
			for(AbstractRaidMember member : members)
				member.invalidate(false);
			manager.fireGroupDeleted(this);
		}

		protected abstract AbstractRaidMember createMember(int index);

		/**
		 * Overridable to supply a subclass partition as the initial index 0 partition.
		 */
		protected DefaultPartition createDefaultPartition() {
			return new DefaultPartition(this);
		}

		/**
		 * A partition either has its own block size and capacity or, when these are null, follows
		 * its group's attributes.
		 */
		protected static class DefaultPartition implements Partition {
			protected DefaultPartition(AbstractRaidGroup parent, int index,
					Number blockSize, Number startOffset,
					Number capacity, boolean writeCache) {
				// Index, offset, block size and capacity are mandatory here; writeCache may be
				// either value.
				if(parent == null)
					throw new IllegalArgumentException("No group specified for partition");
				if(index < 0)
					throw new IllegalArgumentException("Illegal partition index: " + index);
				if(blockSize == null)
					throw new IllegalArgumentException("Unspecified partiton block size");
				if(startOffset == null)
					throw new IllegalArgumentException("Unspecified partition offset");
				if(capacity == null)
					throw new IllegalArgumentException("Unspecified partition capacity");

				this.parent = parent;
				this.index = index;
				this.blockSize = blockSize;
				this.startOffset = startOffset;
				this.capacity = capacity;
				this.writeCache = writeCache;
			}

			// the default partition; block size and capacity come from the group
			protected DefaultPartition(AbstractRaidGroup parent) {
				if(parent == null)
					throw new IllegalArgumentException("No group specified for partition");
				this.parent = parent;
				this.index = 0;
				// The null values make getBlockSize and getCapacity follow the group's attributes;
				// writeCache stays false.
				this.blockSize = null;
				this.startOffset = BigInteger.ZERO;
				this.capacity = null;
			}

			public boolean isValid() {
				return valid;
			}

			public int getIndex() {
				return index;
			}

			public Number getBlockSize() {
				// Falls back to the group's block size only while no explicit size is set; after
				// update the partition keeps its own value.
				return blockSize == null ? parent.getAttributes().getBlockSize() : blockSize;
			}

			public Number getCapacity() {
				return capacity == null ? parent.getAttributes().getCapacity() : capacity;
			}

			public Number getStartOffset() {
				return startOffset;
			}

			public RaidLun getLun() {
				return lun;
			}

			public final AbstractRaidGroup getGroup() {
				return parent;
			}

			public String getSerialNumber() {
				return null;
			}

			public boolean getWriteCache() {
				return writeCache;
			}

			public String toString() {
				return String.format("Partition %s:%d, %s @ offset %s",
						parent.getName(), index, getCapacity(), startOffset);
			}

			/**
			 * Capacity must be non-null. The resized delta is the difference of long values
			 * between the old effective capacity and the new one. For example, going from 1000 to
			 * 1500 fires a delta of 500, and equal capacities fire nothing. Changes to block size
			 * or write cache alone are silent.
			 */
			protected void update(Number capacity, Number blockSize, boolean writeCache) {
				Number old = getCapacity();

				this.blockSize = blockSize;
				this.capacity = capacity;
				this.writeCache = writeCache;

				long delta = this.capacity.longValue() - old.longValue();
				if(delta != 0)
					parent.manager.firePartitionResized(this, delta);
			}

			/**
			 * Any previous LUN is unmapped first, firing its unmapped event. The new LUN is stored
			 * before partitionMapped fires, so listeners see it through getLun.
			 */
			protected RaidLun map(int target, int lun) {
				unmap();
				this.lun = createLun(target, lun);
				parent.manager.firePartitionMapped(this.lun);
				return this.lun;
			}

			protected void unmap() {
				if(lun != null) {
					DefaultRaidLun old = lun;
					// The field must be cleared before the LUN is invalidated, because
					// DefaultRaidLun.invalidate asserts that its partition no longer reports it.
					lun = null;
					old.invalidate();
				}
			}

			/**
			 * The partition is marked invalid and its LUN unmapped before partitionDeleted, so
			 * listeners receive unmapped first and then deleted.
			 */
			protected void invalidate() {
				valid = false;
				if(lun != null) {
					DefaultRaidLun  lun = this.lun;
					this.lun = null;
					lun.invalidate();
				}
				parent.manager.firePartitionDeleted(this);
			}

			/**
			 * The group name and partition index are copied into the LUN at creation time.
			 */
			protected DefaultRaidLun createLun(int target, int lun) {
				return new DefaultRaidLun(parent.manager, this,
						getGroup().getName(), index, target, lun);
			}
			/**
			 * Only the start offset is fixed per instance; that is why updatePartitions treats a
			 * changed offset as a different partition.
			 */
			protected final AbstractRaidGroup parent;
			protected final int index;
			protected final Number startOffset;

			private volatile Number blockSize;
			private volatile Number capacity;
			private volatile boolean valid = true;
			private volatile DefaultRaidLun lun = null;
			private volatile boolean writeCache;
		}

		protected static class DefaultRaidLun implements RaidLun {
			protected DefaultRaidLun(AbstractRaidManager manager, Partition partition,
					String group, int partIdx, int target, long lun) {
				// Only the LUN number is range-checked; the target is accepted as given.
				if(lun < 0)
					throw new IllegalArgumentException();
				this.manager = manager;
				this.partition = partition;
				this.group = group;
				this.partIdx = partIdx;
				this.target = target;
				this.lun = lun;
			}

			public boolean isValid() {
				return valid;
			}

			public int getTarget() {
				return target;
			}

			public long getValue() {
				return lun;
			}

			public Partition getPartition() {
				return partition;
			}

			public Partition getMappedEntity() {
				return partition;
			}

			public String getRaidGroupName() {
				return group;
			}

			/**
			 * The stored group name and partition index serve as a fallback description when no
			 * partition reference is held.
			 */
			public String toString() {
				if(partition == null)
					return String.format("Raid LUN %d:%d -> Partition %s:%d",
							target, lun, group, partIdx);
				else
					return String.format("Raid LUN %d:%d -> %s", target, lun, partition);
			}

			void invalidate() {
				// the partition must already have dropped this LUN
				assert partition == null || partition.getLun() == null;

				// Only the first call while valid fires partitionUnmapped; later calls do nothing.
				// The event fires before valid is cleared, so listeners still see isValid as true.
				if(valid) {
					if(partition != null)
						manager.firePartitionUnmapped(this);
					valid = false;
				}
			}

			protected final AbstractRaidManager manager;

			private final int target;
			private final long lun;
			private volatile Partition partition;
			private final String group;
			private final int partIdx;
			private volatile boolean valid = true;
		}

		protected final String name;

		private boolean valid = true;
		private volatile Attributes attrs;
		protected volatile List<? extends AbstractRaidMember> members;
		protected volatile Map<Integer, ? extends DefaultPartition> partitions;
		private volatile List<? extends DefaultRaidLun> luns = Collections.emptyList();
		protected final AbstractRaidManager manager;


		/**
		 * A member is a fixed slot in its group; the block device bound to it, its status and its
		 * operation change through update and invalidate.
		 */
		protected abstract static class AbstractRaidMember implements RaidMember {
			protected AbstractRaidMember(AbstractRaidGroup parent, int index) {
				this.parent = parent;
				this.index = index;
			}

			public AbstractRaidGroup getGroup() {
				return parent;
			}

			public int getIndex() {
				return index;
			}

			/**
			 * Validity depends on the group's current list, not on a flag. A member dropped by
			 * updateMemberCount, or replaced at its index, becomes invalid at once. For example,
			 * after a shrink from 5 to 3 members, the member at index 4 fails the size test.
			 */
			public boolean isValid() {
				List<?> members = parent.members;
				return parent.isValid() && members.size() > index &&
						members.get(index) == this;
			}

			public BlockDevice getDevice() {
				return blkdev;
			}

			public Status getStatus() {
				return status;
			}

			public RaidOperation getOperation() {
				return op;
			}

			public String toString() {
				// Built once and cached; the group name is captured on the first call, and the
				// index is shown starting at 1, so index 0 appears as "name (1)".
				if(string == null) {
					StringBuilder str = new StringBuilder(100).
							append(getGroup().getName());
					str.append(" (").append(index + 1).append(')');
					string = str.toString();
				}
				return string;
			}

			// links the current block device's usage to this member
			protected abstract void linkDevice();

			/**
			 * Goes through update, so the device is released and status and rebuild events fire as
			 * for any other change.
			 */
			protected void clearDevice() {
				update(null, RaidMember.Status.UNAVAILABLE, null);
			}

			/**
			 * Preconditions: the status is non-null, and a non-null device's usage refers back to
			 * that device. A device change first frees the new device if another member holds it,
			 * then frees the old device if it still records this member. Operation changes are
			 * detected with equals, status changes by identity.
			 */
			protected void update(BlockDevice blkdev, Status status, RaidOperation op) {
				assert blkdev == null || blkdev == blkdev.getUsage().getDevice();

				if(status == null)
					throw new IllegalArgumentException("null member state");

				if(this.blkdev != blkdev) {
					BlockDevice.Usage previous = blkdev != null ?
							blkdev.getUsage() : null;

					if(previous instanceof AbstractRaidMember)
						// collision
						parent.manager.markUnallocated(blkdev);

					// The old device is released only if it still names this member as its user,
					// so a device already taken by another member is left alone.
					if(this.blkdev != null && this.blkdev.getUsage() == this)
						parent.manager.markUnallocated(this.blkdev);
					assert this.blkdev == null || this.blkdev.getUsage() != this;

					this.blkdev = blkdev;
				}

				RaidOperation oldOp = this.op;
				Status oldStatus = this.status;
				if(this.op != null ? !this.op.equals(op) : op != null)
					this.op = op;
				if(this.status != status)
					this.status = status;

				// Runs on every update that has a device, even an unchanged one, and must leave
				// the device's usage pointing at this member, as the next assertion requires.
				if(this.blkdev != null)
					linkDevice();

				assert this.blkdev == null || this.blkdev.getUsage() == this;

				// True exactly when the operation changed by equals, because the field is
				// reassigned only then. For example, entering DEGRADED with a new operation fires
				// the status event and then the rebuild event. Leaving DEGRADED while the
				// operation clears fires the rebuild event first.
				boolean rebuild = oldOp != this.op;

				// see if operation needs to be fired before or after state
				// changed. changed from degraded requires operation
				// state to be fired first; changed to degraded requires
				// state to be fired first.
				if(this.status != Status.DEGRADED && rebuild)
					parent.manager.fireMemberRebuildStateChanged(this, oldOp, op);

				if(oldStatus != this.status)
					parent.manager.fireMemberStatusChanged(this, oldStatus, status);

				if(this.status == Status.DEGRADED && rebuild)
					parent.manager.fireMemberRebuildStateChanged(this, oldOp, op);
			}

			/**
			 * Resets the device, status and operation directly, with no status or rebuild events;
			 * only memberRemoved is fired, and only when notify is set. The group's own invalidate
			 * passes false, because groupDeleted covers its members.
			 */
			protected void invalidate(boolean notify) {
				BlockDevice blkdev = this.blkdev;
				this.blkdev = null;
				status = Status.UNAVAILABLE;
				op = null;
				if(blkdev != null)
					parent.manager.markUnallocated(blkdev);

				// should be notified *after* its state has been changed
				if(notify) {
					assert !parent.members.contains(this);
                    parent.manager.fireMemberRemoved(this);
                }
			}

			/**
			 * The index is fixed for the member's lifetime; isValid compares it against the
			 * group's current list.
			 */
			protected final AbstractRaidGroup parent;
			protected final int index;

			// mutable internal states
			private volatile BlockDevice blkdev = null;
			private volatile Status status = Status.UNKNOWN;
			private volatile RaidOperation op = null;
			private transient String string;
		}
	}


	/**
	 * Immutable snapshot of a group's configuration; changes are made by building a new instance,
	 * as newIdentState and invalidate do.
	 */
	protected static class DefaultGroupAttributes implements RaidGroup.Attributes {
		/**
		 * Constructs a new Attribute instance.
		 *
		 * @param capacity the group's capacity
		 * @param blockSize the block size for all partitions in the group
		 * @param interleave the interleave
		 * @param type the type of RAID being used
		 * @param status the group's status
		 * @param op the ongoing operation, or {@code null}
		 * @param mirrorWidth the mirror width
		 * @param stripeWidth the stripe width
		 * @param spanWidth the span depth
		 * @param features the enabled 'extra' features
		 * @param identMirrors bit mask of the identifying mirrors
		 * @param presentMirrors bit mask of the present mirrors
		 * @param prefetch the prefetch value
		 * @param ssd whether the RAID group contains solid-state media
		 * @param overProv Over-Provision amount as % of total, 0 to 99
		 * @param axles axles count
		 * @throws IllegalArgumentException if capacity, type, status or
		 *         features is {@code null}, or overProv is out of range
		 */
		public DefaultGroupAttributes(
				Number capacity,
				int blockSize,
				int interleave,
				RaidGroup.Type type,
				RaidGroup.Status status,
				RaidOperation op,
				int mirrorWidth,
				int stripeWidth,
				int spanWidth,
				Set<RaidGroup.Feature> features,
				int identMirrors,
				int presentMirrors,
				int prefetch,
				boolean ssd,
				int overProv,
				int axles) {
			if(capacity == null)
				throw new IllegalArgumentException("null capacity");
			if(type == null)
				throw new IllegalArgumentException("null type");
			if(status == null)
				throw new IllegalArgumentException("null status");
			if(features == null)
				throw new IllegalArgumentException("null features");
			// Over-provisioning is a percentage from 0 to 99 inclusive.
			if(overProv < 0 || overProv >= 100)
				throw new IllegalArgumentException("Invalid Over-Provision: " + overProv);

			this.capacity = capacity;
			this.blksz = blockSize;
			this.interleave = interleave;
			this.type = type;
			this.status = status;
			this.op = op;
			mw = mirrorWidth;
			sw = stripeWidth;
			sd = spanWidth;
			this.features = features;
			this.prefetch = prefetch;
			// Identifying as a whole requires a non-empty present mask matching the identifying
			// mask. For example, present 0b11 and identifying 0b11 give true, identifying 0b01
			// gives false, and both 0 give false.
			this.identifying = (presentMirrors == identMirrors) &&
					(presentMirrors != 0);
			this.identMirrors = identMirrors;
			this.presentMirrors = presentMirrors;
			this.overProvision = overProv;
			this.ssd = ssd;
			this.axles = axles;
		}

		/**
		 * Only DefaultGroupAttributes is accepted; other Attributes implementations fail the cast.
		 * Toggles one mirror's identifying bit and copies everything else. For example, with
		 * mirror 2 and identMirrors 0b001, ident true gives 0b101, and with presentMirrors 0b101
		 * the group becomes identifying.
		 */
		public static RaidGroup.Attributes newIdentState(RaidGroup.Attributes attrs,
				int mirror, boolean ident) {
			DefaultGroupAttributes src = (DefaultGroupAttributes)attrs;
			int presentMirrors = src.presentMirrors;
			int	identMirrors = src.identMirrors;
			int bit = 1 << mirror;

			// nothing to change
			boolean wasIdenting = (identMirrors & bit) != 0;
			// Returning the same instance means setAttributes sees equal attributes and fires
			// nothing.
			if(wasIdenting == ident)
				return src;

			if(ident)
				identMirrors |= bit;
			else
				identMirrors &= ~bit;

			return new DefaultGroupAttributes(
					attrs.getCapacity(),
					attrs.getBlockSize(),
					attrs.getInterleave(),
					attrs.getType(),
					attrs.getStatus(),
					attrs.getOperation(),
					attrs.getMirrorWidth(),
					attrs.getStripeWidth(),
					attrs.getSpanDepth(),
					attrs.getEnabledFeatures(),
					identMirrors,
					presentMirrors,
					attrs.getPrefetchValue(),
					attrs.isSsdMedia(),
					attrs.getOverprovision(),
					attrs.getAxleDepth());
		}

		/**
		 * Keeps block size, interleave, type and SSD flag. It sets status DELETED, capacity to a
		 * Long zero, and clears the operation, widths, features and mirror masks; an
		 * over-provision of 0 passes the range check.
		 */
		public static RaidGroup.Attributes invalidate(RaidGroup.Attributes attrs) {
			return new DefaultGroupAttributes(
					0L,
					attrs.getBlockSize(),
					attrs.getInterleave(),
					attrs.getType(),
					RaidGroup.Status.DELETED,
					null,
					0, 0, 0,
					EnumSet.noneOf(RaidGroup.Feature.class),
					0, 0, 0,
					attrs.isSsdMedia(), 0, 0);
		}

		public Number getCapacity() {
			return capacity;
		}

		public int getBlockSize() {
			return blksz;
		}

		public int getInterleave() {
			return interleave;
		}

		public RaidGroup.Type getType() {
			return type;
		}

		public RaidGroup.Status getStatus() {
			return status;
		}

		public RaidOperation getOperation() {
			return op;
		}

		public int getMirrorWidth() {
			return mw;
		}

		public int getStripeWidth() {
			return sw;
		}

		public int getSpanDepth() {
			return sd;
		}

		public int getAxleDepth() {
			return axles;
		}

		public Set<RaidGroup.Feature> getEnabledFeatures() {
			return features;
		}

		public boolean isIdentifying() {
			return identifying;
		}

		/**
		 * Mirrors at or beyond the mirror width are never identifying, and non-mirrored types
		 * report the group-wide flag. For example, with mirror width 2 and identMirrors 0b10,
		 * mirror 1 is identifying, mirror 0 is not, and mirror 2 is out of range.
		 */
		public boolean isIdentifying(int mirror) {
			if(mirror >= mw)
				return false;
			if(!type.isMirrored()) // default to all mirror members
				return identifying;
			return (1 << mirror & identMirrors) != 0;
		}

		public int getPrefetchValue() {
			return prefetch;
		}

		public boolean isSsdMedia() {
			return ssd;
		}

		public int getOverprovision() {
			return overProvision;
		}

		public boolean equals(Object o) {
			if(o instanceof DefaultGroupAttributes) {
				DefaultGroupAttributes attr = (DefaultGroupAttributes)o;
				// Capacity uses Number.equals, which depends on type, so a Long and an Integer of
				// the same value differ. Present mirrors count only through the identifying flag,
				// and axle depth is not compared.
				return capacity.equals(attr.capacity) &&
				blksz == attr.blksz &&
				interleave == attr.interleave &&
				type.equals(attr.type) &&
				status.equals(attr.status) &&
				mw == attr.mw &&
				sw == attr.sw &&
				sd == attr.sd &&
				(op != null ? op.equals(attr.op) : attr.op == null) &&
				identifying == attr.identifying &&
				features.equals(attr.features) &&
				prefetch == attr.prefetch &&
				identMirrors == attr.identMirrors &&
				ssd == attr.ssd &&
				overProvision == attr.overProvision;
			}
			return false;
		}

		public int hashCode() {
			// Hashing capacity alone stays consistent with equals, which requires equal
			// capacities.
			return capacity.hashCode();
		}

		public String toString() {
			// Built once and cached in a transient field; the axle depth and present-mirror mask
			// are not part of the text.
			String string = this.string;
			if(string == null) {
				StringBuilder str = new StringBuilder(200);
				str.append("Capacity=").append(capacity).append(", block size=");
				str.append(blksz).append(", interleave=").append(interleave);
				str.append(", type=").append(type).append(", status=").append(status);
				str.append(", operation=").append(op).append(", mirror width=").append(mw);
				str.append(", stripe width=").append(sw).append(", span depth=").append(sd);
				str.append(", enabled features=").append(features).append(", identifying=");
				str.append(identifying).append(", prefetch=").append(prefetch);
				str.append(", identMirrors=").append(Integer.toBinaryString(identMirrors));
				str.append(", SSD=").append(ssd);
				str.append(", Over-Provisioning=").append(overProvision);
				this.string = string = str.toString();
			}
			return string;
		}

		protected final Number capacity;
		protected final int blksz;
		protected final int interleave;
		protected final RaidGroup.Type type;
		protected final RaidGroup.Status status;
		protected final RaidOperation op;
		protected final int mw, sw, sd;
		protected final int axles;
		protected final Set<RaidGroup.Feature> features;
		protected final boolean identifying;
		protected final int prefetch;
		protected final int identMirrors, presentMirrors;
		protected final boolean ssd;
		protected final int overProvision;  // percent, 0 to 99
		private transient String string = null;
	}
}
