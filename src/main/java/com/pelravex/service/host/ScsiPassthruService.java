/*
 * Sends a raw SCSI command to the adapter with the given index. The call takes the CDB bytes, a
 * data buffer whose direction is set by DataPhase (NONE, IN or OUT) and a timeout, and returns a
 * ScsiCommandResult.
 */
package com.pelravex.service.host;

import com.pelravex.system.device.scsi.ScsiCommandResult;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface ScsiPassthruService {
    
    public static enum DataPhase { NONE, IN, OUT }
    
    ScsiCommandResult sendScsiCommand(int adapterIndex,
                                      byte[] cdb,
                                      ByteBuffer data,
                                      DataPhase phase,
                                      int timeout)
            throws IOException;
}
