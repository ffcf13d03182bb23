package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * A health event sent by the agent: a drive serial number followed by a health record.
 */
class CfgdHealthEvt extends Struct<CfgdHealthEvt>
{
    private static final int SERIAL_NUMBER_OFFSET = 0x0010;
    private static final int RECORD_OFFSET        = 0x0030;

    /**
     * Start of the event within the buffer. Every field offset is added to it, so the event need
     * not begin at byte 0.
     */
    private final int offset;

    private CfgdHealthEvt(ByteBuffer data, int offset)
    {
        super( data );
        this.offset = offset;
    } // CfgdHealthEvt()

    static CfgdHealthEvt wrap(ByteBuffer data, int offset)
    {
        return new CfgdHealthEvt( data, offset );
    } // wrap()

    public String getSerialNumber()
    {
        return super.getString( SERIAL_NUMBER_OFFSET + offset, 32 );
    } // getSerialNumber()

    public CfgdHealthRecord getRecord()
    {
        // The record slice starts right after the 32-byte serial at 0x10.
        return CfgdHealthRecord.wrap( slice( RECORD_OFFSET + offset ) );
    } // getRecord()
} // CfgdHealthEvt
