/*
 * Reads the 8-byte GET_CAPABILITIES payload: a status byte at 0 whose set bits are the
 * NPIV_NOT_SUPPORTED_* flags (0 meaning none) and the maximum virtual port count as an int at 4.
 */
package com.pelravex.hba.npiv;

import java.nio.ByteBuffer;

class NpivCapabilities extends NpivStruct {

    public static final int  SIZE                    = 8;

    public static final byte NPIV_SUPPORTED            = 0x00;
    public static final byte NPIV_NOT_SUPPORTED_REGISTRY = 0x01;
    public static final byte NPIV_NOT_SUPPORTED_LINK     = 0x02;
    public static final byte NPIV_NOT_SUPPORTED_TOPO     = 0x04;
    public static final byte NPIV_NOT_SUPPORTED_FABRIC   = 0x08;

    NpivCapabilities(ByteBuffer buffer, int offset) {
        super(buffer, offset);
    }

    public byte getStatus() {
        return super.getByte(0);
    }

    public int getMaxVPorts() {
        return super.getInt(4);
    }

}
