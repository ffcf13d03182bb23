package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * Utility class that is used to send a request for Health Record data.
 * This class's underlying data buffer must be able to support extension.
 *
 * Usage:
 *      CfgdHealthReadCmd cmd = CfgdHealthReadCmd.newInstance(profileId, numRecords);
 *      // transmit cmd here
 *      cmd.extend(length);
 *      // retrieve data here
 *      CfgdHealthRecord[] records = cmd.getRecords();
 *
 *  CfgdHealthReadCmd.newInstance() automatically allocates a buffer large enough for
 *  the requested records (at least 2). This saves callers from having to write that code.
 */
class CfgdHealthReadCmd extends Struct<CfgdHealthReadCmd> implements Extendable {

    /**
     * 16 fixed bytes; records of CfgdHealthRecord.SIZE (512) follow at RECORD_OFFSET.
     */
    private static final int FIXED_SIZE     = 16;
    private static final int PROFILE_OFFSET = 0;
    private static final int REC_NUM_OFFSET = 4;
    private static final int COUNT_OFFSET   = 8;
    private static final int RECORD_OFFSET  = 16;

    private CfgdHealthReadCmd(ByteBuffer struct) {
        super(struct);
    }

    /**
     * Length counts from the start of the struct, fixed fields included. For example 16 + 3 * 512
     * = 1552 for three records.
     */
    void extend(int length) {
        super.limit( length );
    }

    public static CfgdHealthReadCmd wrap(ByteBuffer struct) {
        return new CfgdHealthReadCmd(struct);
    }

    public static CfgdHealthReadCmd newInstance(int profile, int count) {
        int trailer = 0;

        // If we specified less than 2 records, allocate enough data buffer to hold the
        // fixed members and enough for 2 records, but limit it to the fixed members only.
        // Calling extend() afterwards raises the limit to the given length.
        // This removes the requirement that callers need to allocate the buffers.
        if( count >= 2 ) {
            // For example count 5 gives a 2560-byte trailer, 2576 bytes in all. A count of 1, 0 or
            // below still reserves 1024.
            trailer = count * CfgdHealthRecord.SIZE;
        } else {
            trailer = 2 * CfgdHealthRecord.SIZE;
        }

        ByteBuffer struct = Struct.allocate( FIXED_SIZE + trailer );
        // The struct first covers only the 16 request bytes until extend() raises the limit.
        struct.limit( FIXED_SIZE );

        return new CfgdHealthReadCmd( struct ).setProfileId( profile )
                                              .setRecordNo( 0xFFFFFFFF )
                                              .setRecordCount( count );
    }

    public int getProfileId() {
        return super.getInt(PROFILE_OFFSET);
    }

    private CfgdHealthReadCmd setProfileId(int id) {
        super.putInt(PROFILE_OFFSET, id);
        return this;
    }

    public CfgdHealthReadCmd setRecordNo(int recordNo) {
        super.putInt(REC_NUM_OFFSET, recordNo);
        return this;
    }

    public int getRecordCount() {
        return super.getInt(COUNT_OFFSET);
    }

    private CfgdHealthReadCmd setRecordCount(int count) {
        super.putInt(COUNT_OFFSET, count);
        return this;
    }

    public CfgdHealthRecord[] getRecords() {
        // Only as many records as the received data actually holds can be read.
        int available = (super.getBuffer().limit() - RECORD_OFFSET) / CfgdHealthRecord.SIZE;
        // Never more than the request asked for, and never negative.
        int count = Math.max( 0, Math.min( getRecordCount(), available ) );
        CfgdHealthRecord[] records = new CfgdHealthRecord[count];

        System.err.printf("There are %d records. P=%d, L=%d, C=%d%n",
                records.length, super.getBuffer().position(), super.getBuffer().limit(), super.getBuffer().capacity());

        // Position at the head of first record and get a slice of the buffer for each successive record
        for( int i = 0, offset = RECORD_OFFSET; i < records.length; ++i, offset += CfgdHealthRecord.SIZE) {
            System.err.printf(">> Slicing at offset %d%n", offset);
            records[i] = CfgdHealthRecord.wrap( slice(offset) );
        }

        return records;
    }
}
