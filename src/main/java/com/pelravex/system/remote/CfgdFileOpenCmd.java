/*
 * Lays out an 88-byte command for opening a remote file, with each field read and written at a
 * fixed byte offset through the Struct base class. newInstance allocates the buffer and fills in
 * the name and mode. Callers may then set the file size, transfer size and location. Each setter
 * returns this, so calls chain. The file id has only a getter, so it can only be read after the
 * buffer is filled elsewhere.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

final class CfgdFileOpenCmd extends Struct<CfgdFileOpenCmd> {

    private static final int SIZE = 88;
    private static final int FILENAME_OFFSET = 0;
    /**
     * The name field covers bytes 0 through 65 (MAX_FILENAME_SIZE, 66 bytes), so the id starts
     * right after it.
     */
    private static final int ID_OFFSET     = 66;
    private static final int MODE_OFFSET   = 68;
    private static final int FLAGS_OFFSET  = 70;
    private static final int FILE_SIZE_OFFSET  = 72;
    private static final int XFER_SIZE_OFFSET  = 80;
    private static final int LOCATION_OFFSET   = 84;

    public static final short MODE_READ  = 1;
    public static final short MODE_WRITE = 2;

    public static final int LOCATION_TMP     = 0;
    public static final int LOCATION_ARCHIVE = 1;

    public static final int MAX_FILENAME      = 65;
    public static final int MAX_FILENAME_SIZE = MAX_FILENAME + 1;

    private CfgdFileOpenCmd(ByteBuffer struct) {
        super(struct);
    }

    public static CfgdFileOpenCmd newInstance(String filename, short mode) {
        return new CfgdFileOpenCmd(Struct.allocate(SIZE))
                        .setFilename(filename)
                        .setMode(mode);
    }

    public int getLocation() {
        // The location is read only if the struct is at least 88 bytes; a shorter one, such as 84
        // bytes ending before this field, gives 0, the same as LOCATION_TMP.
        if( super.getStructSize() >= SIZE ) {
            return super.getInt(LOCATION_OFFSET);
        }
        return 0;
    }

    public CfgdFileOpenCmd setLocation(int location) {
        super.putInt(LOCATION_OFFSET, location);
        return this;
    }

    public String getFilename() {
        return super.getString(FILENAME_OFFSET, MAX_FILENAME);
    }

    public CfgdFileOpenCmd setFilename(String filename) {
        // The limit of 65 keeps the name inside the 66 bytes before ID_OFFSET.
        super.setString(filename, FILENAME_OFFSET, MAX_FILENAME);
        return this;
    }

    public short getMode() {
        return super.getShort(MODE_OFFSET);
    }

    public CfgdFileOpenCmd setMode(short mode) {
        super.putShort(MODE_OFFSET, mode);
        return this;
    }

    public short getFileId() {
        return super.getShort(ID_OFFSET);
    }

    public long getFileSize() {
        return super.getLong(FILE_SIZE_OFFSET);
    }

    public CfgdFileOpenCmd setFileSize(long size) {
        super.putLong(FILE_SIZE_OFFSET, size);
        return this;
    }

    public int getTransferSize() {
        return super.getInt(XFER_SIZE_OFFSET);
    }

    public CfgdFileOpenCmd setTransferSize(int size) {
        super.putInt(XFER_SIZE_OFFSET, size);
        return this;
    }
}
