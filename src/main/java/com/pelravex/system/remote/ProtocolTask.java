/*
 * Base for one remote operation: it holds the opcode and an optional command structure, hands out
 * a process-wide task tag, and defines the hooks through which ProtocolProvider gets request
 * buffers, receives response buffers and reports the reply to the task.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for all tasks that can be executed on a remote system.
 *
 * @param <S> the command structure type.
 */
public abstract class ProtocolTask<S extends Struct<S>>
{
    /**
     * Starts at 1, so the tags it hands out are nonzero until the counter wraps; the reader treats
     * tag 0 as untagged.
     */
    private static final AtomicInteger TT_GENERATOR = new AtomicInteger(1);
    private final int taskTag = TT_GENERATOR.getAndIncrement();
    private final S cmd;
    private final int opcode;

    /**
     *
     * @param opcode the command's opcode.
     */
    ProtocolTask (int opcode)
    {
        this(opcode, null);
    }

    /**
     *
     * @param opcode the command's opcode.
     * @param cmd the command object, may be null.
     */
    ProtocolTask (int opcode, S cmd)
    {
        this.opcode = opcode;
        this.cmd = cmd;
    }

    public final int getOpCode () {
        return opcode;
    }
    
    /**
     * Returns the task tag.
     *
     * @return a unique value.
     */
    public final int getTaskTag() {
        return taskTag;
    }
    
    /**
     * Gets the command object.
     *
     * @return the command object required to perform the operation.
     */
    public S getCommand() {
        return cmd;
    }
    
    /**
     * The buffers are written from their current positions, and the total of their remaining bytes
     * becomes the packet's payload length.
     */
    public abstract ByteBuffer[] getRequestBuffers();
    /**
     * Receives the payload length announced in the reply header; the provider reads into the
     * returned buffers and only warns if their remaining space differs from length.
     */
    public abstract ByteBuffer[] getResponseBuffers(int length);

    protected void setResponse(Throwable thrown) {
        System.err.printf("Response to %s is %s%n", getClass().getSimpleName(), thrown.toString());
    }
    /**
     * Flips each filled buffer so it can be read from the start; e.g. 8 bytes received gives
     * position 0 and limit 8.
     */
    protected void setResponse(ByteBuffer[] response) {
        int count = 0;
        for (ByteBuffer bb : response) {
            count += bb.flip().remaining();
        }
        System.err.printf("Response to %s is %d bytes%n", getClass().getSimpleName(), count);
    }

    @Override
    public String toString() {
        if (cmd != null) {
            return getClass().getName()+"<"+cmd.getClass().getSimpleName()+">@"+Integer.toHexString(hashCode());
        }

        return super.toString();
    }
}
