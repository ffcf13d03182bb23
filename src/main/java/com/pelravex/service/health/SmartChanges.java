/*
 * Result of comparing two SMART snapshots. It holds a flag for a changed overall status and, for
 * each attribute ID that changed, the set of Flags naming which fields moved and in which
 * direction.
 */
package com.pelravex.service.health;

import com.pelravex.system.device.ata.SmartAttribute;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * The differences between two S.M.A.R.T. snapshots, keyed by attribute ID.
 */
public class SmartChanges {

    public static enum Flags {
        VALUE_INCREASE, VALUE_DECREASE, WORST_INCREASE, WORST_DECREASE,
        THRESHOLD_INCREASE, THRESHOLD_DECREASE, RAW_CHANGE
    }

    private final boolean statusChanged;
    private final Map<Integer, EnumSet<Flags>> changes;

    public SmartChanges(boolean statusChanged, Map<Integer, EnumSet<Flags>> changes) {
        this.statusChanged = statusChanged;
        this.changes = changes;
    }

    public boolean isStatusChanged() {
        return statusChanged;
    }

    /**
     * Returns an empty set for an attribute that did not change.
     */
    public Set<Flags> getChanges(SmartAttribute attr) {
        // Looks up by the attribute's ID. The result is a read-only view, so callers cannot alter
        // the stored flags, though later changes to the map's set would show through it.
        final EnumSet<Flags> flags = changes.get(attr.getID());
        return flags != null ? Collections.unmodifiableSet(flags) : Collections.<Flags>emptySet();
    }
}
