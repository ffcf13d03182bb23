/*
 * Channel-like handle on a file held open on the remote host, identified by fd and transferred in
 * chunks of at most xferSize bytes. read and write split the caller's buffer into segment views
 * and dispatch one file task per segment under the write lock. They then downgrade to the read
 * lock while awaiting the replies in order, advancing position and growing size by the amounts the
 * server reports. closeLock and the open flag ensure close sends the remote close at most once,
 * and finalize closes a handle left open. Interrupts during a transfer close the handle and raise
 * ClosedByInterruptException.
 */
package com.pelravex.system.remote;

import com.pelravex.service.file.RemoteFile;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.NonWritableChannelException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class RemoteFileImpl implements RemoteFile {
    /**
     * The write lock makes the open check and queuing of one call's segments atomic against other
     * reads, writes and delete. Reads and writes then hold the read lock while awaiting replies,
     * so delete waits for them, while implCloseChannel's read lock only waits out dispatching.
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final Object closeLock = new Object();
    private volatile boolean open = true;
    /**
     * Starts as the size passed in and grows whenever a transfer ends past it.
     */
    private volatile long size;
    private volatile long position = 0;

    private final short fd;
    private final boolean writable;
    private final boolean readable;
    private final int xferSize;
    private final ProtocolProvider provider;
    private final RemoteFile.Location location;
    private final String filename;

    RemoteFileImpl(final ProtocolProvider provider,
            RemoteFile.Location location,
            String filename, boolean readable, boolean writable,
            int xferSize, long size, short fd) {
        this.filename = filename;
        this.provider = provider;
        this.readable = readable;
        this.writable = writable;
        this.xferSize = xferSize;
        this.size = size;
        this.fd = fd;
        this.location = location;
    }

    /**
     * Maps the wire directory code: 0 to TEMP, 1 to SUPPORT_ARCHIVE, anything else to UNKNOWN. The
     * reverse mapping below throws IllegalArgumentException for any other location.
     */
    static RemoteFile.Location getLocation(final int dir) {
        switch (dir) {
            case 0: return RemoteFile.Location.TEMP;
            case 1: return RemoteFile.Location.SUPPORT_ARCHIVE;
            default: return RemoteFile.Location.UNKNOWN;
        }
    }

    static int getLocation(final RemoteFile.Location dir) {
        switch (dir) {
            case TEMP: return 0;
            case SUPPORT_ARCHIVE: return 1;
            default:
                throw new IllegalArgumentException(dir.toString());
        }
    }

    /**
     * Sets the interrupt flag around close so implCloseChannel dispatches the close without
     * waiting for the reply. The flag is cleared afterwards only if this method set it.
     */
    protected void finalize() throws Throwable {
        if (isOpen()) {
            boolean interrupted = Thread.currentThread().isInterrupted();
            if (!interrupted) {
                Thread.currentThread().interrupt();
            }
            close();
            if (!interrupted) {
                Thread.currentThread();
                Thread.interrupted(); // clear the flag set above
            }
        }

        super.finalize();
    }

    public final boolean isOpen() {
        return open;
    }

    /**
     * Flipping open under closeLock means only the first caller sends the remote close, and later
     * calls return at once.
     */
    public final void close() throws IOException {
        synchronized (closeLock) {
            if (open) {
                open = false;
                implCloseChannel();
            }
        }
    }

    public long getSize() {
        return size;
    }

    public long getPosition() {
        return position;
    }

    public RemoteFile.Location getLocation() {
        return location;
    }

    public String getName() {
        return filename;
    }

    public int read(final ByteBuffer data) throws IOException {
        //position and size aren't protected, so check for EOF
        if (position >= size) {
            return -1;
        }

        rwl.writeLock().lock();
        List<Future<FileTask<CfgdFileIoCmd>>> queued;
        try {
            if (!isOpen()) {
                throw new ClosedChannelException();
            }

            if (!readable) {
                throw new NonReadableChannelException();
            }

            int packets = (data.remaining() + xferSize - 1) % xferSize;
            queued = new ArrayList<Future<FileTask<CfgdFileIoCmd>>>(packets);
            // For reads, segment caps the request at size - position + xferSize. With size 1000,
            // position 900, xferSize 256 and a 4096-byte buffer, it asks for min(4096, 356) = 356
            // bytes in two segments of 256 and 100.
            ByteBuffer[] segments = segment(data, true);

            for (int i = 0; i < segments.length; ++i) {
                queued.add(provider.dispatch(FileTask.read(fd, segments[i])));
            }
            // The read lock is taken before the write lock is released, so no delete can slip in
            // between dispatching and waiting.
            rwl.readLock().lock();
        } finally {
            rwl.writeLock().unlock();
        }

        try {
            int total = 0;
            // Replies are consumed in dispatch order, and each reported amount advances both
            // position and the caller's buffer. With position 900, size 1000 and 256 transferred,
            // size and position both become 1156. A read that moves no bytes returns -1.
            for (Future<FileTask<CfgdFileIoCmd>> task : queued) {
                FileTask<CfgdFileIoCmd> packet = task.get();

                int transferred = packet.getCommand().getAmount();
                total += transferred;
                if (position + transferred > size) {
                    size = position + transferred;
                    position = size;
                } else {
                    position += transferred;
                }

                //Adjust the local buffer
                data.position(data.position() + transferred);
            }

            return (total != 0) ? total : -1;
        } catch (ExecutionException ee) {
            // When a segment fails, unfinished segments are cancelled without interrupting. The
            // cause is rethrown as its own type, with a CfgdException wrapped in an IOException.
            for (Future<FileTask<CfgdFileIoCmd>> task : queued) {
                task.cancel(false);
            }

            Throwable cause = ee.getCause();
            if (cause instanceof CfgdException) {
                CfgdException e = (CfgdException)cause;
                throw (IOException) new IOException(cause.getMessage()).initCause(cause);
            } else if (cause instanceof IOException) {
                throw (IOException)cause;
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            } else if (cause instanceof Error) {
                throw (Error)cause;
            } else {
                throw new UndeclaredThrowableException(cause);
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            // An interrupt closes the handle before ClosedByInterruptException is thrown, as that
            // exception implies a closed channel.
            close();
            throw (IOException) new ClosedByInterruptException().initCause(ie);
        } finally {
            rwl.readLock().unlock();
        }
    }

    /**
     * Same pipeline as read, but the segments cover the whole remaining buffer and
     * completeInterruptibly awaits each reply. A CfgdException is reported as IOException, and
     * zero bytes moved returns 0.
     */
    public int write(final ByteBuffer data) throws IOException {
        rwl.writeLock().lock();
        List<Future<FileTask<CfgdFileIoCmd>>> queued;
        try {
            if (!isOpen()) {
                throw new ClosedChannelException();
            }

            if (!writable) {
                throw new NonWritableChannelException();
            }

            ByteBuffer[] segments = segment(data, false);
            queued = new ArrayList<Future<FileTask<CfgdFileIoCmd>>>(segments.length);

            for (int i = 0; i < segments.length; ++i) {
                queued.add(provider.dispatch(FileTask.write(fd, segments[i])));
            }
            rwl.readLock().lock();
        } finally {
            rwl.writeLock().unlock();
        }

        int total = 0;
        try {
            for (Future<FileTask<CfgdFileIoCmd>> task : queued) {
                FileTask<CfgdFileIoCmd> packet = provider.completeInterruptibly(task);

                int transferred = packet.getCommand().getAmount();
                total += transferred;
                if (position + transferred > size) {
                    size = position + transferred;
                    position = size;
                } else {
                    position += transferred;
                }

                //Adjust the local buffer
                data.position(data.position() + transferred);
            }

            return total;
        } catch (CfgdException e) {
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            close();
            throw (IOException) new ClosedByInterruptException().initCause(ie);
        } finally {
            rwl.readLock().unlock();
        }
    }

    /**
     * Holds the write lock while waiting for the reply, so pending reads and writes finish first.
     * Success marks the handle closed without sending a file close. An interrupt also marks it
     * closed and returns normally with the interrupt flag restored.
     */
    public void delete() throws IOException {
        rwl.writeLock().lock();
        try {
            provider.dispatch(FileTask.delete(fd)).get();
            open = false;
        } catch (ExecutionException ee) {
            Throwable cause = ee.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            throw (IOException) new IOException(String.valueOf(cause)).initCause(cause);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            open = false;
        } finally {
            rwl.writeLock().unlock();
        }
    }

    /**
     * Returns views of at most xferSize bytes each over the buffer's remaining bytes. They share
     * content with the buffer but have their own positions, so filling them does not move the
     * caller's buffer. For example, 600 bytes with xferSize 256 give chunks of 256, 256 and 88.
     * The single-chunk case returns a limited duplicate rather than a slice, so its indices stay
     * those of the buffer.
     */
    private ByteBuffer[] segment(final ByteBuffer buffer, final boolean read) {
        int remaining = buffer.remaining();
        if (read) {
            remaining = (int) Math.min(remaining, size - position + xferSize);
        }

        System.err.printf("There are %d bytes remaining to be transferred.  " +
                "(Buf=%d, size=%d, pos=%d, xferSize=%d%n",
                remaining, buffer.remaining(), size, position, xferSize);

        if (remaining <= xferSize) {
            ByteBuffer[] segments = { (ByteBuffer) buffer.duplicate().limit(buffer.position() + remaining) };
            return segments;
        }

        ByteBuffer view = buffer.duplicate();
        int count = (remaining + xferSize - 1) / xferSize;
        ByteBuffer[] segments = new ByteBuffer[count];
        for (int i = 0; i < segments.length; ++i) {
            view.limit(view.position() + Math.min(remaining, xferSize));
            segments[i] = view.slice();
            System.err.printf("Segmented view (P:%d,L:%d,C:%d)%n",
                    segments[i].position(),
                    segments[i].limit(),
                    segments[i].capacity());
            view.position(view.limit());
            remaining -= xferSize;
        }

        return segments;
    }

    /**
     * Dispatches under the read lock, so it waits only for a read or write that is still queuing
     * segments. It awaits the reply only when the thread is not interrupted, and a failed reply is
     * not reported to the caller.
     */
    private void implCloseChannel() throws IOException {
        Future<FileTask<CfgdFileCloseCmd>> task;
        rwl.readLock().lock();
        try {
            task = provider.dispatch(FileTask.close(fd));
        } finally {
            rwl.readLock().unlock();
        }

        if (!Thread.currentThread().isInterrupted()) {
            try {
                FileTask packet = task.get();
            } catch (ExecutionException ee) {
                ee.getCause();
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
