/*
 * Lays out a 16-byte file-system query: free space as a long at 0 and total space at 8.
 * newInstance only allocates it, and both values have getters only.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

final class CfgdFileSysInfoCmd extends Struct<CfgdFileSysInfoCmd> {

    private static final int SIZE   = 16;
    private static final int FREE_OFFSET  = 0;
    private static final int TOTAL_OFFSET = 8;

    private CfgdFileSysInfoCmd(ByteBuffer struct) {
        super(struct);
    }

    public static CfgdFileSysInfoCmd newInstance() {
        return new CfgdFileSysInfoCmd(Struct.allocate(SIZE));
    }

    public long getFreeSpace() {
        return super.getLong(FREE_OFFSET);
    }

    public long getTotalSpace() {
        return super.getLong(TOTAL_OFFSET);
    }
}
