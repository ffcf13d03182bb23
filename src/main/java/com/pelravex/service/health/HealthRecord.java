/*
 * Immutable entry of a health history: time, sequence number, snapshot and changes are fixed at
 * construction and returned as given. The Date reference is stored without copying, so changes
 * made through it show in the record.
 */
package com.pelravex.service.health;

import java.util.Date;

/**
 * One numbered record of a device health profile. The data is the device's health snapshot, such
 * as SmartData; the changes against the previous record may be null.
 */
public class HealthRecord {
    private final Date time;
    private final int sequenceNumber;
    private final Object data;
    private final Object changes;

    public HealthRecord(Date time, int sequenceNumber, Object data, Object changes) {
        this.time = time;
        this.sequenceNumber = sequenceNumber;
        this.data = data;
        this.changes = changes;
    }

    public Date getTime() {
        return time;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public Object getData() {
        return data;
    }

    public Object getChanges() {
        return changes;
    }
}
