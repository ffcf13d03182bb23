/*
 * Device whose Flash can be obtained, with registration for listeners told of flash accessibility
 * changes and updates.
 */
package com.pelravex.system.device;

import com.pelravex.system.event.FlashListener;

/**
 * A device whose firmware can be updated.
 */
public interface Flashable {

    public Flash getFlash() throws FlashException;

    public void addFlashListener(FlashListener l);

    public void removeFlashListener(FlashListener l);
}
