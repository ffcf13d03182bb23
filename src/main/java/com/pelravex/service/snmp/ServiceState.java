/*
 * Display states of an SNMP service, with a readable label from toString. Reordering the constants
 * would shift the ordinals off the agent's codes; for example, code 3 must stay RUNNING.
 */
package com.pelravex.service.snmp;

/**
 * Ordinals match the 2-bit state codes the agent reports for each service.
 */
public enum ServiceState {
    UNKNOWN("Unknown"),
    NOT_INSTALLED("Not Installed"),
    INSTALLED("Installed"),
    RUNNING("Running");

    private final String displayStr;

    private ServiceState(String displayStr) {
        this.displayStr = displayStr;
    }

    @Override
    public String toString() {
        return displayStr;
    }
}
