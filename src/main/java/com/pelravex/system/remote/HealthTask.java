/*
 * Builds health-record tasks with one opcode per action: open by serial number (24), probe (26),
 * read (27) and close (25) for a profile. A read starts at a record number and asks for count
 * records. Only the read changes how its reply is received; everything else runs through
 * DefaultTask unchanged.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

final class HealthTask<S extends Struct<S>> extends DefaultTask<S> {
    
    private final S cmd;
    private S response;
    
    private HealthTask(int opcode, S cmd) {
        super(opcode, cmd);
        this.cmd = cmd;
    }
    
    public static HealthTask<CfgdHealthOpenCmd> open(String serialNo) {
        CfgdHealthOpenCmd cmd = CfgdHealthOpenCmd.newInstance(serialNo);
        return new HealthTask<CfgdHealthOpenCmd>(24, cmd);
    }
    
    public static HealthTask<CfgdHealthReadCmd> read(int profile, int recNo, int count) {
        CfgdHealthReadCmd cmd = CfgdHealthReadCmd.newInstance(profile, count).setRecordNo(recNo);
        return new HealthTask<CfgdHealthReadCmd>(27, cmd);
    }
    
    public static HealthTask<CfgdHealthProbeCmd> probe(int profile) {
        CfgdHealthProbeCmd cmd = CfgdHealthProbeCmd.newInstance(profile);
        return new HealthTask<CfgdHealthProbeCmd>(26, cmd);
    }
    
    public static HealthTask<CfgdHealthCloseCmd> close(int profile) {
        CfgdHealthCloseCmd cmd = CfgdHealthCloseCmd.newInstance(profile);
        return new HealthTask<CfgdHealthCloseCmd>(25, cmd);
    }

    @Override
    public ByteBuffer[] getResponseBuffers(int length) {
        // For a read, the command's limit is set to the reply length before the default buffers
        // are built, so a shorter reply fits exactly.
        if (getOpCode() == 27)
            super.getCommand().limit(length);
        
        return super.getResponseBuffers(length);
    }
    
    @Override
    public S getResponse() {
        return super.getResponse();
    }

}
