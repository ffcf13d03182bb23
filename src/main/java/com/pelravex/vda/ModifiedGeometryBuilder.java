/*
 * Checks and plans changes to an existing RAID group (a type migration, or more mirrors, axles,
 * stripes or spans) and builds the resulting RaidGeometry. The constructor works out how much data
 * each member holds in the current group. That value sets both the minimum drive size and the
 * proposed capacity. Block size, interleave and over-provision stay fixed to the group's values:
 * their reset methods restore them and their check methods reject every value. getExpansionMode
 * turns the current and proposed types into the one dimension that grows, and the member counts,
 * capacity and toGeometry all depend on it.
 */
package com.pelravex.vda;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.text.Format;

public final class ModifiedGeometryBuilder extends RaidGeometryBuilder
{
    private final RaidGroup group;
    /**
     * Data bytes held by each data member of the group as it is now, e.g. a 4 TB RAID5 of 5
     * members with span 1 and axle 1 has 5 - 1 = 4 data members, so each holds 1 TB.
     */
    private final long      smallestMemberArea;

    ModifiedGeometryBuilder(RaidGroup group)
    {
        super(group);

        this.group = group;

        RaidGroup.Attributes attrs = group.getAttributes();
        int members = RaidGeometry.getDataMemberCount(attrs.getType(),
            group.getMembers().size(), attrs.getMirrorWidth(),
            attrs.getSpanDepth(), attrs.getAxleDepth());

        // Integer division drops any remainder; a data member count of zero ends in an
        // ArithmeticException here.
        smallestMemberArea = attrs.getCapacity().longValue() / members;
    }


    @Override
    public ModifiedGeometryBuilder resetType()
    {
        type = group.getAttributes().getType();
        return this;
    }

    @Override
    protected void checkType(RaidGroup.Type type) throws RaidGeometryException
    {
        RaidGroup.Type current = group.getAttributes().getType();
        // Keeping the current type always passes; any other type must be among the group's
        // migration paths.
        if (current == type) return;

        if (!parameters.getMigrationPaths(group).contains(type))
        {
            throw new RaidGeometryException(
                "The group \"" + group.getName() + "\" cannot be migrated from " +
                current + " to " + type);
        }
    }

    @Override
    protected int getDefaultBlockSize()
    {
        return group.getAttributes().getBlockSize();
    }

    @Override
    protected final void checkBlockSize(int blockSize)
        throws RaidGeometryException
    {
        // Rejects every value, including the group's own block size, so the block size can only
        // come from resetting.
        throw new RaidGeometryException(
            "The sector size of a group cannot be changed");
    }

    @Override
    public ModifiedGeometryBuilder resetInterleave()
    {
        interleave = group.getAttributes().getInterleave();
        return this;
    }

    @Override
    protected final void checkInterleave(int interleave)
        throws RaidGeometryException
    {
        // Rejects every value; the interleave can only be restored from the group.
        throw new RaidGeometryException(
            "The interleave of a group cannot be changed");
    }

    @Override
    public ModifiedGeometryBuilder resetMirrorCount()
    {
        mirrorWidth = group.getAttributes().getMirrorWidth();
        return this;
    }

    @Override
    protected void checkMirrorCount(int mirrors) throws RaidGeometryException
    {
        // Mirror counts are width minus one, so with a current width of 3 the count is 2: passing
        // 1 throws, while 2 or more passes.
        super.checkMirrorCount(mirrors);

        if (group.getAttributes().getMirrorWidth() - 1 > mirrors)
        {
            throw new RaidGeometryException(
                "The mirror count of a group cannot be decreased");
        }
    }

    @Override
    public ModifiedGeometryBuilder resetAxleCount()
    {
        axleDepth = group.getAttributes().getAxleDepth();
        return this;
    }

    @Override
    protected void checkAxleCount(int axles) throws RaidGeometryException
    {
        super.checkAxleCount(axles);

        // Compares depths directly: the axle depth may stay the same or grow, but never shrink.
        if (group.getAttributes().getAxleDepth() > axles)
        {
            throw new RaidGeometryException(
                "The axle count of a group cannot be decreased");
        }
    }

    @Override
    public void checkDevice(BlockDevice dev) throws RaidGeometryException
    {
        super.checkDevice(dev);

        // The drive must give at least the per-member data area the group already uses.
        long size = super.getUsableMemberSize(dev);

        if (smallestMemberArea > size)
        {
            // The message reports the raw drive size needed: the data area grown for
            // over-provision, plus the reserved space. getMinMemberSize gives the same figure.
            size = getRawMemberSize(smallestMemberArea, overProvision) +
                reservedDiskSpace;

            throw new RaidGeometryException(
                "The minimum drive size required for \"" + group.getName() +
                "\" is " + getCapacityFormatter().format(size));
        }

        RaidGroup.Attributes attrs = group.getAttributes();
        // A drive's sector may not be larger than the group's, and it must divide the group's
        // evenly. For a 4096-byte group, 512 passes, while 8192 fails this test.
        if (dev.getBlockSize() > attrs.getBlockSize())
        {
            int sz = attrs.getBlockSize();

            throw new RaidGeometryException(
                "The maximum sector size for drives in \"" + group.getName() +
                "\" is " + getCapacityFormatter().format(sz));
        }

        if (attrs.getBlockSize() % dev.getBlockSize() != 0)
        {
            int sz = attrs.getBlockSize();

            throw new RaidGeometryException(
                "The sector size for drives in \"" + group.getName() +
                "\" must be a factor of " + getCapacityFormatter().format(sz));
        }
    }

    @Override
    public ModifiedGeometryBuilder resetOverProvision()
    {
        overProvision = group.getAttributes().getOverprovision();
        return this;
    }

    @Override
    protected void checkOverProvision(int op)
        throws RaidGeometryException
    {
        // Rejects every value; over-provision can only be restored from the group.
        throw new RaidGeometryException(
            "The OverProvision of a group cannot be changed");
    }

    @Override
    protected int getCurrentMemberCount()
    {
        return group.getMembers().size();
    }

    @Override
    public long getProposedCapacity()
    {
        // Capacity is the existing per-member area times the new data member count, e.g. 1 TB with
        // RAID5 growing from 5 to 8 members gives 7 data members, so 7 TB.
        if (getExpansionMode() != RaidGroup.Type.RAID1)
        {
            int data = RaidGeometry.getDataMemberCount(type,
                group.getMembers().size() + newMembers.size(), mirrorWidth,
                spanDepth, axleDepth);

            return smallestMemberArea * data;
        }

        // A mirror adds no capacity!
        return group.getAttributes().getCapacity().longValue();
    }

    @Override
    public long getMinMemberSize()
    {
        return getRawMemberSize(smallestMemberArea, overProvision) +
            reservedDiskSpace;
    }

    /**
     * Starts from the current dimensions and adds one to the dimension that grows, e.g. growing
     * stripes on stripe 4, mirror 1, span 1 gives 5. Axles are left out of the product.
     */
    @Override
    public int getMinMemberCount()
    {
        RaidGroup.Attributes attrs = group.getAttributes();

        int stripe = attrs.getStripeWidth();
        int mirror = attrs.getMirrorWidth();
        int span   = attrs.getSpanDepth();
        // don't process axles here.

        RaidGroup.Type mode = getExpansionMode();
        if (mode == RaidGroup.Type.RAID0)
        {
            // The number of stripes can be expanded.
            stripe++;
        }
        else if (mode == RaidGroup.Type.RAID1)
        {
            // The number of mirrors can be expanded.
            mirror++;
        }
        else if (mode == RaidGroup.Type.JBOD)
        {
            // The number of spans can be expanded.
            span++;
        }

// Prints the mode and adjusted dimensions to standard error on every call.
System.err.printf("The expansion mode is %s, stripe=%d, mirror=%d, span=%d%n",
    mode, stripe, mirror, span);

        // no axles!
        return stripe * mirror * span;
    }

    @Override
    public int getMaxMemberCount()
    {
        // When the mirror width grows, the limit is exactly one full set of copies: the new width
        // times the members per copy.
        if (mirrorWidth > group.getAttributes().getMirrorWidth())
        {
            return mirrorWidth * getIntegralMemberCount();
        }

        int integral = getIntegralMemberCount();
        int maximum = super.getAbsoluteMaxMemberCount();

        if (axleDepth > 1)
        {
            return integral * getAbsoluteMaxAxleCount();
        }

        // Rounds the absolute maximum down to whole steps, e.g. a maximum of 32 with steps of 3
        // gives 30.
        return maximum - (maximum % integral);
    }

    @Override
    public int getMinAdditionalMembers()
    {
        // integral is the number of members one step of growth adds.
        int integral = getIntegralMemberCount();

        if (type.isMirrored() &&
            mirrorWidth > group.getAttributes().getMirrorWidth())
        {
            // Members still missing to fill every copy, e.g. 2 members per copy, width growing
            // from 2 to 3 with 4 existing members and none added gives 3*2 - 0 - 4 = 2.
            int val = mirrorWidth * integral - newMembers.size() -
                group.getMembers().size();

            return val;
        }

        if (newMembers.size() != 0)
        {
            // Tops the total up to the next whole step, e.g. steps of 3 with 6 existing and 2 new
            // members leave a remainder of 2, so 1 more is needed. With no new members yet, one
            // full step is required.
            int rem = (newMembers.size() + group.getMembers().size()) %
                integral;

            return (rem != 0) ?  integral - rem : 0;
        }

        return integral;
    }

    @Override
    public int getMinMirrorCount()
    {
        // The current mirror count, the same floor that checkMirrorCount applies.
        return group.getAttributes().getMirrorWidth() - 1;
    }

    @Override
    public int getMaxMirrorCount()
    {
        // Mirrors can only be added when the proposed type is RAID1; for any other type the count
        // stays at the current one.
        if (type != RaidGroup.Type.RAID1) return getMinMirrorCount();

        RaidGroup.Attributes attrs = group.getAttributes();
        int mirrorSize = attrs.getSpanDepth() * attrs.getStripeWidth();

        // Members per copy are span times stripe; the number of copies that fit, minus the
        // primary, gives the count, e.g. 8 members and 2 per copy gives 3.
        return getMaxMemberCount() / mirrorSize - 1;
    }

    @Override
    public int getMinAxleDepth()
    {
        return group.getAttributes().getAxleDepth();
    }

    @Override
    public int getMaxAxleDepth()
    {
        // Members in each existing axle; the maximum depth is the number of such axles that fit
        // within the absolute member limit.
        int size = group.getMembers().size() /
            group.getAttributes().getAxleDepth();

        return type.hasAxles() ? getAbsoluteMaxMemberCount() / size :
            getMinAxleDepth();
    }

    @Override
    protected int getIntegralMemberCount()
    {
        // Multiplies every dimension except the one that grows, so the result is the number of
        // members one step of growth adds.
        RaidGroup.Attributes attrs = group.getAttributes();
        RaidGroup.Type mode = getExpansionMode();

        if (mode == RaidGroup.Type.RAID1)
        {
            return attrs.getSpanDepth() * attrs.getStripeWidth() *
                attrs.getAxleDepth();
        }
        else if (mode == RaidGroup.Type.JBOD)
        {
            return attrs.getMirrorWidth() * attrs.getStripeWidth() *
                attrs.getAxleDepth();
        }
        else if (mode == RaidGroup.Type.RAID0)
        {
            return attrs.getMirrorWidth() * attrs.getSpanDepth() *
                attrs.getAxleDepth();
        }
        else if (mode == RaidGroup.Type.RAID50 || mode == RaidGroup.Type.RAID60)
        {
            return attrs.getMirrorWidth() * attrs.getSpanDepth() *
                attrs.getStripeWidth();
        }

        // No expansion mode applies.
        return 1;
    }

    /**
     * Returns the growing dimension as a type constant: RAID0 for stripes, RAID1 for mirrors, JBOD
     * for spans, RAID50 or RAID60 for axles. Returns null when the pair of types gives no
     * expansion.
     */
    private RaidGroup.Type getExpansionMode()
    {
        RaidGroup.Attributes attrs = group.getAttributes();
        RaidGroup.Type current = attrs.getType();
        switch (current)
        {
            case JBOD:
                if (type == current) return RaidGroup.Type.JBOD;
                if (type == RaidGroup.Type.RAID0) return RaidGroup.Type.RAID0;
                if (type == RaidGroup.Type.RAID1) return RaidGroup.Type.RAID1;
                break;
            case RAID0:
                if (type == current) return RaidGroup.Type.RAID0;
                if (type == RaidGroup.Type.RAID10) return RaidGroup.Type.RAID1;
                break;
            case RAID1:
                if (type == current)
                {
                    // With RAID1 kept, a wider mirror (e.g. width 2 proposed as 3) grows mirrors;
                    // otherwise spans are added.
                    return (mirrorWidth > attrs.getMirrorWidth()) ?
                        RaidGroup.Type.RAID1 : RaidGroup.Type.JBOD;
                }
                if (type == RaidGroup.Type.RAID10) return RaidGroup.Type.RAID0;
                break;
            case RAID50: if (type == current) return type; break;
            case RAID60: if (type == current) return type; break;
            case RAID5:
            case RAID6: 
                // RAID5 -> RAID50, RAID6 -> RAID60
                if (current == type) return RaidGroup.Type.RAID0;
                if (type == RaidGroup.Type.RAID50) return RaidGroup.Type.RAID50;
                if (type == RaidGroup.Type.RAID60) return RaidGroup.Type.RAID60;
                break;
            case DVRAID:
            case RAID4:
            case RAID10:
                // These types can only grow their stripe, and only when the type is kept.
                if (current == type) return RaidGroup.Type.RAID0;
                break;
        }

        return null;
    }

    @Override
    public RaidGeometry toGeometry() throws RaidGeometryException
    {
        // Validation runs first, before the growing dimension is worked out.
        validateGeometry();

        RaidGroup.Type mode = getExpansionMode();
        int mirrorWidth = this.mirrorWidth;
        int stripeWidth = this.stripeWidth;
        int spanDepth = this.spanDepth;
        int axleDepth = this.axleDepth;

        // The growing dimension is recomputed from the total member count divided by the product
        // of the other dimensions.
        int members = group.getMembers().size() + getNewMemberDevices().size();
        switch (mode)
        {
            case RAID0:
                // E.g. span 1, mirror 1, axle 1 with 4 existing and 2 new members gives a stripe
                // width of 6.
                stripeWidth = members / (spanDepth * mirrorWidth * axleDepth);
                break;
            case JBOD:
                spanDepth = members / (stripeWidth * mirrorWidth * axleDepth);
                break;
            case RAID1:
                mirrorWidth = members / (spanDepth * stripeWidth * axleDepth);
                break;
            case RAID50:
            case RAID60:
                axleDepth = members / (spanDepth * stripeWidth * mirrorWidth);
                break;
            default:
                break;
        }

        return new RaidGeometry(group, type, getNewMemberDevices(),
            mirrorWidth, stripeWidth, spanDepth, axleDepth,
            getProposedCapacity(), mode);
    }

    private Format getCapacityFormatter()
    {
        try
        {
            // Loads the formatter by name through reflection on every call and calls its static
            // getInstance.
            Class<?> cl =
                Class.forName("com.pelravex.hbaconfig.raid.CapacityFormat");
            return (Format)cl.getMethod("getInstance").invoke((Object)null);
        }
        catch (ClassNotFoundException cnfe)
        {
            // Failures of the reflection lookup are rethrown as the matching linkage errors, with
            // the original exception as the cause.
            throw (Error)new NoClassDefFoundError().initCause(cnfe);
        }
        catch (NoSuchMethodException nsme)
        {
            throw (Error)new NoSuchMethodError().initCause(nsme);
        }
        catch (IllegalAccessException iae)
        {
            throw (Error)new IllegalAccessError().initCause(iae);
        }
        catch (InvocationTargetException ite)
        {
            // Exceptions thrown by getInstance are rethrown unwrapped when unchecked; checked ones
            // are wrapped.
            Throwable cause = ite.getTargetException();
            if (cause instanceof RuntimeException)
            {
                throw (RuntimeException)cause;
            }
            if (cause instanceof Error) throw (Error)cause;

            throw new UndeclaredThrowableException(cause);
        }
    }
}
