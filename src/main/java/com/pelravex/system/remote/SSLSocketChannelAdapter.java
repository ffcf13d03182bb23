/*
 * Presents a client SSLSocket as an interruptible NIO byte channel with scatter and gather
 * support. open creates an unconnected client-mode socket, and connect must run before any read or
 * write because it performs the handshake and fetches the streams that doRead and doWrite use.
 * Reads and writes are serialized by separate locks, and connect takes both. Every blocking socket
 * call is bracketed by begin and end, so an interrupt or asynchronous close breaks the call and
 * closes the channel. translateException maps socket errors onto the matching NIO exceptions.
 */
package com.pelravex.system.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.AlreadyConnectedException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.InterruptibleChannel;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.ScatteringByteChannel;
import java.nio.channels.spi.AbstractInterruptibleChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * An SSL-based {@link java.nio.channels.SocketChannel socket channel}
 * implementation.
 */
class SSLSocketChannelAdapter
    extends AbstractInterruptibleChannel
    implements ScatteringByteChannel, GatheringByteChannel, InterruptibleChannel {

    private final SSLSocket socket;

    /**
     * Separate locks let one thread read while another writes. connect holds both, so no I/O can
     * start while the streams are being set.
     */
    private final Object readLock = new Object();
    private final Object writeLock = new Object();

    /**
     * These stay null until connect succeeds. doRead and doWrite check them and throw
     * NotYetConnectedException instead of failing on a null stream.
     */
    private OutputStream out = null;
    private InputStream in = null;

    /**
     * Creates the underlying host connection using the specified SSL socket.
     *
     * @param socket the SSL socket
     * @throws IOException if an I/O error occurs
     */
    private SSLSocketChannelAdapter(final SSLSocket socket)
        throws IOException {
        this.socket = socket;

        // Keeps only those TLS versions from the fixed list that this socket supports, in list
        // order. For example, if TLSv1.3 is unsupported, only TLSv1 through TLSv1.2 are enabled.
        // Any supported protocol outside the list, such as SSLv3, ends up disabled.
        List<String> supported = Arrays.<String>asList(socket.getSupportedProtocols());
        List<String> enabled = new ArrayList<String>();
        enabled.add("TLSv1");
        enabled.add("TLSv1.1");
        enabled.add("TLSv1.2");
        enabled.add("TLSv1.3");

        Iterator<String> i = enabled.iterator();
        while (i.hasNext()) {
            if (!supported.contains(i.next())) {
                i.remove();
            }
        }
        socket.setEnabledProtocols(enabled.toArray(new String[enabled.size()]));
    }

    /**
     * Opens a new connection using the specified SSL context.
     *
     * @param context the SSL context to use for the connection
     * @return the SSL connection
     * @throws IOException if an I/O error occurs
     */
    public static SSLSocketChannelAdapter open(final SSLContext context)
        throws IOException {
        SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket();
        // Client mode makes this side start the handshake in connect. The socket is created
        // unconnected so that connect can wrap the blocking connect with interrupt handling.
        ssl.setUseClientMode(true);
        return new SSLSocketChannelAdapter(ssl);
    }

    /**
     * Retrieves the socket from this channel.
     *
     * @return the SSL socket
     */
    public final SSLSocket socket() {
        return socket;
    }

    /**
     * Connects this channel's socket.
     *
     * @param remote the remote address to which this channel is to be connected
     * @throws IOException if an I/O error occurs
     */
    public void connect(final InetSocketAddress remote)
        throws IOException {
        boolean succeeded = false;

        synchronized (readLock) {
            synchronized (writeLock) {
                try {
                    try {
                        // begin and end make the blocking connect interruptible. An interrupt
                        // closes the channel through implCloseChannel, and if the connect did not
                        // complete, end then throws ClosedByInterruptException or
                        // AsynchronousCloseException.
                        begin();
                        socket.connect(remote);
                    } finally {
                        end(socket.isConnected());
                    }

                    // The handshake runs before the streams are taken, so a handshake failure
                    // leaves in and out null and triggers the close below.
                    socket.startHandshake();

                    in = socket.getInputStream();
                    out = socket.getOutputStream();

                    succeeded = true;

                    // Prints a diagnostic line on standard error with the negotiated protocol and
                    // cipher suite after every successful connect.
                    System.err.printf("Connected to %s with " +
                        "PROTOCOL=%s, " +
                        "CIPHER=%s\n\n",
                        socket.getRemoteSocketAddress(),
                        socket.getSession().getProtocol(),
                        socket.getSession().getCipherSuite());
                } catch (final java.net.SocketException se) {
                    throw translateException(se);
                } finally {
                    // Any failure after the socket was created closes it, including exceptions not
                    // caught here, so no half-open connection is left behind.
                    if (!succeeded) {
                        implCloseChannel();
                    }
                }
            }
        }
    }

    /**
     * Returns <code>true</code> if the socket has been connected.
     *
     * @return <code>true</code> if the socket has been connected, otherwise
     * <code>false</code>
     */
    public boolean isConnected() {
        return socket.isConnected();
    }

    /**
     * Closes the underlying socket.
     *
     * @throws IOException if an I/O error occurs
     */
    protected void implCloseChannel()
        throws IOException {
        if (!socket.isClosed()) {
            socket.close();
        }
    }

    public int read(final ByteBuffer dst)
        throws IOException {
        synchronized (readLock) {
            return doRead(dst);
        }
    }

    public long read(final ByteBuffer dsts[])
        throws IOException {
        return read(dsts, 0, dsts.length);
    }

    public long read(final ByteBuffer dsts[], final int offset, final int length)
        throws IOException {
        // The offset must index an element, so an empty array is rejected even with length 0. A
        // length of 0 is accepted when the offset is valid.
        if ((offset < 0) || (offset >= dsts.length)) {
            throw new ArrayIndexOutOfBoundsException(offset);
        }
        if ((length < 0) || (length > dsts.length - offset)) {
            throw new ArrayIndexOutOfBoundsException(length);
        }

        long total = 0;
        synchronized (readLock) {
            // Buffers are filled in order, and the loop stops at the first buffer left partly
            // filled, since no more bytes were immediately available. For example, buffers of 4
            // and 8 bytes with 6 bytes waiting receive 4 and 2, and the call returns 6. End of
            // stream returns -1 only if nothing was read in this call.
            for (int i = offset; i < offset + length; i++) {
                int rd = doRead(dsts[i]);
                if (rd == -1) {
                    if (total == 0) {
                        total = -1;
                    }
                    break;
                } else {
                    total += rd;
                    if (dsts[i].hasRemaining()) {
                        break;
                    }
                }
            }
            return total;
        }
    }

    public int write(final ByteBuffer src)
        throws IOException {
        synchronized (writeLock) {
            return doWrite(src);
        }
    }

    public long write(final ByteBuffer srcs[])
        throws IOException {
        return write(srcs, 0, srcs.length);
    }

    public long write(final ByteBuffer srcs[], final int offset, final int length)
        throws IOException {
        if ((offset < 0) || (offset >= srcs.length)) {
            throw new ArrayIndexOutOfBoundsException(offset);
        }

        if ((length < 0) || (length > srcs.length - offset)) {
            throw new ArrayIndexOutOfBoundsException(length);
        }

        long total = 0;

        // The remaining bytes of every buffer in the range are copied into one heap buffer and
        // written with a single doWrite. For example, 10 and 5 remaining bytes give a 15-byte
        // buffer, both sources end fully consumed, and 15 is returned. Unlike the single-buffer
        // write, this one flushes the stream afterwards, outside the lock.
        synchronized (writeLock) {
            int count = 0;
            for (int i = offset; i < offset + length; i++) {
                count += srcs[i].remaining();
            }

            ByteBuffer jumbo = ByteBuffer.allocate(count);
            for (int i = offset; i < offset + length; i++) {
                jumbo.put(srcs[i]);
            }
            jumbo.flip();

            total = doWrite(jumbo);
        }

        out.flush();
        return total;
    }

    /**
     * Copies through a temporary array of at most 32768 bytes. The first in.read may block, but
     * once some bytes have arrived the loop stops as soon as available() reports none, so the call
     * returns what is at hand instead of waiting to fill dst. It returns -1 only for end of stream
     * with nothing read, and 0 when dst has no room.
     */
    private int doRead(final ByteBuffer dst)
        throws IOException {
        if (socket.isClosed()) {
            throw new ClosedChannelException();
        }

        if (in == null) {
            throw new NotYetConnectedException();
        }

        try {
            int total = 0;
            int read = 0;
            byte[] array = new byte[Math.min(dst.remaining(), 32768)];
            while (dst.hasRemaining()) {
                int xfer = Math.min(dst.remaining(), array.length);

                if (total > 0 && in.available() == 0) {
                    // Barf.  That's all the bytes we're going to get.  If total == 0
                    // return a 0 because there still may be bytes.  If read < 0 then we
                    // found EOF.
                    break;
                }

                try {
                    begin();
                    read = in.read(array, 0, xfer);
                } finally {
                    // end receives completed as true only when bytes arrived. With false, it
                    // throws ClosedByInterruptException if the thread was interrupted, or
                    // AsynchronousCloseException if the channel was closed meanwhile, and
                    // otherwise returns normally.
                    end(read > 0);
                }

                if (read >= 0) {
                    total += read;
                    dst.put(array, 0, read);
                } else {
                    break;
                }
            }

            return (read < 0 && total == 0) ? -1 : total;
        } catch (SocketException se) {
            throw translateException(se);
        }
    }

    /**
     * Refuses to write once the socket is closed or its output is shut down. It then copies src
     * through a chunk array of at most 32768 bytes, advancing src as it goes. Every byte is
     * written, so a normal return always equals the bytes src had remaining; nothing is flushed
     * here.
     */
    private int doWrite(final ByteBuffer src)
        throws IOException {
        if (socket.isClosed() || socket.isOutputShutdown()) {
            throw new ClosedChannelException();
        }

        if (out == null) {
            throw new NotYetConnectedException();
        }

        try {
            int total = 0;
            byte[] array = new byte[Math.min(src.remaining(), 32768)];
            while (src.hasRemaining()) {
                int xfer = Math.min(src.remaining(), array.length);
                src.get(array, 0, xfer);
                try {
                    begin();
                    out.write(array, 0, xfer);
                } finally {
                    // Completion is judged by the interrupt flag, so an interrupt during the write
                    // surfaces as ClosedByInterruptException.
                    end(!Thread.currentThread().isInterrupted());
                }
                total += xfer;
            }
            return total;
        } catch (SocketException se) {
            throw translateException(se);
        }
    }

    /**
     * Maps socket errors onto NIO exceptions by message text, ignoring case. "socket closed"
     * becomes ClosedByInterruptException if the thread is interrupted and
     * AsynchronousCloseException otherwise, keeping the original as cause. "already connected" is
     * thrown rather than returned, because AlreadyConnectedException is unchecked and not an
     * IOException. Any other SocketException is returned unchanged for the caller to throw.
     */
    private static IOException translateException(SocketException se) {
        if ("socket closed".equalsIgnoreCase(se.getMessage())) {
            if (Thread.currentThread().isInterrupted()) {
                return (IOException) new ClosedByInterruptException().initCause(se);
            } else {
                return (IOException) new AsynchronousCloseException().initCause(se);
            }
        } else if ("already connected".equalsIgnoreCase(se.getMessage())) {
            throw (AlreadyConnectedException) new AlreadyConnectedException().initCause(se);
        }
        return se;
    }

}
