/*
 * Lays out an 8-byte health-probe command: the profile id int at 0 and a record count int at 4.
 * newInstance stores the profile id through a private setter, and the count has only a getter.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

class CfgdHealthProbeCmd extends Struct<CfgdHealthProbeCmd> {

    private static final int SIZE        = 8;
    private static final int PROFILE_OFFSET   = 0;
    private static final int NUM_RECS_OFFSET = 4;

    private CfgdHealthProbeCmd(ByteBuffer struct) {
        super(struct);
    }

    public static CfgdHealthProbeCmd newInstance(int profile) {
        return new CfgdHealthProbeCmd(Struct.allocate(SIZE)).setProfileId(profile);
    }

    public int getProfileId() {
        return super.getInt(PROFILE_OFFSET);
    }

    private CfgdHealthProbeCmd setProfileId(int id) {
        super.putInt(PROFILE_OFFSET, id);
        return this;
    }

    public int getRecordCount() {
        return super.getInt(NUM_RECS_OFFSET);
    }
}
