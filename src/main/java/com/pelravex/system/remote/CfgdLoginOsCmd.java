/*
 * OS login command whose payload holds two 2-byte offsets, one for the username and one for the
 * password, followed by both strings as UTF-8. newInstance sizes the buffer, copies each string
 * and records where it starts. clearCredentials overwrites the payload with zeros.
 */
package com.pelravex.system.remote;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

class CfgdLoginOsCmd extends CfgdLoginCmd<CfgdLoginOsCmd> {

    /**
     * 2 * 2 = 4 bytes for the two offsets, so OFF_USERNAME is absolute byte 16 and OFF_PASSWORD is
     * byte 18.
     */
    private static final short FIXED_CRED_SIZE = Short.SIZE / Byte.SIZE * 2;
    private static final int OFF_USERNAME = FIXED_AREA_SIZE;
    private static final int OFF_PASSWORD = OFF_USERNAME + Short.SIZE / Byte.SIZE;

    private CfgdLoginOsCmd(ByteBuffer data) {
        super(data, CFGD_LOGIN_OP_AUTH_OS);
    }

    static CfgdLoginOsCmd newInstance(String username, char[] password) {
        try {
            byte[] uname = username.getBytes("UTF-8");
            byte[] pword = new String(password).getBytes("UTF-8");

            // Each string gets one extra byte after it. Example: a 5-byte username and a 2-byte
            // password give 16 + 4 + 6 + 3 = 29 bytes. The username sits at absolute byte 20 with
            // stored offset 4, and the password at byte 26 with stored offset 10.
            int size = FIXED_AREA_SIZE + FIXED_CRED_SIZE + uname.length + 1 + pword.length + 1;
            ByteBuffer buffer = Struct.allocate(size);
            CfgdLoginOsCmd cmd = new CfgdLoginOsCmd(buffer);
            
            // offsets of the credential strings are relative to the payload
            short start = FIXED_CRED_SIZE;
            cmd.setData(uname, FIXED_AREA_SIZE + start, uname.length);
            cmd.putShort(OFF_USERNAME, start);

            start += uname.length + 1;

            cmd.setData(pword, FIXED_AREA_SIZE + start, pword.length);
            cmd.putShort(OFF_PASSWORD, start);

            return cmd;
        } catch (UnsupportedEncodingException uee) {
            // Every Java platform is required to support UTF-8, so this path is not expected to
            // run.
            throw (Error) new InternalError(uee.getMessage()).initCause(uee);
        }
    }

    /**
     * Writes zeros over the payload view up to its limit. This covers the offset fields and both
     * strings but leaves the 16-byte header as it was.
     */
    public void clearCredentials() {
        ByteBuffer payload = super.getPayload();
        while (payload.hasRemaining()) {
            payload.put((byte) 0);
        }
    }
}
