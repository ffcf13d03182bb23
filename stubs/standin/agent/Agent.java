// Stand-in for the agent daemon the GUI manages, written for this project from the client code: it is not the real agent.
package standin.agent;

import com.pelravex.service.AlertPacket;
import com.pelravex.service.AlertPacketHeader;
import com.pelravex.service.AlertService;
import com.pelravex.service.popups.PopupData2;
import com.pelravex.service.popups.PopupLevel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * The agent process: a TLS listener on 127.0.0.1 only, one {@link Session} thread per connection,
 * the simulated {@link Host} and its persisted state (state.properties, keystore and file areas
 * in the state folder). It never touches the machine it runs on: restarts, driver updates and
 * flashing are simulated, alerts go to the notifier on loopback, and no mail or trap is sent.
 *
 * <p>Start: {@code java -cp target/hbaconfig.jar standin.agent.Agent [name=value ...]}, each
 * argument setting the system property {@code standin.<name>} (a dotted name is set as given):
 * port (7373), dir (standin-state), users (name:password,...; default from state.properties),
 * protover (5; 3 hides diagnostics and SNMP and shows the system log), dnssd (true), hostname.
 * The notifier's port and group are the properties AlertService reads.
 */
public final class Agent
{
    static final int AGENT_VERSION = 0x0300;
    /** The DNS-SD service type the GUI browses (system/remote/DnssdMonitor). */
    static final String SERVICE_TYPE = "_attocfgd._tcp.local.";

    final Host host = new Host();
    final File dir;
    final Properties state = new Properties();
    final Config config;
    final List<Session> sessions = new CopyOnWriteArrayList<Session>();
    final short protVersion = Integer.getInteger("standin.protover", 5).shortValue();
    final UUID instance = UUID.randomUUID();
    final Map<String, String> users = new HashMap<String, String>();
    private final LinkedList<String> log = new LinkedList<String>();
    private final int requestedPort;
    final Timer timer = new Timer("Restart timer", true);
    private SSLServerSocket server;
    private Thread listener;
    private JmDNS jmdns;
    private TimerTask restart;
    /** The pending restart: flags, delay (s), start (epoch s) and message, or null. */
    Object[] pending;

    public Agent(int port, File dir) throws IOException
    {
        this.requestedPort = port;
        this.dir = dir;
        new File(dir, "tmp").mkdirs();
        new File(dir, "archive").mkdirs();
        File f = new File(dir, "state.properties");
        if (f.isFile())
        {
            InputStream in = new FileInputStream(f);
            try
            {
                state.load(in);
            }
            finally
            {
                in.close();
            }
        }
        if (state.getProperty("uuid") == null)
        {
            state.setProperty("uuid", UUID.randomUUID().toString());
            state.setProperty("users", "admin:password");
        }
        for (String user : System.getProperty("standin.users", state.getProperty("users", "")).split(","))
            if (user.indexOf(':') > 0)
                users.put(user.substring(0, user.indexOf(':')), user.substring(user.indexOf(':') + 1));
        host.uuid = UUID.fromString(state.getProperty("uuid"));
        for (Adapter a : host.adapters)
        {
            String p = "adapter." + a.id + ".";
            if (state.getProperty(p + "nvram") != null)
                a.nvram = unhex(state.getProperty(p + "nvram"));
            a.flash = state.getProperty(p + "flash", a.flash);
            a.pendingFlash = state.getProperty(p + "pendingFlash");
            a.driverVersion = state.getProperty(p + "driver", a.driverVersion);
            a.pendingDriver = state.getProperty(p + "pendingDriver");
            host.rebootNeeded |= a.pendingFlash != null || a.pendingDriver != null;
        }
        config = new Config(this);
        for (Adapter a : host.adapters)
            if (a.raid != null)
                a.raid.start(this);
        save();
    }

    public static void main(String[] args) throws Exception
    {
        for (String arg : args)
        {
            String name = arg.substring(0, Math.max(arg.indexOf('='), 0));
            if (name.length() > 0)
                System.setProperty(name.indexOf('.') < 0 ? "standin." + name : name, arg.substring(name.length() + 1));
        }
        Agent agent = new Agent(Integer.getInteger("standin.port", 7373),
                                new File(System.getProperty("standin.dir", "standin-state")));
        agent.start();
        if (!"false".equals(System.getProperty("standin.dnssd")))
            agent.announce();
        System.out.println("Stand-in agent listening on 127.0.0.1:" + agent.getPort() + ", state in " + agent.dir);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line = console.readLine(); line != null; line = console.readLine())
            agent.control(line);
        agent.listener.join();
    }

    /** Binds 127.0.0.1 (a free port when 0 was given) and accepts connections on a daemon thread. */
    public void start() throws Exception
    {
        File ks = new File(dir, "keystore.p12");
        if (!ks.isFile())
        {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA256withRSA",
                    "-validity", "3650", "-dname", "CN=localhost", "-storetype", "PKCS12",
                    "-keystore", ks.getPath(), "-storepass", "standin").redirectErrorStream(true).start();
            while (p.getInputStream().read() >= 0)
            {
            }
            if (p.waitFor() != 0)
                throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(ks);
        try
        {
            store.load(in, "standin".toCharArray());
        }
        finally
        {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "standin".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) ctx.getServerSocketFactory()
                .createServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
        listener = new Thread("Stand-in agent listener")
        {
            public void run()
            {
                try
                {
                    while (true)
                    {
                        Session s = new Session(Agent.this, (SSLSocket) server.accept());
                        sessions.add(s);
                        Thread st = new Thread(s, "Stand-in session");
                        st.setDaemon(true);
                        st.start();
                    }
                }
                catch (IOException e)
                {
                    // closed by stop()
                }
            }
        };
        listener.setDaemon(true);
        listener.start();
        log("Agent started");
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    /** Announces the service by DNS-SD on 127.0.0.1 with the TXT keys the GUI reads. */
    public void announce() throws IOException
    {
        Map<String, String> txt = new HashMap<String, String>();
        txt.put("txtvers", "1");
        txt.put("agentver", Integer.toHexString(AGENT_VERSION));
        txt.put("protover", Integer.toString(protVersion));
        txt.put("uuid", host.uuid.toString());
        jmdns = JmDNS.create(InetAddress.getByName("127.0.0.1"), host.name);
        jmdns.registerService(ServiceInfo.create(SERVICE_TYPE, host.name, getPort(), 0, 0, txt));
    }

    /** A stand-in control typed on the console (or sent by a test): "pull N", "insert N" for disk N of the RAID adapter. */
    public synchronized void control(String command)
    {
        for (Adapter a : host.adapters)
            if (a.raid != null)
                a.raid.control(command);
    }

    public void stop() throws IOException
    {
        timer.cancel();
        server.close();
        for (Session s : sessions)
            s.close();
        if (jmdns != null)
            jmdns.close();
    }

    synchronized void save()
    {
        for (Adapter a : host.adapters)
        {
            String p = "adapter." + a.id + ".";
            state.setProperty(p + "nvram", hex(a.nvram));
            state.setProperty(p + "flash", a.flash);
            state.setProperty(p + "driver", a.driverVersion);
            put(p + "pendingFlash", a.pendingFlash);
            put(p + "pendingDriver", a.pendingDriver);
        }
        try
        {
            OutputStream out = new FileOutputStream(new File(dir, "state.properties"));
            try
            {
                state.store(out, "Stand-in agent state");
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            log("State not saved: " + e);
        }
    }

    private void put(String key, String value)
    {
        if (value == null)
            state.remove(key);
        else
            state.setProperty(key, value);
    }

    synchronized void log(String line)
    {
        line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "  " + line;
        System.out.println(line);
        log.add(line);
        if (log.size() > 1000)
            log.removeFirst();
    }

    synchronized String logText()
    {
        StringBuilder sb = new StringBuilder();
        for (String line : log)
            sb.append(line).append("\r\n");
        return sb.toString();
    }

    /** Sends an event packet to every logged-in connection that asked for events at discovery. */
    void events(short type, int sysobj, byte[] data)
    {
        ByteBuffer e = Session.le(32 + data.length);
        e.putShort(0, type).putShort(2, (short) e.capacity()).putInt(4, sysobj);
        e.position(32);
        e.put(data);
        for (Session s : sessions)
            if (s.loggedIn && s.events)
                s.send(0xC0000002, 0, (ByteBuffer) e.duplicate().clear());
    }

    /** Schedules the simulated restart; returns the pending record. */
    synchronized Object[] schedule(short flags, int delay, String message)
    {
        pending = new Object[] {flags, delay, (int) (System.currentTimeMillis() / 1000), message};
        restart = new TimerTask()
        {
            public void run()
            {
                restart();
            }
        };
        timer.schedule(restart, delay * 1000L);
        log("Restart scheduled in " + delay + " s: " + message);
        return pending;
    }

    synchronized void cancelRestart()
    {
        restart.cancel();
        pending = null;
        log("Restart cancelled");
    }

    /** The simulated restart: pending flash and driver versions become current, connections drop. */
    synchronized void restart()
    {
        pending = null;
        // Unlike a real restart, which would reboot the host, this only makes pending flash and
        // driver versions current, clears the reboot flag and saves the state. It then closes
        // every session, so clients see their connection drop.
        for (Adapter a : host.adapters)
        {
            if (a.pendingFlash != null)
                a.flash = a.pendingFlash;
            if (a.pendingDriver != null)
                a.driverVersion = a.pendingDriver;
            a.pendingFlash = a.pendingDriver = null;
        }
        host.rebootNeeded = false;
        save();
        log("Host restarted (simulated)");
        for (Session s : sessions)
            s.close();
    }

    /** Multicasts a packet to the notifier on loopback only (TTL 0). */
    void alert(boolean beep, String message)
    {
        try
        {
            AlertPacket packet;
            if (beep)
            {
                packet = new AlertPacket(AlertPacketHeader.OPCODE_TESTBEEP, 5);
                packet.asTestBeepData().setDuration(3);
                packet.asTestBeepData().setIconSwitch(true);
            }
            else
            {
                packet = new AlertPacket(AlertPacketHeader.OPCODE_POPUP, PopupData2.SIZE + host.name.getBytes().length + message.getBytes().length);
                PopupData2 popup = packet.asPopupData2();
                popup.setLevel(PopupLevel.LOG_TESTMAIL);
                popup.setTimestamp(new Date());
                popup.setMessageStrings(host.name, null, message);
            }
            ByteBuffer b = packet.getBytes();
            MulticastSocket socket = new MulticastSocket();
            try
            {
                socket.setTimeToLive(0);
                socket.setInterface(InetAddress.getByName("127.0.0.1"));
                socket.send(new DatagramPacket(b.array(), b.limit(),
                        InetAddress.getByName(System.getProperty("com.pelravex.service.alertservice.multicastgroup",
                                                                 AlertService.MULTICAST_ADDRESS)),
                        Integer.getInteger("com.pelravex.service.alertservice.port", AlertService.PORT)));
            }
            finally
            {
                socket.close();
            }
            log("Test alert sent to the notifier" + (beep ? " (beep)" : ": " + message));
        }
        catch (IOException e)
        {
            log("Test alert not sent: " + e);
        }
    }

    File file(int location, String name)
    {
        return new File(new File(dir, location == 1 ? "archive" : "tmp"), new File(name).getName());
    }

    static String hex(byte[] data)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : data)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static byte[] unhex(String s)
    {
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return data;
    }

    /** A refused request: the protocol error code and its message. */
    static final class Failure extends RuntimeException
    {
        final int code;
        /** The VDA status behind a failed request, reported with error class VDA. */
        int vda;

        Failure(int code, String message)
        {
            super(message);
            this.code = code;
        }
    }

    static Failure fail(int code, String message)
    {
        throw new Failure(code, message);
    }
}
