/*
 * Builds reboot commands on opcode 22 in three forms: schedule with message, delay and flags,
 * cancel, and query. When the reply arrives it replaces the held command with the decoded reply,
 * so getCommand returns what the remote side sent.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * Task that schedules, cancels or queries a reboot of the remote system.
 */
class RebootTask extends ProtocolTask<CfgdRebootCmd>
{
    /**
     * Holds the request at first and the decoded reply once setResponse has run.
     */
    private CfgdRebootCmd cmd;

    private RebootTask(CfgdRebootCmd cmd) {
        super(22, cmd); // reboot opcode
        this.cmd = cmd;
    }
    
    public static RebootTask cancel (String msg)
    {
        return new RebootTask(CfgdRebootCmd.newCancelCmd());
    }

    public static RebootTask schedule (String msg, long time, short flags)
    {
        CfgdRebootCmd cmd = CfgdRebootCmd.newShutdownCmd(msg).setDelay(time).setFlags(flags);
        return new RebootTask(cmd);
    }

    public static RebootTask query ()
    {
        return new RebootTask(CfgdRebootCmd.newQueryCmd());
    }

    public ByteBuffer[] getRequestBuffers()
    {
        return new ByteBuffer[] { cmd.getBuffer() };
    }

    public ByteBuffer[] getResponseBuffers(int length)
    {
        // Sized exactly to the payload length from the reply header, so the read fills it
        // completely.
        return new ByteBuffer[] { Struct.allocate(length) };
    }

    @Override
    public CfgdRebootCmd getCommand ()
    {
        return cmd;
    }

    @Override
    protected void setResponse (ByteBuffer[] response)
    {
        // This override does not call the base version, so the buffer is wrapped with its position
        // and limit as reading left them.
        cmd = CfgdRebootCmd.wrap(response[0]);
        System.err.printf("Reboot cmd %d: delay = %d (secs), flags -> %x, msg = %s%n",
                          cmd.getOpCode(), cmd.getDelay(), cmd.getFlags(), cmd.getMessage());
        
    }
}
