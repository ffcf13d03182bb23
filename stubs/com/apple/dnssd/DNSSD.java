// Stand-in written for this project from its callers: DNS-SD browse, resolve and address queries handed to JmDNS.
package com.apple.dnssd;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * One JmDNS instance serves all operations. It binds to the address named by the system property
 * {@value #ADDRESS_PROPERTY}, or to the one JmDNS picks when that is unset. Callbacks arrive on
 * JmDNS threads (browse) or on a thread of the operation (resolve, query).
 */
public final class DNSSD
{
    public static final int MORE_COMING = 1;
    public static final String ADDRESS_PROPERTY = "com.apple.dnssd.address";

    private static final int TIMEOUT = -65568;
    private static final int RRTYPE_A = 1;
    private static final int RRTYPE_AAAA = 28;

    /** Resolved services by lowercased host name; address queries are answered from them. */
    private static final ConcurrentMap<String, ServiceInfo> HOSTS = new ConcurrentHashMap<String, ServiceInfo>();
    private static JmDNS jmdns;
    private static int index;

    private DNSSD()
    {
    }

    public static DNSSDService browse(String regType, final BrowseListener listener) throws DNSSDException
    {
        final JmDNS dns = jmdns();
        final String type = dotted(regType);
        class Browser implements DNSSDService, ServiceListener
        {
            public void serviceAdded(ServiceEvent event)
            {
                // Flags are always 0 and the domain is always "local." in this stub. Bonjour's own
                // browse passes MORE_COMING and each result's actual domain.
                listener.serviceFound(this, 0, index, event.getName(), type, "local.");
            }

            public void serviceRemoved(ServiceEvent event)
            {
                listener.serviceLost(this, 0, index, event.getName(), type, "local.");
            }

            public void serviceResolved(ServiceEvent event)
            {
            }

            public void stop()
            {
                dns.removeServiceListener(type + "local.", this);
            }
        }
        Browser browser = new Browser();
        dns.addServiceListener(type + "local.", browser);
        return browser;
    }

    public static DNSSDService resolve(int flags, int ifIndex, final String serviceName, String regType, String domain,
                                       final ResolveListener listener) throws DNSSDException
    {
        // The flags and ifIndex arguments are ignored. Resolution always uses the one JmDNS
        // interface, where Bonjour honours the interface asked for.
        final JmDNS dns = jmdns();
        final String type = dotted(regType) + dotted(domain);
        final String fullName = constructFullName(serviceName, regType, domain);
        class Resolver extends Operation
        {
            public void run()
            {
                // Waits for JmDNS's default resolve timeout; null means no complete answer came.
                ServiceInfo info = dns.getServiceInfo(type, serviceName);
                if (stopped)
                    return;
                if (info == null)
                {
                    listener.operationFailed(this, TIMEOUT);
                    return;
                }
                HOSTS.put(info.getServer().toLowerCase(), info);
                listener.serviceResolved(this, 0, index, fullName, info.getServer(), info.getPort(), new TXTRecord(info));
            }
        }
        return new Resolver().start();
    }

    /**
     * Answers A and AAAA queries, one call per address with MORE_COMING on all but the last, from
     * the addresses JmDNS reported for the host when one of its services was resolved.
     */
    public static DNSSDService queryRecord(int flags, int ifIndex, final String fullName, final int rrtype,
                                           final int rrclass, final QueryListener listener) throws DNSSDException
    {
        jmdns();
        class Query extends Operation
        {
            public void run()
            {
                // Only hosts resolved earlier through resolve can be answered, and with a fixed
                // TTL of 120. Bonjour's queryRecord looks the records up on the network.
                ServiceInfo info = HOSTS.get(fullName.toLowerCase());
                InetAddress[] addrs = new InetAddress[0];
                if (info != null && rrtype == RRTYPE_A)
                    addrs = info.getInet4Addresses();
                else if (info != null && rrtype == RRTYPE_AAAA)
                    addrs = info.getInet6Addresses();
                for (int i = 0; i < addrs.length && !stopped; i++)
                {
                    listener.queryAnswered(this, i < addrs.length - 1 ? MORE_COMING : 0, index, fullName, rrtype, rrclass,
                                           addrs[i].getAddress(), 120);
                }
            }
        }
        return new Query().start();
    }

    public static String getNameForIfIndex(int ifIndex)
    {
        try
        {
            NetworkInterface ni = NetworkInterface.getByIndex(ifIndex);
            return ni == null ? null : ni.getName();
        }
        catch (SocketException e)
        {
            return null;
        }
    }

    public static String constructFullName(String serviceName, String regType, String domain) throws DNSSDException
    {
        return serviceName.replace("\\", "\\\\").replace(".", "\\.") + "." + dotted(regType) + dotted(domain);
    }

    private static String dotted(String name)
    {
        return name.endsWith(".") ? name : name + ".";
    }

    private static synchronized JmDNS jmdns() throws DNSSDException
    {
        if (jmdns == null)
        {
            try
            {
                String address = System.getProperty(ADDRESS_PROPERTY);
                JmDNS dns = address == null ? JmDNS.create() : JmDNS.create(InetAddress.getByName(address));
                NetworkInterface ni = NetworkInterface.getByInetAddress(dns.getInetAddress());
                index = ni == null ? 0 : ni.getIndex();
                jmdns = dns;
            }
            catch (IOException e)
            {
                throw new DNSSDException(DNSSDException.SERVICE_NOT_RUNNING, e);
            }
        }
        return jmdns;
    }

    private abstract static class Operation implements DNSSDService, Runnable
    {
        volatile boolean stopped;

        DNSSDService start()
        {
            Thread thread = new Thread(this, "DNS-SD " + getClass().getSimpleName());
            thread.setDaemon(true);
            thread.start();
            return this;
        }

        public void stop()
        {
            stopped = true;
        }
    }
}
