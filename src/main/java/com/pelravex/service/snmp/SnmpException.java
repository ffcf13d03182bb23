/*
 * Checked exception for a failed SNMP operation, built from a message and a cause.
 */
package com.pelravex.service.snmp;

public class SnmpException extends Exception {
    public SnmpException(String message, Throwable cause) {
        super(message, cause);
    }
}
