/*
 * Adapts the shared device selection page to the create wizard by taking the capacity, device
 * count limits and device checks from the context's geometry builder. After the selection is
 * saved, the builder's block size is reset. When the optional configuration page later loads, it
 * reads that reset value into its sector size control.
 */
package com.pelravex.hbaconfig.raid.wizard.create;

import com.pelravex.hbaconfig.raid.wizard.DataException;
import com.pelravex.vda.BlockDevice;
import com.pelravex.wizard.Wizard;

import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

/**
 * This page is used to add the unallocated drives to the new RAID group.
 *
 */
public final class SelectDevicesPage extends com.pelravex.hbaconfig.raid.wizard.SelectDevicesPage<Context> {

    public SelectDevicesPage(Wizard<Context> owner, Context data, String title, Icon icon) {
        super(owner, data, title, icon,
            "Drag the drives that will be included into the table below.",
            "This page is used to select unallocated drives for the create wizard.");      
        
        setButtonEnable(Wizard.ButtonType.BACKWARD, true);
        setButtonEnable(Wizard.ButtonType.EXIT, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Number getCapacity() {
        return context.getGeometryBuilder().getProposedCapacity();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected int getMaximumDeviceCount() {
        return context.getGeometryBuilder().getMaxMemberCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getMinimumAdditionalDeviceCount() {
        return context.getGeometryBuilder().getMinAdditionalMembers();
    }

    /**
    * {@inheritDoc}
    */
    @Override
    protected Number getUnitDeviceCapacity() {
        // The first selected device stands for the per-device capacity, and the result is null
        // while nothing is selected.
        final List<BlockDevice> selectedDevices = getSelectedDevices();
        
        return selectedDevices.size() > 0 
                ? selectedDevices.get(0).getCapacity() : null;
    }

    @Override
    protected void saveData() throws DataException {
        super.saveData();
        // Runs only after super.saveData has succeeded, because an exception from the base class
        // skips the reset.
        context.getGeometryBuilder().resetBlockSize();
    }

    @Override
    protected void updateButtonsEnable(boolean forwardAllowed) {
        // Forward and Finish both follow the input state, so the wizard can be finished from this
        // page with the remaining pages left at their defaults.
        setButtonEnable(Wizard.ButtonType.FORWARD, forwardAllowed);
        setButtonEnable(Wizard.ButtonType.FINISH, forwardAllowed);
    }

    @Override
    protected void validateImport(Collection<BlockDevice> devices) throws Exception {

        // Each imported device is checked in turn, and the first device that fails stops the loop
        // by throwing.
        for (BlockDevice dev: devices) {
            context.getGeometryBuilder().checkDevice(dev);
        }
    }
}
