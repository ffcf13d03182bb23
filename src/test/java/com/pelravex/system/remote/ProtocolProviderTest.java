/*
 * Plays the agent's side of the protocol by hand on a local TLS server socket, while the client
 * code under test runs on one background thread. Each step starts a client call, reads its
 * request, writes a reply and checks the outcome. A packet is a 32-byte little-endian header,
 * holding the payload length at 0, the opcode at 4 and the tag at 8, followed by the payload; a
 * reply carries the tag of its request. The single test goes in order through findHost, connect,
 * the null login with an error reply, an opcode mismatch, a stray tag and the OS login.
 */
package com.pelravex.system.remote;

import static java.nio.ByteOrder.LITTLE_ENDIAN;
import static org.junit.Assert.*;

import com.pelravex.service.auth.NullAuthenticationService;
import com.pelravex.service.auth.OsAuthenticationService;
import com.pelravex.system.Host;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.login.CredentialException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProtocolProviderTest
{
    /**
     * Every init block carries this random UUID, so a matching getUuid shows the client parsed the
     * block it was sent.
     */
    private static final UUID ID = UUID.randomUUID();
    private static ServerSocket server;
    /**
     * With a single thread, calls run one after another, and a call waiting for a reply holds the
     * thread until the test answers it.
     */
    private static final ExecutorService client = Executors.newSingleThreadExecutor();

    @BeforeClass
    public static void startPeer() throws Exception
    {
        // The program loads Host (controller checks) before HostManager.
        Class.forName(Host.class.getName());
        File ks = new File(Files.createTempDirectory("cfgd").toFile(), "peer.p12");
        // keytool from the running JRE writes a new RSA key pair into a PKCS12 file. Its input is
        // closed so it cannot wait for a prompt, and it must exit with 0.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "cfgd", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12",
            "-keystore", ks.getPath(), "-storepass", "secret").redirectErrorStream(true).start();
        p.getOutputStream().close();
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The keystore is read into memory so the file and its folder can be deleted at once.
        store.load(new ByteArrayInputStream(Files.readAllBytes(ks.toPath())), "secret".toCharArray());
        ks.delete();
        ks.getParentFile().delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = ssl.getServerSocketFactory()
            .createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // A 20-second accept timeout makes a client that never dials fail the test instead of
        // blocking it.
        server.setSoTimeout(20000);
    }

    @AfterClass
    public static void stopPeer() throws Exception
    {
        server.close();
        client.shutdownNow();
    }

    @Test
    public void findsTheHostThenConnectsMatchesRepliesAndLogsIn() throws Exception
    {
        // findHost uses a connection of its own: it receives the init, sends a login request,
        // takes the init reply under its tag, and then closes the connection, which read sees as
        // -1.
        Future<?> f = call(null, "find");
        Socket s = accept();
        ByteBuffer req = receive(s);
        assertEquals(CfgdHeader.CFGD_OPCODE_LOGIN, req.getInt(4));
        send(s, 0x80000001, req.getInt(8), initBlock());
        RemoteHost host = (RemoteHost) get(f);
        assertEquals(ID, host.getUuid());
        assertEquals(-1, s.getInputStream().read());
        s.close();

        // connect opens a second connection, which the server greets with an unsolicited init; no
        // request is needed to reach TCP_CONNECTED.
        f = call(host, "connect");
        s = accept();
        get(f);
        assertEquals(Host.State.TCP_CONNECTED, host.getState());

        f = call(host, "service");
        req = receive(s);
        send(s, 0x80000001, req.getInt(8), initBlock());
        OsAuthenticationService auth = (OsAuthenticationService) get(f);
        assertTrue(auth instanceof NullAuthenticationService);

        // Error packet 4 (LOGIN_CRED): CredentialException, extra message kept.
        f = call(auth, "null");
        req = receive(s);
        // The null login's request carries 2 at payload offset 0.
        assertEquals(2, req.getShort(32));
        ByteBuffer err = le(new byte[40]);
        // The error payload holds code 4 at offset 0, 1 at 12, and at 20 the value 24, which is
        // where the UTF-8 message starts. A 40-byte payload leaves four zero bytes after the
        // 12-byte text.
        err.putInt(0, 4).putInt(12, 1).putShort(20, (short) 24).position(24);
        send(s, 0xFFFFFFFF, req.getInt(8), err.put("bad password".getBytes("UTF-8")).array());
        Throwable t = failure(f);
        assertTrue(t instanceof CredentialException);
        // The client wraps the protocol error in a CredentialException, keeps the message for
        // getStatusMessage, and leaves the service open for a retry.
        assertEquals(4, ((CfgdException) t.getCause()).getProtocolError());
        assertEquals("bad password", auth.getStatusMessage());
        assertTrue(auth.isOpen());

        // Right tag, wrong opcode: the request fails, the connection stays.
        f = call(host.provider, "init");
        req = receive(s);
        // The reply carries the right tag with opcode 0x80000004 instead of the 0x80000001 that
        // answers a login request.
        send(s, 0x80000004, req.getInt(8), initBlock());
        assertTrue(failure(f) instanceof ProtocolException);

        // A reply to a tag nobody waits for is dropped.
        f = call(host.provider, "init");
        req = receive(s);
        // A reply tagged 1000 past the request comes first; the client must drop it and still
        // match the correct reply that follows.
        send(s, 0x80000001, req.getInt(8) + 1000, new byte[64]);
        send(s, 0x80000001, req.getInt(8), initBlock());
        assertEquals(ID, ((CfgdLoginInitCmd) ((LoginTask<?>) get(f)).getCommand()).getUuid());

        f = call(auth, "os");
        req = receive(s);
        // The short at payload offset 16 is an offset counted from that same position, and the
        // byte it points at is the first letter of the user name "u".
        assertEquals('u', req.get(32 + 16 + req.getShort(48)));
        // The success reply is a zero payload as long as the request's payload.
        send(s, 0x80000001, req.getInt(8), new byte[req.getInt(0)]);
        get(f);
        assertEquals(Host.State.LOGGED_IN, host.getState());
        assertFalse(auth.isOpen());

        host.disconnect();
        // disconnect closes the connection, so the server reads end of stream.
        assertEquals(-1, s.getInputStream().read());
        s.close();
    }

    private Future<?> call(final Object target, final String what)
    {
        return client.submit(new Callable<Object>()
        {
            public Object call() throws Exception
            {
                if (what.equals("find"))
                    return HostManager.getInstance().findHost(
                        new InetSocketAddress("127.0.0.1", server.getLocalPort()));
                else if (what.equals("connect"))
                    ((RemoteHost) target).connect();
                else if (what.equals("service"))
                    return ((RemoteHost) target).getService(NullAuthenticationService.class);
                else if (what.equals("init"))
                    return ((ProtocolProvider) target).execute(LoginTask.init());
                else if (what.equals("null"))
                    ((NullAuthenticationService) target).login();
                else
                    ((OsAuthenticationService) target).login("u", "pw".toCharArray());
                return null;
            }
        });
    }

    private static Object get(Future<?> f) throws Exception
    {
        return f.get(20, TimeUnit.SECONDS);
    }

    /**
     * Returns the cause of a failed call. A call that succeeds throws an AssertionError, and a
     * call that takes longer than 20 seconds throws a TimeoutException.
     */
    private static Throwable failure(Future<?> f) throws Exception
    {
        try {
            get(f);
        } catch (ExecutionException e) {
            return e.getCause();
        }
        throw new AssertionError("no failure");
    }

    /** Accepts the client and sends the unsolicited login init. */
    private static Socket accept() throws Exception
    {
        Socket s = server.accept();
        s.setSoTimeout(20000);
        // The init goes out with tag 0 before the client has sent anything.
        send(s, 0x80000001, 0, initBlock());
        return s;
    }

    private static byte[] initBlock()
    {
        ByteBuffer b = le(new byte[64]);
        b.putShort(0, (short) 1).putShort(4, (short) 48).putShort(32, (short) 3).putShort(34, (short) 5);
        b.putInt(36, 0x300).put(40, (byte) 3);
        // The other fields are little-endian, but the UUID is written big-endian at 16 to 31, high
        // half first.
        b.order(java.nio.ByteOrder.BIG_ENDIAN).putLong(16, ID.getMostSignificantBits()).putLong(24, ID.getLeastSignificantBits());
        return b.array();
    }

    /** One write per packet, so a packet never spans TLS records. */
    private static void send(Socket s, int op, int tag, byte[] payload) throws Exception
    {
        ByteBuffer b = le(new byte[32 + payload.length]);
        // Header bytes 12 to 31 are left zero.
        b.putInt(payload.length).putInt(op).putInt(tag).position(32);
        s.getOutputStream().write(b.put(payload).array());
    }

    /** Header and payload of the next request. */
    private static ByteBuffer receive(Socket s) throws Exception
    {
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] b = new byte[32];
        in.readFully(b);
        // The array is grown to 32 plus the payload length from the header, and readFully blocks
        // until the whole payload has arrived.
        b = Arrays.copyOf(b, 32 + le(b).getInt(0));
        in.readFully(b, 32, b.length - 32);
        return le(b);
    }

    private static ByteBuffer le(byte[] b)
    {
        return ByteBuffer.wrap(b).order(LITTLE_ENDIAN);
    }
}
