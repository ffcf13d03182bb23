/*
 * Builds remote file commands (open, resolve, read, write, close, delete, stat, statfs) as tasks
 * that each carry an opcode and a command struct, and serves as the Future a caller waits on.
 * getRequestBuffers supplies what is sent. getResponseBuffers(length) supplies where a reply of
 * that many bytes is scattered, normally the command's own buffer. setResponse then marks the task
 * complete and wakes threads blocked in get(), which return that same command.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Represents a remote file system stream I/O operation on a
 * {@link ProtocolProvider}.
 */
public class FileTask<S extends Struct<S>> extends ProtocolTask<S> implements Future<S> {

    /**
     * The same struct handed to the superclass; its buffer is both sent and overwritten by the
     * reply, and get() returns it.
     */
    private final S cmd;
    
    private FileTask(int opcode, S s) {
        super(opcode, s);
        this.cmd = s;
    }
    
    /**
     * Opens in location 0; see the three-argument form.
     */
    public static FileTask<CfgdFileOpenCmd> open(String name, short mode) {
        return open(0, name, mode);
    }
    
    public static FileTask<CfgdFileOpenCmd> open(int dir, String name, short mode) {
        // The transfer size is fixed at 64 * 1024 = 65536 bytes, and the task uses opcode 8.
        CfgdFileOpenCmd cmd = CfgdFileOpenCmd.newInstance(name, mode)
                                             .setTransferSize(64 * 1024)
                                             .setLocation(dir);
        return new FileTask<CfgdFileOpenCmd>(8, cmd);
    }
    
    /**
     * Opcode 13 by name within location dir; the fd overload below builds the same opcode from a
     * file id instead.
     */
    public static FileTask<CfgdFileDeleteCmd> resolve(int dir, String name) {
        CfgdFileDeleteCmd cmd = CfgdFileDeleteCmd.newInstance(name).setLocation(dir);
        return new FileTask<CfgdFileDeleteCmd>(13, cmd);
    }
    
    public static FileTask<CfgdFileDeleteCmd> resolve(short fd) {
        CfgdFileDeleteCmd cmd = CfgdFileDeleteCmd.newInstance(fd);
        return new FileTask<CfgdFileDeleteCmd>(13, cmd);
    }

    /**
     * Read and write share opcode 10 and differ only in the op stored in the command, 1 for read
     * and 2 for write, which FileIoTask checks to pick its buffers.
     */
    public static FileTask<CfgdFileIoCmd> read(short fd, ByteBuffer dst) {
        CfgdFileIoCmd cmd = CfgdFileIoCmd.newInstance(fd, (short) 1);
        return new FileIoTask(cmd, dst);
    }

    public static FileTask<CfgdFileIoCmd> write(short fd, ByteBuffer src) {
        CfgdFileIoCmd cmd = CfgdFileIoCmd.newInstance(fd, (short) 2);
        return new FileIoTask(cmd, src);
    }

    public static FileTask<CfgdFileCloseCmd> close(short fd) {
        CfgdFileCloseCmd cmd = CfgdFileCloseCmd.newInstance(fd);
        return new FileTask<CfgdFileCloseCmd>(9, cmd);
    }
    
    /**
     * Delete uses opcode 14 both by file id and by name; the name-only form defaults to location
     * 0.
     */
    public static FileTask<CfgdFileDeleteCmd> delete(short fd) {
        CfgdFileDeleteCmd cmd = CfgdFileDeleteCmd.newInstance(fd);
        return new FileTask<CfgdFileDeleteCmd>(14, cmd);
    }

    public static FileTask<CfgdFileDeleteCmd> delete(String name) {
        return delete(0, name);
    }

    public static FileTask<CfgdFileDeleteCmd> delete(int dir, String name) {
        CfgdFileDeleteCmd cmd = CfgdFileDeleteCmd.newInstance(name).setLocation(dir);
        return new FileTask<CfgdFileDeleteCmd>(14, cmd);
    }
    
    public static FileTask<CfgdFileStatCmd> stat(short fd) {
        CfgdFileStatCmd cmd = CfgdFileStatCmd.newInstance(fd);
        return new FileTask<CfgdFileStatCmd>(15, cmd);
    }
    
    public static FileTask<CfgdFileSysInfoCmd> statfs() {
        CfgdFileSysInfoCmd cmd = CfgdFileSysInfoCmd.newInstance();
        return new FileTask<CfgdFileSysInfoCmd>(16, cmd);
    }

    @Override
    public ByteBuffer[] getRequestBuffers() {
        return new ByteBuffer[] { cmd.getBuffer() };
    }
    
    @Override
    public ByteBuffer[] getResponseBuffers(int length) {
        // Example: the buffer has 40 bytes remaining. A 52-byte reply gets the buffer plus a fresh
        // 12-byte buffer that absorbs the surplus. A 30-byte reply gets the buffer with its limit
        // set to 30. Exactly 40 uses the buffer as is.
        ByteBuffer data = cmd.getBuffer();
        if (length > data.remaining()) {
            return new ByteBuffer[] { data, Struct.allocate(length - data.remaining()) };
        } 
        else if (data.remaining() > length) {
            data.limit(length);
        }
        return new ByteBuffer[] { data };
    }
    
    @Override
    public String toString() {
        // Only opcodes 8, 9 and 14 get a name here; all others, including 13, 15 and 16, fall back
        // to the superclass text.
        switch (getOpCode()) {
        case 8:
            return "fopen()";
        case 9:
            return "fclose()";
        case 14:
            return "unlink()";
        }
        return super.toString();
    }
    
    /**
     * Read/write task whose data is the caller's buffer: on read it is filled from its position
     * on, and on write it is sent from its position on.
     */
    private static final class FileIoTask extends FileTask<CfgdFileIoCmd> {

        private final ByteBuffer data;
        private final CfgdFileIoCmd cmd;
        
        FileIoTask(CfgdFileIoCmd cmd, ByteBuffer data) {
            super(10, cmd);
            this.cmd = cmd;
            this.data = data;
        }
        
        @Override
        public ByteBuffer[] getRequestBuffers() {
            // The amount is reset from data.remaining() every time the request is built, so the
            // command asks for exactly what the buffer holds; the read path below relies on this
            // value.
            cmd.setAmount(data.remaining());
            // A write sends the header followed by the data; a read sends only the header.
            if (cmd.getOp() == 2) 
                return new ByteBuffer[] { cmd.getBuffer(), data };
            return super.getRequestBuffers();
        }
        
        @Override
        public ByteBuffer[] getResponseBuffers(int length) {
            // only READ needs special treatment
            if (cmd.getOp() == 1) {
                // xfer is the amount asked for in the request; the data buffer is capped so it
                // takes at most that many bytes.
                int xfer = cmd.getAmount();
                data.limit(data.position() + xfer);
                ByteBuffer cmdData = cmd.getBuffer();
                if (length > cmdData.remaining()) {
                    // Example with a 32-byte header and xfer 100: a 140-byte reply gives slop 8,
                    // so a warning is printed and an extra 8-byte buffer takes the surplus. A
                    // 120-byte reply gives slop -12, so the data limit drops by 12 and only 88
                    // bytes go into it.
                    int slop = length - cmdData.remaining() - xfer;
                    if (slop > 0) {
                        System.err.printf("WARNING: Read returned %d more bytes than asked for%n", slop);
                        return new ByteBuffer[] { cmdData, data, Struct.allocate(slop) };
                    } else if (slop < 0) {
                        data.limit(data.limit() + slop);
                    }
                    return new ByteBuffer[] { cmdData, data };
                }
                else if (cmdData.remaining() > length) {
                    cmdData.limit(length);
                }
                return new ByteBuffer[] { cmdData };
            }
            return super.getResponseBuffers(length);
        }
        
        @Override
        public String toString() {
            final int op = cmd.getOp();
            int size = cmd.getAmount();
            // Before getRequestBuffers runs, the amount may still be 0, so the buffer's remaining
            // count is shown instead.
            if (size == 0) size = data.remaining();
            
            if (op == 2)
                return String.format("fwrite() %d bytes to %d", size, cmd.getFileId());
            else if (op == 1)
                return String.format("fread() %d bytes from %d", size, cmd.getFileId());
            return super.toString();
        }
        
    }

    @Override
    public S getCommand() {
        return cmd;
    }

    /**
     * Does nothing and always reports false.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    private enum State {
        RUNNING,
        CANCELLED,
        DONE
    };
    /**
     * done is the wait condition, read and written only under lock; state mirrors it as a volatile
     * so isDone and isCancelled need no lock.
     */
    private boolean done = false;
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();
    /**
     * Failure passed to setResponse(Throwable); get() rethrows it wrapped in ExecutionException.
     */
    protected Throwable thrown;
    private volatile State state = State.RUNNING;

    @Override
    public final boolean isCancelled() {
        return state == State.CANCELLED;
    }

    @Override
    public final boolean isDone() {
        return state == State.CANCELLED || state == State.DONE;
    }

    @Override
    public final S get() throws InterruptedException, ExecutionException {
        lock.lock();
        try {
            // The loop guards against spurious wakeups; only the setResponse methods set done and
            // signal.
            while (!done) {
                condition.await();
            }
            if (isCancelled())
                throw new CancellationException();
            if (thrown != null)
                throw new ExecutionException(thrown);
            // data available
        } finally {
            lock.unlock();
        }
        
        // The reply was scattered into this command's buffer, so returning the command returns the
        // result.
        return cmd;
    }

    @Override
    public final S get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        lock.lock();
        try {
            // awaitNanos returns the time still left, so each wakeup shrinks the budget. For
            // example, 2 seconds starts at 2,000,000,000 nanos, and a negative return throws
            // TimeoutException.
            long nanos = unit.toNanos(timeout);
            while (!done) {
                nanos = condition.awaitNanos(nanos);
                if (nanos < 0)
                    throw new TimeoutException();
            }
            if (isCancelled())
                throw new CancellationException();
            if (thrown != null)
                throw new ExecutionException(thrown);
            // data available
        } finally {
            lock.unlock();
        }
        
        return cmd;
    }

    @Override
    protected void setResponse(ByteBuffer[] response) {
        lock.lock();
        try {
            done = true;
            state = State.DONE;
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected void setResponse(Throwable thrown) {
        lock.lock();
        try {
            // thrown is set before done under the same lock, so a woken get() always sees it; the
            // task still ends in DONE rather than a separate failure state.
            this.thrown = thrown;
            done = true;
            state = State.DONE;
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

}
