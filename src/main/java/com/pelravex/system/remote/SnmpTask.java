/*
 * Describes one SNMP configuration request for the remote protocol. The static factories pick an
 * opcode from 33 to 37 and, for set and test, wrap the XML in a CfgdSnmpArgs input structure. The
 * superclass drives the exchange by asking for request and response buffers, and setResponse
 * decodes the first response buffer into the result that getResult exposes.
 */
package com.pelravex.system.remote;

/**
 * A remote task that is dispatched to perform SNMP services.
 */
public class SnmpTask
    extends ProtocolTask<CfgdSnmpArgs> {

    private final CfgdSnmpArgs args;
    private CfgdSnmpArgs result;

    private SnmpTask(final int opcode, final CfgdSnmpArgs args) {
        super(opcode, args);
        this.args = args;
    }

    public static SnmpTask getSnmpConfig() {
        return new SnmpTask(33, null);
    }

    public static SnmpTask setSnmpConfig(final int generation, final String xml) {
        return new SnmpTask(34, CfgdSnmpArgs.newInput(generation, xml));
    }

    public static SnmpTask testSnmpConfig(final String xml) {
        // Test requests always carry generation 0; only set takes a generation from the caller.
        return new SnmpTask(35, CfgdSnmpArgs.newInput(0, xml));
    }

    public static SnmpTask getSnmpStatus() {
        return new SnmpTask(36, null);
    }

    public static SnmpTask getSnmpDefaultConfig() {
        return new SnmpTask(37, null);
    }

    @Override
    public java.nio.ByteBuffer[] getRequestBuffers() {
        // Tasks built without arguments send no payload buffers.
        if (args != null) {
            return new java.nio.ByteBuffer[]{args.getBuffer()};
        } else {
            return new java.nio.ByteBuffer[0];
        }
    }

    @Override
    public java.nio.ByteBuffer[] getResponseBuffers(final int length) {
        // Response buffers come from Struct.allocate, so the reply is read little-endian. A length
        // of zero or less means no body and leaves the result unset.
        if (length > 0) {
            return new java.nio.ByteBuffer[]{Struct.allocate(length)};
        } else {
            return new java.nio.ByteBuffer[0];
        }
    }

    @Override
    protected void setResponse(final java.nio.ByteBuffer[] response) {
        // The result is decoded before delegating to the superclass. An empty response leaves any
        // earlier result unchanged, which is null for a new task.
        if (response.length > 0) {
            result = CfgdSnmpArgs.newOutput(response[0]);
        }
        super.setResponse(response);
    }

    /**
     * Returns the result of this SNMP transaction.
     *
     * @return the SNMP result, or {@code null} if this task is not complete
     */
    public CfgdSnmpArgs getResult() {
        return result;
    }

    @Override
    public String toString() {
        switch (super.getOpCode()) {
            case 33:
                return "SNMP GET";
            case 34:
                return "SNMP SET";
            case 35:
                return "SNMP TEST";
            case 36:
                return "SNMP STATUS";
            case 37:
                return "SNMP DEFAULT";
            default:
                return super.toString();
        }
    }
}
