/*
 * Immutable SNMP community name. toString returns the bare name so list components show it
 * directly.
 */
package com.pelravex.service.snmp;

public class Community {
    private final String name;

    public Community(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The name, as shown in the community list.
     */
    @Override
    public String toString() {
        return name;
    }
}
