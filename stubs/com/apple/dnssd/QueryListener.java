// Stand-in written for this project from its callers: receives the answers to a record query.
package com.apple.dnssd;

public interface QueryListener
{
    void queryAnswered(DNSSDService query, int flags, int ifIndex, String fullName, int rrtype, int rrclass,
                       byte[] rdata, int ttl);

    void operationFailed(DNSSDService service, int errorCode);
}
