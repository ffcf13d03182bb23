/*
 * Builds discovery commands from the values 1, 3 and 5 (the first also with flags 1) and sends
 * them under opcode 3. When the reply is longer than the command buffer, the overflow buffer is
 * wrapped as a CfgdSysObj and exposed through getPayload.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * Sub typing a DefaultTask to expose the CfgdSysObj carried in the second response buffer.
 */
class DiscoveryTask extends DefaultTask<CfgdDiscoveryCmd>
{    
    private DiscoveryTask(CfgdDiscoveryCmd cmd)
    {
        super(3, cmd);
    }

    public static DiscoveryTask open()
    {
        CfgdDiscoveryCmd cmd = CfgdDiscoveryCmd.newInstance((short) 1).setFlags((short) 1);
        return new DiscoveryTask(cmd);
    }

    public static DiscoveryTask next()
    {
        CfgdDiscoveryCmd cmd = CfgdDiscoveryCmd.newInstance((short) 3);
        return new DiscoveryTask(cmd);
    }

    public static DiscoveryTask close()
    {
        CfgdDiscoveryCmd cmd = CfgdDiscoveryCmd.newInstance((short) 5);
        return new DiscoveryTask(cmd);
    }

    @Override
    public ByteBuffer[] getResponseBuffers(int length)
    {
        return super.getResponseBuffers(length);
    }
    
    private CfgdSysObj so = null;
    
    @Override
    protected void setResponse(ByteBuffer[] response)
    {
        // A second buffer exists only when DefaultTask.getResponseBuffers found the reply longer
        // than the command buffer; otherwise so stays null.
        if(response.length > 1)
            so = CfgdSysObj.wrap(response[1]);
        super.setResponse(response);
    }
    
    /**
     * @return the system object, if available, for the responding host
     */
    public CfgdSysObj getPayload()
    {
        return so;
    }
}
