package com.pelravex.service.health;

/**
 * The differences between two SCSI health snapshots.
 */
public class ScsiHealthChanges {
}
