/*
 * Creates a RAID group from the values gathered by the create wizard and shows what it will do
 * first. getConfirmationMessage renders the context's name, geometry, initialization, features and
 * partition command as an HTML table for the user to confirm. getFinishTask wraps the work in the
 * inner FinishTask, whose task runs performFinish: it creates the group, runs the partition
 * command on it and auto-maps it. performFinish stores the created group in m_raidGroup, and
 * afterTask then reads it to compare the requested features with the ones actually enabled.
 */
package com.pelravex.hbaconfig.raid.wizard.create;

import com.pelravex.hbaconfig.raid.CapacityFormat;
import com.pelravex.hbaconfig.raid.wizard.WizardTask;
import com.pelravex.hbaconfig.raid.wizard.partition.commands.CapacityPartitionCommand;
import com.pelravex.hbaconfig.raid.wizard.partition.commands.PartitionCommand;
import com.pelravex.vda.RaidGeometry;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.wizard.basic.BasicWizardCompletion;
import com.pelravex.wizard.basic.CompletionCallback;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.swing.Icon;

/**
 * Completion handler for the {@code create} wizard.
 */
public final class Completion extends BasicWizardCompletion<Context> {

    /**
     * A {@link FinishTask} subclass that validates the requested
     * RAID group features.  If a requested feature was not enabled
     * on the created group, a warning is logged.
     */
    private final class FinishTask
            extends BasicWizardCompletion<Context>.FinishTask {

        public FinishTask(final String name, final Object progressMessage) {
            super(name, progressMessage);
        }

        /**
         * The requested set is copied into a LinkedHashSet so that removeAll leaves the context's
         * own set untouched and the missing features keep their requested order in the message.
         * For example, if features A and B are requested and only A is enabled, the warning lists
         * [B]. When a feature is missing, the method returns after logging, so super.afterTask
         * runs only when nothing is missing or no group was recorded.
         */
        @Override
        protected void afterTask() {

            // Compute the features requested that were not actually enabled.
            final Set<RaidGroup.Feature> features = new LinkedHashSet<>(
                    Completion.this.m_context.getGroupFeatures());
            // m_raidGroup is assigned only when createGroup in performFinish returns; if it was
            // never set, the feature check is skipped and super.afterTask still runs.
            if (null != Completion.this.m_raidGroup) {
                features.removeAll(
                        Completion.this.m_raidGroup
                                .getAttributes()
                                .getEnabledFeatures());
                if (features.size() > 0) {
                    final String msg = "Operation completed: RAID Group "
                            + Completion.this.m_context
                                    .getStringDataValue(Context.NAME_KEY)
                            + " does not have the requested option(s) "
                            + features.toString();
                    APPLICATION_STATUS_LOGGER.warning(msg);
                    return;
                }
            }
            super.afterTask();
        }
    }

    /**
     * A formatter instance that will be used to format capacity values.
     */
    private static final CapacityFormat CAPACITY_FORMAT
        = CapacityFormat.getInstance();

    /**
     * The RAID group that this object has created.
     */
    private RaidGroup m_raidGroup;

    /**
     * Construct a {@code Completion} handler for the specified create wizard.
     *
     * @param context  The create wizard context.
     * @param title    The completion panel title.
     * @param icon     The completion panel icon.
     * @param complete The completion panel completion callback.
     * @param executorService The ExecutorService that this Completion
     *                        will use to execute the finish task.
     */
    public Completion(final Context context,
                      final String title,
                      final Icon icon,
                      final CompletionCallback complete,
                      final ExecutorService executorService) {
        super(context, title, icon, complete, executorService);
    }

    /**
     * Builds the confirmation as one HTML string: a centered heading followed by a two-column
     * label/value table that closes its rows but not the table or body tags.
     */
    @Override
    protected String getConfirmationMessage() {

        final RaidManager manager = this.m_context.getRaidManager();
        final RaidGeometry geometry = this.m_context.getGeometry();
        final Set<RaidGroup.Feature> features =
                    ((Context) this.m_context).getGroupFeatures();
        final Object initialization
            = this.m_context.getDataValue(Context.INITIALIZATION_KEY);
        final StringBuilder msg = new StringBuilder(2048);

        msg.append("<html><body><p align=\"center\">"
                + "<font size=\"3\"><u><b>"
                + "Would you like to create this RAID Group?"
                + "</b></u></font></p>");
        msg.append("<table align=\"center\">");
        msg.append("<tr><td>Name:</td><td>"
                + this.m_context
                        .getStringDataValue(Context.NAME_KEY) + "</td></tr>");
        final RaidGroup.Type raidLevel = geometry.getType();
        msg.append("<tr><td>Level:</td><td>" + raidLevel + "</td></tr>");
        final String interleave = Completion.CAPACITY_FORMAT
                .format(Integer.valueOf(geometry.getInterleave()));
        msg.append("<tr><td>Interleave:</td><td>"
                + interleave + "</td></tr>");

        // Only one dimension row is shown: axle depth for types with axles, mirror count for
        // mirrored types, and neither for other types.
        if (raidLevel.hasAxles()) {
            msg.append("<tr><td>Axle Depth:</td><td>"
                    + geometry.getAxleDepth() + "</td></tr>");
        } else if (raidLevel.isMirrored()) {
            msg.append("<tr><td>Mirror Count:</td><td>"
                    + geometry.getMirrorCount() + "</td></tr>");
        }
        // A null initialization value in the context is shown as "Not Supported" rather than
        // printing null.
        msg.append("<tr><td>Initialization:</td><td>"
                + ((null == initialization)
                        ? "Not Supported"
                        : initialization.toString())
                + "</td></tr>");
        msg.append("<tr><td>Drive Count:</td><td>"
                + geometry.getNewMembers().size() + "</td></tr>");
        final long capacity = geometry.getCapacity();
        msg.append("<tr><td>Capacity:</td><td>"
                + Completion.CAPACITY_FORMAT
                        .format(Long.valueOf(capacity)) + "</td></tr>");
        // Over-provision is a percentage and only appears for SSD groups, matching the SSD tuning
        // choice on the configuration page.
        if (this.m_context.isSsdMedia())
            msg.append("<tr><td>Over-Provision:</td><td>"
                    + geometry.getOverProvision() + "%</td></tr>");
        msg.append("<tr><td>Sector Size:</td><td>"
                + Completion.CAPACITY_FORMAT
                        .format(Integer.valueOf(geometry.getBlockSize()))
                + "</td></tr>");
        final StringBuilder theFeatures = new StringBuilder(512);

        // The "Options:" label cell is appended later, so each branch must supply the value cell
        // and close that first row. An empty set gives a single "None" cell.
        if (features.isEmpty()) {
            theFeatures.append("<td>None</td></tr>");
        } else {
            final Iterator<RaidGroup.Feature> iterator = features.iterator();
            // The first feature is always shown whatever it is; the filter below applies only to
            // the remaining ones. With features [F, AUTO_REBUILD, G], where G is in neither mask,
            // the rows read F and AUTO_REBUILD.
            final RaidGroup.Feature first = iterator.next();

            theFeatures.append("<td>" + first.toString() + "</td></tr>");
            // After the first feature, only the Rebuild Priority, Speed Read
            // and Auto-Rebuild features are displayed.
            Set<RaidGroup.Feature> visible =
                                EnumSet.noneOf(RaidGroup.Feature.class);
            visible.addAll(RaidGroup.Feature.getRebuildPriorityMask());
            visible.addAll(RaidGroup.Feature.getSpeedReadMask());
            visible.add(RaidGroup.Feature.AUTO_REBUILD);
            while (iterator.hasNext()) {
                RaidGroup.Feature next = iterator.next();
                if (!visible.contains(next))
                    continue;

                theFeatures.append("<tr><td></td><td>"
                                    + next.toString() + "</td></tr>");
            }
        }
        msg.append("<tr><td>Options:</td>" + theFeatures.toString());
        msg.append("<tr><td>RAID Partitions:</td>");
        final PartitionCommand ptcmd = (PartitionCommand)
                this.m_context.getDataValue(Context.PARTITION_COMMAND_KEY);

        // A capacity partition command describes the size of one partition, so " (each)" is added
        // to its brief description; any other command is shown as is, and a null command as
        // "None".
        if (ptcmd instanceof CapacityPartitionCommand) {
            final String temp = ptcmd.getBriefDescription() + " (each)";

            msg.append("<td>" + temp + "</td></tr>");
        } else {
            msg.append("<td>"
                    + ((null == ptcmd) ? "None" : ptcmd.getBriefDescription())
                    + "</td></tr>");
        }
        return msg.toString();
    }

    /**
     * The task title and the progress message both embed the group name taken from the context at
     * the moment they are called.
     */
    @Override
    protected WizardTask getFinishTask() {
        final String title = "Create new RAID Group "
                                + this.m_context
                                    .getStringDataValue(Context.NAME_KEY);
        return new FinishTask(title, getProgressMessage());
    }

    @Override
    protected Object getProgressMessage() {
        return "Creating "
                + this.m_context.getStringDataValue(Context.NAME_KEY);
    }

    /**
     * The steps are ordered: the group must exist before the partition command can run on it, and
     * autoMap is called last using the created group's name. Any IOException from these calls
     * propagates to the caller, and the remaining steps are not run.
     */
    @SuppressWarnings("boxing")
    @Override
    protected void performFinish() throws IOException {

        final RaidManager raidManager = this.m_context.getRaidManager();
        // The feature set and initialization are passed to createGroup as arguments keyed by
        // RaidManager.Argument. The initialization may be null when the context holds none.
        Map<RaidManager.Argument, Object> parametersMap = new HashMap<>();
        RaidGroup.Initialization initialization =
                (RaidGroup.Initialization)
                this.m_context.getDataValue(Context.INITIALIZATION_KEY);

        parametersMap.put(RaidManager.Argument.FEATURE_SET,
                    ((Context) this.m_context).getGroupFeatures());
        parametersMap.put(RaidManager.Argument.INITIALIZATION, initialization);
        // Assigned before partitioning so that afterTask can check features even if a later step
        // throws.
        this.m_raidGroup =
                raidManager.createGroup(
                        this.m_context.getStringDataValue(Context.NAME_KEY),
                        this.m_context.getGeometry(),
                        parametersMap);
        final PartitionCommand partitionCommand =
                (PartitionCommand)
                this.m_context.getDataValue(Context.PARTITION_COMMAND_KEY);
        // Partitioning is skipped when the context holds no command; the create Context starts
        // with a SinglePartitionCommand(0), so a null value means the command was cleared after
        // construction.
        if (null != partitionCommand) {
            partitionCommand.execute(this.m_raidGroup);
        }
        raidManager.autoMap(this.m_raidGroup.getName());
    }
}
