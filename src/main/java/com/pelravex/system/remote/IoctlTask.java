/*
 * Builds passthrough tasks that send a command struct with an optional payload: NVRAM read, write
 * and default under opcode 19, raw ioctls under 5, 6, 31 and 39, and SCSI passthrough under 29.
 * The out flag decides whether the payload is sent after the command. On reply, the same payload
 * buffer is reused after clear() to receive data, whatever its direction.
 */
package com.pelravex.system.remote;

import com.pelravex.service.host.HbaNvramChannel;
import com.pelravex.service.host.ScsiPassthruService;

import java.nio.ByteBuffer;

final class IoctlTask<S extends Struct<S>> extends DefaultTask<S> {

    private final S cmd;
    private final ByteBuffer payload;
    private final boolean out;
    
    private IoctlTask(int opcode, S cmd, ByteBuffer payload, boolean out) {
        super(opcode, cmd);
        this.cmd = cmd;
        this.payload = payload;
        this.out = out;
    }
    
    public static IoctlTask<CfgdNvramCmd> readNvram(int sysobj, HbaNvramChannel.Type type, ByteBuffer payload) {
        CfgdNvramCmd cmd = CfgdNvramCmd.read(sysobj);
        return new IoctlTask<CfgdNvramCmd>(19, cmd, payload, false);
    }
    
    public static IoctlTask<CfgdNvramCmd> writeNvram(int sysobj, HbaNvramChannel.Type type, ByteBuffer payload) {
        CfgdNvramCmd cmd = CfgdNvramCmd.write(sysobj);
        return new IoctlTask<CfgdNvramCmd>(19, cmd, payload, true);
    }
    
    public static IoctlTask<CfgdNvramCmd> defaultNvram(int sysobj, HbaNvramChannel.Type type, ByteBuffer payload) {
        CfgdNvramCmd cmd = CfgdNvramCmd.getDefault(sysobj);
        return new IoctlTask<CfgdNvramCmd>(19, cmd, payload, false);
    }
    
    public static IoctlTask<CfgdIoctlCmd> hw(int sysobj, ByteBuffer ioctl) {
        CfgdIoctlCmd cmd = CfgdIoctlCmd.passthru(sysobj);
        return new IoctlTask<CfgdIoctlCmd>(5, cmd, ioctl, true);
    }
 
    public static IoctlTask<CfgdIoctlCmd> vda(int sysobj, ByteBuffer ioctl) {
        CfgdIoctlCmd cmd = CfgdIoctlCmd.passthru(sysobj);
        return new IoctlTask<CfgdIoctlCmd>(6, cmd, ioctl, true);
    }
    
    public static IoctlTask<CfgdIoctlCmd> mp(int sysobj, ByteBuffer ioctl) {
        CfgdIoctlCmd cmd = CfgdIoctlCmd.passthru(sysobj);
        return new IoctlTask<CfgdIoctlCmd>(31, cmd, ioctl, true);
    }
    
    public static IoctlTask<CfgdIoctlCmd> npiv(int sysobj, ByteBuffer ioctl) {
        CfgdIoctlCmd cmd = CfgdIoctlCmd.passthru(sysobj);
        return new IoctlTask<CfgdIoctlCmd>(39, cmd, ioctl, true);
    }
    
    public static IoctlTask<CfgdIoctlCmd> vda(int sysobj, ByteBuffer ioctl, ByteBuffer event) {
        CfgdIoctlCmd cmd = CfgdIoctlCmd.passthru(sysobj);
        IoctlTask<CfgdIoctlCmd> task = new IoctlTask<CfgdIoctlCmd>(6, cmd, ioctl, true);
        // With an event buffer, flags become 1 and the event offset follows the ioctl data: a
        // 200-byte ioctl gives 16 + 200 = 216. Without one, the task matches the two-argument vda.
        if (event != null) cmd.setFlags((short) 1)
                               .setEventSize(event.remaining())
                               .setEventOffset(16 + ioctl.remaining());
        return task;
    }

    public static IoctlTask<CfgdScsiPassthruCmd> scsiPassthru(int sysobj, byte[] cdb, ByteBuffer data, ScsiPassthruService.DataPhase phase, int timeo) {
        CfgdScsiPassthruCmd cmd = CfgdScsiPassthruCmd.allocate()
                                                     .setDevice(sysobj)
                                                     .setCdb(cdb)
                                                     .setTimeout(timeo)
                                                     .setDirection(phase);
                                
        // The data length is taken from data.remaining() now, before getResponseBuffers clears the
        // buffer; only the OUT phase sends the data.
        cmd.setDataLength(data.remaining());
        return new IoctlTask<CfgdScsiPassthruCmd>(29, cmd, data, (phase == ScsiPassthruService.DataPhase.OUT));
    }
    
    @Override
    public ByteBuffer[] getRequestBuffers() {
        if (out)
            return new ByteBuffer[] { cmd.getBuffer(), payload };
        return new ByteBuffer[] { cmd.getBuffer() };
    }

    @Override
    public ByteBuffer[] getResponseBuffers(int length) {
        ByteBuffer data = cmd.getBuffer();
        // clear() resets position to 0 and limit to capacity, so the whole payload can receive
        // reply data even if only part of it was sent.
        payload.clear();
        final int desired = data.remaining() + payload.remaining();
        // Example with a 32-byte header and a payload capacity of 256, so desired is 288: a
        // 288-byte reply fills both, and a 300-byte reply adds a 12-byte buffer for the surplus.
        if (length == desired) {
            return new ByteBuffer[] { data, payload };
        } 
        else if (length > desired) {
            return new ByteBuffer[] { data, payload, Struct.allocate(length - desired) };
        } 
        else {
            // short response: spread the received length over the buffers in order
            ByteBuffer[] slist = { cmd.getBuffer(), payload };
            for (ByteBuffer bb : slist) {
                if (bb.remaining() > length) {
                    bb.limit(length);
                    length = 0;
                } 
                else {
                    length -= Math.min(bb.remaining(), length);
                }
            }
            return slist;
        }
    }

}
