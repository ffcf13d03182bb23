package com.pelravex.hbaconfig.raid.wizard.expandcapacity;

import com.pelravex.hbaconfig.raid.CapacityFormat;
import com.pelravex.vda.RaidGeometry;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.wizard.basic.BasicWizardCompletion;
import com.pelravex.wizard.basic.CompletionCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.swing.Icon;

/**
 * Implements the wizard action to be performed when the finish button is
 * clicked when using the Expand Capacity wizard.
 */
public final class Completion extends BasicWizardCompletion<Context> {

    /** The formatter for creating strings from size measurements. */
    private static final CapacityFormat CAPACITY_FORMAT =
        CapacityFormat.getInstance();

    /**
     * Constructs a {@link Completion} with the specified parameters.
     * 
     * @param context The context for wizard operations.
     * @param title The title describing the Wizard in various contexts.
     * @param icon The icon associated with the wizard.
     * @param complete The callback to process completion.
     * @param executorService The {@link ExecutorService} to be used to perform
     *        Wizard actions outside of the UI thread of execution.
     */
    public Completion(
        Context context, String title, Icon icon,
            CompletionCallback complete, ExecutorService executorService) {

        super(context, title, icon, complete, executorService);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getConfirmationMessage() {

        RaidGroup raidGroup = m_context.getRaidGroup();
        RaidGeometry geometry = m_context.getGeometry();
        Object initialization = m_context.getDataValue(
            Context.INITIALIZATION_KEY);

        // The mirror count is always read, but it is shown only when the row below is used.
        int mirrors = geometry.getMirrorCount();
        Number capacity = geometry.getCapacity();
        String newCapacity = CAPACITY_FORMAT.format(capacity);

        // A null initialization value is shown as "Not Supported" instead of the text "null".
        String init =
            (initialization == null) ? "Not Supported" :
                initialization.toString();

        String warning = "";
        RaidGroup.Attributes attrs = raidGroup.getAttributes();
        // The red data-loss warning is added only when the proposed stripe width differs from the
        // group's current width. Expanding at an unchanged width shows no warning.
        if (geometry.getStripeWidth() != (attrs.getStripeWidth())) {
            warning = "<p><p align=\"center\"><b><font size=\"2\" color=" +
            "\"red\">Warning: Failure during this operation may cause data " +
            "loss.<br>You should back up this group before continuing." +
            "</font></b></p>";
        }

        String mirrorInfo = "";
        if (geometry.getType().isMirrored()) {
            mirrorInfo = "<tr><td>Total Mirror Count:</td><td>" +
                mirrors + "</td></tr>";
        }

        String confirmationText = "<html><body><p align=\"center\"><font " +
            "size=\"3\"> <u><b>Would you like to expand the<br>capacity " +
            "of the RAID Group?</b></u></font></p><table align=\"center\"" +
            "><tr><td>RAID Group:</td><td>" +
            raidGroup.getName() + "</td></tr><tr><td>New Capacity:</td><td>" +
            newCapacity + "</td></tr>";

        // Types with axles show the new axle depth instead of the mirror row. So a mirror count
        // appears only for mirrored types without axles.
        if (geometry.getType().hasAxles()) {
            confirmationText +=
                "<tr><td>New Axle Depth:</td><td>" +
                    geometry.getAxleDepth() + "</td></tr>";
        } else {
            confirmationText += mirrorInfo;
        }

        confirmationText +=
            "<tr><td>Additional Drive Count:</td><td>" +
                geometry.getNewMembers().size() + "</td></tr>" +
                "<tr><td>Initialization:</td><td>" + init + "</td></tr></" +
                "table>" + warning + "</body></html>";

        return confirmationText;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object getProgressMessage() {

        return "Expanding " + m_context.getRaidGroup().getName() + ".";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void performFinish()
        throws IOException {

        RaidManager raidManager = m_context.getRaidManager();

        Map<RaidManager.Argument, Object> parametersMap =
            new HashMap<RaidManager.Argument, Object>();

        // The initialization value is passed through exactly as stored in the context, null
        // included.
        parametersMap.put(
            RaidManager.Argument.INITIALIZATION,
            m_context.getDataValue(
                Context.INITIALIZATION_KEY));

        raidManager.addCapacity(
            m_context.getRaidGroup(),
            m_context.getGeometry(),
            parametersMap);

        // Mapping runs only after addCapacity returns normally. An IOException from addCapacity
        // skips it. The group is addressed by its name here.
        raidManager.autoMap(m_context.getRaidGroup().getName());
    }
}
