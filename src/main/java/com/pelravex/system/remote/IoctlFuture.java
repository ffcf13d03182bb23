/*
 * Adapts a task's Future so callers receive the ioctl buffer instead of the task. Waiting, status
 * checks and cancellation are all forwarded to the wrapped future.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A Future yielding the IOCTL buffer once the underlying task completes.
 */
class IoctlFuture implements Future<ByteBuffer> {

    private final Future<? extends ProtocolTask<?>> task;
    private final ByteBuffer ioctl;

    static <V extends Struct<V>> Future<ByteBuffer> newInstance(Future<? extends ProtocolTask<V>> task, ByteBuffer ioctl) {
        return new IoctlFuture(task, ioctl);
    }
    
    private IoctlFuture(Future<? extends ProtocolTask<?>> task, ByteBuffer ioctl) {
        this.task = task;
        this.ioctl = ioctl;
    }

    @Override
    public ByteBuffer get() throws ExecutionException, InterruptedException {
        // The task's own result is discarded; any ExecutionException or interrupt from it
        // propagates, and on success the buffer passed at creation is returned as is.
        task.get();
        return ioctl;
    }

    @Override
    public ByteBuffer get(long time, TimeUnit unit) throws ExecutionException, TimeoutException, InterruptedException {
        task.get(time, unit);
        return ioctl;
    }

    @Override
    public boolean isDone() {
        return task.isDone();
    }

    @Override
    public boolean isCancelled() {
        return task.isCancelled();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return task.cancel(mayInterruptIfRunning);
    }

}
