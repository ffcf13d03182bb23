/*
 * Describes a file held on the remote side that is read and written as an interruptible byte
 * channel and reports its location, name, size and position, and that can be deleted.
 */
package com.pelravex.service.file;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.nio.channels.InterruptibleChannel;

public interface RemoteFile extends ByteChannel, InterruptibleChannel {
    
    public static enum Location { UNKNOWN, TEMP, SUPPORT_ARCHIVE }
    
    Location getLocation();
    
    String getName();
    
    long getSize();
    
    long getPosition();
    
    void delete() throws IOException;
}
