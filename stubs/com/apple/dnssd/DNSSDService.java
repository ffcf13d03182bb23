// Stand-in written for this project from its callers: a running DNS-SD operation.
package com.apple.dnssd;

public interface DNSSDService
{
    void stop();
}
