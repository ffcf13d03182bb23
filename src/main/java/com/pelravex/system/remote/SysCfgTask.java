package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * Gets, sets or resets the system configuration.
 */
public class SysCfgTask extends ProtocolTask<CfgdSysCfgArgs> {
    private final CfgdSysCfgArgs args;

    private CfgdSysCfgArgs result;

    /**
     * args holds the same object passed to super; a null args means the request carries no
     * payload.
     */
    private SysCfgTask(int opCode, CfgdSysCfgArgs input) {
        super(opCode, input);
        args = input;
    }

    /**
     * Creates a new task to get the system configuration.
     * 
     * @return the task instance.
     */
    public static SysCfgTask getSystemConfig() {
        return new SysCfgTask(40, null);
    }

    /**
     * Creates a new task to get a new system configuration based on the input XML.
     * 
     * @param xml the XML document.
     * @return the task instance.
     */
    public static SysCfgTask getSystemConfig(String xml) {
        // A null XML falls back to the plain get with no payload; otherwise the XML is sent with
        // generation 0.
        if (xml != null)
            return new SysCfgTask(40, CfgdSysCfgArgs.newInput(0, xml));

        return getSystemConfig();
    }

    /**
     * Creates a new task to set the system configuration based on the input.
     * 
     * @param generation the configuration generation.
     * @param xml the configuration XML document.
     * @return the task instance.
     */
    public static SysCfgTask setSystemConfig(int generation, String xml) {
        return new SysCfgTask(41, CfgdSysCfgArgs.newInput(generation, xml));
    }

    /**
     * Creates a new task to get the system defaults.
     * 
     * @return the task instance.
     */
    public static SysCfgTask getSystemDefaultConfig() {
        return new SysCfgTask(42, null);
    }

    @Override
    public ByteBuffer[] getRequestBuffers() {
        // Get and default tasks have null args, so they send no request buffers.
        if (args != null) return new ByteBuffer[]{args.getBuffer()};

        return new ByteBuffer[0];
    }

    @Override
    public ByteBuffer[] getResponseBuffers(int datasize) {
        // A size of zero or less asks for no response buffers, so no result is decoded.
        if (datasize > 0) return new ByteBuffer[]{Struct.allocate(datasize)};

        return new ByteBuffer[0];
    }

    @Override
    protected void setResponse(ByteBuffer[] buffers) {
        // Only the first buffer is decoded; with no buffers, result stays null.
        if (buffers.length > 0) result = CfgdSysCfgArgs.newOutput(buffers[0]);

        super.setResponse(buffers);
    }

    public CfgdSysCfgArgs getResult() {
        return result;
    }

    @Override
    public String toString() {
        // These cases must match the op codes passed by the factory methods; any other code uses
        // the parent's text.
        switch (super.getOpCode()) {
            case 40: return "SYSCFG GET";
            case 41: return "SYSCFG SET";
            case 42: return "SYSCFG DEFAULT";

            default: return super.toString();
        }
    }
}
