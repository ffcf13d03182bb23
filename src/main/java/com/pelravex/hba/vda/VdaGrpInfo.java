/*
 * Maps one fixed-length group record inside a ByteBuffer to typed accessors. Each getter and
 * setter reads or writes a single field at a fixed byte distance from the inherited base offset.
 * Private static switch tables translate the raw byte codes for group type, status, operation type
 * and operation state to and from RaidGroup and RaidOperation enums. The 16-bit features word at
 * 0x68 is decoded into, and encoded from, a set of RaidGroup.Feature values. setFeatures and
 * setIdentifying also OR bits into a second mask word at 0x28. getVersion(ByteBuffer) reads the
 * byte just past the record to tell a plain record from a longer versioned one.
 */
package com.pelravex.hba.vda;

import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidOperation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.EnumSet;
import java.util.Set;

/**
 * Every accessor adds the inherited offset to a fixed field position, so the record need not start
 * at index 0 of the buffer.
 */
class VdaGrpInfo extends VdaStruct {
    /**
     * Record length in bytes: the name-only constructor allocates exactly this many bytes, getSize
     * reports it, and getVersion(ByteBuffer) reads the byte at this index as the version.
     */
    public static final int SIZE= 0x70;

    /** Marks a missing member in the array returned by getMembers(). */
    static final short MEMBER_MISSING= -1;
    /** Marks a new member in the array returned by getMembers(). */
    static final short MEMBER_NEW= -2;

    /**
     * Op-control codes passed to setOpCtrl, which writes them into byte 0x21, the same byte
     * getStatus decodes as the group status.
     */
    static final byte VDA_GRP_OP_CTRL_START= 1;
    static final byte VDA_GRP_OP_CTRL_HALT= 2;
    static final byte VDA_GRP_OP_CTRL_RESUME= 3;
    static final byte VDA_GRP_OP_CTRL_CANCEL= 4;

    /**
     * High-nibble bits of the op-state byte at 0x6B, tested by getOperationActions; the low nibble
     * holds the state code. For example, 0x31 decodes to state OK with actions RESTART and CANCEL.
     */
    private static final byte VDAGRPOPSTAT_STARTABLE =  0x10;
    private static final byte VDAGRPOPSTAT_CANCELABLE = 0x20;
    private static final byte VDAGRPOPSTAT_RESUMABLE =  0x40;
    private static final byte VDAGRPOPSTAT_HALTABLE =   (byte)0x80;

    //VDA_GROUP_FEATURE_* bitfield defs:
    // autorebuild
    private static final short VDA_GRP_FEAT_HOTSWAP = 0x0001;  // Rebuild on hotswap
    // read speed
    private static final short VDA_GRP_FEAT_SPDREAD = 0x0002;  // Fast read
    /**
     * SPDREAD and SPDAUTO form one two-bit field; when both are set, getFeatures(short) reports
     * only SPEED_READ.
     */
    private static final short VDA_GRP_FEAT_SPDAUTO = 0x0004;  // Auto Fast/Slow read
    private static final short VDA_GRP_FEAT_SPDRD_MASK = VDA_GRP_FEAT_SPDREAD | VDA_GRP_FEAT_SPDAUTO;
    private static final short VDA_GRP_FEAT_IDENT =   0x0008;  // Identify nodes
    // priority of rebuilding versus I/O
    private static final short VDA_GRP_FEAT_RBLDPRI_LOW =  0x0010; // Rebuild priority
    private static final short VDA_GRP_FEAT_RBLDPRI_SAME = 0x0020; // Rebuild priority
    private static final short VDA_GRP_FEAT_RBLDPRI_HIGH = 0x0030; // Rebuild priority
    /**
     * Rebuild priority is a two-bit value, not independent flags: HIGH (0x30) equals LOW|SAME, so
     * it is recognised by comparing the masked value, and OR-ing LOW and SAME together yields
     * HIGH.
     */
    private static final short VDA_GRP_FEAT_RBLDPRI_MASK = VDA_GRP_FEAT_RBLDPRI_LOW |
                                                    VDA_GRP_FEAT_RBLDPRI_SAME |
                                                    VDA_GRP_FEAT_RBLDPRI_HIGH;
    // write-back cache
    private static final short VDA_GRP_FEAT_WRITE_CACHE = 0x0040;  // Write-back cache
    // auto-resume options
    private static final short VDA_GRP_FEAT_RBLD_RESUME = 0x0080;  // Resume rebuilding
    private static final short VDA_GRP_FEAT_SECT_RESUME = 0x0100;  // Resume sector scan
    private static final short VDA_GRP_FEAT_INIT_RESUME = 0x0200;  // Resume initialising
    /**
     * Read only by isSsd; getFeatures(short) does not turn this bit into a Feature, and it lies
     * outside FEATURE_SET_MASK, so feature writes carry it over unchanged.
     */
    private static final short VDA_GRP_FEAT_SSD = 0x400; // whether this group is made up of solid state drives
    private static final short VDA_GRP_FEAT_BOOT_DEV = 0x800; // set if this is a boot device
    
    /**
     * Equals 0x0037: the hotswap, speed-read and priority bits. getFeatures(Set) clears only these
     * bits of the current word before OR-ing in requested ones, so bits outside it (IDENT, SSD,
     * write cache, resume, boot) keep any value already set.
     */
    private static final short FEATURE_SET_MASK = VDA_GRP_FEAT_HOTSWAP | VDA_GRP_FEAT_SPDRD_MASK | VDA_GRP_FEAT_RBLDPRI_MASK;

    /**
     * Views the record that starts at offset within buffer.
     */
    VdaGrpInfo(ByteBuffer buffer, int offset) {
        super(buffer, offset);
    }

    /**
     * Allocates a zero-filled SIZE-byte array in native byte order, so multi-byte fields use the
     * platform's layout; with a null name the name bytes stay zero.
     */
    VdaGrpInfo(String name) {
        super(ByteBuffer.wrap(new byte[SIZE]).order(ByteOrder.nativeOrder()),0);
        if (name != null) {
            setName(name);
        }
    }

    /**
     * Returns the signed byte, so stored values 128–255 come back negative, unlike the width
     * getters, which mask to unsigned.
     */
    public int getIndex() {
        return buffer.get(offset+0x00);
    }

    public void setIndex(int idx) {
        buffer.put(offset+0x00,(byte)idx);
    }

    /**
     * The name occupies the 15 bytes 0x01–0x0F, ending right before the 64-bit capacity at 0x10.
     */
    public String getName() {
        return getString(offset+0x01,15);
    }

    public void setName(String name) {
        setString(name,offset+0x01,15);
    }

    public long getCapacity() {
        return buffer.getLong(offset+0x10);
    }

    public int getBlockSize() {
        return buffer.getInt(offset+0x18);
    }

    public void setBlockSize(int size) {
        buffer.putInt(offset+0x18,size);
    }

    public int getInterleave() {
        return buffer.getInt(offset+0x1c);
    }

    public void setInterleave(int interleave) {
        buffer.putInt(offset+0x1c,interleave);
    }

    /**
     * Byte 0x20 holding 0xFF decodes to null rather than UNKNOWN.
     */
    public RaidGroup.Type getType() {
        return toType(buffer.get(offset+0x20));
    }

    public void setType(RaidGroup.Type type) {
        buffer.put(offset+0x20,fromType(type));
    }

    /**
     * Shares byte 0x21 with setOpCtrl, so after an op-control write this getter decodes that
     * control code as a status.
     */
    public RaidGroup.Status getStatus() {
        return toStatus(buffer.get(offset+0x21));
    }

    public void setOpCtrl(byte opCtrl) {
        buffer.put(offset+0x21,opCtrl);
    }

    /**
     * A stored 0 gives null, which getOperation treats as no operation in progress.
     */
    public RaidOperation.Type getRebuildType() {
        return toRebuildType(buffer.get(offset+0x22));
    }

    public VdaGrpInfo setRebuildType(RaidOperation.Type type) {
        buffer.put(offset+0x22,fromRebuildType(type));
        return this;
    }

    /**
     * The unsigned read gives 0–255; the setter keeps only the low 8 bits, so setSpanDepth(300)
     * reads back as 44.
     */
    public int getSpanDepth() {
        return Byte.toUnsignedInt(buffer.get(offset+0x23));
    }

    public void setSpanDepth(int depth) {
        buffer.put(offset+0x23,(byte) depth);
    }

    public int getProgress() {
        return Byte.toUnsignedInt(buffer.get(offset+0x24));
    }
        
    public void setProgress(int progress) {
        buffer.put(offset+0x24,(byte)progress);
    }

    public int getMirrorWidth() {
        return Byte.toUnsignedInt(buffer.get(offset+0x25));
    }

    public void setMirrorWidth(int width) {
        buffer.put(offset+0x25,(byte)width);
    }

    public int getStripeWidth() {
        return Byte.toUnsignedInt(buffer.get(offset+0x26));
    }

    public void setStripeWidth(int width) {
        buffer.put(offset+0x26,(byte)width);
    }

    /** @return number of members in group (including new or missing) */
    public int getMemberCount() {
        // Unsigned 0–255; setMembers writes this count byte after the entries.
        return Byte.toUnsignedInt(buffer.get(offset+0x27));
    }

    /**
     * Entries may be MEMBER_MISSING or MEMBER_NEW. The short view begins at the buffer's current
     * position, so the halved index assumes that position is 0 and that offset+0x28 is even.
     */
    public short[] getMembers() {
        short[] members= new short[getMemberCount()];
        // Converts the byte position to a short index; with offset 0, byte 0x28 becomes short
        // index 20.
        int position= (offset+0x28)/2;
        ((ShortBuffer) buffer.asShortBuffer().position(position)).get(members);
        return members;
    }

    /**
     * Writes the entries first, then the truncated count. If the array overruns the view, put
     * throws BufferOverflowException before the count byte changes.
     */
    public void setMembers(short[] members) {
        int position= (offset+0x28)/2;
        ((ShortBuffer) buffer.asShortBuffer().position(position)).put(members);
        buffer.put(offset+0x27,(byte)members.length);
    }

    private short getFeaturesMask() {
        return buffer.getShort(offset+0x28);
    }

    private VdaGrpInfo setFeaturesMask(short mask) {
        buffer.putShort(offset+0x28, mask);
        return this;
    }

    private short getFeaturesField() {
        return buffer.getShort(offset+0x68);
    }

    private VdaGrpInfo setFeaturesField(short value) {
        buffer.putShort(offset+0x68, value);
        return this;
    }

    /** Read ahead value. Valid values are 0 or 1, <b>-1 is disabled</b> */
    public byte getPrefetch() {
        // Stored biased by one: a stored 0 reads as -1 (disabled), 1 as 0 and 2 as 1, so a freshly
        // allocated record reports read-ahead disabled.
        return (byte)(buffer.get(offset+0x6A)-1);
    }

    /** Read ahead value. Valid values are 0 or 1, <b>-1 is disabled</b> */
    public VdaGrpInfo setPrefetch(byte prefetch) {
        // Adds the bias back, so setPrefetch(-1) stores 0.
        buffer.put(offset+0x6A, (byte)(prefetch+1));
        return this;
    }

    private byte getOpStateField() {
        // Raw op-state byte: the low nibble is the state code and the high nibble holds the action
        // bits.
        return buffer.get(offset + 0x6b);
    }

    /** Overprovision percentage [0-99].  Defaults to 0. */
    public byte getOverprovision()
    {
        return buffer.get(offset + 0x6c);
    }
    
    /** Set the overprovision percentage [0-99].  Defaults to 0. */
    public VdaGrpInfo setOverprovision(byte percent)
    {
        buffer.put(offset + 0x6c, percent);
        return this;
    }

    public RaidOperation.State getOpState() {
        // A low nibble of 0 gives null.
        return toOpState((byte)(getOpStateField()&0xF));
    }

    public Set<RaidGroup.Feature> getFeatures() {
        // Decodes the value word at 0x68 only; the IDENT and SSD bits never appear in the returned
        // set.
        return getFeatures(getFeaturesField());
    }

    public VdaGrpInfo setFeatures(Set<RaidGroup.Feature> features) {
        // Keeps the existing mask bits and adds FEATURE_SET_MASK. The value word is written before
        // the mask, and a rejected feature set throws before either write.
        int mask= getFeaturesMask();
        mask|=FEATURE_SET_MASK;
        return setFeaturesWithoutMask(features).setFeaturesMask((short)mask);
    }

    public VdaGrpInfo setFeaturesWithoutMask(Set<RaidGroup.Feature> features) {
        // Updates only the value word at 0x68, leaving the mask word at 0x28 unchanged.
        int bits= getFeatures(features);
        return setFeaturesField((short)bits);
    }

    public VdaGrpInfo setIdentifying(boolean ident) {
        // The IDENT mask bit is set whether ident is true or false; only the value bit follows the
        // argument.
        int mask= getFeaturesMask();
        mask|=VDA_GRP_FEAT_IDENT;

        int bits= getFeaturesField();
        if (ident) bits|=VDA_GRP_FEAT_IDENT;
        else bits&=~VDA_GRP_FEAT_IDENT;
        return setFeaturesField((short)bits)
               .setFeaturesMask((short)mask);
    }

    public boolean isIdentifying() {
        return (getFeaturesField()&VDA_GRP_FEAT_IDENT)!=0;
    }
    
    public boolean isSsd() {
        return (getFeaturesField()&VDA_GRP_FEAT_SSD)!=0;
    }    

    /** Provides information about any rebuild or other volume operation
     *  currently in progress.
     * @return RaidOperation or null if no operation in progress
     */
    public RaidOperation getOperation() {
        // No operation type (code 0) means no operation, so null is returned before the op-state
        // byte is examined.
        RaidOperation.Type type= getRebuildType();
        if (type==null) return null;

        // The raw byte is kept because the actions come from its high nibble, which toOpState
        // discards.
        byte opState= getOpStateField();

        RaidOperation.State state= toOpState(opState);
        EnumSet<RaidOperation.Action> actions;
        // A state code of 0 is reported as OK with an empty action set, even if action bits are
        // present.
        if (state==null) {
            state= RaidOperation.State.OK;
            actions= EnumSet.noneOf(RaidOperation.Action.class);
        } else {
            actions= getOperationActions(opState);
        }

        return new RaidOperation(type,state,getProgress(),actions);
    }

    /** @return true if the opState field is non-zero, i.e. the adapter
     *  reports operation state and actions.
     */
    public boolean hasOpStatusField() {
        // Non-zero if either the state nibble or any action bit is set.
        return getOpStateField()!=0;
    }

    /** @return true if members of RAID group include drives which are new or have been replaced */
    public boolean hasNewMembers() {
        // Linear scan of getMembers, so it uses whichever member layout the runtime class reads.
        short members[]= getMembers();
        for (short member : members) {
            if (member==MEMBER_NEW) return true;
        }
        return false;
    }

    /**
     * Fixed at SIZE for this class, whatever the buffer's limit.
     */
    @Override
    public int getSize() {
        return SIZE;
    }

    /** returns the version of the VdaGrpInfo2 structure actually present within
     * this ByteBuffer */
    int getVersion() {
        // Records read through this class report version 0.
        return 0;
    }

    /** returns the version of the VdaGrpInfo2 structure actually present within
     * <I>grpInfo</I> */
    static int getVersion(ByteBuffer grpInfo) {
        // Reads the absolute index SIZE regardless of buffer position, which assumes the record
        // starts at index 0. For example, a limit of 0x70 gives 0, and a 0x180-byte buffer holding
        // 1 at 0x70 gives 1.
        if (grpInfo.limit() > SIZE) {
            return grpInfo.get(SIZE);
        }
        else {
            return 0;
        }
    }

    private static RaidOperation.Type toRebuildType(byte proc) {
        // Masking makes the code unsigned. 0 is no operation, 1–10 are known types, and 11–255 all
        // decode to UNKNOWN.
        switch (proc&0xFF) {
        case 0:
            return null;
        case 1:
            return RaidOperation.Type.REBUILD;
        case 2:
            return RaidOperation.Type.ERASE;
        case 3:
            return RaidOperation.Type.WRITE_PATTERN;
        case 4:
            return RaidOperation.Type.CONVERT;
        case 5:
            return RaidOperation.Type.INIT_ADVANCED;
        case 6:
            return RaidOperation.Type.INIT_EXPRESS;
        case 7:
            return RaidOperation.Type.SECTOR_SCAN;
        case 8:
            return RaidOperation.Type.PARITY_SCAN;
        case 9:
            return RaidOperation.Type.PARITY_FIX;
        case 10:
            return RaidOperation.Type.RECOVERY_REBUILD;
        default:
            return RaidOperation.Type.UNKNOWN;
        }
    }

    private static byte fromRebuildType(RaidOperation.Type type) {
        // Null stores 0, which toRebuildType reads back as null. Unlisted types store -1 (0xFF),
        // which reads back as UNKNOWN.
        if (type==null) return 0;
        switch (type) {
        case REBUILD: return 1;
        case ERASE: return 2;
        case WRITE_PATTERN: return 3;
        case CONVERT: return 4;
        case INIT_ADVANCED: return 5;
        case INIT_EXPRESS: return 6;
        case SECTOR_SCAN: return 7;
        case PARITY_SCAN: return 8;
        case PARITY_FIX: return 9;
        case RECOVERY_REBUILD: return 10;
        case RECOVERY_BASIC: return 11;
        case RECOVERY_EXTREME: return 12;
        default: return -1;
        }
    }

    private static RaidGroup.Status toStatus(byte status) {
        // Both 0 and codes above 8 decode to UNKNOWN.
        switch(status&0xFF) {
        case 0:
            return RaidGroup.Status.UNKNOWN;
        case 1:
            return RaidGroup.Status.NEW;
        case 2:
            return RaidGroup.Status.WAITING;
        case 3:
            return RaidGroup.Status.ONLINE;
        case 4:
            return RaidGroup.Status.DEGRADED;
        case 5:
            return RaidGroup.Status.OFFLINE;
        case 6:
            return RaidGroup.Status.DELETED;
        case 7:
            return RaidGroup.Status.RECOVERY_BASIC;
        case 8:
            return RaidGroup.Status.RECOVERY_EXTREME;
        default:
            return RaidGroup.Status.UNKNOWN;
        }
    }

    static RaidGroup.Type toType(byte type) {
        // The masked switch compares the negative codes in their unsigned form (0xFC–0xFE); 0xFF
        // is the only value that yields null.
        switch(type&0xFF) {
        case 0:
            return RaidGroup.Type.RAID0;
        case 1:
            return RaidGroup.Type.RAID1;
        case 0xfe: // -2
            return RaidGroup.Type.JBOD;
        case 0xfd: // -3
            return RaidGroup.Type.DVRAID;
        case 0xfc: // -4
            return RaidGroup.Type.DVRAID_HS;
        case 4:
            return RaidGroup.Type.RAID4;
        case 5:
            return RaidGroup.Type.RAID5;
        case 6:
            return RaidGroup.Type.RAID6;
        case 10:
            return RaidGroup.Type.RAID10;
        case 40:
            return RaidGroup.Type.RAID40;
        case 50:
            return RaidGroup.Type.RAID50;
        case 60:
            return RaidGroup.Type.RAID60;
        case 0xff: // -1
            return null;
        default:
            return RaidGroup.Type.UNKNOWN;
        }
    }

    private static byte fromType(RaidGroup.Type type) {
        // A null type makes the enum switch throw NullPointerException. UNKNOWN and other unlisted
        // types store -1, which toType reads back as null, not UNKNOWN.
        switch (type) {
        case RAID0: return 0;
        case RAID1: return 1;
        case RAID4: return 4;
        case RAID5: return 5;
        case RAID6: return 6;
        case RAID10: return 10;
        case RAID40: return 40;
        case RAID50: return 50;
        case RAID60: return 60;
        case DVRAID_HS: return (byte)0xfc; // -4
        case DVRAID: return -3;
        case JBOD: return -2;
        default: return -1;
        }
    }

    private static RaidOperation.State toOpState(byte opstate) {
        // Only the low nibble counts, so action bits never change the decoded state.
        switch (opstate&0xF) {
        case 0:
            return null;
        case 1:
            return RaidOperation.State.OK;
        case 2:
            return RaidOperation.State.FAULTED;
        case 3:
            return RaidOperation.State.HALTED;
        case 4:
            return RaidOperation.State.INTERRUPTED;
        default:
            return RaidOperation.State.UNKNOWN;
        }
    }

    /**
     * Each set action bit adds one action independently, so any combination from none to all four
     * is possible.
     */
    private static EnumSet<RaidOperation.Action> getOperationActions(byte opState) {
        EnumSet<RaidOperation.Action> actions= EnumSet.noneOf(RaidOperation.Action.class);
        if ((opState&VDAGRPOPSTAT_STARTABLE)!=0) actions.add(RaidOperation.Action.RESTART);
        if ((opState&VDAGRPOPSTAT_CANCELABLE)!=0) actions.add(RaidOperation.Action.CANCEL);
        if ((opState&VDAGRPOPSTAT_RESUMABLE)!=0) actions.add(RaidOperation.Action.RESUME);
        if ((opState&VDAGRPOPSTAT_HALTABLE)!=0) actions.add(RaidOperation.Action.HALT);
        return actions;
    }

    /**
     * For example, 0x0031 yields AUTO_REBUILD and REBUILD_PRI_HIGH. A priority field of 0 adds no
     * priority feature.
     */
    static Set<RaidGroup.Feature> getFeatures(short features) {
        Set<RaidGroup.Feature> f= EnumSet.noneOf(RaidGroup.Feature.class);
        if ((features&VDA_GRP_FEAT_HOTSWAP)!=0) f.add(RaidGroup.Feature.AUTO_REBUILD);
        if ((features&VDA_GRP_FEAT_SPDREAD)!=0) f.add(RaidGroup.Feature.SPEED_READ);
        else if ((features&VDA_GRP_FEAT_SPDAUTO)!=0) f.add(RaidGroup.Feature.SPEED_READ_AUTO);

        switch (features&VDA_GRP_FEAT_RBLDPRI_MASK) {
        case VDA_GRP_FEAT_RBLDPRI_LOW:
            f.add(RaidGroup.Feature.REBUILD_PRI_LOW);
            break;
        case VDA_GRP_FEAT_RBLDPRI_SAME:
            f.add(RaidGroup.Feature.REBUILD_PRI_SAME);
            break;
        case VDA_GRP_FEAT_RBLDPRI_HIGH:
            f.add(RaidGroup.Feature.REBUILD_PRI_HIGH);
            break;
        }
        if ((features&VDA_GRP_FEAT_WRITE_CACHE)!=0) f.add(RaidGroup.Feature.WRITE_CACHE);
        if ((features&VDA_GRP_FEAT_RBLD_RESUME)!=0) f.add(RaidGroup.Feature.AUTO_RESUME_REBUILD);
        if ((features&VDA_GRP_FEAT_SECT_RESUME)!=0) f.add(RaidGroup.Feature.AUTO_RESUME_SECTOR_SCAN);
        if ((features&VDA_GRP_FEAT_INIT_RESUME)!=0) f.add(RaidGroup.Feature.AUTO_RESUME_INITIALIZATION);
        if ((features&VDA_GRP_FEAT_BOOT_DEV)!=0) f.add(RaidGroup.Feature.BOOTABLE);
        return f;
    }

    /**
     * Starts from the current word with the FEATURE_SET_MASK bits cleared, so a null set clears
     * only those bits.
     */
    private short getFeatures(Set<RaidGroup.Feature> features) {
        short val= (short)(getFeaturesField()&~FEATURE_SET_MASK);
        if (features==null) return val;

        // Single-element sets cannot conflict, so validation is skipped. Otherwise, removing a
        // group's members from a copy must shrink it by at most one. For example, if the
        // speed-read mask holds both speed modes, a set with both shrinks by two and is rejected.
        if (features.size()>1) {
            Set<RaidGroup.Feature> copy= EnumSet.copyOf(features);
            int oldSize= copy.size();
            copy.removeAll(RaidGroup.Feature.getSpeedReadMask());
            if (oldSize>copy.size()+1) {
                throw new IllegalArgumentException("Illegal speed read settings");
            }

            oldSize= copy.size();
            copy.removeAll(RaidGroup.Feature.getRebuildPriorityMask());
            if (oldSize>copy.size()+1) {
                throw new IllegalArgumentException("Illegal rebuild priority settings");
            }
        }

        // Each feature ORs in its bits; features with no case here, such as any not listed,
        // contribute nothing.
        for (RaidGroup.Feature f : features) {
            switch (f) {
            case AUTO_REBUILD:
                val|=VDA_GRP_FEAT_HOTSWAP;
                break;
            case SPEED_READ:
                val|=VDA_GRP_FEAT_SPDREAD;
                break;
            case SPEED_READ_AUTO:
                val|=VDA_GRP_FEAT_SPDAUTO;
                break;
            case REBUILD_PRI_HIGH:
                val|=VDA_GRP_FEAT_RBLDPRI_HIGH;
                break;
            case REBUILD_PRI_SAME:
                val|=VDA_GRP_FEAT_RBLDPRI_SAME;
                break;
            case REBUILD_PRI_LOW:
                val|=VDA_GRP_FEAT_RBLDPRI_LOW;
                break;
            case WRITE_CACHE:
                val|=VDA_GRP_FEAT_WRITE_CACHE;
                break;
            case AUTO_RESUME_REBUILD:
                val|=VDA_GRP_FEAT_RBLD_RESUME;
                break;
            case AUTO_RESUME_SECTOR_SCAN:
                val|=VDA_GRP_FEAT_SECT_RESUME;
                break;
            case AUTO_RESUME_INITIALIZATION:
                val|=VDA_GRP_FEAT_INIT_RESUME;
                break;
            case BOOTABLE:
                val|=VDA_GRP_FEAT_BOOT_DEV;
                break;
            default:
            }
        }
        return val;
    }

    /**
     * Fixed at 1 for this record type.
     */
    public int getAxleDepth() {
        return 1;
    }
}
