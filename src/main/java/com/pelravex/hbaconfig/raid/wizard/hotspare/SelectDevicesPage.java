/*
 * Adapts the shared drive selection page to hot spares. Dropped drives are checked and added
 * through the Context, which routes each one to its SSD or HDD geometry builder, and the Finish
 * button tracks the page's validity. Limits are loose: there is no cap on the drive count, the
 * capacity is reported as zero, and one drive is required only while nothing is selected.
 */
package com.pelravex.hbaconfig.raid.wizard.hotspare;

import com.pelravex.hbaconfig.raid.wizard.DataException;
import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.RaidGeometryException;
import com.pelravex.vda.RaidGroup;
import com.pelravex.wizard.Wizard;

import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

/**
 * Hot spare creation drive selection page.
 */
public final class SelectDevicesPage extends com.pelravex.hbaconfig.raid.wizard.SelectDevicesPage<Context> {

	private static final String GLOBAL_SPARE_INSTRUCTION = "Drag the drives that will be used as Hot Spares into the table below.";
	/**
	 * getMessage fills %s with the group's name.
	 */
	private static final String LOCAL_SPARE_INSTRUCTION = "Drag and drop the drive that will be used as a Hot Spare for %s.";

	/**
	 * Constructs a select devices page for the hot spare creation wizard.
	 */
	public SelectDevicesPage(Wizard<Context> owner, Context context, String title, Icon icon) {
		super(owner, context, title, icon,
				getMessage(context.getRaidGroup()),
				"This page is used to select unallocated drives for the RAID Group Hot Spare creation wizard.",
				false);

		// The factory registers only this page, so there is nothing to go back to.
		setButtonEnable(Wizard.ButtonType.BACKWARD, false);
		setButtonEnable(Wizard.ButtonType.EXIT, true);
	}

	private static String getMessage(RaidGroup group){
		return group == null
				? GLOBAL_SPARE_INSTRUCTION
				: String.format(LOCAL_SPARE_INSTRUCTION, group.getName());
	}

	@Override
	protected Number getCapacity() {
		return 0;
	}

	@Override
	protected int getMaximumDeviceCount() {
		return Integer.MAX_VALUE;
	}

	@Override
	protected int getMinimumAdditionalDeviceCount() {
		List<BlockDevice> selectedDevices = context.getSelectedDevices();
		// For example, an empty selection returns 1, meaning one more drive is needed, while any
		// selection returns 0.
		return selectedDevices.size() > 0 ? 0 : 1;
	}

	@Override
	protected Number getUnitDeviceCapacity() {
		List<BlockDevice> selectedDevices = context.getSelectedDevices();
		// Takes its value from the first selected drive, which in global mode is an HDD when any
		// HDD is chosen. With no selection it returns null.
		return selectedDevices.size() > 0 ? selectedDevices.get(0).getCapacity() : null;
	}

	@Override
	protected void updateButtonsEnable(boolean forwardAllowed) {
		// Only Finish follows validity; Forward is left unchanged here.
		setButtonEnable(Wizard.ButtonType.FINISH, forwardAllowed);
	}

	/*
	 * Validates simultaneous selection of multiple drives, dropped into the select table at the same time.
	 */
	@Override
	protected void validateImport(Collection<BlockDevice> devices) throws Exception {
		// Every dropped drive is checked before any is added, so a RaidGeometryException from one
		// drive rejects the whole drop.
		for (BlockDevice dev : devices) {
			context.checkDevice(dev);
		}
	}

	@Override
	protected boolean addSelectedDevice(BlockDevice dev) throws RaidGeometryException {
		return this.context.addDevice(dev);
	}

	@Override
	protected void removeSelectedDevice(BlockDevice dev) {
		this.context.removeDevice(dev);
	}

	@Override
	protected void validateData() throws DataException {
		if (context.getSelectedDevices().isEmpty()) {
			// Mirrors getMinimumAdditionalDeviceCount: finishing needs at least one selected
			// drive.
			throw new DataException("The minimum number of additional drives required to perform this operation is 1");
		}
	}
}
