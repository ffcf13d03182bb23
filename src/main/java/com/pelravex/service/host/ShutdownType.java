/*
 * Shutdown kinds whose toString returns a fixed word instead of the constant name: SHUTDOWN for
 * HALT and RESTART for RESTART.
 */
package com.pelravex.service.host;

public enum ShutdownType {
    HALT("SHUTDOWN"), RESTART("RESTART");

    private final String str;

    private ShutdownType(String str) {
        this.str = str;
    }

    @Override
    public String toString() {
        return this.str;
    }
}
