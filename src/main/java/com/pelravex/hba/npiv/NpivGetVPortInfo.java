/*
 * Reads the GET_VPORT_INFO payload: a 32-byte header with the physical port name, the physical
 * node name and a port-count byte, followed by 32-byte NpivVPortInfo entries.
 */
package com.pelravex.hba.npiv;

import com.pelravex.system.device.WWN;

import java.nio.ByteBuffer;

class NpivGetVPortInfo extends NpivStruct {

    static final int FIXED_SIZE = 32;


    NpivGetVPortInfo(ByteBuffer buffer, int offset) {
        super(buffer, offset);
    }

    public WWN getPhysPortName() {
        return super.getWwn(0);
    }

    public WWN getPhysNodeName() {
        return super.getWwn(0x08);
    }

    public int getPortCount() {
        return super.getByte(0x10);
    }

    public NpivVPortInfo getVirtualPort(int port) {
        // Entry i starts at 32 + 32*i in the payload, so entry 2 starts at 96.
        return newSubStructure(NpivVPortInfo.class, FIXED_SIZE + (port * NpivVPortInfo.SIZE));
    }

}
