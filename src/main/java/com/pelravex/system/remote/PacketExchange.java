/*
 * A future that represents one request and its reply. Running it only starts the write. The result
 * is set later from outside by whoever receives the reply, so get blocks until that happens. A
 * write that throws IOException completes the future at once with that exception. The newInstance
 * variant runs a supplied action instead of a write, which registers an exchange with nothing
 * sent.
 */
package com.pelravex.system.remote;

import java.io.IOException;
import java.util.concurrent.FutureTask;

/**
 * One request and its reply. run() only writes the request; the reader thread completes the
 * exchange through set or setException once the reply or an error arrives.
 *
 * @param <T> the task type delivered as the result.
 */
abstract class PacketExchange<T> extends FutureTask<T>
{
    /**
     * The protocol task this exchange carries; its type argument is the type delivered as the
     * result.
     */
    final ProtocolTask<?> task;

    PacketExchange(ProtocolTask<?> task)
    {
        // The wrapped runnable does nothing and is never what finishes the future, because run is
        // overridden below; completion comes only from set or setException.
        super(new Runnable() { public void run() {} }, null);
        this.task = task;
    }

    abstract void startWrite()
        throws IOException;

    @Override
    public void run()
    {
        try {
            startWrite();
        } catch (IOException ioe) {
            // Completing here makes a waiter on get see the failure wrapped in ExecutionException
            // instead of waiting for a reply that will never come.
            setException(ioe);
        }
    }

    // Redeclared so the provider, in this package, can complete the exchange.
    @Override
    protected void set(T v)
    {
        super.set(v);
    }

    @Override
    protected void setException(Throwable t)
    {
        super.setException(t);
    }

    /**
     * @param startWrite run in place of a write, e.g. for a reply the agent sends unasked.
     */
    static <T extends ProtocolTask<?>> PacketExchange<T> newInstance(final Runnable startWrite, T task)
    {
        return new PacketExchange<T>(task)
        {
            @Override
            void startWrite()
            {
                // No IOException can arise here, so run never completes the exchange by itself in
                // this variant.
                startWrite.run();
            }
        };
    }
}
