package com.pelravex.hbaconfig.raid.wizard.create;

import com.pelravex.hbaconfig.raid.wizard.RaidGroupContext;
import com.pelravex.hbaconfig.raid.wizard.partition.commands.SinglePartitionCommand;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;

import java.util.Set;

/**
 * {@code Context} contains data needed by the controller and each page of the
 * {@code create} wizard.
 */
public final class Context extends RaidGroupContext {

    /**
     * Hashtable key for the initialization status.
     * The value is a RaidGroup.Initialization object.
     */
    public static final String INITIALIZATION_KEY = "INITIALIZATION_KEY";

    /**
     * Hashtable key to store the Name.
     * The value is a String.
     */
    public static final String NAME_KEY = "NAME_KEY";

    /**
     * Hashtable key to store the PartitionCommand.
     * The value is a PartitionCommand.
     */
    public static final String PARTITION_COMMAND_KEY = "PARTITION_COMMAND_KEY";

    /**
     * Set of RAID group features to be requested while creating the group.
     */
    private Set<RaidGroup.Feature> groupFeatures;

    /**
     * Construct a {@code Context} using the specified RaidManager instance.
     *
     * @param manager The RAID manager that this Context will use.
     * @param ssd Set to true to build an SSD RAID group.  Set to false
     * to build a HDD RAID group.
     *
     * @throws NullPointerException if {@code manager} is null
     */
    public Context(final RaidManager manager, final boolean ssd) {
        // newGeometryBuilder is called on manager while the arguments to super are evaluated. A
        // null manager therefore throws NullPointerException here.
        super(manager, manager.newGeometryBuilder(ssd));
        final RaidManager.Defaults defaults =
                super.m_parameters.getDefaults();
        final RaidGroup.Type defaultRaidGroupType =
                defaults.getDefaultType();

        super.put(Context.INITIALIZATION_KEY,
                  defaults.getDefaultInitialization());

        // These features match the default type only. ConfigurationPage replaces them with the
        // selected type's defaults on every save.
        groupFeatures =
            defaults.getDefaultFeatures(defaultRaidGroupType);

        // The name starts empty; ConfigurationPage validates it through checkGroupName before the
        // wizard moves on.
        super.put(Context.NAME_KEY, "");
        // By default a SinglePartitionCommand is used, so the confirmation summary and
        // performFinish always have a command unless one is replaced.
        super.put(Context.PARTITION_COMMAND_KEY, new SinglePartitionCommand(0));
    }

    /**
     * Returns true if the wizard has been configured to build
     * an SSD RAID group.  The return value is determined by
     * looking at the disk type used to initialize our internal
     * geometry builder.
     */
    public boolean isSsdMedia() {
        return geometryBuilder.isSsdMedia();
    }

    /**
     * Get the feature set that this object has configured for the RAID
     * group.
     */
    public Set<RaidGroup.Feature> getGroupFeatures() {
        return groupFeatures;
    }

    /**
     * Set the feature set to be configured for the new RAID group when
     * it is created.
     *
     * @param features feature set to use.
     *
     * @throws NullPointerException if {@code features} is null
     */
    public void setGroupFeatures(Set<RaidGroup.Feature> features) {

        // Null is rejected, so this setter never stores a null feature set.
        if (features == null) {
            throw new NullPointerException();
        }

        // The set is stored by reference, not copied. Completion copies it before removing
        // entries.
        groupFeatures = features;
    }
}
