package com.pelravex.hbaconfig.raid.wizard.hotspare;

import com.pelravex.hbaconfig.raid.wizard.RaidGroupContext;
import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.RaidGeometryBuilder;
import com.pelravex.vda.RaidGeometryException;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores data being modified by the user while using the hot spare creation wizard.
 */
public final class Context extends RaidGroupContext {
	/**
	 * Local spares share one builder made from the group. Global spares use a separate builder for
	 * each media type.
	 */
	private final RaidGeometryBuilder ssd;
	private final RaidGeometryBuilder hdd;
	private final RaidGroup group;

	/**
	 * Constructs a context object.
	 *
	 * @param raidManager
	 * The RAID manager instance.
	 */
	public Context(RaidManager raidManager, RaidGroup group) {
		super(raidManager, null);
		this.group = group;

		if(group != null)
		{
			this.ssd = raidManager.newGeometryBuilder(group);
			// Both fields point at the same builder, so the isSsd dispatch below always reaches
			// it.
			this.hdd = this.ssd;
		}
		else
		{
			this.ssd = raidManager.newGeometryBuilder(true);
			this.hdd = raidManager.newGeometryBuilder(false);
		}
	}

	public RaidGroup getRaidGroup(){
		return this.group;
	}

	/**
	 * @return The list of selected devices.
	 */
	public List<BlockDevice> getSelectedDevices() {
		List<BlockDevice> devices = new ArrayList<>();
		// With a group, hdd and ssd are the same builder, so reading it once is enough. Reading
		// both would list every drive twice.
		devices.addAll(this.hdd.getNewMemberDevices());

		if (group == null)
			devices.addAll(this.ssd.getNewMemberDevices());

		return devices;
	}

	/**
	 * Delegates "adding" of a device to the proper VD geometry builder.
	 * @throws RaidGeometryException
	 */
	public boolean addDevice(BlockDevice dev) throws RaidGeometryException {
		// The SSD flag picks the builder. With a group, both branches hit the same builder.
		if (dev.isSsd()) {
			return this.ssd.addMemberDevice(dev);
		} else {
			return this.hdd.addMemberDevice(dev);
		}
	}

	/**
	 * Delegates "checking" of a device to the proper VD geometry builder.
	 * @throws RaidGeometryException
	 */
	public void checkDevice(BlockDevice dev) throws RaidGeometryException {
		if (dev.isSsd()) {
			this.ssd.checkDevice(dev);
		} else {
			this.hdd.checkDevice(dev);
		}
	}

	/**
	 * Delegates "removal" of a device to the proper VD geometry builder.
	 */
	public boolean removeDevice(BlockDevice dev) {
		if (dev.isSsd()) {
			return this.ssd.removeMemberDevice(dev);
		} else {
			return this.hdd.removeMemberDevice(dev);
		}
	}
}
