/*
 * View of one 32-byte virtual port entry: port name at 0, node name at 8, fabric name at 0x10, an
 * int at 0x18 read by getfcID, and a link flag in bit 0 of byte 0x1C. It serves both as the
 * CREATE_VPORT payload and as each GET_VPORT_INFO entry.
 */
package com.pelravex.hba.npiv;

import com.pelravex.system.device.WWN;

import java.nio.ByteBuffer;

class NpivVPortInfo extends NpivStruct {

    public static final int SIZE = 32;

    /**
     * Constructor, also called via reflection by NpivStruct.newSubStructure
     */
    NpivVPortInfo(ByteBuffer buffer, int offset) {
        super(buffer, offset);
    }

    public WWN getPortName() {
        return getWwn(0);
    }

    public NpivVPortInfo setPortName(WWN port) {
        super.setWwn(0, port);
        return this;
    }

    public WWN getNodeName() {
        return getWwn(0x08);
    }

    public NpivVPortInfo setNodeName(WWN node) {
        super.setWwn(0x08, node);
        return this;
    }

    public WWN getFabricName() {
        return getWwn(0x10);
    }

    /**
     * Read unsigned, so a raw int of -1 becomes 4294967295.
     */
    public long getfcID() {
        return super.getInt(0x18) & 0xFFFFFFFFL;
    }

    public boolean getLinkUp() {
        return (super.getByte(0x1C) & 0x01) != 0;
    }

}
