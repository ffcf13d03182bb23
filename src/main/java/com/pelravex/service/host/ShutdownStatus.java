/*
 * A snapshot of a pending shutdown, built from an initial time, a current time and a delay given
 * in seconds and kept in milliseconds. getShutdownTime adds the delay to initTime. getDelay
 * estimates the seconds left by subtracting the time already elapsed at curTime and the local time
 * that has passed since construction.
 */
package com.pelravex.service.host;

import java.util.concurrent.TimeUnit;

public final class ShutdownStatus {
    
    private final String msg;
    private final long initTime;
    private final long curTime;
    private final ShutdownType type;
    private final long delay;
    private final long localTime;
    
    public ShutdownStatus(String msg, long initTime, long curTime,
                          long delay, ShutdownType type) {
        this.msg = msg;
        
        this.initTime = initTime;
        this.curTime = curTime;
        // The low 32 bits are read as unsigned seconds: -1 (all bits set) stays -1, and 60 becomes
        // 60000 ms.
        this.delay = ((delay & 0xffffffffL) == 0xffffffffL) ? -1
                : TimeUnit.SECONDS.toMillis(delay & 0xffffffffL); // unsigned
        this.type = type;
        
        // The local clock is read one second early, so getDelay counts one extra second as already
        // elapsed.
        this.localTime = (System.currentTimeMillis() - 1000);
    }
    
    public String getMessage() {
        return msg;
    }
    
    /**
     * Returns -1 when initTime is 0 or the delay holds the all-bits-set marker.
     */
    public long getShutdownTime() {
        return ((initTime == 0 || delay == -1) ? -1 : (initTime + delay));
    }
    
    public ShutdownType getType() {
        return type;
    }
    
    public int getDelay() {
        if (initTime == 0 || delay == -1) { return -1; }
        
        final long curTime = System.currentTimeMillis();
        final long tdiff = (curTime - localTime);
        final long delay = (this.delay - (this.curTime - initTime));
        // Returns -1 if the local clock went backwards or the remaining time would exceed the full
        // delay. For example, with a delay of 60000, curTime minus initTime of 10000 leaves 50000.
        // A tdiff of 5000 then gives (50000 - 5000) / 1000 = 45 seconds.
        if (tdiff < 0 || tdiff + delay > this.delay) { return -1; }
        
        return (int) TimeUnit.MILLISECONDS.toSeconds(delay -
                                                     ((int) tdiff));
    }
}
