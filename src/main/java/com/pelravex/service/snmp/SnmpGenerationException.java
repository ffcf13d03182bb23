/*
 * SnmpException thrown when a configuration commit is refused because the configuration was read
 * at an outdated generation.
 */
package com.pelravex.service.snmp;

/**
 * The configuration was changed by someone else since it was read.
 */
public class SnmpGenerationException extends SnmpException {
    public SnmpGenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}
