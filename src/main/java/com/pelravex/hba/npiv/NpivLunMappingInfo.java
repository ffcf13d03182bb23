package com.pelravex.hba.npiv;

import com.pelravex.system.device.WWN;

import java.nio.ByteBuffer;

/**
 * 32-byte payload. The port WWN at 0 and the node WWN at 8 are returned by the driver. The LUN at
 * 0x10, the target at 0x14 and the bus at 0x18 are set by the caller.
 */
class NpivLunMappingInfo extends NpivStruct {

    public static final int SIZE = 32;

    NpivLunMappingInfo(ByteBuffer buffer, int offset) {
        super(buffer, offset);
    }

    public WWN getPortName() {
        return super.getWwn(0);
    }

    public WWN getNodeName() {
        return super.getWwn(0x08);
    }

    public NpivLunMappingInfo setLun(int lun) {
        super.putInt(0x10, lun);
        return this;
    }

    public NpivLunMappingInfo setTarget(int target) {
        super.putInt(0x14, target);
        return this;
    }

    public NpivLunMappingInfo setBus(int bus) {
        super.putByte(0x18, (byte)(bus & 0xFF));
        return this;
    }
    
}
