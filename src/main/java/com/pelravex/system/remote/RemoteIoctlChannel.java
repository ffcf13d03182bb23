/*
 * Runs ioctl requests on a remote host asynchronously. A subclass builds the request task from the
 * caller's buffer, and the provider dispatches it and returns a Future. That Future is wrapped
 * together with the same buffer, so callers get their own buffer back when the task finishes.
 * Completion goes through asyncComplete, which waits through the provider and turns interrupts and
 * remote errors into I/O exceptions.
 */
package com.pelravex.system.remote;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

abstract class RemoteIoctlChannel<S extends Struct<S>> implements AsyncIoctlChannel {
    private final ProtocolProvider  provider;

    RemoteIoctlChannel(ProtocolProvider provider) {
        this.provider = provider;
    }

    public AsyncIoctlTask asyncIoctl(ByteBuffer arg) throws IOException {
        return wrapTask(provider.dispatch(newTask(arg)), arg);
    }

    public ByteBuffer asyncComplete(AsyncIoctlTask task) throws IOException, IoctlException {
        // Only tasks returned by this class's asyncIoctl can be passed here; any other
        // AsyncIoctlTask fails the cast.
        return ((IoctlTaskImpl<?>) task).complete();
    }

    protected abstract IoctlTask<S> newTask(ByteBuffer arg);

    private <S extends Struct<S>> IoctlTaskImpl<S> wrapTask(Future<IoctlTask<S>> task, ByteBuffer output) {
        return new IoctlTaskImpl<S>(provider, task, output);
    }

    private static class IoctlTaskImpl<S extends Struct<S>> implements AsyncIoctlTask {
        private final Future<IoctlTask<S>>  innerTask;
        private final ByteBuffer            output;
        private final ProtocolProvider      provider;

        IoctlTaskImpl(ProtocolProvider provider, Future<IoctlTask<S>> task, ByteBuffer output) {
            this.innerTask = task;
            this.output = output;
            this.provider = provider;
        }

        public boolean cancel(boolean mayInterruptIfRunning) {
            return innerTask.cancel(mayInterruptIfRunning);
        }

        public boolean isCancelled() {
            return innerTask.isCancelled();
        }

        public boolean isDone() {
            return innerTask.isDone();
        }

        /**
         * Waits for the remote task and drops its result; the value returned is the buffer handed
         * to asyncIoctl.
         */
        public ByteBuffer get() throws InterruptedException, ExecutionException, CancellationException {
            innerTask.get();
            return output;
        }

        public ByteBuffer get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException,
                ExecutionException, CancellationException {
            innerTask.get(timeout, unit);
            return output;
        }

        ByteBuffer complete() throws IOException, IoctlException {
            try {
                // The provider does the waiting; a CfgdException it throws is rewrapped below as
                // IoctlException.
                provider.completeInterruptibly(innerTask);
                return output;
            } catch (InterruptedException ie) {
                // If the thread was interrupted, the request can't be completed.
                innerTask.cancel(false);
                // InterruptedIOException has no constructor that takes a cause, so the
                // InterruptedException is attached with initCause.
                InterruptedIOException iioe = new InterruptedIOException();
                iioe.initCause(ie);
                throw iioe;
            } catch (CfgdException cfgde) {
                throw new IoctlException(cfgde.getMessage(), cfgde);
            }
        }
    }
}
