/*
 * Checked exception with no message or cause; its type alone signals the condition.
 */
package com.pelravex.service.health;

/**
 * Thrown when health monitoring is disabled for the device of a profile.
 */
public class MonitoringDisabledException extends Exception {

    public MonitoringDisabledException() {
        super();
    }
}
