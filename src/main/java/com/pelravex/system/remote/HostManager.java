/*
 * Keeps one shared registry of remote hosts keyed by UUID, with listener lists for connection and
 * discovery events. Discovery is delegated to the DNS-SD monitor when one exists. Manual lookups
 * and discovery both end in getHost, which stores a host once per UUID and notifies discovery
 * listeners each time it is seen. findHost opens a temporary TLS connection, runs the login init
 * exchange to learn the host's identity, and always disconnects. Every provider made here shares
 * one SSLContext and one cached thread pool.
 */
package com.pelravex.system.remote;

import com.pelravex.system.EventDispatcher;
import com.pelravex.system.Host;
import com.pelravex.system.event.HostDiscoveryEvent;
import com.pelravex.system.event.HostDiscoveryListener;
import com.pelravex.system.event.HostEvent;
import com.pelravex.system.event.HostListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Provides methods for remote host discovery, connectivity and event
 * support.
 *
 * @see com.pelravex.system.Host
 */
public class HostManager {
    
    private static final Logger LOGGER = Logger.getLogger("com.pelravex.system.remote.HostManager");
    
    /**
     * Created during static initialization before DNSSD and SSL_CONTEXT are assigned, since static
     * initializers run in text order, so the constructor must not use either.
     */
    private static final HostManager INSTANCE = new HostManager();
    
    private static final SSLContext SSL_CONTEXT;
    private static final DnssdMonitor DNSSD = DnssdMonitor.getInstance();

    private final ConcurrentMap<UUID, RemoteHost> hosts;
    private final ExecutorService threadPool;
    
    private HostManager() {
        this.hosts = new ConcurrentHashMap<UUID, RemoteHost>();
        // Cached pool shared with every provider created here; threads are made on demand and
        // reused.
        this.threadPool = Executors.newCachedThreadPool();
        // Runs once, when the singleton is built at class load.
        EventDispatcher.start();
    }

    /**
     * The default instance.
     */
    public static HostManager getInstance() {
        return INSTANCE;
    }
    
    public void startDiscovery() throws IOException {
        // A null monitor makes both starting and stopping discovery no-ops.
        if (DNSSD != null) DNSSD.startDiscovery();
    }
    
    public void stopDiscovery() {
        if (DNSSD != null) DNSSD.stopDiscovery();
    }
    
    /**
     * Copy-on-write lists let the fire methods iterate while listeners are added or removed from
     * other threads, without locking.
     */
    final List<HostListener> hostListeners = new CopyOnWriteArrayList<HostListener>();
    final List<HostDiscoveryListener> discoveryListeners = new CopyOnWriteArrayList<HostDiscoveryListener>();

    static {
        try {
            // Create a trust manager that does not validate certificate chains
            SSL_CONTEXT = SSLContext.getInstance("TLS");
            TrustManager trust = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) { }

                @Override
                public void checkServerTrusted(X509Certificate[] params, String authType) {
                    System.err.printf("checkServerTrusted  authType -> %s%n", authType);
                    for (X509Certificate c : params) {
                        System.err.printf("Issuer DN: %s, Serial: %s, Subject DN: %s%n",
                                          c.getIssuerDN(), c.getSerialNumber(), c.getSubjectDN());
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            };
            SSL_CONTEXT.init(null, new TrustManager[] { trust }, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            // Setup failures surface as ExceptionInInitializerError, so the class, and the
            // singleton with it, can't load.
            throw new ExceptionInInitializerError(e);
        } catch (KeyManagementException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public void addHostListener(HostListener l) {
        // Null listeners are ignored rather than stored.
        if (l != null)
            hostListeners.add(l);
    }
    
    public void removeHostListener(HostListener l) {
        if (l != null)
            hostListeners.remove(l);
    }
    
    public void addHostDiscoveryListener(HostDiscoveryListener l) {
        if (l != null)
            discoveryListeners.add(l);
    }
    
    public void removeHostDiscoveryListener(HostDiscoveryListener l) {
        if (l != null)
            discoveryListeners.remove(l);
    }
    
    void fireHostFound(RemoteHost host, HostDiscoveryEvent.Type type) {
        // The event is built lazily, only when at least one listener exists, and is then shared by
        // all of them.
        HostDiscoveryEvent he = null;
        
        // The availability flag is set before any listener runs, so listeners see the host as
        // available.
        host.available = true;
        
        for (HostDiscoveryListener l : discoveryListeners) {
            if (he == null) he = new HostDiscoveryEvent(this, host, type);
            l.hostFound(he);
        }
    }
    
    void fireHostLost(RemoteHost host, HostDiscoveryEvent.Type type) {
        HostDiscoveryEvent he = null;
        
        host.available = false;
        
        for (HostDiscoveryListener l : discoveryListeners) {
            if (he == null) he = new HostDiscoveryEvent(this, host, type);
            l.hostLost(he);
        }
    }
    
    /**
     * Listeners run on the calling thread in registration order; an exception from one stops the
     * rest.
     */
    protected void fireHostDisconnected(Host host) {
        HostEvent he = null;
        for (HostListener l : hostListeners) {
            if (he == null) he = new HostEvent(host);
            l.hostDisconnected(he);
        }
    }
    
    protected void fireHostConnected(Host host) {
        HostEvent he = null;
        for (HostListener l : hostListeners) {
            if (he == null) he = new HostEvent(host);
            l.hostConnected(he);
        }
    }
    
    static void setNewProvider(RemoteHost host) throws IOException {
        // Locking on the host makes the check and the assignment atomic, so two callers can't both
        // install a provider; a second call throws IllegalStateException.
        synchronized (host) {
            if (host.provider != null) {
                throw new IllegalStateException();
            }
            ProtocolProvider provider = ProtocolProvider.newInstance(SSL_CONTEXT, INSTANCE.threadPool);
            host.provider = provider;
        }
    }
    
    /**
     * Returns the remote host reachable at the specified network address.
     *
     * @param addr resolvable, SSL-accessible network address
     * @return a <tt>Host</tt> instance usable with the <tt>com.pelravex.system</tt> API
     * @throws IOException connectivity/host resolution failed
     * @throws CfgdException the login handshake with the agent failed
     */
    public Host findHost(InetSocketAddress addr) throws IOException, CfgdException {

        // A fresh provider per lookup, disconnected in the finally block whether the lookup
        // succeeds or fails, so the returned Host doesn't hold this connection.
        ProtocolProvider p = ProtocolProvider.newInstance(SSL_CONTEXT, threadPool);
        
        try {
            InetSocketAddress connected = p.connect(addr);
            System.err.printf("$$$ Connected $$$.. resulting address is resolved: %b%n%n", !connected.isUnresolved());
            
            // isInterrupted leaves the interrupt flag set, so the caller still sees it after the
            // CancellationException.
            if (Thread.currentThread().isInterrupted()) 
                throw new CancellationException("Host lookup cancelled by thread interrupt");

            // The login init reply supplies the identity that getHost keys the host by.
            LoginTask<CfgdLoginInitCmd> init = p.execute(LoginTask.<CfgdLoginInitCmd> init());
            Host newHost = getHost(init.getResponse(), connected, HostDiscoveryEvent.Type.MANUAL);
           
            return newHost;
        } finally {
            p.disconnect();
        }
    }
    
    private Host getHost(CfgdLoginInitCmd cmd, InetSocketAddress addr, HostDiscoveryEvent.Type type) {
        // A candidate is always built; putIfAbsent keeps the first host stored for a UUID, so a
        // repeat lookup returns the stored object and drops the candidate.
        final RemoteHost dup = new RemoteHost(addr, cmd);

        RemoteHost host = INSTANCE.hosts.putIfAbsent(dup.getUuid(), dup);

        if (host == null) {
            //new host found..
            host = dup;
            // Discovery listeners hear hostFound for both new and already known hosts.
            fireHostFound(host, type);
        } 
        else {
            //existing
            fireHostFound(host, type);
        }

        return host;
    }
    
    RemoteHost getHost(InetSocketAddress addr, UUID uuid, int agentVer, int protoVer, HostDiscoveryEvent.Type type) {
        // Same registration as above but from discovered fields; protoVer is narrowed to short, so
        // values above 32767 wrap.
        final RemoteHost dup = new RemoteHost(addr, uuid, agentVer, (short) protoVer);

        RemoteHost host = INSTANCE.hosts.putIfAbsent(dup.getUuid(), dup);

        if (host == null) {
            //new host found..
            host = dup;
            fireHostFound(host, type);
        } 
        else {
            //existing
            fireHostFound(host, type);
        }

        return host;
    }
}
