/*
 * SNMP agent modes. toString gives the display label, while SnmpConfiguration's XML stores name(),
 * such as SUBAGENT.
 */
package com.pelravex.service.snmp;

public enum AgentMode {
    DISABLED("Disabled"),
    SUBAGENT("Subagent"),
    STANDALONE("Standalone");

    private final String displayStr;

    private AgentMode(String displayStr) {
        this.displayStr = displayStr;
    }

    @Override
    public String toString() {
        return displayStr;
    }
}
