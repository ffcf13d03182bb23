package com.pelravex.hbaconfig.raid.wizard.expandcapacity;

import com.pelravex.vda.BlockDevice;
import com.pelravex.wizard.Wizard;

import java.util.Collection;

import javax.swing.Icon;

/**
 * Provides the wizard page for the inclusion of disk drives into the wizard.
 */
public final class SelectDevicesPage
    extends com.pelravex.hbaconfig.raid.wizard.SelectDevicesPage<Context> {

    /**
     * Constructs a {@link SelectDevicesPage} with the specified parameters.
     * 
     * @param owner The {@link Wizard} owning this wizard page.
     * @param context The {@link Context} containing values for this wizard.
     * @param title The title describing the page in wizard frame context.
     * @param icon The wizard icon.
     */
    public SelectDevicesPage(
        Wizard<Context> owner, Context context, String title, Icon icon) {
        super(
            owner, context, title, icon, "Drag the drives that will be added " +
            "into the table below.", "This page is used to select " +
            "unallocated drives for the expand capacity wizard.");

        // This page is first exactly when WizardFactory skips the configuration page: an SSD group
        // whose mirror count range holds one value. There is then nothing to go back to.
        boolean first = context.getRaidGroup().getAttributes().isSsdMedia() &&
            context.getGeometryBuilder().getMinMirrorCount() ==
                context.getGeometryBuilder().getMaxMirrorCount();
        setButtonEnable(Wizard.ButtonType.BACKWARD, !first);
        setButtonEnable(Wizard.ButtonType.EXIT, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Number getCapacity() {

        // The capacity shown comes from the builder's proposal, so it reflects the mirror count
        // saved on the configuration page.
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

        return context.getGeometryBuilder().getMinMemberSize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void updateButtonsEnable(boolean forwardAllowed) {

        // This is always the last page, so a valid selection enables Finish rather than Forward.
        setButtonEnable(Wizard.ButtonType.FINISH, forwardAllowed);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateImport(Collection<BlockDevice> devices)
        throws Exception {

        // Every imported device must pass the builder's check. The first failure throws and
        // rejects the import.
        for (BlockDevice dev : devices) {
            context.getGeometryBuilder().checkDevice(dev);
        }
    }
}
