/*
 * Second page of the migrate wizard, adapting the generic drive-selection page to migration. It
 * answers the base page's capacity and device-count questions from the shared geometry builder:
 * proposed capacity, maximum members, minimum additional members and minimum member size. Each
 * imported drive is vetted by the builder, and an exception rejects the import. FINISH, rather
 * than FORWARD, follows the allowed flag here.
 */
package com.pelravex.hbaconfig.raid.wizard.migrate;

import com.pelravex.vda.BlockDevice;
import com.pelravex.wizard.Wizard;

import java.util.Collection;

import javax.swing.Icon;

public final class SelectDevicesPage extends com.pelravex.hbaconfig.raid.wizard.SelectDevicesPage<Context>
{
	public SelectDevicesPage(Wizard<Context> owner, Context context, String title, Icon icon)
	{
		super(owner, context, title, icon,"Drag the drives that will be added into the table below.",
			"This page is used to select unallocated drives for the migrate wizard.");
		
		setButtonEnable(Wizard.ButtonType.BACKWARD, true);
		setButtonEnable(Wizard.ButtonType.EXIT, true);
	}
	
	@Override
	protected Number getCapacity()
	{
		return context.getGeometryBuilder().getProposedCapacity();
	}
	
	@Override
	protected int getMaximumDeviceCount()
	{
		return context.getGeometryBuilder().getMaxMemberCount();
	}
	
	@Override
	protected int getMinimumAdditionalDeviceCount()
	{
		return context.getGeometryBuilder().getMinAdditionalMembers();
	}
	
	@Override
	protected Number getUnitDeviceCapacity()
	{
		return context.getGeometryBuilder().getMinMemberSize();
	}
	
	@Override
	protected void updateButtonsEnable(boolean forwardAllowed)
	{
		setButtonEnable(Wizard.ButtonType.FINISH, forwardAllowed);
	}
	
	@Override
	protected void validateImport(Collection<BlockDevice> devices) throws Exception
	{
		// Devices are checked in order, and the first one that fails throws, so the remaining
		// devices are not checked.
		for(BlockDevice dev : devices)
		{
			context.getGeometryBuilder().checkDevice(dev);
		}
	}
}
