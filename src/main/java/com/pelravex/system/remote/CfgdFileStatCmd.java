/*
 * Lays out a 10-byte stat command: a 2-byte file id at 0, then an 8-byte size at 2. newInstance
 * stores the id, and the size has only a getter.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

final class CfgdFileStatCmd extends Struct<CfgdFileStatCmd> {

    private static final int SIZE = 10;
    private static final int ID_OFFSET   = 0;
    private static final int SIZE_OFFSET = 2;

    private CfgdFileStatCmd(ByteBuffer struct) {
        super(struct);
    }

    public static CfgdFileStatCmd newInstance(short fd) {
        return new CfgdFileStatCmd(Struct.allocate(SIZE)).setFileId(fd);
    }

    public long getFileSize() {
        return super.getLong(SIZE_OFFSET);
    }

    private CfgdFileStatCmd setFileId(short fd) {
        super.putShort(ID_OFFSET, fd);
        return this;
    }
}
