/*
 * Requests host information with opcode 4 and no command or request body, then reads the whole
 * reply into one buffer of exactly the reply length and wraps it as CfgdHostInfoCmd.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * An internal, non-public class for obtaining host information.
 */
class HostInfoTask extends DefaultTask<CfgdHostInfoCmd> {

    private CfgdHostInfoCmd rsp;

    private HostInfoTask() {
        super(4, null);
    }

    public static HostInfoTask newInstance() {
        return new HostInfoTask();
    }

    @Override
    public ByteBuffer[] getRequestBuffers() {
        return new ByteBuffer[] {};
    }

    @Override
    public ByteBuffer[] getResponseBuffers(int length) {
        return new ByteBuffer[] { Struct.allocate(length) };
    }

    @Override
    protected void setResponse(ByteBuffer[] response) {
        // Wrapped before super.setResponse, so the result exists by the time completion is
        // signalled.
        rsp = new CfgdHostInfoCmd(response[0]);
        super.setResponse(response);
    }

    @Override
    public CfgdHostInfoCmd getResponse() {
        // super.getResponse() runs for its effect and its value is dropped; the parsed reply comes
        // from rsp.
        super.getResponse();
        return rsp;
    }

}
