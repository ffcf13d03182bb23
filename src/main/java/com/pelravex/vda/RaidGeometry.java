/*
 * Holds a proposed RAID layout that cannot change once built: the type, new devices, block size,
 * interleave, the four dimensions, over-provision, capacity and the expansion mode. One
 * constructor describes a new group made only of the given devices. The other describes an
 * existing group with new devices added, and takes block size, interleave and over-provision from
 * that group. getDataMemberCount is the shared rule for how many members hold data; both builders
 * use it for capacity, and this class uses it for the data interval width.
 */
package com.pelravex.vda;

import java.util.List;

final public class RaidGeometry
{
    protected final RaidGroup.Type type;
    protected final List<BlockDevice> newMembers;
    /**
     * Every member after the change, existing ones included.
     */
    protected final int memberTotal;
    protected final int blockSize;
    protected final int interleave;
    protected final int mirrorWidth;
    protected final int stripeWidth;
    protected final int spanDepth;
    protected final int axleDepth;
    protected final int overProvision;

    private final long  capacity;
    /**
     * Null for a new group; otherwise the growing dimension chosen by the builder.
     */
    private final RaidGroup.Type expansion;

    // Create the new group.
    RaidGeometry(RaidGroup.Type type, List<BlockDevice> newMembers,
        int blockSize, int interleave, int mirrorWidth, int stripeWidth,
        int spanDepth, int axleDepth, int overProvision, long capacity)
    {
        this.type        = type;
        this.newMembers  = newMembers;
        this.memberTotal = newMembers.size();
        this.blockSize   = blockSize;
        this.interleave  = interleave;
        this.mirrorWidth = mirrorWidth;
        this.stripeWidth = stripeWidth;
        this.spanDepth   = spanDepth;
        this.axleDepth   = axleDepth;
        this.overProvision = overProvision;
        this.capacity    = capacity;
        this.expansion   = null;
    }

    // Used to expand an existing RAID group.
    RaidGeometry(RaidGroup group, RaidGroup.Type type, List<BlockDevice> newMembers,
        int mirrorWidth, int stripeWidth, int spanDepth, int axleDepth,
        long capacity, RaidGroup.Type expansion)
    {
        RaidGroup.Attributes attrs = group.getAttributes();

        this.type        = type;
        this.newMembers  = newMembers;
        this.memberTotal = newMembers.size() + group.getMembers().size();
        this.blockSize   = attrs.getBlockSize();
        this.interleave  = attrs.getInterleave();
        this.mirrorWidth = mirrorWidth;
        this.stripeWidth = stripeWidth;
        this.spanDepth   = spanDepth;
        this.axleDepth   = axleDepth;
        this.overProvision = attrs.getOverprovision();
        this.capacity    = capacity;
        this.expansion   = expansion;
    }

    public long getCapacity() { return capacity; }

    public boolean isSsdMedia()
    {
        // The media type follows the first new member; with no new members this reports false.
        if (!newMembers.isEmpty()) return newMembers.get(0).isSsd();
        return false;
    }

    public int getOverProvision() { return overProvision; }

    public final RaidGroup.Type getType() { return type; }
    public final int getBlockSize() { return blockSize; }
    public final int getInterleave() { return interleave; }

    /**
     * The count leaves out the primary copy, so width 2 gives 1.
     */
    public final int getMirrorCount() { return mirrorWidth-1; }
    public final int getMirrorWidth() { return mirrorWidth; }
    public final int getStripeWidth() { return stripeWidth; }
    public final int getSpanDepth() { return spanDepth; }
    public final int getAxleDepth() { return axleDepth; }

    public List<BlockDevice> getNewMembers() { return newMembers; }

    public final int getDataIntervalWidth()
    {
        // Data members per span and axle, times the interleave.
        return getDataIntervalCount() * interleave;
    }

    public RaidGroup.Type getExpansionMode() { return expansion; }

    private int getDataIntervalCount()
    {
        int count = getDataMemberCount(type, memberTotal, mirrorWidth,
            spanDepth, axleDepth);

        // E.g. RAID50 with 2 axles, span 1 and 8 members gives 6 data members, so 3 per axle.
        return count / (axleDepth * spanDepth);
    }

    static int getDataMemberCount(RaidGroup.Type type, int memberTotal,
        int mirrorWidth, int spanDepth, int axleDepth)
    {
        int parity = 0;

        switch (type)
        {
            case JBOD:
            case RAID0:  // Raid0 has no parity
                return memberTotal;
            case RAID1:  // Raid1 is mirroring - not parity
            case RAID10:
                return memberTotal / mirrorWidth;

            case DVRAID:
            case RAID4:
            case RAID5:
            // The following is for multiple axles of raid 5.
            case RAID50:
                // One parity member per span per axle; with fewer members than that, no members
                // hold data.
                parity = axleDepth * spanDepth * 1;
                return (memberTotal >= parity) ? memberTotal - parity : 0;
            case RAID6:
            case RAID60:
                // Two parity members per span per axle, e.g. RAID60 with span 1, axle 2 and 10
                // members gives 10 - 4 = 6.
                parity = axleDepth * spanDepth * 2;
                return (memberTotal >= parity) ? memberTotal - parity : 0;
        }

        // Any type not handled above is rejected.
        throw new IllegalArgumentException("Unsupported type: " + type);
    }
}
