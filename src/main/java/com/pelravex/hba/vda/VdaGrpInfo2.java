package com.pelravex.hba.vda;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/** variable sized VdaGrpInfo2 data structure.<br>
 * Used to marshall VdaGrpInfo or VdaGrpInfo2 structure.
 * getSize() is used to determine the actual size of this class.
 */
class VdaGrpInfo2 extends VdaGrpInfo {
    /** Define the maximum size of the data strucure we expect in this buffer */
    public static final int SIZE= 0x180;
    public static final byte VERSION_1= 1;
    public static final byte VERSION_CURRENT= VERSION_1;

    private static final int MEMBERS_MAX_LENGTH= 128;
    /**
     * Layout past the base record: version at 0x70, axle depth at 0x71 and the member table from
     * 0x80. 128 two-byte entries end at 0x180, exactly SIZE. Offsets are absolute, which holds
     * because every constructor passes offset 0.
     */
    private static final int AXLE_DEPTH_OFFSET= 0x71;
    private static final int MEMBERS_CNT_OFFSET= 0x27;
    private static final int MEMBERS_OFFSET= 0x80;

    public VdaGrpInfo2(ByteBuffer buffer) {
        super(buffer,0);
    }

    VdaGrpInfo2(String name) {
        super(ByteBuffer.wrap(new byte[SIZE]).order(ByteOrder.nativeOrder()),0);
        setName(name);
        setVersion(VERSION_CURRENT);
    }

    public static int getSize(int version) {
        switch (version) {
            case 0: return 0;
            case 1: return SIZE;
            // Version 0 means only the base record is present, so its size reports 0. Unknown
            // later versions are sized as version 1.
            default: return SIZE;
        }
    }

    @Override
    public int getSize() {
        return VdaGrpInfo2.getSize(getVersion());
    }

    @Override
    public int getAxleDepth() {
        int val= Byte.toUnsignedInt(buffer.get(AXLE_DEPTH_OFFSET));
        // A stored 0 is reported as 1, the same as a base record.
        if (val==0) val= 1;
        return val;
    }

    public VdaGrpInfo2 setAxleDepth(int axles) {
        buffer.put(AXLE_DEPTH_OFFSET, (byte)axles);
        return this;
    }

    @Override
    public short[] getMembers() {
        // Capped at 128 entries: the count byte can reach 255, but the table holds only 128.
        short[] members= new short[Math.min(getMemberCount(), MEMBERS_MAX_LENGTH)];
        int position= MEMBERS_OFFSET/2;
        ((ShortBuffer) buffer.asShortBuffer().position(position)).get(members);
        return members;
    }

    @Override
    public void setMembers(short[] members) {
        int position= MEMBERS_OFFSET/2;
        ((ShortBuffer) buffer.asShortBuffer().position(position)).put(members);
        buffer.put(MEMBERS_CNT_OFFSET,(byte)members.length);
    }

    /** returns the structure version stored in the buffer */
    @Override
    int getVersion() {
        return VdaGrpInfo.getVersion(buffer);
    }

    /** stores <I>version</I> in the version field of the ByteBuffer */
    VdaGrpInfo2 setVersion(int version) {
        buffer.put(0x70, (byte)version);
        return this;
    }
}
