/*
 * Lays out a 4-byte health-close command that holds one profile id int. newInstance writes it
 * through a private setter, so it stays fixed after creation.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

class CfgdHealthCloseCmd extends Struct<CfgdHealthCloseCmd> {

    private static final int SIZE   = 4;
    private static final int PROFILE_OFFSET = 0;

    private CfgdHealthCloseCmd(ByteBuffer struct) {
        super(struct);
    }

    public static CfgdHealthCloseCmd newInstance(int profile) {
        return new CfgdHealthCloseCmd(Struct.allocate(SIZE)).setProfileId(profile);
    }

    public int getProfileId() {
        return super.getInt(PROFILE_OFFSET);
    }

    private CfgdHealthCloseCmd setProfileId(int id) {
        super.putInt(PROFILE_OFFSET, id);
        return this;
    }
}
