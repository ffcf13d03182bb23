/*
 * Gives NVRAM access for one adapter through a ByteBuffer that the caller supplies. It can read
 * the NVRAM, reset it to defaults or write it. Each of these returns a set of Flags such as
 * NEEDS_REBOOT, DEFAULT or MODIFIED.
 */
package com.pelravex.service.host;

import java.nio.ByteBuffer;
import java.util.EnumSet;

public interface HbaNvramChannel {
    
    public enum Type { FC, SAS, CNA, U320, SCSI }
    
    public enum Flags { NEEDS_REBOOT, DEFAULT, MODIFIED }

    boolean isAccessible();

    EnumSet<Flags> readNvram(ByteBuffer bb)
            throws Exception;

    EnumSet<Flags> defaultNvram(ByteBuffer bb)
            throws Exception;

    EnumSet<Flags> writeNvram(ByteBuffer bb)
            throws Exception;
}
