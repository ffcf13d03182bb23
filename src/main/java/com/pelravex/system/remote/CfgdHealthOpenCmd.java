/*
 * Lays out a 44-byte health-open command: flags at 0, a 32-byte serial number at 4, the profile id
 * at 36 and a record count at 40. newInstance writes the serial number. Callers may set flags such
 * as FLAG_REQEVTS. The profile id and count have only getters.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

class CfgdHealthOpenCmd extends Struct<CfgdHealthOpenCmd> {

    private static final int SIZE    = 44;
    private static final int SERIAL_LENGTH = 32;
    private static final int FLAGS_OFFSET   = 0;
    private static final int SERIAL_OFFSET  = 4;
    /**
     * 4 plus the 32-byte serial gives 36, so the profile id follows the serial field directly.
     */
    private static final int PROFILE_OFFSET = 36;
    private static final int NUM_RECS_OFFSET = 40;

    public static final int FLAG_REQEVTS = 0x0001;

    private CfgdHealthOpenCmd(ByteBuffer struct) {
        super(struct);
    }

    public static CfgdHealthOpenCmd newInstance(String serialNo) {
        return new CfgdHealthOpenCmd(Struct.allocate(SIZE)).setSerialNumber(serialNo);
    }

    public int getFlags() {
        return super.getInt(FLAGS_OFFSET);
    }

    public CfgdHealthOpenCmd setFlags(int flags) {
        super.putInt(FLAGS_OFFSET, flags);
        return this;
    }

    public String getSerialNumber() {
        return super.getString(SERIAL_OFFSET, SERIAL_LENGTH);
    }

    private CfgdHealthOpenCmd setSerialNumber(String serial) {
        super.setString(serial, SERIAL_OFFSET, SERIAL_LENGTH);
        return this;
    }

    public int getProfileId() {
        return super.getInt(PROFILE_OFFSET);
    }

    public int getRecordCount() {
        return super.getInt(NUM_RECS_OFFSET);
    }
}
