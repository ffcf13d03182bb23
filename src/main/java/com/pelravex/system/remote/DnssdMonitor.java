/*
 * Browses the local network over DNS-SD for one service type and turns each found and resolved
 * instance into a host registered with HostManager. The host is reported lost again once every
 * sighting of it has gone. A single instance owns the browse handle under a lock, and a shutdown
 * hook stops browsing. Browse callbacks key a HostQuery by lowercased full service name. Each
 * HostQuery counts found and lost events, resolves the instance, reads versions and a UUID from
 * its TXT record, then on a pooled thread looks up A and AAAA records over DNS-SD and hands the
 * chosen address to HostManager.
 */
package com.pelravex.system.remote;

import com.apple.dnssd.BrowseListener;
import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.QueryListener;
import com.apple.dnssd.ResolveListener;
import com.apple.dnssd.TXTRecord;
import com.pelravex.system.event.HostDiscoveryEvent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides host discovery through DNS-SD utilizes the Bonjour SDK (libdnssd) through a proxy implementation
 * (jdns_sd) with the HostManager.
 */
class DnssdMonitor
{
    private static final Logger LOGGER = Logger.getLogger(DnssdMonitor.class.getName());
    
    private static final DnssdMonitor INSTANCE = new DnssdMonitor();
    private static final Object DNS_BROWSER_LOCK = new Object();
    /**
     * Non-null while browsing. It is set and cleared under DNS_BROWSER_LOCK in startDiscoveryImpl
     * and stopDiscovery, and also cleared by the browse failure callback, which lets a later start
     * open a new browse.
     */
    private volatile DNSSDService dnsBrowser = null;
    
    /**
     * The cached pool runs the blocking address lookups, so resolve callbacks return without
     * waiting up to 500 ms.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    
    static 
    {
        // Stops browsing when the JVM exits; INSTANCE is initialized by the earlier static field
        // before this block runs.
        Runtime.getRuntime().addShutdownHook(new Thread("DNS-SD Browser Stop on Shutdown")
        {
            @Override
            public void run()
            {
                if(INSTANCE != null)
                {
                    INSTANCE.stopDiscovery();
                }
            }
        });
    }
    
    /**
     * Holds one HostQuery per lowercased full service name; entries are added on first sighting
     * and never removed in this class.
     */
    private static final ConcurrentMap<String, HostQuery> QUERIES = new ConcurrentHashMap<String, HostQuery>();
    
    private DnssdMonitor()
    {
    }
    
    public static DnssdMonitor getInstance()
    {
        return INSTANCE;
    }
    
    /**
     * Starts network browsing for the custom DNS-SD service "_attocfgd._tcp" on the local area network.
     * 
     * @throws IOException
     *             indicates that the local DNS-SD responder is not available
     *             or that the jdns_sd library is missing
     */
    public void startDiscovery() throws IOException
    {
        // Setting the system property disableDns to true, for example with -DdisableDns=true,
        // makes startDiscovery do nothing.
        if(!Boolean.getBoolean("disableDns"))
        {
            try
            {
                startDiscoveryImpl();
            }
            catch(InternalError e)
            {
                String msg = e.getMessage();
                // Rewrites the native message, so "cannot instantiate DNSSD: reason" becomes
                // "DNS-SD initialization failure: reason"; the +2 skips the colon and the space
                // after it.
                if(msg != null && msg.startsWith("cannot instantiate DNSSD: "))
                {
                    msg = msg.substring(msg.indexOf(':')+2);
                    msg = "DNS-SD initialization failure: " + msg;
                }
                IOException ioe = new IOException(msg);
                ioe.initCause(e);
                throw ioe;
            }
            catch(UnsatisfiedLinkError e)
            {
                // System.mapLibraryName gives the platform file name, such as libjdns_sd.so on
                // Linux or jdns_sd.dll on Windows, so the message names the file the loader could
                // not find.
                String msg = System.mapLibraryName("jdns_sd") + " is required for DNS-SD support";
                IOException ioe = new IOException(msg);
                ioe.initCause(e);
                throw ioe;
            }
        }
    }
    
    private void startDiscoveryImpl() throws IOException
    {
        // Start the browser for the custom service
        synchronized (DNS_BROWSER_LOCK)
        {
            // A second call while browsing is active does nothing; the lock keeps two threads from
            // starting two browsers.
            if(dnsBrowser == null)
            {
                try
                {
                    dnsBrowser = DNSSD.browse("_attocfgd._tcp", new BrowseListener()
                    {
                        @Override
                        public void operationFailed(DNSSDService service, int errorCode)
                        {
                            // Dropping the handle lets a later startDiscovery begin a new browse.
                            dnsBrowser.stop();
                            dnsBrowser = null;
                            final String msg;
                            if(errorCode == DNSSDException.SERVICE_NOT_RUNNING)
                            {
                                msg = "The local system DNS-SD responder service has been shutdown.";
                            }
                            else
                            {
                                msg = String.format("DNS-SD browse failed with code %d.", errorCode);
                            }
                            LOGGER.log(Level.WARNING, msg, errorCode);
                        }
                        
                        @Override
                        public void serviceFound(DNSSDService browser,
                                                  int flags, 
                                                  int ifIndex,
                                                  String serviceName, 
                                                  String regType, 
                                                  String domain)
                        {
                            DnssdMonitor.this.serviceFound(browser, flags, ifIndex, serviceName, regType, domain);
                        }
                        
                        @Override
                        public void serviceLost(DNSSDService browser,
                                                 int flags,
                                                 int ifIndex, 
                                                 String serviceName,
                                                 String regType,
                                                 String domain)
                        {
                            DnssdMonitor.this.serviceLost(browser, flags, ifIndex, serviceName, regType, domain);
                        }
                    });
                }
                catch(DNSSDException e)
                {
                    // The responder-not-running code gets its own message; any other code keeps
                    // the exception's own message.
                    if(e.getErrorCode() == DNSSDException.SERVICE_NOT_RUNNING)
                    {
                        String msg = "Automatic host discovery is disabled while the local DNS-SD service is not running";
                        IOException ioe = new IOException(msg);
                        ioe.initCause(e);
                        throw ioe;
                    }
                    
                    IOException ioe = new IOException(e.getMessage());
                    ioe.initCause(e);
                    throw ioe;
                }
            }
        }
    }
    
    /**
     * Stops network browsing that was started through the {@link #startDiscovery()} method. 
     */
    public void stopDiscovery()
    {
        synchronized (DNS_BROWSER_LOCK)
        {
            if(dnsBrowser != null)
            {
                dnsBrowser.stop();
                dnsBrowser = null;
            }
        }
    }
    
    private void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, 
                              String domain)
    {
        LOGGER.log(Level.INFO, "Found service \"{0}\" in domain \"{1}\" through {2} (index {3,number,#}), (flags=={4}).",
                   new Object[] {serviceName, domain, DNSSD.getNameForIfIndex(ifIndex), ifIndex, 
                                 Integer.toHexString(flags)});
        
        try
        {
            // Lowercasing makes the key case-insensitive, so the same service reported with
            // different letter case shares one HostQuery.
            final String fqdn = constructFqdn(serviceName, regType, domain);
            
            HostQuery hq = new HostQuery(fqdn);
            // putIfAbsent keeps one HostQuery per name even when callbacks race; the fresh object
            // is discarded if one already existed, so repeated sightings, for example on several
            // interfaces, raise the same counter.
            HostQuery prev = QUERIES.putIfAbsent(fqdn, hq);
            if(prev != null)
            {
                hq = prev;
            }
            
            hq.serviceFound(flags, ifIndex, serviceName, regType, domain);
        }
        catch(DNSSDException e)
        {
            // Reached when either building the name or starting the resolve throws.
            LOGGER.log(Level.WARNING, "Unable to resolve service \"" + serviceName + "\".", e);
        }
    }
    
    private void  serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, 
                              String regType, String domain)
    {
        LOGGER.log(Level.INFO, "Lost service \"{0}\" in domain \"{1}\" through {2} (index {3,number,#}), (flags=={4}).",
                   new Object[] {serviceName, domain, DNSSD.getNameForIfIndex(ifIndex), ifIndex, 
                                 Integer.toHexString(flags)});
        
        try
        {
            final String fqdn = constructFqdn(serviceName, regType, domain);
            
            // Losses for names never found are ignored.
            HostQuery hq = QUERIES.get(fqdn);
            if(hq != null)
                hq.serviceLost(flags, ifIndex);
        }
        catch(DNSSDException e)
        {
            LOGGER.log(Level.WARNING, "Unable to create a FQDN for lost service \"" + serviceName + "\".", e);
        }
    }
    
    /**
     * Returns DNSSD's full service name in lower case; it is used only as the QUERIES key.
     */
    private static String constructFqdn(String name, String regType, String domain) throws DNSSDException
    {
        return DNSSD.constructFullName(name, regType, domain).toLowerCase();
    }
    
    /**
     * Tracks one named service instance. present counts found minus lost callbacks, host holds
     * what HostManager returned after resolution, and name and domain are the values from the
     * latest found callback.
     */
    class HostQuery implements ResolveListener
    {
        final String fqdn;
        private volatile int present;
        private volatile RemoteHost host = null;
        private volatile String name = null;
        private volatile String domain = null;
        
        HostQuery(String fqdn)
        {
            this.fqdn = fqdn;
        }
        
        synchronized void serviceFound(int flags, int ifIndex, String name, String regType, String domain) 
            throws DNSSDException
        {
            // Each found callback, including one per interface, starts its own resolve on that
            // interface, and each completed resolve replaces host.
            present++;
            this.name = name;
            this.domain = domain;
            
            DNSSD.resolve(0, ifIndex, name, regType, domain, this);
        }
        
        synchronized void serviceLost(int flags, int ifIndex) 
        {
            // For example, a service found on two interfaces gives 2. One loss leaves 1 and the
            // host stays; the second loss brings it to 0 and fires the lost event.
            present--;
            if(present > 0)
                return;
            final RemoteHost host = this.host;
            // Clearing host first means a further loss, with the count at or below zero, fires
            // nothing.
            this.host = null;
            if(host != null)
            {
                HostManager.getInstance().fireHostLost(host, HostDiscoveryEvent.Type.DNS_SD);
            }
        }
        
        @Override
        public void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName, final String hostName,
                                    final int port, TXTRecord txtRecord)
        {
            LOGGER.log(Level.INFO, "Service resolved: {0}:" + port + "\r\n\tFlags: {1}, ifIndex: {2,number,#}, FQDN: {3}" +
                                   "\r\n\tTXT: {4}",
                       new Object[] {hostName, Integer.toHexString(flags), ifIndex, fullName, txtRecord});
            
            // One answer is enough, so the resolve operation is stopped at once.
            resolver.stop();
            
            try 
            {
                // Integer.parseInt throws NumberFormatException, a subclass of
                // IllegalArgumentException, for a null or non-numeric value, and UUID.fromString
                // throws IllegalArgumentException for bad text; both end in the catch below. Only
                // TXT version 1 is processed.
                int txtvers = Integer.parseInt(txtRecord.getValueAsString("txtvers"));
                if(txtvers == 1)
                {
                    // agentver is parsed as hexadecimal and protover as decimal, so "1a" gives 26
                    // for the first and fails for the second.
                    final int agentVer = Integer.parseInt(txtRecord.getValueAsString("agentver"), 16);
                    final int protoVer = Integer.parseInt(txtRecord.getValueAsString("protover"), 10);
                    String guid = txtRecord.getValueAsString("uuid");
                    UUID uuid = null;
                    if(guid != null)
                    {
                        // accept the UUID with or without dashes
                        if (guid.length() == 32)
                        {
                            // Inserting at 8, 13, 18 and 23 in turn accounts for each dash already
                            // added, giving the 8-4-4-4-12 layout UUID.fromString expects. Any
                            // length other than 32 or 36 leaves uuid null.
                            StringBuilder str = new StringBuilder(guid);
                            str.insert(8, '-');
                            str.insert(13, '-');
                            str.insert(18, '-');
                            str.insert(23, '-');
                            uuid = UUID.fromString(str.toString());
                        }
                        else if(guid.length() == 36)
                        {
                            uuid = UUID.fromString(guid);
                        }
                    }
                    
                    if(uuid != null)
                    {
                        final UUID uuid1 = uuid;
                        // The address lookup blocks for up to 500 ms, so it runs on the pool
                        // rather than inside the DNS-SD callback.
                        threadPool.submit(new Callable<Void>()
                        {
                            @Override
                            public Void call() throws InterruptedException
                            {
                                try
                                {
                                    HostManager hm = HostManager.getInstance();
                                    
                                    List<InetAddress> addrs = mDns_GetAllByName(hostName);
                                    // mDns_GetAllByName throws rather than return an empty list,
                                    // so the first entry exists, and IPv4 answers come first in
                                    // that list.
                                    InetAddress addr = addrs.get(0);
                                    
                                    // Starts as the reverse-lookup name of the chosen address and
                                    // is used only in the warning if the plain lookup below fails.
                                    String lookup = addr.getHostName();
                                    try
                                    {
                                        // domain is the HostQuery field from the last found
                                        // callback. For example, hostName "box.local." with domain
                                        // "local." gives idx 3 and lookup "box". That name is
                                        // resolved through the normal resolver, and its address is
                                        // preferred only if the DNS-SD answers also contain it.
                                        if(domain != null && hostName.endsWith(domain))
                                        {
                                            int idx = hostName.lastIndexOf(domain) - 1;     // minus extra dot
                                            if(idx > 0)
                                            {
                                                lookup = hostName.substring(0, idx);
                                                InetAddress inet = InetAddress.getByName(lookup);
                                                if(addrs.contains(inet))
                                                {
                                                    addr = inet;
                                                }
                                            }
                                        }
                                    }
                                    catch(UnknownHostException uhe)
                                    {
                                        LOGGER.log(Level.WARNING, "Could not lookup " + lookup + ".  Using DNS-SD name " + hostName + ".", uhe);
                                    }
                                    
                                    // Written from a pool thread without the HostQuery lock; the
                                    // volatile field makes the value visible to serviceLost, which
                                    // reports it.
                                    host = hm.getHost(new InetSocketAddress(addr, port), uuid1, agentVer, protoVer,
                                                      HostDiscoveryEvent.Type.DNS_SD);
                                }
                                catch(UnknownHostException e)
                                {
                                    LOGGER.log(Level.WARNING, "Ignoring unresolvable DNS-SD entry " + hostName + ".", e);
                                }
                                
                                return null;
                            }
                        });
                    }
                    else
                        LOGGER.log(Level.WARNING, "Ignoring DNS-SD entry for {0} with missing uuid.", fullName);
                }
                else
                    LOGGER.log(Level.WARNING, "Ignoring DNS-SD entry for {0} because of missing TXT record keys.", fullName);
            }
            catch(IllegalArgumentException iae)
            {
                LOGGER.log(Level.WARNING,"Ignoring DNS-SD entry for " + fullName + " because of bad TXT record content.", iae);
            }
        }
        
        @Override
        public void operationFailed(DNSSDService service, int errorCode)
        {
            // The simple class name of the DNS-SD service object shows in the log which operation
            // failed.
            String type = service.getClass().getSimpleName();
            LOGGER.log(Level.WARNING, "DNS-SD {0} operation to {1} failed with code {2,number,#}.", new Object[]{type, fqdn, errorCode});
        }
    }  // class HostQuery
    
    /**
     * Standard DNS resource record type codes: A is 1, TXT is 16 and AAAA is 28.
     */
    static final int RRTYPE_A = 0x0001;
    static final int RRTYPE_TXT = 0x0010;
    static final int RRTYPE_AAAA = 0x001C;

    // Queries the A and AAAA records of the host over DNS-SD, waiting at most 500 ms for the answers.
    private static List<InetAddress> mDns_GetAllByName(String hostname) throws InterruptedException, UnknownHostException
    {
        DNSSDService a = null;
        DNSSDService aaaa = null;
        
        // Collects the answers for one record type into a queue. It marks done once an answer
        // arrives without MORE_COMING and wakes the thread waiting on this listener.
        class Listener implements QueryListener
        {
            private final String type;
            private volatile boolean done = false;
            /**
             * Holds at most 10 addresses per record type.
             */
            final BlockingQueue<InetAddress> addrs = new ArrayBlockingQueue<InetAddress>(10);
            Listener(String type)
            {
                this.type = type;
            }
            
            @Override
            public void queryAnswered(DNSSDService query, int flags, int ifIndex, String fullName, int rrtype, int rrclass,
                                      byte[] rdata, int ttl)
            {
                try
                {
                    switch(rrtype)
                    {
                    case RRTYPE_A:
                        // done is set before the length check, so even a malformed last answer
                        // ends the wait.
                        done = (flags & DNSSD.MORE_COMING) == 0;
                        if(rdata.length != 4)
                            throw new UnknownHostException(hostname);
                        break;
                    case RRTYPE_AAAA:
                        done = (flags & DNSSD.MORE_COMING) == 0;
                        if(rdata.length != 16)
                            throw new UnknownHostException(hostname);
                        break;
                    default:
                        // Answers of other record types are ignored and leave done untouched.
                        return;
                    }
                    
                    InetAddress addr = InetAddress.getByAddress(hostname, rdata);
                    // Loopback addresses are never collected.
                    if(!addr.isLoopbackAddress())
                        addrs.add(addr);
                    
                    if(done)
                    {
                        // notifyAll needs the listener's monitor, the same one the waiting thread
                        // holds around wait.
                        synchronized(this)
                        {
                            notifyAll();
                        }
                    }
                }
                catch(UnknownHostException uhe)
                {
                    LOGGER.log(Level.WARNING, "Invalid {0} record data stored for {1}.", new Object[] {type, hostname});
                }
            }

            @Override
            public void operationFailed(DNSSDService query, int error)
            {
                LOGGER.log(Level.WARNING, 
                           "DNS-SD \"{0}\" record lookup for {1} failed with code {2,number,#}.", 
                           new Object[]{type, hostname, error});
            }
        }  // class Listener
        
        Listener ipv4 = new Listener("A");
        Listener ipv6 = new Listener("AAAA");
        
        try
        {
            // Class 1 is the DNS IN class. A failed query leaves its handle null, and that record
            // type is then neither waited for nor stopped.
            a = DNSSD.queryRecord(0, 0, hostname, RRTYPE_A, 1, ipv4);
        }
        catch(DNSSDException e)
        {
            LOGGER.log(Level.WARNING, "Unable to query \"A\" records for {0} (code {1,number,#}).", 
                       new Object[]{hostname, e.getErrorCode()});
        }
        
        try
        {
            aaaa  = DNSSD.queryRecord(0, 0, hostname, RRTYPE_AAAA, 1, ipv6);
        }
        catch(DNSSDException e)
        {
            LOGGER.log(Level.WARNING, "Unable to query \"AAAA\" records for {0} (code {1,number,#}).", 
                       new Object[]{hostname, e.getErrorCode()});
        }

        // Both waits share one 500 ms deadline, so the lookup ends about then even if neither
        // query signals completion.
        long start = System.currentTimeMillis();
        long end = start + 500l;
        if(a != null)
        {
            // Checking done and the clock again after each wake handles notifications and spurious
            // wakeups alike.
            while(!ipv4.done && end > System.currentTimeMillis())
            {
                synchronized(ipv4)
                {
                    ipv4.wait(end - start);
                }
            }
            start = System.currentTimeMillis();
            // Clamping keeps end - start from going negative for the AAAA wait.
            if(start > end)
                start = end;
            
            // The query is stopped whether or not its answers were complete.
            a.stop();
        }

        if(aaaa != null)
        {
            while(!ipv6.done && end > System.currentTimeMillis())
            {
                synchronized(ipv6)
                {
                    ipv6.wait(end - start);
                }
            }
            
            aaaa.stop();
        }
        
        List<InetAddress> addrs = new ArrayList<InetAddress>();
        // IPv4 addresses are drained first, so callers taking the first entry prefer IPv4.
        ipv4.addrs.drainTo(addrs);
        ipv6.addrs.drainTo(addrs);
        
        if(!addrs.isEmpty())
            return addrs;
        
        // No usable A or AAAA answer before the deadline is reported as an unknown host.
        throw new UnknownHostException(hostname);
    }
}
