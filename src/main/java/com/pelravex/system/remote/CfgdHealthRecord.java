/*
 * Wraps a buffer as a 512-byte health record: a sequence number at 0, a timestamp in seconds at 4,
 * a SMART status byte at 16, an attribute count at 17, and SMART attributes of 16 bytes each from
 * offset 32. Every getter reads the wrapped buffer directly.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.concurrent.TimeUnit;

// Each health record is 512 bytes
class CfgdHealthRecord extends Struct<CfgdHealthRecord> {

    private static final int SEQNO_OFFSET = 0;
    private static final int TIME_OFFSET  = 4;
    private static final int SMART_OFFSET = 16;
    private static final int SMART_STATUS_OFFSET = SMART_OFFSET;
    private static final int SMART_NUM_ATTRS_OFFSET = SMART_STATUS_OFFSET + 1;
    private static final int SMART_ATTRS_OFFSET = 32;
    // TODO should do something with the other fields.

    static final int SIZE = 512;

    private static final int CFGD_SMART_STATUS_OK  = 0;
    private static final int CFGD_SMART_STATUS_ERR = 1;

    private CfgdHealthRecord(ByteBuffer struct) {
        super(struct);
    }

    public static CfgdHealthRecord wrap(ByteBuffer struct) {
        return new CfgdHealthRecord(struct);
    }

    public int getSequenceNo() {
        return super.getInt(SEQNO_OFFSET);
    }

    public Date getDate() {
        // The stored int counts seconds, and it is scaled to milliseconds for Date. A value of 60,
        // for example, becomes 60000 ms.
        return new Date( TimeUnit.SECONDS.toMillis( super.getInt(TIME_OFFSET)) );
    }

    public boolean getSmartStatus() {
        // Returns true only when the byte equals 0 (OK). Any other value, including 1 (ERR), gives
        // false.
        return super.getByte(SMART_STATUS_OFFSET) == CFGD_SMART_STATUS_OK;
    }

    public CfgdSmartAttribute[] getSmartAttributes() {
        int count = super.getByte(SMART_NUM_ATTRS_OFFSET);
        System.err.printf("The attributes count is %d (%x)%n%n",  count, count);
        // The attributes must fit inside the record.
        int maxAttrs = (SIZE - SMART_ATTRS_OFFSET) / 16;
        // At most (512 - 32) / 16 = 30 attributes fit. A count of 40 is cut to 30, and a negative
        // count gives an empty array.
        count = Math.max( 0, Math.min( count, maxAttrs ) );
        CfgdSmartAttribute[] attrs = new CfgdSmartAttribute[count];

        // Each SMART attribute occupies 16 bytes
        ByteBuffer struct = super.getBuffer();
        for( int i = 0, offset = SMART_ATTRS_OFFSET; i < attrs.length; ++i, offset += 16 ) {
            // Each attribute gets the record's buffer and its own offset. Attribute 2, for
            // example, starts at 32 + 2 * 16 = 64.
            attrs[i] = new CfgdSmartAttribute(struct, offset);
        }

        return attrs;
    }
}
