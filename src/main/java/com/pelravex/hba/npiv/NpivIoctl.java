/*
 * Builds one NPIV driver request in a little-endian buffer. A 16-byte header holds the version at
 * byte 0, the function at byte 1, the status at byte 2 and the payload length as an int at 4, and
 * the payload follows it. The IoctlProvider executes the request through the HwIoctl methods. The
 * status and payload are then read in place through the as* views, which all share this buffer at
 * offset 16.
 */
package com.pelravex.hba.npiv;

import com.pelravex.hba.IoctlProvider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class NpivIoctl implements IoctlProvider.HwIoctl {
    
    static final byte
        NPIV_FUNC_GET_CAPABILITIES   = 0x01,
        NPIV_FUNC_CREATE_VPORT       = 0x02,
        NPIV_FUNC_REMOVE_VPORT       = 0x03,
        NPIV_FUNC_CREATE_UNIQUE_WWN  = 0x04,
        NPIV_FUNC_GET_VPORT_INFO     = 0x05,
        NPIV_FUNC_GET_LUN_MAPPING    = 0x06;

    static final byte
        NPIV_STS_SUCCESS               = 0x00,
        NPIV_STS_FAILED                = 0x01,
        NPIV_STS_NOT_SUPPORTED_HOST    = 0x02,
        NPIV_STS_NOT_SUPPORTED_FABRIC  = 0x03,
        NPIV_STS_OUT_OF_RESOURCES      = 0x04,
        NPIV_STS_MAX_VPORT_COUNT       = 0x05,
        NPIV_STS_WWPN_IN_USE           = 0x06,
        NPIV_STS_WWPN_INVALID_FORMAT   = 0x07,
        NPIV_STS_LINK_DOWN             = 0x08,
        NPIV_STS_WWPN_NOT_FOUND        = 0x09,
        NPIV_STS_INV_VERSION           = 0x0A,
        NPIV_STS_INV_FUNCTION          = 0x0B,
        NPIV_STS_INV_LENGTH            = 0x0C;
    
    static final int NPIV_PAYLOAD_OFFSET = 16;
    
    private static final byte VERSION_0 = 0x00;
    
    private ByteBuffer data;
    
    private final Class<? extends NpivStruct> type;
    
    NpivIoctl(byte func, Class<? extends NpivStruct> type) {
        this(func, type, getLength(func, type));
    }

    /**
     * The buffer holds length payload bytes plus the header. The header's length field starts
     * equal to the payload length, and the GET_VPORT_INFO retry in DefaultNpivManager reads it
     * back after the driver has run.
     */
    NpivIoctl(byte func, Class<? extends NpivStruct> type, int length) {
        this.type = type;
        data = ByteBuffer.wrap(new byte[length + NPIV_PAYLOAD_OFFSET]).order(ByteOrder.LITTLE_ENDIAN);
        data.put(0, VERSION_0);
        data.put(1, func);
        data.putInt(4, length);
    }
    
    @Override
    public void verify() throws IOException {
    }
    
    public byte getNpivStatus() {
        return data.get(2);
    }
    
    public int getDataLength() {
        return data.getInt(4);
    }

    @Override
    public int getDriverError() {
        return 0;
    }

    /**
     * Caps the transfer at the buffer size: if a zero-length request's header now reports 96, the
     * result is min(112, 16) = 16.
     */
    @Override
    public int getStructLength() {
        return Math.min(getDataLength() + NPIV_PAYLOAD_OFFSET, getCapacity());
    }

    @Override
    public int getCapacity() {
        return data.capacity();
    }

    @Override
    public ByteBuffer getBytes() {
        return data;
    }

    /**
     * Only these four statuses become nonzero command codes. Every other status, INV_LENGTH and
     * WWPN_NOT_FOUND included, yields 0, so callers must test getNpivStatus themselves.
     */
    @Override
    public int getCmdStatus() {
        switch (getNpivStatus()) {
            case NPIV_STS_FAILED:
                return 1;
            case NPIV_STS_INV_VERSION:
                return 2;
            case NPIV_STS_INV_FUNCTION:
                return 4;
            case NPIV_STS_OUT_OF_RESOURCES:
                return 3;
            default:
                return 0;
        }
    }
    
    public NpivCapabilities asCapabilities() {
        return new NpivCapabilities(data, NPIV_PAYLOAD_OFFSET);
    }
    
    public NpivVPortParams asVPortParams() {
        return new NpivVPortParams(data, NPIV_PAYLOAD_OFFSET);
    }
    
    public NpivLunMappingInfo asLunMapping() {
        return new NpivLunMappingInfo(data, NPIV_PAYLOAD_OFFSET);
    }
    
    public NpivGetVPortInfo asGetVPortInfo() {
        return new NpivGetVPortInfo(data, NPIV_PAYLOAD_OFFSET);
    }
    
    public NpivVPortInfo asVPortInfo() {
        return new NpivVPortInfo(data, NPIV_PAYLOAD_OFFSET);
    }
    
    /**
     * Default payload sizes. REMOVE_VPORT sends only the 8-byte port name, while other
     * NpivVPortParams uses get 16 bytes for two names. Any other type, such as NpivGetVPortInfo,
     * gets 0 and needs the three-argument constructor with an explicit length.
     */
    private static int getLength(byte func, Class<? extends NpivStruct> type) {
        if (type == NpivCapabilities.class) {
            return NpivCapabilities.SIZE;
        } else if (type == NpivVPortInfo.class) {
            return NpivVPortInfo.SIZE;
        } else if (type == NpivVPortParams.class) {
            if (func == NPIV_FUNC_REMOVE_VPORT) {
                return 8;
            } else {
                return 16;
            }
        } else if (type == NpivLunMappingInfo.class) {
            return NpivLunMappingInfo.SIZE;
        } else {
            return 0;
        }
    }

}
