/*
 * Hands out channels for one adapter, chosen by adapter index. It offers four kinds of
 * asynchronous ioctl channel, plus flash and NVRAM channels. The NVRAM channel is also selected by
 * an HbaNvramChannel.Type.
 */
package com.pelravex.service.host;

import com.pelravex.system.remote.AsyncIoctlChannel;

public interface BasicIoctlService {
    
    AsyncIoctlChannel openHwChannel(int adapterIndex);
    
    AsyncIoctlChannel openVdaChannel(int adapterIndex);
    
    AsyncIoctlChannel openMpChannel(int adapterIndex);
    
    AsyncIoctlChannel openNpivChannel(int adapterIndex);
    
    HbaFlashChannel newFlashChannel(int adapterIndex);
    
    HbaNvramChannel newNvramChannel(final int adapterIndex,
                                    final HbaNvramChannel.Type nvramType);
}
