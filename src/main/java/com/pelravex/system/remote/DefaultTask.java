/*
 * Builds ProtocolTask instances that pair a numeric opcode with a command struct, and by default
 * reads the reply into that struct's buffer, so getResponse returns the command object itself once
 * the reply has landed. Static factories create the command and pick the opcode. The driverUpdate
 * task and NotifyTask can instead read the reply into a separately allocated buffer and wrap that
 * as the response. Request buffers are the command's buffer for every task built here.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * Transport specific task creator methods for simple protocol commands that may
 * not need special treatment.
 */
class DefaultTask<S extends Struct<S>> extends ProtocolTask<S>
{
    /**
     * Kept as well as being passed to the superclass so getRequestBuffers and getResponseBuffers
     * can reach its buffer directly.
     */
    private final S cmd;
    
    DefaultTask(int opcode, S cmd)
    {
        super(opcode, cmd);
        this.cmd = cmd;
    }

    /**
     * @see CfgdGetFlashVerCmd#newInstance(int, byte)
     */
    public static DefaultTask<CfgdGetFlashVerCmd> getFlashVersion(int adapter, byte maxFmapi)
    {
        CfgdGetFlashVerCmd cmd = CfgdGetFlashVerCmd.newInstance(adapter, maxFmapi);
        return new DefaultTask<CfgdGetFlashVerCmd>(21, cmd);
    }
    /**
     * @see CfgdFlashCmd#newInstance(int, String)
     */
    public static DefaultTask<CfgdFlashCmd> updateFlash(int adapter, String filename)
    {
        CfgdFlashCmd cmd = CfgdFlashCmd.newInstance(adapter, filename);
        return new DefaultTask<CfgdFlashCmd>(20, cmd);
    }
    
    public static DefaultTask<CfgdCreateFileArgs> createOsLog()
    {
        CfgdCreateFileArgs cmd = CfgdCreateFileArgs.newInstance();
        return new DefaultTask<CfgdCreateFileArgs>(17, cmd);
    }

    /**
     * Uses the same kind of struct as createOsLog; the two factories differ only in the opcode
     * they send.
     */
    public static DefaultTask<CfgdCreateFileArgs> createMibArchive()
    {
        CfgdCreateFileArgs cmd = CfgdCreateFileArgs.newInstance();
        return new DefaultTask<CfgdCreateFileArgs>(38, cmd);
    }

    public static DefaultTask<CfgdDiagInfoCmd> runDiagnostics(short fd)
    {
        CfgdDiagInfoCmd cmd = CfgdDiagInfoCmd.newInstance(fd);
        return new DefaultTask<CfgdDiagInfoCmd>(32, cmd);
    }
    /**
     * @see CfgdDriverUpdateCmd#newInstance(String)
     */
    public static DefaultTask<CfgdDriverUpdateCmd> driverUpdate(String name)
    {
        CfgdDriverUpdateCmd cmd = CfgdDriverUpdateCmd.newInstance(name);
        // Reads the reply into a fresh buffer rather than the command buffer, and exposes the
        // wrapped reply through both getCommand and getResponse. Both return null until
        // setResponse has run.
        return new DefaultTask<CfgdDriverUpdateCmd>(23, cmd)
        {
            private CfgdDriverUpdateCmd rsp;
            
            @Override
            public CfgdDriverUpdateCmd getCommand()
            {
                return rsp;
            }
            
            @Override
            public ByteBuffer[] getResponseBuffers(int length)
            {
                return new ByteBuffer[]{Struct.allocate(length)};
            }
            
            @Override
            protected void setResponse(ByteBuffer[] response)
            {
                // Only the first buffer is wrapped, because getResponseBuffers above hands out
                // exactly one.
                rsp = CfgdDriverUpdateCmd.wrap(response[0]);
                super.setResponse(response);
            }
            
            @Override
            public CfgdDriverUpdateCmd getResponse()
            {
                // The inherited result, which is the ProtocolTask command, is discarded, and the
                // wrapped reply is returned instead.
                super.getResponse();
                return rsp;
            }
        };
    }
    
    /**
     * Reply handling depends on the command's opcode, read once at construction. For op 1 the
     * reply goes into a new buffer wrapped as a separate CfgdNotifyCmd; otherwise it goes into the
     * command buffer as in DefaultTask.
     */
    private static final class NotifyTask extends DefaultTask<CfgdNotifyCmd>
    {
        private final short op;
        private CfgdNotifyCmd response;
        
        private NotifyTask(CfgdNotifyCmd cmd)
        {
            super(18, cmd);
            op = cmd.getOpCode();
        }
        
        @Override
        public ByteBuffer[] getResponseBuffers(int length)
        {
            if (op == 1)
            {
                ByteBuffer struct = Struct.allocate(length);
                // The field is set here, when buffers are requested, so for op 1 getResponse
                // returns null until this has run.
                response = CfgdNotifyCmd.wrap(struct);
                return new ByteBuffer[]{struct};
            }
            else
            {
                return super.getResponseBuffers(length);
            }
        }
        
        @Override
        public CfgdNotifyCmd getResponse()
        {
            // The local shadows the field; for op 1 the inherited value is ignored.
            CfgdNotifyCmd response = super.getResponse();
            return op == 1 ? this.response : response;
        }
    }
    /**
     * @see CfgdNotifyCmd#newGetCmd()
     */
    public static DefaultTask<CfgdNotifyCmd> getNotificationConfig()
    {
        CfgdNotifyCmd cmd = CfgdNotifyCmd.newGetCmd();
        return new NotifyTask(cmd);
    }
    /**
     * @see CfgdNotifyCmd#newSetCmd(String)
     */
    public static DefaultTask<CfgdNotifyCmd> setNotificationConfig(String xml)
    {
        CfgdNotifyCmd cmd = CfgdNotifyCmd.newSetCmd(xml);
        return new NotifyTask(cmd);
    }
    /**
     * @see CfgdNotifyCmd#newTestCmd(String)
     */
    public static DefaultTask<CfgdNotifyCmd> testNotificationConfig(String xml)
    {
        CfgdNotifyCmd cmd = CfgdNotifyCmd.newTestCmd(xml);
        return new NotifyTask(cmd);
    }
    
    /**
     * @return the retrieved or saved response data if the task has completed
     */
    public S getResponse()
    {
        // Returns the command struct because the default response buffers begin with the command's
        // own buffer, so the reply is read into it.
        return super.getCommand();
    }
    
    @Override
    public ByteBuffer[] getRequestBuffers()
    {
        return new ByteBuffer[]{cmd.getBuffer()};
    }

    @Override
    public ByteBuffer[] getResponseBuffers(int length)
    {
        // Reuses the command buffer for the reply. For example, with 64 bytes remaining and a
        // length of 100, the reply is split over the command buffer and a new 36-byte buffer. With
        // position 0 and a length of 40, the limit is cut to 40, so exactly 40 bytes are read.
        ByteBuffer data = cmd.getBuffer();
        if(length > data.remaining())
        {
            return new ByteBuffer[]{data, Struct.allocate(length - data.remaining())}; 
        }
        else
        {
            if(data.remaining() > length)
                data.limit(length);
            return new ByteBuffer[]{data};
        }
    }
}
