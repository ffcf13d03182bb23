/*
 * Login init command: the common 16-byte login header followed by a 48-byte init block.
 * newInstance allocates both, and the CfgdLoginCmd constructor writes opcode INIT and length 48.
 * The constructor then wraps the payload slice in the nested CfgdLoginInit, to which every public
 * getter and setter delegates. The protocol version is set at creation, and the auth type can be
 * changed afterwards through the same block.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class CfgdLoginInitCmd extends CfgdLoginCmd<CfgdLoginInitCmd> {

    /**
     * The auth constants (1, 2, 4) and the optional-command constants (1, 2) are distinct single
     * bits within their own groups.
     */
    public static final short CFGD_LOGIN_AUTH_NONE = 1;
    public static final short CFGD_LOGIN_AUTH_OS = 2;
    public static final short CFGD_LOGIN_AUTH_SSPI = 4;
    public static final int CFGD_LOGIN_OPTCMDS_NPIV = 1;
    public static final int CFGD_LOGIN_OPTCMDS_SYSCFG = 2;

    /**
     * Layout of the 48-byte block: a 16-byte UUID at 0, auth type at 16, protocol version at 18,
     * agent version at 20, 8 bytes of optional commands at 24 and a 16-byte instance UUID at 32,
     * ending exactly at 48.
     */
    private static class CfgdLoginInit extends Struct<CfgdLoginInit> {

        public static final short SIZE = 3 * 16;
        public static final int CFGD_LOGIN_NONE = 0;
        public static final int CFGD_LOGIN_OS = 1;
        public static final int CFGD_LOGIN_VER_CUR = 0;

        private static final int OFF_UUID = 0;
        private static final int OFF_AUTH_TYPE = 2 * 8;
        private static final int OFF_VERSION = OFF_AUTH_TYPE + 2;
        private static final int OFF_AGENT_VER = OFF_VERSION + 2;
        private static final int OFF_OPT_CMDS = OFF_AGENT_VER + 4;
        private static final int OFF_INSTANCE = OFF_OPT_CMDS + 8;

        CfgdLoginInit(ByteBuffer struct) {
            super(struct, SIZE);
        }

        @Override
        public int getStructSize() {
            return SIZE;
        }

        public UUID getUuid() {
            return getUuid(OFF_UUID);
        }

        /**
         * Sets the buffer from getBuffer() to big-endian before reading. Each 16-byte id is
         * therefore read as two big-endian longs, the high half first, whatever order Struct's own
         * getters use.
         */
        private UUID getUuid(int offset) {
            ByteBuffer tmp = getBuffer().order(ByteOrder.BIG_ENDIAN);
            long msb = tmp.getLong(offset);
            long lsb = tmp.getLong(offset + 8);
            return new UUID(msb, lsb);
        }

        public short getAuthType() {
            return super.getShort(OFF_AUTH_TYPE);
        }

        public CfgdLoginInit setAuthType(short authType) {
            super.putShort(OFF_AUTH_TYPE, authType);
            return this;
        }

        public short getProtVersion() {
            return super.getShort(OFF_VERSION);
        }

        public CfgdLoginInit setProtVersion(short version) {
            super.putShort(OFF_VERSION, version);
            return this;
        }

        public int getAgentVersion() {
            return super.getInt(OFF_AGENT_VER);
        }

        /**
         * Reads only the first of the 8 bytes reserved at offset 24.
         */
        public int getOptionalCmds() {
            return super.getByte(OFF_OPT_CMDS);
        }

        public UUID getInstanceId() {
            return getUuid(OFF_INSTANCE);
        }
    }

    private final CfgdLoginInit init;

    public UUID getUuid() {
        return init.getUuid();
    }

    public short getAuthType() {
        return init.getAuthType();
    }

    public CfgdLoginInitCmd setAuthType(short authType) {
        init.setAuthType(authType);
        return this;
    }

    public short getProtVersion() {
        return init.getProtVersion();
    }

    public CfgdLoginInitCmd setProtVersion(short version) {
        init.setProtVersion(version);
        return this;
    }

    public int getAgentVersion() {
        return init.getAgentVersion();
    }

    public int getOptionalCmds() {
        return init.getOptionalCmds();
    }

    public UUID getInstanceId() {
        return init.getInstanceId();
    }

    private CfgdLoginInitCmd(ByteBuffer data) {
        super(data, CFGD_LOGIN_OP_INIT);
        init = new CfgdLoginInit(getPayload());
    }

    /**
     * The buffer is 16 + 48 = 64 bytes, and the payload view starts at byte 16.
     */
    static CfgdLoginInitCmd newInstance(short protVersion) {
        int size = FIXED_AREA_SIZE + CfgdLoginInit.SIZE;
        ByteBuffer buffer = Struct.allocate(size);
        CfgdLoginInitCmd init = new CfgdLoginInitCmd(buffer);
        init.setProtVersion(protVersion);
        return init;
    }
}
