/*
 * The immutable result of a driver installation: a read-only copy of the flags plus an optional
 * message.
 */
package com.pelravex.service.host;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class InstallationStatus {
    
    public static enum Flags { NEEDS_REBOOT, NO_HBA_PRESENT }
    
    private final Set<Flags> flags;
    private final String msg;
    
    public InstallationStatus(EnumSet<Flags> flags, String msg) {
        // EnumSet.copyOf works here even for an empty set, and later changes to the caller's set
        // do not show through.
        this.flags = Collections.unmodifiableSet(EnumSet.copyOf(flags));
        // An empty message is stored as null, so getMessage returns either null or a non-empty
        // string.
        this.msg = (msg == null || msg.length() == 0 ? null : msg);
    }
    
    public Set<Flags> getFlags() {
        return flags;
    }
    
    public String getMessage() {
        return msg;
    }
}
