/*
 * Drives a tagged request/response protocol over one SSL socket channel. Callers dispatch
 * ProtocolTask objects, and each one is written as a header followed by its payload buffers and
 * registered in pendingExchanges under its task tag. A single reader loop on the supplied executor
 * reassembles incoming packets and completes the exchange whose tag matches. connect must be
 * called first: it starts the reader with the login init exchange under tag 0, waits for the reply
 * and records the negotiated versions. Event packets go to the installed EventSink or to
 * EventSinkEx handlers registered per type, and a fatal read error fails every outstanding
 * exchange and closes the connection.
 */
package com.pelravex.system.remote;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

/**
 * Provides a Task based interface to the Cfgd protocol for Java.
 */
public class ProtocolProvider
{
    /**
     * Handlers keyed by event type code; processResponse consults them only for types that its
     * switch does not hand to the EventSink.
     */
    private final Map<Integer, EventSinkEx> eventSinks = new ConcurrentHashMap<Integer, EventSinkEx>();
    void addEventSink(int code, EventSinkEx sink) {
        eventSinks.put(code, sink);
    }

    void removeEventSink(int code) {
        eventSinks.remove(code);
    }

    /**
     * Read once when the class loads; when true the reader logs a hex dump of every incoming
     * header and payload.
     */
    private static final boolean DUMP_INCOMING = Boolean.getBoolean("com.pelravex.system.remote.dump.in");
    /**
     * Exchanges awaiting a reply, keyed by task tag. Entries are added by startWrite, removed when
     * the reply header arrives or when the exchange completes, and the reader loop may exit only
     * once this map is empty.
     */
    private final ConcurrentMap<Integer, PacketExchange> pendingExchanges =
                                             new ConcurrentHashMap<Integer, PacketExchange>();

    private final Logger logger = Logger.getLogger("global");
    private final SSLSocketChannelAdapter chan;
    private final ExecutorService executor;
    /**
     * Future of the SocketReadTask started by connect; connect cancels it if the login handshake
     * fails.
     */
    private volatile Future<Void> reader;
    private volatile EventSink eventSink = null;
    /*packege*/ volatile RemoteHost host;
    /*packege*/ volatile short version = PROTOCOL_VERSION_CUR;
    /*packege*/ volatile int agentVersion = 0;
    /*packege*/ volatile int optionalCmds = 0;
    /**
     * Host name of the connected address, used only to label incoming packet dumps.
     */
    private String hostname;

    /**
     * Creates an unconnected provider.
     * @throws IOException if the channel cannot be opened.
     */
    private ProtocolProvider(SSLContext ssl, ExecutorService executor)
        throws IOException
    {
        // Nagle is disabled because every request is a short packet that is waited on, and
        // keep-alive lets a silent dead peer eventually surface as a read error.
        chan = SSLSocketChannelAdapter.open(ssl);
        chan.socket().setTcpNoDelay(true);
        chan.socket().setKeepAlive(true);
        this.executor = executor;
    }
    
    /**
     * Blocks until the reply arrives and unwraps the ExecutionException so callers see the task's
     * own CfgdException or IOException. A checked cause of any other type is wrapped in
     * UndeclaredThrowableException.
     */
    public <S extends Struct<S>, T extends ProtocolTask<S>> T execute (T task)
        throws CfgdException, IOException, CancellationException
    {
        Future<T> future = dispatch(task);
        try {
            return future.get();

        } catch (ExecutionException ee) {

            Throwable cause = ee.getCause();
            if (cause instanceof CfgdException) {
                throw (CfgdException) cause;
            } else if (cause instanceof IOException) {
                throw (IOException) cause;
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                throw new UndeclaredThrowableException(cause);
            }

        } catch (InterruptedException ie) {

            // On interrupt the exchange is cancelled with interruption, the thread's interrupt
            // flag is restored, and the wait is reported as a CancellationException rather than an
            // InterruptedException.
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw new CancellationException();
        }
    }

    public <S extends Struct<S>, T extends ProtocolTask<S>> T executeInterruptibly (T task)
        throws IOException, CfgdException, InterruptedException
    {
        Future<T> future = dispatch(task);
        // Unlike execute, an interrupt is passed to the caller unchanged as InterruptedException.
        return completeInterruptibly(future);
    }

    public <S extends Struct<S>, T extends ProtocolTask<S>> T completeInterruptibly (Future<T> future)
        throws IOException, CfgdException, InterruptedException
    {
        try {
            return future.get();
        } catch (ExecutionException ee) {
            Throwable cause = ee.getCause();
            if (cause instanceof CfgdException) {
                throw (CfgdException) cause;
            } else if (cause instanceof IOException) {
                throw (IOException) cause;
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                throw new UndeclaredThrowableException(cause);
            }
        } catch (InterruptedException ie) {

            // The exchange is cancelled without interrupting, and the original
            // InterruptedException is rethrown, so the thread's interrupt flag stays cleared as
            // the exception convention expects.
            future.cancel(false);
            throw ie;
        }
    }

    /**
     * Dispatch a command to the host.
     *
     * @param task the task to execute.
     * @return Future<T> for the task.
     */
    public<T extends ProtocolTask<?>> Future<T> dispatch (final T task)
    {
        // The exchange is also the returned Future; its startWrite puts it into pendingExchanges
        // before the packet is sent, so the reader can match the reply to it.
        PendingPacketExchange<T> exchange = new PendingPacketExchange<T>(chan, task);
        exchange.run();
        return exchange;
    }

    ////////////////////////////////////////////////////////////////////////////

    /**
     * Returns new unconnected instance of an event provider.
     * 
     * @return unconnected provider.
     * @throws IOException if the socket cannot be created.
     */
    public static ProtocolProvider newInstance(SSLContext ssl, ExecutorService executor)
        throws IOException
    {
        return new ProtocolProvider(ssl, executor);
    }

    /**
     * Tests to see if the provider has an established network connection to the
     * remote device.
     * 
     * @return true if a remote connection is established, false otherwise.
     */
    public boolean isConnected()
    {
        // Reports whether the socket was ever connected; it does not become false after the
        // channel is closed.
        return chan.socket().isConnected();
    }

    /**
     * Establish a network connection to the host device at the specified address.
     *
     * @param sa the address of the device to connect to.
     * @return the address that was connected to, resolved if the given one was unresolved.
     * @throws IOException if a connection could not be established.
     * @throws NullPointerException if the address parameter is null.
     */
    /*package*/ InetSocketAddress connect(InetSocketAddress sa)
        throws IOException
    {
        // Renames the calling thread after the target host so that thread dumps show which
        // connection is being set up.
        Thread.currentThread().setName(sa.getHostName() + " Connector");
        
        if (sa.isUnresolved()) {
            // Building a new InetSocketAddress from the host name and port attempts name
            // resolution, so an unresolved input is resolved here before connecting.
            sa = new InetSocketAddress(sa.getHostName(), sa.getPort());
        }

        chan.connect(sa);
        // The login init exchange is never written by this provider; the reader gets it as its
        // initial active task under tag 0 and completes it when the first reply arrives.
        hostname = sa.getHostName();
        
        // Perform initialization.
        PacketExchange<LoginTask<CfgdLoginInitCmd>> x =
            PacketExchange.newInstance(new Runnable() { public void run() {} }, LoginTask.init());

        // The reader must be running before the wait below starts, because it is the only code
        // that completes x.
        reader = executor.submit(new SocketReadTask(x));

        boolean success = false;
        try {
            LoginTask<CfgdLoginInitCmd> init = completeInterruptibly(x);
            CfgdLoginInitCmd rsp = init.getResponse();

            // Services that report a protocol version below 3 are rejected, and the finally block
            // below then tears the connection down.
            if (rsp.getProtVersion() < 3) {
                throw new IOException("This client no longer works with the pre-release service");
            }

            // In MessageFormat the quoted braces are printed literally, so an instance id abc is
            // logged as {abc}.
            logger.log(Level.INFO, "Connected to {0} with id '{'{1}'}'",
                               new Object[]{chan.socket().getRemoteSocketAddress(),
                                            init.getResponse().getInstanceId()});

            version = rsp.getProtVersion();
            agentVersion = rsp.getAgentVersion();
            optionalCmds = rsp.getOptionalCmds();
            success = true;

        } catch (CfgdException ce) {

            // CfgdException is not declared by connect, so it is wrapped as an IOException and the
            // original is kept as the cause.
            IOException ioe = new IOException(ce.getMessage());
            ioe.initCause(ce);
            throw ioe;

        } catch (InterruptedException ie) {

            // ClosedByInterruptException is an IOException subtype, which lets an interrupted
            // handshake be reported within the declared throws clause.
            throw (IOException) new ClosedByInterruptException().initCause(ie);

        } finally {
            // Covers every failure path, including runtime exceptions: the reader is stopped and
            // the channel closed, so a failed connect leaves nothing running.
            if (!success) {
                 reader.cancel(true);
                 disconnectImpl();
            }
        }

        return sa;
    }

    /**
     * Threads are daemons so any scheduled work never keeps the JVM alive on its own.
     */
    private final ScheduledExecutorService keepAlive = Executors.newScheduledThreadPool(3, new ThreadFactory()  {
        public Thread newThread (Runnable r) {
            Thread t = new Thread(r, "Keep Alive");
            t.setDaemon(true);
            return t;
        }
    });
    private ScheduledFuture<?> keepAliveTask = null;

    /**
     * Disconnects from the host if connected.
     * 
     */
    public void disconnect()
    {
        // Once a RemoteHost is attached, teardown goes through that host; otherwise the channel is
        // closed here directly.
        if (host != null) {
            host.disconnect();
        } else {
            disconnectImpl();
        }
    }

    void disconnectImpl()
    {
        logger.info("Provider Disconnecting");
        // Clearing host first means a later disconnect call goes straight to disconnectImpl
        // instead of back to the host.
        host = null;

        try {
            chan.socket();
        } finally {
            try {
                // A failure while closing is ignored, because the connection is being abandoned
                // either way.
                chan.close();
            } catch (IOException ioe) { }
        }
    }

    void setEventSink(RemoteHost host, EventSink sink)
    {
        // The host and the sink are set together; the host also decides which path disconnect
        // takes.
        this.host = host;
        eventSink = sink;
    }


    /**
     * Writes each pending tag in hex with its exchange to standard error; startWrite calls this on
     * every send.
     */
    private void showPendingTasks() {
        StringBuilder trace = new StringBuilder(1024);
        trace.append("Pending list:\r\n");
        for (Map.Entry<Integer, PacketExchange> entry : pendingExchanges.entrySet()) {
            trace.append(Integer.toHexString(entry.getKey())).append('=').append(entry.getValue()).append("\r\n");
        }
        trace.append("\r\n");
        System.err.println(trace);
    }


    
    /**
     * Receives the event types 1, 2, 3, 11, 12 and 13 decoded by processResponse; devid is the id
     * of the system object carried by the event.
     */
    interface EventSink {
        void deviceAdded(CfgdSysObj dev);
        void deviceRemoved(int devid);
        void driverLoaded(CfgdSysObj dev);
        void driverUnloaded(int devid);
        void vdaEvent(int devid, ByteBuffer vdaEvent);
        void mpEvent(int devid);
    }

    /**
     * Handler for any other event type, registered per type code through addEventSink.
     */
    interface EventSinkEx {
        void processEvent(CfgdEvent event);
    }

    ////////////////////////////////////////////////////////////////////////////

    /**
     * Callable that reads and dispatches incoming packets on the provider's
     * executor until the connection is closed and no exchanges are outstanding.
     */
    private final class SocketReadTask implements Callable<Void>
    {    
        private final ReadResponseTask task;

        SocketReadTask (PacketExchange initial)
        {
            this.task = new ReadResponseTask(chan, initial);
        }

        /**
         * Runs until the socket is closed, its input is shut down or the thread is interrupted,
         * and then only once no exchange is still pending; while replies are outstanding it keeps
         * reading. A fatal error is rethrown so the reader future completes exceptionally.
         */
        public Void call()
            throws Exception
        {
            Thread.currentThread().setName(((InetSocketAddress)chan.socket().getRemoteSocketAddress()).getHostName() + " Reader");
            
            Socket so = chan.socket();
            while (true)
            {
                // Closed or interrupted: exit if there are no outstanding tasks.
                if (so.isClosed() || so.isInputShutdown() || Thread.interrupted()) {
                    if (pendingExchanges.size() <= 0) {
                        disconnect();
                        return null;
                    }
                }

                try {
                    task.handleRead();
                } catch (Throwable th) {
                    try {
                        if (!task.handleException(th)) {
                            // handleException returned false: a complete packet was consumed but
                            // could not be processed, so the stream is still in frame and reading
                            // resumes with the next header.
                            continue; // Errored at framing level, recoverable.
                        }

                        // Connection was closed or invalid packet has been received.
                        terminateOutstanding(th);
                        disconnect();
                    } catch (Throwable xxx) {xxx.printStackTrace(); }
                    // Called again outside the inner try so the connection is closed even if
                    // failing the exchanges threw.
                    disconnect();

                    if (th instanceof Exception) {
                        throw (Exception) th;
                    } else {
                        throw (Error) th;
                    }
                }
            }
        }

        /**
         * Every pending exchange is failed with the read error, or with ClosedChannelException
         * when no cause is given, so no caller waits forever.
         */
        private void terminateOutstanding(Throwable cause)
        {
            if (cause == null) {
                cause = new ClosedChannelException();
            }
            for (PacketExchange t : pendingExchanges.values()) {
                t.setException(cause);
            }
        }
    }
        
    private final class PendingPacketExchange<T> extends PacketExchange<T>
    {
        private final GatheringByteChannel sink;

        PendingPacketExchange(GatheringByteChannel sink, ProtocolTask<?> task)
        {
            super(task);
            this.sink = sink;
        }

        @Override
        void startWrite()
            throws IOException
        {
            // Registered before writing, because a fast reply could otherwise arrive before its
            // tag is in the map and be rejected as an invalid tag.
            pendingExchanges.put(task.getTaskTag(), this);
            showPendingTasks();
            writePacket(sink, task);
        }

        @Override
        protected void done() {
            // Runs when the exchange completes in any way, including cancellation and failure, so
            // abandoned tags do not keep the reader alive.
            pendingExchanges.remove(task.getTaskTag());
        }
    }

    
/////////////////////////////////////////////////////////////////////////////////////////
    
    static final short PROTOCOL_VERSION_0 = 0x0;
    static final short PROTOCOL_VERSION_CUR = PROTOCOL_VERSION_0;


    static int I = 0;
    /**
     * The gathering write may send only part of the buffers, so it loops until the sum of their
     * remaining bytes has gone out; e.g. a 12-byte header with a 40-byte payload needs 52 bytes in
     * total.
     */
    private static void writePacket(GatheringByteChannel sink, final ProtocolTask<?> packet)
            throws IOException
    {
        boolean succeeded = false;
        ByteBuffer[] data = createWriteSgList(packet);
        long total = remaining(data), out = 0;
        
        try {
        
            do {
                out += sink.write(data);
            } while (out < total);

            succeeded = true;

        } finally {
            // A failed write closes the channel, so no later packet is sent after a partly written
            // one.
            if (!succeeded) {
                try {
                    sink.close();
                } catch (IOException xxx) {xxx.printStackTrace();}
            }
        }
    }

    /**
     * Slot 0 holds the header and the task's request buffers follow it. The payload length is the
     * sum of their remaining bytes, e.g. buffers with 8 and 24 bytes left give 32. The returned
     * array holds the task's own buffers, so writing them advances their positions.
     */
    private static ByteBuffer[] createWriteSgList(final ProtocolTask<?> task)
    {
        int length = 0;
        ByteBuffer[] payload = task.getRequestBuffers();
        ByteBuffer[] data = new ByteBuffer[payload.length + 1];

        for (int i = 0; i < payload.length; i++) {
            length += payload[i].remaining();
            data[i+1] = payload[i];
        }
        
        CfgdHeader header = new CfgdHeader();
        data[0] = header.getBuffer();

        header.setOpCode(task.getOpCode());
        header.setTaskTag(task.getTaskTag());
        header.setPayloadLength(length);

        return data;
    }

    ////////////////////////////////////////////////////////////////////////////
    
    private class ReadResponseTask
    {
        private final CfgdHeader header = new CfgdHeader();
        private final ByteBuffer headerData = header.getBuffer();
        private final ScatteringByteChannel chan;
        private ByteBuffer[] payload = null;
        private PacketExchange activeTask = null;

        ReadResponseTask (ScatteringByteChannel chan, PacketExchange initial)
        {
            this.chan = chan;
            activeTask = initial;
            ProtocolProvider.this.pendingExchanges.put(0, initial);
        }
        
        /**
         * Returns early whenever a read yields 0 bytes and resumes at the same point on the next
         * call. Once the header is full the payload buffers are chosen exactly once per packet,
         * and a packet is validated and delivered only after all of its bytes have arrived.
         */
        public void handleRead ()
            throws IOException
        {
            // While header data is not fully read...
            while (headerData.hasRemaining()) {
                int count = chan.read(headerData);
                if (count == 0) {
                    return; // None read, so we're done for now.
                } else if (count == -1) {
                    logger.info("The connection to "+ProtocolProvider.this.chan.socket().getRemoteSocketAddress()+" has been closed at the remote end.");
                    // End of stream closes the channel; the reader loop then sees a closed socket
                    // on its next pass.
                    chan.close();
                    return;
                }
            }

            if (DUMP_INCOMING) {
                logger.log(Level.INFO, "Response from {0} (Hdr)->\r\n{1}",
                               new Object[]{hostname, hexdump(headerData)});
            }
            
            // Prepare read/execute the buffer if necessary.
            if (payload == null) {
                preparePayloadArea();
            }

            while (hasRemaining(payload)) {
                long count = chan.read(payload);
                if (count == 0) {
                    return; // None read, so we're done for now.
                } else if (count == -1) {
                    chan.close();
                    return;
                }
            }
            
            if (DUMP_INCOMING && payload.length > 0) {
                logger.log(Level.INFO, "Response from {0} (Data)->\r\n{1}\r\n\r\n",
                               new Object[]{hostname, hexdump(payload)});
            }

            processHeader();
            processResponse();
        }

        /**
         *
         * @param thrown the exception to process.
         * @return true if the connection is to be closed, false otherwise.
         */
        public boolean handleException(Throwable thrown)
        {
            int op = header.getOpCode();
            int tt = header.getTaskTag();

            if (activeTask != null) {
                activeTask.setException(thrown);
            }

            String msg;
            Socket so = ProtocolProvider.this.chan.socket();
            // The opcode and tag are included in the message only when the header was fully read;
            // otherwise they would be stale or partial.
            if (headerData.hasRemaining()) {

                msg = String.format("An exception occurred processing an incoming packet from %s.",
                                    so.getRemoteSocketAddress());
            } else {
                msg = String.format("An exception occurred processing an incoming packet from %s. (OP=0x%x, TT=0x%x)",
                                    so.getRemoteSocketAddress(), op, tt);
            }

            logger.log(Level.WARNING, msg, thrown);

            if (thrown instanceof ClosedChannelException) {
                return true;
            } else if (headerData.hasRemaining() ||
                       header.getPayloadLength() != 0 && (payload == null || hasRemaining(payload))) {
                return true;
            }

            activeTask = null;
            payload = null;
            // Flipping a full header buffer sets position to 0 and limit to capacity, ready to
            // receive the next header.
            headerData.flip();
            
            return false;
        }

        /**
         * A nonzero tag takes its exchange out of pendingExchanges, so a duplicate reply finds no
         * task and is rejected by processHeader. Normal replies read straight into buffers sized
         * by the task; error packets, events and replies without a task get one buffer of exactly
         * the payload length. A size mismatch in the task's buffers is only reported.
         */
        private void preparePayloadArea()
            throws ProtocolException
        {
            int tt = header.getTaskTag();
            if (tt != 0) {
                activeTask = pendingExchanges.remove(header.getTaskTag());
            } // else keep the current activeTask; events have tag 0.
            
            int length = header.getPayloadLength();
            if (length < 0) {
                throw new ProtocolException("Invalid payload length: "+length);
            }
            
            if (!header.isErrorPacket() && !header.isEvent() & activeTask != null) {
                payload = activeTask.task.getResponseBuffers(length);
                int count = 0;
                for (ByteBuffer bb : payload) {
                    count += bb.remaining();
                }
                if (count != length) {
                    System.err.printf("WARNING: Response buffer is %d bytes, needs %d bytes.%n", count, length);
                }
            } else {
                ByteBuffer buf = Struct.allocate(length);
                payload = new ByteBuffer[] { buf };
            }

            // Buffers are now ready for data to be read.
        }
        
        /**
         * Runs after the payload is read. Tagged packets must match a known exchange, be
         * responses, and carry the request's opcode unless they are error packets. Untagged
         * packets take the exchange registered under tag 0, which only events may lack.
         */
        private void processHeader()
            throws ProtocolException
        {
            int tt = header.getTaskTag();
            if (tt != 0) {
                if (activeTask == null) {
                    throw new ProtocolException("Invalid task tag: "+tt);
                } else if (!header.isResponse()) {
                    throw new ProtocolException("Non response packet received: "+Integer.toHexString(header.getOpCode()));
                }

                int opCode = header.getOpCode(), length = header.getPayloadLength();
                if (!header.isErrorPacket() && opCode != activeTask.task.getOpCode()) {
                    throw new ProtocolException("Mismatched opcode (request was "+
                                                                      Integer.toHexString(activeTask.task.getOpCode())+
                                                                      ", response is "+Integer.toHexString(opCode)+")");
                }
            } else {
                activeTask = pendingExchanges.get(tt);
                if (!header.isEvent() && activeTask == null) {
                    throw new ProtocolException("Task tag missing from non event packet: "+
                                                                      Integer.toHexString(header.getOpCode()));
                }
            }

            // An empty buffer array for a non-empty payload would have read nothing, so it is
            // treated as an underflow.
            if (payload == null || (payload.length == 0 && header.getPayloadLength() != 0)) {
                throw new BufferUnderflowException();
            }
        }
        
        /**
         * Runs after processHeader has ensured that a non-event packet has an exchange. Error
         * packets fail the exchange with a CfgdException built from the error body, replies are
         * handed to the task and then complete the future, and events are dispatched to the sinks.
         * The parser state is reset at the end in every case.
         */
        private void processResponse() {
            ProtocolTask activeTask = this.activeTask != null ? this.activeTask.task : null;
            ByteBuffer[] payload = this.payload;

            if (header.isErrorPacket()) {
                // The payload buffer was filled by reading, so it is flipped to expose the bytes
                // received, starting at position 0.
                CfgdError err = new CfgdError((ByteBuffer) payload[0].flip());
                if (activeTask != null) {
                    if (err.getOpCode() != activeTask.getOpCode()) {
                        logger.warning("Opcode mismatch in error packet: (request was "+
                                                                      Integer.toHexString(activeTask.getOpCode())+
                                                                      ", response is "+Integer.toHexString(err.getOpCode())+")");
                    }
                    activeTask.setResponse(new CfgdException(err.getError(), err.getMessage(),
                                                             err.getErrorClass(), err.getOsError(), err.getOsMessage(),
                                                             err.isFatal(), err.getExtraMessage(), err.getOpCode()));
                    this.activeTask
                        .setException(new CfgdException(err.getError(), err.getMessage(),
                                        err.getErrorClass(), err.getOsError(), err.getOsMessage(),
                                        err.isFatal(), err.getExtraMessage(), err.getOpCode()));

                    System.err.printf("Completed %s%n%n", this.activeTask);
                } else {
                    logger.warning("Error packet for unknown task: "+Integer.toHexString(err.getOpCode()));
                }
            } else if (!header.isEvent()) {
                activeTask.setResponse(payload);
                // The future completes only after setResponse has processed the buffers, so a
                // waiting caller sees the parsed reply.
                this.activeTask.set(activeTask);
                System.err.printf("Completed %s%n%n", this.activeTask);
            } else {
                // Process event packet.
                EventSink sink = eventSink;
                if (sink != null) {
                    // Events always use the single buffer allocated in preparePayloadArea.
                    CfgdEvent event = CfgdEvent.wrap(this.payload[0]);
                    switch (event.getType()) {
                        case 1: // device added
                            sink.deviceAdded(event.getSysObj());
                            break;

                        case 2: // device removed
                            sink.deviceRemoved(event.getSysObjId());
                            break;

                        case 3: // VDA event
                            sink.vdaEvent(event.getSysObjId(), event.getVdaEvent());
                            break;

                        case 11: // driver loaded
                            sink.driverLoaded(event.getSysObj());
                            break;

                        case 12: // driver unloaded
                            sink.driverUnloaded(event.getSysObjId());
                            break;

                        case 13:
                            sink.mpEvent(event.getSysObjId());
                            break;

                        // Types without a dedicated EventSink method are passed to a handler
                        // registered with addEventSink, or logged and dropped when none is
                        // registered.
                        default:
                            int id = event.getType();
                            EventSinkEx s = eventSinks.get(id);
                            if (s != null) {
                                s.processEvent(event);
                            } else {
                                logger.log(Level.WARNING, "Ignoring event packet {0} for now...", id);
                            }
                            break;
                    }
                } else {
                    logger.warning("No event sink installed");
                }
            }

            this.activeTask = null;
            this.payload = null;
            // The header buffer is full here, so flipping rewinds it for the next packet.
            headerData.flip(); // Ready for more data.
        }
    }

    /*package*/ static boolean hasRemaining (ByteBuffer[] data) {
        for (int i = 0; i < data.length; i++) {
            if (data[i].hasRemaining()) {
                return true;
            }
        }

        return false;
    }

    /*package*/ static int remaining (ByteBuffer[] data) {
        int i = 0;
        for (ByteBuffer bb : data) {
            i += bb.remaining();
        }
        return i;
    }

    // Hex dump buffers.  For debugging only!
    /*package*/ static StringBuilder hexdump (ByteBuffer... list) {

        // Work on duplicates; flip them if the first buffer has already been consumed.
        list = list.clone();
        // If the first buffer has nothing left, the buffers are taken to have been filled and each
        // duplicate is flipped to show the written bytes; the originals' positions are never
        // moved.
        boolean write = list[0].hasRemaining();
        int length = 0;
        for (int i = 0; i < list.length; i++) {
            list[i] = list[i].duplicate();
            if (!write) {
                list[i].flip();
            }

            length += list[i].remaining();
        }


        ByteBuffer buffer = ByteBuffer.allocate(length);
        for (ByteBuffer bb : list) {
            // Only buffers of at most 1536 bytes are copied into the dump.
            if (bb.remaining() <= 1536) {
                buffer.put(bb);
            }
        }

        buffer.flip();

        StringBuilder string = new StringBuilder(2048);

        // Each row shows an 8-digit hex offset, 16 byte values with an extra space before the
        // ninth, and their printable ASCII in bars; e.g. the third row starts at offset 00000020.
        for (int offset = 0; buffer.hasRemaining(); offset += 16) {
            StringBuilder hex = new StringBuilder("00000000 ");
            StringBuilder ascii = new StringBuilder(19);

            String off = Integer.toHexString(offset);
            hex.replace(8 - off.length(), 8, off);

            ascii.append('|');
            for (int i = 0; i < 16; i++) {
                if (buffer.hasRemaining()) {
                    int val = 0xff & (int) buffer.get();
                    String s = Integer.toHexString(val);

                    if (i == 8) {
                        hex.append("  ");
                    } else {
                        hex.append(" ");
                    }

                    if (s.length() == 1) {
                        hex.append('0');
                    }
                    hex.append(s);

                    if (val >= (int)' ' && val <= (int)'~') {
                        ascii.append((char) val);
                    } else {
                        ascii.append('.');
                    }

                } else {
                    char[] fill = new char[49];
                    Arrays.fill(fill, ' ');

                    // Pads a short final row so the ASCII column lines up. For 5 bytes, i is 5 and
                    // (16-5)*3+1 = 34 spaces are added, the extra one standing in for the wider
                    // gap before the ninth byte.
                    hex.append(fill, 0, (i <= 8 ? (16 - i) * 3 + 1 : (16 - i) * 3));
                    ascii.append(fill, 0, 16 - i);
                    break;
                }
            }
            ascii.append('|');
            string.append(hex).append("  ").append(ascii).append("\r\n");
        }

        string.append("\r\n");
        buffer.flip();
        return string;
    }
    
 }
