/*
 * Plans a brand-new RAID group from a list of candidate devices, starting from the defaults and
 * from the chosen type's minimum dimensions. Capacity is the usable size of the smallest candidate
 * times the data member count, so the smallest drive limits every member. The allowed member
 * counts come from the type's minimum dimensions, and extra members are rounded up to whole steps
 * of getIntegralMemberCount. toGeometry validates the settings, then passes all the chosen values,
 * including block size, interleave and over-provision, to RaidGeometry's new-group constructor.
 */
package com.pelravex.vda;

public final class NewGeometryBuilder extends RaidGeometryBuilder
{
    NewGeometryBuilder(RaidManager.Parameters parameters, boolean ssd)
    {
        super(parameters, ssd);
    }

    @Override
    public NewGeometryBuilder resetType()
    {
        type = defaults.getDefaultType();
        return this;
    }

    @Override
    public NewGeometryBuilder resetInterleave()
    {
        interleave = defaults.getDefaultInterleave(type).intValue();
        return this;
    }

    @Override
    public NewGeometryBuilder resetMirrorCount()
    {
        mirrorWidth = type.getMinMirrorDimension();
        return this;
    }

    @Override
    public NewGeometryBuilder resetAxleCount()
    {
        axleDepth = type.getMinAxleDimension();
        return this;
    }

    @Override
    public NewGeometryBuilder resetOverProvision()
    {
        overProvision = defaults.getDefaultOverprovision();
        return this;
    }

    @Override
    public long getProposedCapacity()
    {
        BlockDevice dev = getSmallestMember();
        // With no candidate devices the capacity is zero.
        if (dev == null) return 0;

        long usable = super.getUsableMemberSize(dev);
        int data = RaidGeometry.getDataMemberCount(type, newMembers.size(),
            mirrorWidth, spanDepth, axleDepth);

        return usable * data;
    }

    @Override
    public long getMinMemberSize()
    {
        return reservedDiskSpace;
    }

    @Override
    public int getMinMemberCount()
    {
        int mirror = (type.isMirrored()) ?
            mirrorWidth : type.getMinMirrorDimension();

        int axle = type.hasAxles() ?
            axleDepth : type.getMinAxleDimension();

        return type.getMinStripeDimension() * mirror * axle;
    }

    @Override
    public int getMaxMemberCount()
    {
        // With axles, each axle may hold up to 16 members.
        if (type.hasAxles()) return axleDepth * 16;

        return getAbsoluteMaxMemberCount();
    }

    @Override
    public int getMinAdditionalMembers()
    {
        int integral = getIntegralMemberCount();
        int rem = newMembers.size() % integral;
        // Rounds up to a whole step, but never below what reaching the minimum count needs: with a
        // step of 2 and 3 members this gives 1, but if the minimum is 6 it gives 3.
        int val = (rem != 0) ? integral - rem : 0;

        // Make sure the resulting array reaches the minimum member count.
        return Math.max(val, getMinMemberCount() - newMembers.size());
    }

    @Override
    public int getMinMirrorCount()
    {
        return type.getMinMirrorDimension() - 1;
    }

    @Override
    public int getMaxMirrorCount()
    {
        // RAID1 may mirror across every member, so the copy count goes up to the maximum member
        // count minus one.
        return type == RaidGroup.Type.RAID1 ? getMaxMemberCount()-1 : getMinMirrorCount();
    }

    @Override
    public int getMinAxleDepth()
    {
        return type.getMinAxleDimension();
    }

    @Override
    public int getMaxAxleDepth()
    {
        return type.hasAxles() ? getAbsoluteMaxAxleCount() : getMinAxleDepth();
    }

    @Override
    protected int getIntegralMemberCount()
    {
        // Number of members one step adds: a full mirror set for RAID1 and RAID10, or one per axle
        // for RAID50 and RAID60. Types not listed throw.
        switch (type)
        {
            case RAID1:
            case RAID10:
                return mirrorWidth;
            case JBOD:
                return 1;
            case RAID0:
            case DVRAID:
            case RAID4:
            case RAID5:
            case RAID6:
                return 1;
            case RAID50:
            case RAID60:
                return axleDepth;
            default:
               break;
        }

        throw new IllegalArgumentException("Unsupported type: " + type);
    }

    @Override
    protected int getCurrentMemberCount() { return 0; }

    @Override
    public RaidGeometry toGeometry() throws RaidGeometryException
    {
        validateGeometry();

        return new RaidGeometry(type, getNewMemberDevices(), getBlockSize(),
            interleave, mirrorWidth, stripeWidth, spanDepth, axleDepth,
            overProvision, getProposedCapacity());
    }

    private BlockDevice getSmallestMember()
    {
        if (newMembers.isEmpty()) return null;

        BlockDevice smallest = null;
        for (BlockDevice bd : newMembers)
        {
            long size = bd.getCapacity().longValue();

            // Strict comparison, so when capacities tie the earliest device is kept.
            if (smallest == null || smallest.getCapacity().longValue() > size)
            {
                smallest = bd;
            }
        }

        return smallest;
    }
}
