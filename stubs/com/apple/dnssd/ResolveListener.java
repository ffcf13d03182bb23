// Stand-in written for this project from its callers: receives the host, port and TXT record of a service.
package com.apple.dnssd;

public interface ResolveListener
{
    void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName, String hostName, int port,
                         TXTRecord txtRecord);

    void operationFailed(DNSSDService service, int errorCode);
}
