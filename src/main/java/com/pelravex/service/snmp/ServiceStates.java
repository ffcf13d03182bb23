/*
 * Immutable pair of the SNMP service state and the TRAP service state, fixed at construction and
 * returned as given, null included.
 */
package com.pelravex.service.snmp;

/**
 * States of the system SNMP service and of its TRAP service.
 */
public class ServiceStates {
    private final ServiceState snmpState;
    private final ServiceState trapState;

    public ServiceStates(ServiceState snmpState, ServiceState trapState) {
        this.snmpState = snmpState;
        this.trapState = trapState;
    }

    public ServiceState getSnmpServiceState() {
        return snmpState;
    }

    public ServiceState getTrapServiceState() {
        return trapState;
    }
}
