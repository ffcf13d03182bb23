/*
 * SSPI login commands built on the login header. acquire carries a package name as UTF-8 in the
 * payload, accept carries no payload, and setLength lets a caller rewrite the payload length field
 * that the constructor derived from the buffer size.
 */
package com.pelravex.system.remote;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

class CfgdLoginSspiCmd extends CfgdLoginCmd<CfgdLoginSspiCmd> {

    private CfgdLoginSspiCmd(short op, ByteBuffer data) {
        super(data, op);
    }

    CfgdLoginSspiCmd setLength(short length) {
        super.putShort(LENGTH_OFFSET, length);
        return this;
    }

    public static CfgdLoginSspiCmd acquire(String packageName) {
        try {
            byte[] pkgName = packageName.getBytes("UTF-8");
            // One byte beyond the name is reserved. A 9-byte name gives a 26-byte buffer and a
            // recorded length of 10.
            ByteBuffer buffer = Struct.allocate(FIXED_AREA_SIZE + pkgName.length + 1);
            CfgdLoginSspiCmd cmd = new CfgdLoginSspiCmd(CFGD_LOGIN_OP_SSPI_ACQUIRE_CRED, buffer);
            cmd.setData(pkgName, FIXED_AREA_SIZE, pkgName.length);
            return cmd;
        } catch (UnsupportedEncodingException uee) {
            throw (Error) new InternalError(uee.getMessage()).initCause(uee);
        }
    }

    public static CfgdLoginSspiCmd accept() {
        // Header only, so the constructor records a payload length of 0.
        ByteBuffer struct = Struct.allocate(FIXED_AREA_SIZE);
        return new CfgdLoginSspiCmd(CFGD_LOGIN_OP_SSPI_ACCEPT_CTXT, struct);
    }
}
