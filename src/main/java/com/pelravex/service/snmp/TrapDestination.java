/*
 * Immutable pair of a socket address and the community string used when sending traps to that
 * destination.
 */
package com.pelravex.service.snmp;

import java.net.InetSocketAddress;

public class TrapDestination {
    private final InetSocketAddress address;
    private final String community;

    public TrapDestination(InetSocketAddress address, String community) {
        this.address = address;
        this.community = community;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public String getCommunity() {
        return community;
    }
}
