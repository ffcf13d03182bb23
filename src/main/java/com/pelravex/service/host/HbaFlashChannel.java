/*
 * Gives flash access for one adapter: it checks accessibility, reads a version chosen by a boot
 * byte, and updates from a RemoteFile. Failures raise FlashException.
 */
package com.pelravex.service.host;

import com.pelravex.service.file.RemoteFile;
import com.pelravex.system.device.FlashException;

public interface HbaFlashChannel {
    
    boolean isAccessible();
    
    String getVersion(byte boot) throws FlashException;
    
    void update(RemoteFile flashFlie) throws FlashException;
}
